/*
 * Maps certificate policy OIDs, date-time fields and error codes to display text in two languages.
 * Each mapping is one of four methods on a shared contract, and two ready-made instances are
 * exposed as constants. Every method works the same way. It checks the input against a fixed
 * ordered list of known values and returns text for the first one that matches, or a default when
 * nothing matches. The instances hold no fields, so one instance can serve any number of callers
 * and no call order is needed.
 */
package com.selvetra.ks;

/**
 * Callers pick a language by choosing one of the two constants below and then call any of the four
 * methods on it.
 */
public interface KSTranslator {
	/**
	 * Returns display text for a policy OID given as raw bytes. A null array gets its own early
	 * result, and an OID that is not in the list gets a default.
	 */
	public String TranslatePolicy(byte[] policy_oid);
	/**
	 * Builds one display string from separate date and time fields. Each language puts the fields
	 * in its own order.
	 */
	public String TranslateDate(int year, int month, int day, int hour, int min, int sec);
	/**
	 * Returns a message for a numeric error code that is compared against KSException constants,
	 * with a default for codes that are not listed.
	 */
	public String TranslateKSExceptionErrorMessage(int errorCode);
	/**
	 * Returns a message for a string error code. A code that is not matched is appended to a
	 * default prefix.
	 */
	public String TranslateICRPErrorMessage(String errorCode);
	
	/**
	 * Fields declared in an interface are implicitly public, static and final, so this instance is
	 * created once and shared by every caller.
	 */
	public final static KSTranslator KOREAN = new KoreanTranslator();
	
	/**
	 * Shared in the same way as KOREAN. Its policy list differs from the Korean one, as noted on
	 * its TranslatePolicy.
	 */
	public final static KSTranslator ENGLISH = new EnglishTranslator();
	
