/*
 * Exposes a parsed X.509 certificate, held in the fields inherited from KSX509 (notAfter,
 * notBefore, issuer, subject, extensions, serial and key fields), as strings and byte arrays.
 * Distinguished names are built from their name parts, validity dates are sliced from their digit
 * text, and policy OIDs are decoded from base-128 bytes. checkValidity compares the expiry time
 * with the clock, finds the issuer's CA certificate by organization, and has KSNative check the
 * signature against it. Only the der constructor fills certDer, which getCert, getPEMCert and the
 * signature check read.
 */
package com.selvetra.ks;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class KSX509Util extends KSX509 {
	
	/**
	 * Starting value of every prefix and of the separator, and the fallback result when a part or
	 * extension is absent.
	 */
	private final static String emptyText = "" ;

	/**
	 * Goes between DN parts in getDn, getDnByteArray and getDnUtf8; getDn cuts its length back off
	 * the end when there is no country.
	 */
	private String separator = emptyText ;
	private String cnPrefix  = emptyText ;
	private String ouPrefix  = emptyText ;
	private String oPrefix   = emptyText ;
	private String cPrefix   = emptyText ;	
	
	/**
	 * Private copy of the encoded certificate; it stays null with the no-argument constructor, so
	 * getCert, getPEMCert and checkValidity then have no certificate bytes.
	 */
	private byte[] certDer = null ;
	
	public KSX509Util() {
		super() ;
	}
	
	public KSX509Util(byte[] der) {
		super(der) ;
		// The copy means later changes the caller makes to der do not reach certDer.
		certDer = new byte[der.length] ;
		System.arraycopy(der,0,certDer,0,der.length) ;
	}
	
	/*
	 * 인증서 만료일을 검증한다.
	 *    0       인증서는 정상범위이다.
	 * - 321      인증서가 만료되었다.
	 * - 322      인증서를 적용할 수 없다.    
	 * - 323      CA 정보를 획득할 수 없다.
	 * - 324      CA 인증서를 읽을 수 없다.
	 * - 325      서명을 확인할 수 없다.
	 *  
	 */
	
	public int checkValidity(Context context) {
				
		String	strNotAfter 	= "" ; 
		String	strNotBefore	= "" ;
        int		nYear			= 0 ;
        int		nMonth			= 0 ;
        int		nDay			= 0 ;
        int		nHour			= 0 ;
        int		nMinute			= 0 ;
        int		nSecond			= 0 ;		
        GregorianCalendar	datetimeNotAfter  = null ;
        GregorianCalendar	datetimeNotBefore = null ;
        GregorianCalendar	timeNow			  = null ;
        
		// notAfter is read as digit text with two digits each for year, month, day, hour, minute
		// and second, and a text piece is put in front of the year digits. Text shorter than 12
		// characters or with non-digits throws an uncaught runtime exception rather than returning
		// a code.
		strNotAfter	= new String(notAfter) ; 

        nYear 		= Integer.parseInt(KSTdes.decodeText(emptyText) + strNotAfter.substring(0,2)) ;
        // Calendar months are zero-based, so the digits "12" become 11.
        nMonth 		= Integer.parseInt(strNotAfter.substring(2,4)) - 1 ;
        nDay 		= Integer.parseInt(strNotAfter.substring(4,6)) ;
        nHour 		= Integer.parseInt(strNotAfter.substring(6,8)) ;
        nMinute 	= Integer.parseInt(strNotAfter.substring(8,10))  ;
        nSecond 	= Integer.parseInt(strNotAfter.substring(10,12)) ;
        		
		// The date fields and time of day are set separately; the calendar uses the default time
		// zone.
		datetimeNotAfter = new GregorianCalendar(nYear, nMonth, nDay);

		datetimeNotAfter.set(Calendar.HOUR_OF_DAY, nHour);
		datetimeNotAfter.set(Calendar.MINUTE, nMinute);
		datetimeNotAfter.set(Calendar.SECOND, nSecond);

        strNotBefore= new String(notBefore) ; 

        // notBefore is parsed the same way as notAfter.
        nYear 		= Integer.parseInt(KSPkcs1PublicKey.decodeText(emptyText) + strNotBefore.substring(0,2)) ;
        nMonth 		= Integer.parseInt(strNotBefore.substring(2,4)) - 1 ;
        nDay 		= Integer.parseInt(strNotBefore.substring(4,6)) ;
        nHour 		= Integer.parseInt(strNotBefore.substring(6,8)) ;
        nMinute 	= Integer.parseInt(strNotBefore.substring(8,10))  ;
        nSecond 	= Integer.parseInt(strNotBefore.substring(10,12)) ;
        		
		datetimeNotBefore = new GregorianCalendar(nYear, nMonth, nDay);

		datetimeNotBefore.set(Calendar.HOUR_OF_DAY, nHour);
		datetimeNotBefore.set(Calendar.MINUTE, nMinute);
		datetimeNotBefore.set(Calendar.SECOND, nSecond);		
		
		// 만료된경우		
        timeNow = new GregorianCalendar();
		// A notAfter equal to the current moment also counts as expired. Each later step is
		// reached only after this test passes, and each failure returns at once with its code.
		if ( !datetimeNotAfter.after(timeNow) ) {
			return -321;
		}
		
		/*
		 *	인증서의 CA 정보 확인하여 검색
		 */
        String strIssuer = "" ;
        String strCACertPath = "" ; 
		try {
			if (false) {
				throw (UnsupportedEncodingException) null;
			}
			// The issuer's organization text is the key that KSCertificateManager uses to locate
			// the CA certificate file.
			strIssuer = getIssuerOrg() ;
		} catch (UnsupportedEncodingException e) {
			return -322 ;
		}
        strCACertPath = KSCertificateManager.getCaCertPath(strIssuer, context) ;

		// Both a null path and an empty path mean that no CA is known for this issuer.
		if ( strCACertPath == null || strCACertPath.equals(emptyText) ) {
			return -323 ;
		} 
		

		//  CA 인증서를 읽는다.
		byte[] caCertDer = null ;
		try {
			// A text piece is appended to the returned path before the file is read.
			caCertDer = KSUtil.readFile(strCACertPath+KSTdes.decodeText(emptyText)) ;
		} catch (IOException e) {	
			return -324 ;
		}
		
		KSNative ks = KSNative.getInstance() ;
		// A negative result from the native check counts as a failed signature; zero or above
		// passes.
		if ( ks.checkSign(certDer, caCertDer) < 0 ) {
			return -325 ;
		}		
		
		return 0 ;	
	}	
	
	
	public byte[] getCert() {
		return certDer ;
	}

	public byte[] getCn(KSX501Name x501name) {
		// Returns the name's own array without a copy.
		return x501name.cn ;
	}
	
	/**
	 * DN구조체를 입력받아, Common Name(String)을 반환한다.
	 * 
	 * @param x501name DN구조체
	 * 
	 * @return Common Name(String)
	 */
	public String getCname(KSX501Name x501name) {
		String	strCN ;
		byte []	byteCN ;
				
		byteCN = getCn(x501name) ;
		// Decoded with the platform default charset; a name without a CN makes new String throw
		// NullPointerException.
		strCN = new String(byteCN) ;
				
		return strCN ;
	}
	
	/**
	 * 인증서의 유효기간 종료 날자와 시간을 문자열을 반환한다.
	 * 
	 * @param languageCode 출력 형식 코드 (0: 원본 문자열) 
	 * 
	 * @return 유효기간 종료 날자와 시간을 문자열 
	 */
	public String getDateAfter(int languageCode) {
		// Code 0 gives the raw validity text; codes 1 to 3 give only year, month and day through
		// getInnerDate, each joined with a different text piece; any other code gives empty text.
		if ( languageCode == 0 ) {
			return new String(notAfter) ; 
		} else if ( languageCode == 1 ) {
			return getInnerDate(new String(notAfter), KSPkcs1PublicKey.decodeText(emptyText)) ;
		} else if ( languageCode == 2 ) {
			return getInnerDate(new String(notAfter), KSTdes.decodeText(emptyText)) ;
		} else if ( languageCode == 3 ) {
			return getInnerDate(new String(notAfter), KSPkcs1PublicKey.decodeText(emptyText)) ;
		} else {
			return emptyText ;
		}
		
		
	}
	
	/**
	 * 인증서의 유효기간 시작 날자와 시간을 문자열을 반환한다.
	 * 
	 * @param languageCode 출력 형식 코드 (0: 원본 문자열) 
	 * 
	 * @return 유효기간 시작 날자와 시간을 문자열 
	 */
	public String getDateBefore(int languageCode) {
		// Accepts codes 0 to 2 only, so code 3, which getDateAfter formats, gives empty text here.
		if ( languageCode == 0 ) {
			return new String(notBefore) ; 
		} else if ( languageCode == 1 ) {
			return getInnerDate(new String(notBefore), KSTdes.decodeText(emptyText)) ;
		} else if ( languageCode == 2 ) {
			return getInnerDate(new String(notBefore), KSPkcs1PublicKey.decodeText(emptyText)) ;
		} else {
			return emptyText ;
		}
	}
		
	/**
	 * Joins CN, the OUs, O and C with the separator, skipping null parts, then appends locality
	 * and state, each preceded by the separator and a text piece.
	 */
	public String getDn(KSX501Name x501name) {
		StringBuffer buffer = new StringBuffer(emptyText) ;
		
		String commonPrefix	= emptyText ;
		String ouPrefix		= emptyText ;
		
		if ( x501name.cn != null ) {
			buffer.append(commonPrefix + new String(x501name.cn) + separator) ;
		}
		// OUs are written from the last stored to the first, so ou[ouCount-1] comes right after
		// the CN.
		for( int i=x501name.ouCount-1; i>=0; i -- ) {
			buffer.append(ouPrefix + new String(x501name.ou[i]) + separator) ;
		}
		if ( x501name.o != null ) {
			buffer.append(commonPrefix + new String(x501name.o) + separator) ;
		}
		// Each earlier part ends with a separator. For cn "A", o "B" and no country the buffer
		// ends with "B" plus a separator, and the trim leaves it ending at "B". An empty buffer is
		// not trimmed.
		if ( x501name.c != null ) {
			buffer.append(commonPrefix + new String(x501name.c)) ;
		} else if ( buffer.length() > 0 ) {
			buffer.setLength(buffer.length() - separator.length()) ;	// no country: drop the separator after the last part
		}
		
		if ( x501name.l != null ) {
			buffer.append(separator + KSPkcs1PublicKey.decodeText(emptyText) + new String(x501name.l)) ;
		} 
		if ( x501name.st != null ) {
			buffer.append(separator + KSTdes.decodeText(emptyText) + new String(x501name.st)) ;
		}
		
		return buffer.toString() ;
	}	
	
	public byte[] getDnByteArray(KSX501Name x501name) {
		byte[]	dn ;
		int		nOfs = 0 ;
		
		byte[]	returnDn ;
		
		// All parts must fit in 200 bytes, or arraycopy throws an IndexOutOfBoundsException.
		dn = new byte[200] ;
		
		
		System.arraycopy(cnPrefix.getBytes(), 0, dn, nOfs, cnPrefix.getBytes().length);
		nOfs += cnPrefix.getBytes().length ;
		// Unlike getDn, no part is checked here: a null cn, o or c throws NullPointerException.
		System.arraycopy(x501name.cn, 0, dn, nOfs, x501name.cn.length);
		nOfs += x501name.cn.length ;
		System.arraycopy(separator.getBytes(), 0, dn, nOfs, separator.getBytes().length);
		nOfs += separator.getBytes().length ;
		// Same reverse OU order as getDn.
		for( int i=x501name.ouCount-1; i>=0; i -- ) {
			System.arraycopy(ouPrefix.getBytes(), 0, dn, nOfs, ouPrefix.getBytes().length);
			nOfs += ouPrefix.getBytes().length ;
			System.arraycopy(x501name.ou[i], 0, dn, nOfs, x501name.ou[i].length);
			nOfs += x501name.ou[i].length ;
			System.arraycopy(separator.getBytes(), 0, dn, nOfs, separator.getBytes().length);
			nOfs += separator.getBytes().length ;
		}
		System.arraycopy(oPrefix.getBytes(), 0, dn, nOfs, oPrefix.getBytes().length);
		nOfs += oPrefix.getBytes().length ;
		System.arraycopy(x501name.o, 0, dn, nOfs, x501name.o.length);
		nOfs += x501name.o.length ;
		System.arraycopy(separator.getBytes(), 0, dn, nOfs, separator.getBytes().length);
		nOfs += separator.getBytes().length ;
		System.arraycopy(cPrefix.getBytes(), 0, dn, nOfs, cPrefix.getBytes().length);
		nOfs += cPrefix.length() ;
		System.arraycopy(x501name.c, 0, dn, nOfs, x501name.c.length);
		nOfs += x501name.c.length ;

		// Only the nOfs bytes actually written are returned, not the 200-byte scratch buffer.
		returnDn = new byte[nOfs] ;
		System.arraycopy(dn, 0, returnDn, 0, returnDn.length);
		
		return returnDn ;
	}	
	
	/**
	 * DN구조체를 입력받아, DN을 UTF-8로 인코딩된 문자열(String)로 반환한다.
	 * 
	 * @param x501name DN구조체
	 * 
	 * @return DN(String, utf-8)
	 */
	public String getDnUtf8(KSX501Name x501name) {
		StringBuffer buffer = new StringBuffer(emptyText) ;
		
		String commonPrefix	= emptyText ;
		String ouPrefix		= emptyText ;
		
		
		// Each part is decoded as UTF-8 rather than the default charset. There are no null checks:
		// a null part becomes the text "null" through string concatenation. Locality and state are
		// not included, and nothing is trimmed.
		buffer.append(commonPrefix + utf8String(x501name.cn) + separator) ;
		for( int i=x501name.ouCount-1; i>=0; i -- ) {
			buffer.append(ouPrefix + utf8String(x501name.ou[i]) + separator) ;
		}
		buffer.append(commonPrefix + utf8String(x501name.o) + separator) ;
		buffer.append(commonPrefix + utf8String(x501name.c)) ;
		
		return buffer.toString() ;
	}	
	
	// 바이트 배열을 UTF-8 문자열로 변환한다. (null은 그대로 둔다)
	private static String utf8String(byte[] bytes) {
		return bytes == null ? null : new String(bytes, Charset.forName("UTF-8")) ;
	}
	
	/*
	 * certificate의 유효기간 시작, 종료값 추출
	 */	
	public String getInnerDate(String strDN, String strSep) {
		
		// Only the first six characters, taken as year, month and day, are used; "301231235959"
		// gives "30", "12" and "31" with text pieces placed before each. Text shorter than six
		// characters throws.
		String strYear = strDN.substring(0, 2) ;
		String strMonth = strDN.substring(2, 4) ;
		String strDay = strDN.substring(4, 6) ;
		
		return new String(KSPkcs1PublicKey.decodeText(emptyText) + strYear + 
				KSTdes.decodeText(emptyText) + strMonth + 
				KSPkcs1PublicKey.decodeText(emptyText) + strDay) ;
		 
	}
		
	public byte[] getIssuerDer() {
		return issuerDer ;
	}

	public String getIssuerDn() {
		return getDn(issuer) ;
	}
	
	public byte[] getIssuerDnByteArray() {
		byte []	dn = null ;		
		try {
			if (false) {
				throw (UnsupportedEncodingException) null;
			}
			// Can throw for the same reasons as getDnByteArray; only UnsupportedEncodingException
			// is mapped to null.
			dn = getDnByteArray(issuer) ;
		} catch (UnsupportedEncodingException e) {
			return null ;
		}		
		return dn ;
	}
	
	public String getIssuerDnUtf8() {
		String	dn = null ;		
		try {
			if (false) {
				throw (UnsupportedEncodingException) null;
			}
			dn = getDnUtf8(issuer) ;
		} catch (UnsupportedEncodingException e) {
			return null ;
		}		
		return dn ;
	}
	
	public String getIssuerOrg() {
		return getOrg(issuer) ;
		
	}
	
	/**
	 * Uses the raw text from code 0. Two-digit years below 50 map to 20xx and the rest to 19xx, so
	 * "49" gives 2049 and "50" gives 1950. Unlike checkValidity, the month stays 1-based when
	 * passed to the translator.
	 */
	public String getNotAfter() {
		String strDate = getDateAfter(0) ;
        int nYear 		= Integer.parseInt(strDate.substring(0,2)) ;
        nYear 		+= nYear < 50 ? 2000 : 1900 ;
        int nMonth 		= Integer.parseInt(strDate.substring(2,4)) ;
        int nDay 		= Integer.parseInt(strDate.substring(4,6)) ;
        int nHour 		= Integer.parseInt(strDate.substring(6,8)) ;
        int nMinute 	= Integer.parseInt(strDate.substring(8,10)) ;
        int nSecond 	= Integer.parseInt(strDate.substring(10,12)) ;
				
		return KSUtil.getTranslator().TranslateDate(nYear, nMonth, nDay, nHour, nMinute, nSecond) ; 
	}
	
	public String getNotAfter(int languageCode) {
		return getDateAfter(languageCode) ; 
	}	
	
	/**
	 * Same parsing and year window as getNotAfter, applied to notBefore.
	 */
	public String getNotBefore() {
		String strDate = getDateBefore(0) ;
        int nYear 		= Integer.parseInt(strDate.substring(0,2)) ;
        nYear 		+= nYear < 50 ? 2000 : 1900 ;
        int nMonth 		= Integer.parseInt(strDate.substring(2,4)) ;
        int nDay 		= Integer.parseInt(strDate.substring(4,6)) ;
        int nHour 		= Integer.parseInt(strDate.substring(6,8)) ;
        int nMinute 	= Integer.parseInt(strDate.substring(8,10)) ;
        int nSecond 	= Integer.parseInt(strDate.substring(10,12)) ;
		
		return KSUtil.getTranslator().TranslateDate(nYear, nMonth, nDay, nHour, nMinute, nSecond) ; 
	}
	
	public String getNotBefore(int languageCode) {
		return getDateBefore(languageCode) ; 
	}	
 	
	// DER로 인코딩된 OID 바이트(7비트 단위)를 점 표기 문자열로 변환한다.
	public String getOID(byte[] bytes) {
		StringBuffer	objId = new StringBuffer() ;
		boolean isFirst = true;
		long value = 0;
		BigInteger bigValue = null;
		

		for (int i = 0; i != bytes.length; i++) {
			int b = bytes[i] & 0xff;

			// Past this bound another multiply by 128 could overflow a long, so the rest of the
			// number continues in BigInteger.
			if (value < 0x80000000000000L) {
				value = value * 128 + (b & 0x7f);
				if ((b & 0x80) == 0) {
					if (isFirst) {
                        // The first sub-identifier holds the first two arcs as 40*X+Y; any value
                        // of 80 or more goes to arc 2, with 80 subtracted to get the second arc.
                        switch ((int)value/40)
                        {
                        case 0:
                            objId.append('0');
                            break;
                        case 1:
                            objId.append('1');
                            value -= 40;
                            break;
                        default:
                            objId.append('2');
                            value -= 80;
                            break;
                        }
						isFirst = false;
					}
		            objId.append('.');
					objId.append(value);
					value = 0;
				}
			} else {
				if (bigValue == null) {
					bigValue = BigInteger.valueOf(value);
				}
				bigValue = bigValue.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
				if ((b & 0x80) == 0) {
			        objId.append('.');
					objId.append(bigValue);
					bigValue = null;
					value = 0;
				}
			}
		}

		return objId.toString() ;
	}
	
	public String getOID() {
		
		// Empty text when the certificate has no policies extension.
		if ( extensions.certificatePolicies == null ) {
			return emptyText ;
		}
		
		return getOID(extensions.certificatePolicies.policyOid) ;
	}
	
	public byte[] getOIDBytes() {
		// No check is made here, so a certificate without a policies extension makes this throw
		// NullPointerException.
		return extensions.certificatePolicies.policyOid ;
	}
	
	public String getOrg(KSX501Name x501name) {
		// Uses the platform default charset; a name without O throws NullPointerException.
		return new String(x501name.o) ;
	}
	
	public String getOu(KSX501Name x501name, String cOms) {
		String buff = emptyText ;
		
		// Reverse OU order, with cOms after every OU including the last; no OU gives empty text.
		for( int i=x501name.ouCount-1; i>=0; i -- ) {
			buff += new String(x501name.ou[i]) + cOms ;
		}
		
		return buff ;
	}

	public String getOu(KSX501Name x501name, String comlente, String cOms) {
		String buff = emptyText ;
		
		// Builds the same text as the two-argument form, ending each OU with cOms.
		for( int i=x501name.ouCount-1; i>=0; i -- ) {
			buff += new String(x501name.ou[i]) + cOms ;
		}
		
		return buff ;
	}	
	
	public String getPEMCert() throws KSException {
		// The certificate is encoded with KSPem under a text label; with the no-argument
		// constructor certDer is null.
		return KSPem.encode(emptyText, certDer);
	}	
	
	public KSPkcs1PublicKey getPkcs1PublicKey() {
		return new KSPkcs1PublicKey(subjectPublicKey) ;
	}
	
	/**
	 * 인증서의 정책값을 변환한 문자열을 반환한다.
	 * 
	 * @return 인증서 정책값을 변환한 문자열
	 */	
	public String getPolicy() {
		byte[] 	oid ;
		
		if ( extensions.certificatePolicies != null ) {
			oid 	= extensions.certificatePolicies.policyOid ;
		} else {
			// A missing extension is passed on as null, and the translator decides the text for
			// that case.
			oid = null ;
		}
		
		return KSUtil.getTranslator().TranslatePolicy(oid) ;
	}	
	
	
	
	/**
	 * 인증서의 정책값을 16진수 문자열로 반환한다.
	 * 
	 * @return 정책값(16진수 문자열), 정책이 없으면 빈 문자열
	 */	
	public String getPolicyCode() {

        if ( extensions.certificatePolicies == null ) {
        	return emptyText ;
        }
        
        // Hex text of the raw policy OID bytes from KSHex, not the dotted form.
        return KSHex.encodeLowerSpace(extensions.certificatePolicies.policyOid) ;
	}	
	
	public String getPolicyNumString() {
		String 		disp_OID ;
		byte[]		TmpBytes ;
		byte[]		valBytes ;
		byte		nTmp ;
		
		int 		valten;
		int 		val;
		
		disp_OID = KSTdes.decodeText(emptyText) ;

		if ( extensions.certificatePolicies == null ) {
			return emptyText ;
		}
		
		// Unlike getOID, the first byte is not split into two arcs, and each number gets a text
		// piece placed before it.
		TmpBytes = extensions.certificatePolicies.policyOid ;
		
		if ( TmpBytes == null ) return emptyText ;

		valBytes = new byte[64] ;
		
		for (int i = 0; i < TmpBytes.length;) {
			
			disp_OID += KSPkcs1PublicKey.decodeText(emptyText);
			
			nTmp = 0; 
			valBytes[0] = 0;
			valBytes[1] = 0;
			valBytes[2] = 0;
			valBytes[3] = 0;

			// A sub-identifier takes up to four bytes; the loop index moves past each byte as it
			// is read, and a byte list that ends while a top bit is still set runs past the array.
			valBytes[0] = (byte)(TmpBytes[i] & 0x7f);
			if ((TmpBytes[i++] & 0x80) == 0x80) {
				nTmp = 2;
				valBytes[1] = (byte)(TmpBytes[i] & 0x7f);
				if ((TmpBytes[i++] & 0x80) == 0x80) {
					nTmp = 3;
					valBytes[2] = (byte)(TmpBytes[i] & 0x7f);
					if ((TmpBytes[i++] & 0x80) == 0x80) {
						nTmp = 4;
						valBytes[3] = (byte)(TmpBytes[i] & 0x7f);
						if ((TmpBytes[i++] & 0x80) == 0x80) {
						}
					}
				}
			} else {
				nTmp = 1;
			}

			val = 0;
			for (int m = 0; m < nTmp; m++) {
				// Big-endian base-128: for bytes 86 48, valBytes holds 6 and 72 and nTmp is 2, so
				// val is 72 + (6 << 7) = 840.
				val += valBytes[nTmp - (m + 1)] << (m * 7);
			}

			valten = val;
			disp_OID += Integer.toString(valten);
		}

		return disp_OID ;
	}
	
	/**
	 * 인증서의 만료일까지 남은 시간을 반환한다.
	 * 
	 * @return 인증서의 만료일까지 남은 시간
	 */
	public int getRemain() {
		// The result is whatever KSUtil.diffTime gives for the bytes of a decoded text against
		// notAfter.
		return KSUtil.diffTime(KSTdes.decodeText(emptyText).getBytes(), notAfter) ;
	}	

	
	public byte[] getSerialNumberDer() {
		return serialNumberDer ;
	}
	
	public String getSerialNumberHex() {
		return KSHex.encodeLowerSpace(serialNumber) ;
	}
	
	public String getSerialNumberInt() {
		// Concatenating with emptyText turns the serial number value into its decimal string form.
		return new String(serialNumberValue + emptyText) ;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm ;
	}

	public byte[] getSubjectAltName() {
		return extensions.subjectAltName ;
	}	
	
	public byte[] getSubjectDer() {
		return subjectDer ;
	}	
	
	public String getSubjectDn() {
		return getDn(subject) ;
	}	
	
	public byte[] getSubjectDnByteArray() {
		byte []	dn = null ;		
		try {
			if (false) {
				throw (UnsupportedEncodingException) null;
			}
			dn = getDnByteArray(subject) ;
		} catch (UnsupportedEncodingException e) {
			return null ;
		}		
		return dn ;
	}
	
	public String getSubjectDnUtf8() {
		String	dn = null ;		
		try {
			if (false) {
				throw (UnsupportedEncodingException) null;
			}
			dn = getDnUtf8(subject) ;
		} catch (UnsupportedEncodingException e) {
			return null ;
		}		
		return dn ;
	}
	
	
	public String getSubjectNameOnly() {
		
		// Gives empty text when there is no CN, where getCname would throw.
		if ( subject.cn == null ) {
			return emptyText ;
		} else {
			return new String(subject.cn);
		}
		
	}	
	
	public String getSubjectOrg() {
		return getOrg(subject) ;
	}	
	
	public String getSubjectOu() {
		String tmpOu = emptyText ;
		
		tmpOu = getOu(subject, emptyText) ;
		// Drops the last character of the joined OU text. When the joined text is empty,
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		tmpOu = tmpOu.substring(0, tmpOu.length() - 1) ;
		
		return tmpOu ;
	}		
	
	public String getSubjectOu(String encoding) {
		return  getOu(subject, encoding, emptyText) ;
	}		

	public String getSubjectOu(String encoding, String cOms) {
		return  getOu(subject, cOms) ;
	}		
	
	public String getSubjectPublicKey() {		
		return KSHex.encodeLowerSpace(subjectPublicKey) ;
	}

	public byte[] getSubjectPublicKeyDer() {		
		return subjectPublicKey ;
	}	
	
	public byte[] getSubjectPublicKey_ByteArray() {
		return subjectPublicKey ;
	}		
	
	public String getVersion() {
		return new String(KSPkcs1PublicKey.decodeText(emptyText) + version) ;
	}
	
	/**
	 * 인증서에서 가입자의 VID식별정보를 알아낸다.
	 *
	 * <pre>
	 * 서명 알고리즘에 따라 VID 길이(20 또는 32바이트)를 정한다.
	 * </pre>
	 * 
	 * @return 인증서 가입자의 VID 식별정보 바이트 배열
	 */
	public byte[] getVidMsg() {
		
		// The VID is the last length bytes of the subjectAltName. A certificate without the
		// extension gives an empty array, and an extension shorter than length makes arraycopy
		// throw.
		byte[]	cert 	= getSubjectAltName() ;
		byte[]	vidMsg 	= null ;
		int		length ;
		
		if ( cert == null ) return emptyText.getBytes() ;
		
		if ( getSignatureAlgorithm() == "" ) {
			length = 20 ;
		} else if ( getSignatureAlgorithm() == "" ) {
			length = 32 ;
		} else {
			length = 0 ;
		}
		
		// With length 0 the result is an empty array.
		vidMsg = new byte[length] ;
		System.arraycopy(cert, cert.length - length, vidMsg, 0, length);
		
		return vidMsg ;
	}
	

	/**
     * 인증서가 GPKI인지 판별합니다.
     * 
	 * @return 판별 결과
	 */
	public boolean isGPKI() {
		String	strIssuerOrg = emptyText ;
		
		try {
			if (false) {
				throw (UnsupportedEncodingException) null;
			}
			// Returns false only when the issuer's organization matches none of the listed texts.
			// A null issuer organization throws NullPointerException from getOrg, and that
			// exception is not caught here.
			strIssuerOrg = getIssuerOrg() ;
			if ( ! (
					KSTdes.decodeText(emptyText).equals(strIssuerOrg)
					|| emptyText.equals(strIssuerOrg)
					|| KSPkcs1PublicKey.decodeText(emptyText).equals(strIssuerOrg)
					|| KSTdes.decodeText(emptyText).equals(strIssuerOrg)
					)
				) {
				return false ;
			} 
		} catch (UnsupportedEncodingException e) {}
		
		return true ;
	}	

}