	/**
	 * A class nested in an interface is implicitly public and static, so it needs no enclosing
	 * instance. Its methods use only their arguments and constants.
	 */
	final class KoreanTranslator implements KSTranslator {
		/**
		 * Compares the OID against each KSOid constant in turn with KSDer.byteCompare and returns
		 * on the first result of zero. Because of this, the order of the checks decides the result
		 * whenever two constants hold equal bytes.
		 */
		@Override
		public String TranslatePolicy(byte[] oid) {
			// The null check must come first so that a null array never reaches byteCompare. This
			// branch returns the decoded value directly, without the String copy that the later
			// branches make.
			if( oid == null ){ return KSPkcs1PublicKey.decode(""); }
			// new String(...) wraps the decoded value in a fresh String instance that has the same
			// characters.
			if( KSDer.byteCompare( oid, KSOid.PolicyYessignPersonal) == 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyYessignBankInsur) == 0){ return new String(KSPkcs1PublicKey.decode("")); }			
			if( KSDer.byteCompare( oid, KSOid.PolicyYessignLimitedUsage) ==0 ){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyYessignCreditCard ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaSpecialPerson ) == 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaPubPerson ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaPubBiz ) == 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaBankInsur ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaCreditCard ) == 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaSilverPerson ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyZenvetiaPubBiz ) == 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyZenvetiaPubPerson ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyZenvetiaBankPerson ) == 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyZenvetiaBankLow ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyZenvetiaCreditCard ) == 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertPubPerson ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertPubBiz ) == 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertPubServer) ==0 ){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertLimitedBank )== 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertLimitedStock )== 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertLimitedClaim )== 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertLimitedPerson )== 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertLimitedBiz) ==0 ){ return new String(KSAddress.decode("")); }

			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignPubPerson )== 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignPubBiz ) == 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignPubServer) ==0 ){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedBank )== 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedStock )== 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedCreditCard )== 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedTradePerson )== 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedTradeBiz) ==0 ){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedTradeServer) ==0 ){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignSpecialPerson )== 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignSpecialBiz)==0 ){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignSpecialServer) ==0 ){ return new String(KSAddress.decode("")); }
			
			// A single entry for PolicyGpki, checked after every cross-certificate and trade-sign
			// policy.
			if( KSDer.byteCompare( oid, KSOid.PolicyGpki) == 0){ return new String(KSPkcs1PublicKey.decode("")); }		
			
			// In this class PolicyYessignBankBiz is checked here, late in the list. The English
			// class checks it as its third entry.
			if( KSDer.byteCompare( oid, KSOid.PolicyYessignBankBiz) == 0){ return new String(KSAddress.decode("")); }	
			
			// Only this class has entries for the Initech policies. In the English class these
			// OIDs fall through to its default result.
			if( KSDer.byteCompare( oid, KSOid.PolicyInitechPubPerson) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyInitechPubBiz) == 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyInitechLimitedPerson) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyInitechLimitedBiz) == 0){ return new String(KSAddress.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyInitechLimitedTax) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			
			// Reached by any non-null OID that none of the checks above match.
			return new String(KSAddress.decode(""));
		}
		
		/**
		 * Values below 10 get a decoded prefix before their digits, and larger values are printed
		 * as they are. For example, 7 gives the prefix followed by "7", and 12 gives "12".
		 * Negative values are also below 10, so they get the prefix as well, for example the
		 * prefix followed by "-3".
		 */
		private String zeroFormat(int tsValue){
			if(tsValue < 10){
			  return KSAddress.decode("")+String.valueOf(tsValue);
			}else{
			  return String.valueOf(tsValue);
			}
		}
		
		/**
		 * Builds the text in year, month, day order, followed by hour, minute and second. Each
		 * field is joined with a decoded separator. The inputs are not range-checked, so a value
		 * such as month 13 is printed as given.
		 */
		@Override
		public String TranslateDate(int year, int month, int day, int hour, int min, int sec){		
			
			// The year is printed with String.valueOf and gets no padding, unlike the other five
			// fields. Year 987 therefore stays three digits long.
			String dateStr = String.valueOf(year)+KSAddress.decode("")+zeroFormat(month)
		                     +KSPkcs1PublicKey.decode("")+zeroFormat(day)+KSAddress.decode("");
			// The time part begins and ends with decoded text of its own. The English class adds
			// nothing after the seconds.
			String timeStr = KSPkcs1PublicKey.decode("")+zeroFormat(hour)+KSAddress.decode("")
					         +zeroFormat(min)+KSPkcs1PublicKey.decode("")+zeroFormat(sec)+KSAddress.decode("");
			
			// The date part always comes first and the time part second. The result is a plain
			// concatenation with nothing added between the two parts.
			return dateStr + timeStr;
		}		
		
		/**
		 * Compares the code against each KSException constant in turn and returns on the first
		 * equal one. If two constants share a value, the earlier check wins and the later one is
		 * never reached.
		 */
		@Override
		public String TranslateKSExceptionErrorMessage(int error_code){
			// The KS_ codes come first, followed by the FAIL_PKCS_ group and then the certificate
			// and key deletion failures.
			if(error_code==KSException.KS_INVALID_PASSWORD){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_CHANGE_PASSWORD){ return KSAddress.decode(""); }
			if(error_code==KSException.KS_INVALID_PWD_SHORT_LENGTH){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_INVALID_PWD_NO_ALPHABET){ return KSAddress.decode(""); }
			if(error_code==KSException.KS_INVALID_PWD_NO_NUMERIC){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_INVALID_PWD_NO_SPECIAL_CHAR){ return KSAddress.decode(""); }
			if(error_code==KSException.KS_INVALID_PWD_UNAVAILABLE_CHAR){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_ERR_SIGN_FAIL){ return KSAddress.decode(""); }
			if(error_code==KSException.KS_ERR_SIGN_NOT_SUPPORTED_ALG_ID){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_GET_RANDOM){ return KSAddress.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_GET_ENVELOPE){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_GET_VIDRANDOM){ return KSAddress.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_SELF_VERIFY){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_CRL_VERIFY){ return KSAddress.decode(""); }
			if(error_code==KSException.KS_ERR_CMP_FAIL_TO_UPDATE){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_FAIL_CONNECT_SERVER){ return KSAddress.decode(""); }
			if(error_code==KSException.KS_FAIL_EXCHANGE_KEY){ return KSPkcs1PublicKey.decode(""); }
			
			// Failures tied to PKCS handling: private key decryption, verification, I/O, buffer
			// overflow and other errors.
			if(error_code==KSException.FAIL_PKCS_DEC_PRIKEY){ return KSAddress.decode(""); }
			if(error_code==KSException.FAIL_PKCS_VERIFY){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.FAIL_PKCS_IO){ return KSAddress.decode(""); }
			if(error_code==KSException.FAIL_PKCS_BUFFER_OVERFLOW){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.FAIL_PKCS_ETC){ return KSAddress.decode(""); }
			
			if(error_code==KSException.FAIL_CERT_INVALID_INPUT){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.FAIL_CERT_DELETE){ return KSAddress.decode(""); }
			if(error_code==KSException.FAIL_KEY_DELETE){ return KSPkcs1PublicKey.decode(""); }
			
			// Reached by any code that is not among the constants above, including codes defined
			// elsewhere in KSException but not listed here.
			return KSAddress.decode("");
		}
		
		/**
		 * Each check calls equals on the literal, so a null error_code reaches no branch and no
		 * exception is thrown. Null then reaches the final return.
		 */
		@Override
		public String TranslateICRPErrorMessage(String error_code){
			// The checks run top to bottom and the first one that holds returns.
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSAddress.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode("");}
			if("".equals(error_code)){ return KSAddress.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSAddress.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSAddress.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSAddress.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSAddress.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSAddress.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSAddress.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSAddress.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSAddress.decode(""); }
		
			// String concatenation turns a null error_code into the text "null", so a null input
			// gives the default prefix followed by "null". Any other code that is not matched is
			// appended as it is.
			return KSPkcs1PublicKey.decode("")+error_code;
		}
	}
	
	/**
	 * Same contract and same stateless structure as KoreanTranslator. The differences are the
	 * order of the policy list and the format of the date.
	 */
	final class EnglishTranslator implements KSTranslator {
		/**
		 * Works in first-match order like the Korean version. It has no Initech entries, so those
		 * OIDs reach the default at the end.
		 */
		@Override
		public String TranslatePolicy(byte[] oid) {
			if( oid == null ){ return KSPkcs1PublicKey.decode(""); }
			// Each matching branch returns a new String built from the decoded value.
			if( KSDer.byteCompare( oid, KSOid.PolicyYessignPersonal) == 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyYessignBankInsur) == 0){ return new String(KSPkcs1PublicKey.decode("")); }			
			// PolicyYessignBankBiz is checked early here, between the other Yessign entries. A
			// change to its bytes affects only this one branch, just as in the Korean list.
			if( KSDer.byteCompare( oid, KSOid.PolicyYessignBankBiz) == 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyYessignLimitedUsage) ==0 ){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyYessignCreditCard ) == 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaSpecialPerson ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaPubPerson ) == 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaPubBiz ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaBankInsur ) == 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaCreditCard ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicySignkoreaSilverPerson ) == 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyZenvetiaPubBiz ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyZenvetiaPubPerson ) == 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyZenvetiaBankPerson ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyZenvetiaBankLow ) == 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyZenvetiaCreditCard ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertPubPerson ) == 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertPubBiz ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertPubServer) ==0 ){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertLimitedBank )== 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertLimitedStock )== 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertLimitedClaim )== 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertLimitedPerson )== 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyCrossCertLimitedBiz) ==0 ){ return new String(KSPkcs1PublicKey.decode("")); }

			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignPubPerson )== 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignPubBiz ) == 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignPubServer) ==0 ){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedBank )== 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedStock )== 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedCreditCard )== 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedTradePerson )== 0){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedTradeBiz) ==0 ){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignLimitedTradeServer) ==0 ){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignSpecialPerson )== 0){ return new String(KSPkcs1PublicKey.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignSpecialBiz)==0 ){ return new String(KSCertificatePolicies.decode("")); }
			if( KSDer.byteCompare( oid, KSOid.PolicyTradeSignSpecialServer) ==0 ){ return new String(KSPkcs1PublicKey.decode("")); }

			// PolicyGpki is the last OID checked before the default.
			if( KSDer.byteCompare( oid, KSOid.PolicyGpki) == 0){ return new String(KSCertificatePolicies.decode("")); }
			// Reached by any non-null OID that none of the checks match, including the Initech
			// policies.
			return new String(KSPkcs1PublicKey.decode(""));
		}
		
		/**
		 * Pads values below 10 with a decoded prefix, the same rule as the Korean version. For
		 * example, 5 gives the prefix followed by "5", and 10 gives "10".
		 */
		private String zeroFormat(int tsValue){
			if(tsValue < 10){
			  return KSCertificatePolicies.decode("")+String.valueOf(tsValue);
			}else{
			  return String.valueOf(tsValue);
			}
		}
		
		/**
		 * Orders the output as day, month and year, followed by hour, minute and second. The month
		 * is not printed as a number but taken from a table.
		 */
		@Override
		public String TranslateDate(int year, int month, int day, int hour, int min, int sec){		
			// A new 13-entry month table is built on every call and indexed by month % 13. Months
			// 1 to 12 select entries 1 to 12. Month 13 wraps to index 0, the one entry that is not
			// decoded, and month 14 selects entry 1. Java's % keeps the sign of the dividend, so
			// month -1 gives index -1 and an ArrayIndexOutOfBoundsException. The year comes last
			// and gets no padding.
			String dateStr = zeroFormat(day)+KSCertificatePolicies.decode("")+((new String[]{"",KSCertificatePolicies.decode(""),KSPkcs1PublicKey.decode(""),KSCertificatePolicies.decode(""),KSPkcs1PublicKey.decode(""),KSCertificatePolicies.decode(""),KSPkcs1PublicKey.decode(""),KSCertificatePolicies.decode(""),KSPkcs1PublicKey.decode(""),KSCertificatePolicies.decode(""),KSPkcs1PublicKey.decode(""),KSCertificatePolicies.decode(""),KSPkcs1PublicKey.decode("")})[month % 13]) + KSPkcs1PublicKey.decode("")+String.valueOf(year);
			// The time part starts with decoded text and ends with the zero-formatted seconds,
			// with no suffix after them.
			String timeStr = KSCertificatePolicies.decode("")+zeroFormat(hour)+KSPkcs1PublicKey.decode("")
					         +zeroFormat(min)+KSCertificatePolicies.decode("")+zeroFormat(sec);
			
			return dateStr + timeStr;
		}		

		/**
		 * Same ordered comparison against KSException constants as the Korean version. The first
		 * equal constant wins, and codes that are not listed reach the final return.
		 */
		@Override
		public String TranslateKSExceptionErrorMessage(int error_code){
			if(error_code==KSException.KS_INVALID_PASSWORD){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_CHANGE_PASSWORD){ return KSCertificatePolicies.decode(""); }
			if(error_code==KSException.KS_INVALID_PWD_SHORT_LENGTH){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_INVALID_PWD_NO_ALPHABET){ return KSCertificatePolicies.decode(""); }
			if(error_code==KSException.KS_INVALID_PWD_NO_NUMERIC){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_INVALID_PWD_NO_SPECIAL_CHAR){ return KSCertificatePolicies.decode(""); }
			if(error_code==KSException.KS_INVALID_PWD_UNAVAILABLE_CHAR){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_ERR_SIGN_FAIL){ return KSCertificatePolicies.decode(""); }
			if(error_code==KSException.KS_ERR_SIGN_NOT_SUPPORTED_ALG_ID){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_GET_RANDOM){ return KSCertificatePolicies.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_GET_ENVELOPE){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_GET_VIDRANDOM){ return KSCertificatePolicies.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_SELF_VERIFY){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_FAIL_TO_CRL_VERIFY){ return KSCertificatePolicies.decode(""); }
			if(error_code==KSException.KS_ERR_CMP_FAIL_TO_UPDATE){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.KS_FAIL_CONNECT_SERVER){ return KSCertificatePolicies.decode(""); }
			if(error_code==KSException.KS_FAIL_EXCHANGE_KEY){ return KSPkcs1PublicKey.decode(""); }
			
			if(error_code==KSException.FAIL_PKCS_DEC_PRIKEY){ return KSCertificatePolicies.decode(""); }
			if(error_code==KSException.FAIL_PKCS_VERIFY){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.FAIL_PKCS_IO){ return KSCertificatePolicies.decode(""); }
			if(error_code==KSException.FAIL_PKCS_BUFFER_OVERFLOW){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.FAIL_PKCS_ETC){ return KSCertificatePolicies.decode(""); }
			
			if(error_code==KSException.FAIL_CERT_INVALID_INPUT){ return KSPkcs1PublicKey.decode(""); }
			if(error_code==KSException.FAIL_CERT_DELETE){ return KSCertificatePolicies.decode(""); }
			if(error_code==KSException.FAIL_KEY_DELETE){ return KSPkcs1PublicKey.decode(""); }
			
			// Default message for any code that does not equal one of the constants above.
			return KSCertificatePolicies.decode("");
		}
		
		/**
		 * Same first-match chain as the Korean version. Because equals is called on the literal, a
		 * null code never throws here.
		 */
		@Override
		public String TranslateICRPErrorMessage(String error_code){
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSCertificatePolicies.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode("");}
			if("".equals(error_code)){ return KSCertificatePolicies.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSCertificatePolicies.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSCertificatePolicies.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSCertificatePolicies.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSCertificatePolicies.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSCertificatePolicies.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSCertificatePolicies.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSCertificatePolicies.decode(""); }
			if("".equals(error_code)){ return KSPkcs1PublicKey.decode(""); }
			if("".equals(error_code)){ return KSCertificatePolicies.decode(""); }
			
			// Codes that are not matched are appended to a decoded prefix. A null code appears as
			// the text "null".
			return KSPkcs1PublicKey.decode("")+error_code;
		}
	}
}
