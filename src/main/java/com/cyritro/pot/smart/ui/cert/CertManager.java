/*
 * Wraps a native certificate library behind one shared instance for listing, finding, checking,
 * signing with, deleting, requesting and copying certificates. Most public calls first clear the
 * session's last error through ensureSession, then delegate to CertMgr, EnvelopeSigner or
 * XecureUtil, and callers read the outcome through getErrorCode and getErrorMessage. A certificate
 * request takes two steps: one of the three set...Params methods stores arguments and a request
 * type in shared fields, then requestCert runs CertRequestTask, whose background step reads those
 * fields and whose completion reports through the stored CertCallback. copyCert reports through
 * the same callback field by way of CertCopyTask. Lookups build lists with listCerts and match a
 * DN against one column of each CertRecord.
 */
package com.cyritro.pot.smart.ui.cert;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Parcelable;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSException;
import com.nortevia.xecure.util.SessionBridge;
import com.nortevia.xecure.util.CertRecord;
import com.nortevia.xecure.util.RecordParser;
import com.nortevia.xecure.util.XecureUtil;
import com.nortevia.xecure.XecureJsBridge;
import com.nortevia.xecure.crypto.CertRequester;
import com.nortevia.xecure.crypto.EnvelopeSigner;
import com.nortevia.xecure.crypto.CertMgr;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.smart.common.util.Convert;

import java.util.ArrayList;
import java.util.Vector;

/**
 * @name CertManager.java
 * @brief 인증서 관리 통합 클래스
 * 
 */
public class CertManager
{
	// Request Params
	private int requestType = 0;
	/**
	 * These request fields are written by the three set...Params methods and read by
	 * CertRequestTask; each setter writes only the fields its kind of request uses, so values such
	 * as option, extraA or subject can stay from an earlier call.
	 */
	private int caPort = 0;
	private String caAddr = null;
	private int caIndex = 0;
	private String refNumber = null;
	private String authCode = null;
	private int caType = 0;
	private String reqParam = null;
	private String renewParam = null;
	private int option = 0;
	private String extraA = null;
	private String extraB = null;
	private byte[] challenge = null;

	private String subject = null;

	/**
	 * Called from onPostExecute on the main thread: resultType is the request type, or 0 for a
	 * copy; errCode is the task's return code; errMsg is the text to show.
	 */
	public interface CertCallback
	{
		void onResult(int resultType, int errCode, String errMsg);
	}

	/**
	 * One instance serves every caller, so the request fields, the callback and the context are
	 * shared between them.
	 */
	private static volatile CertManager instance = null;

	private Context context = null;
	private CertMgr certMgr = null;
	private SessionBridge sessionManager = null;
	private EnvelopeSigner cryptoHelper;

	private CertCallback callback = null;

	private CertManager(final Context context)
	{
		this.context = context;
		this.certMgr = CertMgr.getInstance();
		this.cryptoHelper = new EnvelopeSigner();
		this.sessionManager = new SessionBridge();
	}

	/**
	 * Creates the instance on the first call and on every call replaces its context with the one
	 * given, so later dialogs and certificate loads use the latest caller's context.
	 */
	public static synchronized CertManager getInstance(final Context context)
	{
		if (instance == null)
		{
			instance = new CertManager(context);
		}
		instance.context = context;

		return instance;
	}

	/**
	 * Returns -1 when verifyPassword gives 0; otherwise the session's last error code picks the
	 * result: 22000016 gives 5, 22000015 gives -1, anything else gives 1. Only -1, 1 and 5 can
	 * come back.
	 */
	public int importCert(final int storeType, final int importType, final String dn, final String certPassword,
                          final byte[] randomNum)
	{

		int nRet = this.certMgr.verifyPassword(storeType, dn, randomNum, certPassword);

		if (nRet != 0)
		{
			int lastErrCode = this.sessionManager.getLastErrCode();

			if (lastErrCode == 22000016)
			{
				return 5;
			}
			else if (lastErrCode == 22000015)
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Expects three TransKeyResult entries. Entry 0 goes to verifyPassword through importCert,
	 * entries 1 and 2 must be equal, entry 1 then goes through the password policy check, and
	 * entries 0 and 1 are passed to changePassword. Codes: -1 success, 33 wrong count, 44
	 * mismatch, 2 policy rejection, 3 change failure, 5 or 11 from the first check.
	 */
	public int verifyTransKeys(final int storeType, final String dn,
                               final ArrayList<Parcelable> transKeyList, final String hexRandomNum)
	{
		int rsltMsg = -1;

		if (transKeyList.size() != 3)
		{
			rsltMsg = 33;
			return rsltMsg;
		}

		String[] transKeyCipherData = new String[transKeyList.size()];

		for (int i = 0; i < transKeyList.size(); i++)
		{
			// An element that is not a TransKeyResult throws ClassCastException here.
			TransKeyResult result = (TransKeyResult) transKeyList.get(i);
			transKeyCipherData[i] = result.mCipherData;
		}

		String importCert = transKeyCipherData[0];
		String verifyCert = transKeyCipherData[1];
		String signData = transKeyCipherData[2];

		// -1 : 성공, 5 / 그 외 : 실패
		int importResult = this.importCert(storeType, 0, dn, importCert, Convert.toByteArray(hexRandomNum));
		// verifyTransKeys reports success as -1 as well. A list whose size is not 3 returns 33
		// before any index is read.
		if (importResult == -1)
		{
			if (verifyCert.equals(signData) == false)
			{
				rsltMsg = 44;
			}
			else
			{
				// This passes the second entry to verifySignature even though that method names
				// its parameter certPassword. A result of 2, 4 or 5 maps to 2, and 0 goes on to
				// the password change. Any other result keeps the starting value, which is -1.
				int signDataRet = this.verifySignature(transKeyCipherData[1], //
						Convert.toByteArray(hexRandomNum));
				if (signDataRet == 2 || signDataRet == 4 || signDataRet == 5)
				{
					rsltMsg = 2; // 사용 불가 비밀번호
				}
				else if (signDataRet == 0)
				{
					// 비밀번호 변경
					int changePassRslt = this.certMgr//
							.changePassword(//
									storeType, dn, //
									Convert.toByteArray(hexRandomNum), //
									importCert, verifyCert);
					if (changePassRslt != 0)
					{
						rsltMsg = 3; // 공인인증서 비밀번호 변경 실패
					}
					else
					{
						rsltMsg = -1;
					}
				}
				// 그 외 결과는 초기값을 그대로 반환
			}
		}
		else if (importResult == 5)
			rsltMsg = importResult;
		else
		{
			// importCert can only return -1, 1 or 5, so this branch handles 1.
			rsltMsg = 11;
		}

		// Only this local array is cleared; the entries of transKeyList are not changed.
		for (int i = 0; i < transKeyList.size(); i++)
			transKeyCipherData[i] = null;

		return rsltMsg;
	}

	/**
	 * Passes the text and random bytes to XecureUtil.checkPasswordPolicy with a fixed third
	 * argument of 2 and returns its code unchanged.
	 */
	public int verifySignature(final String certPassword, final byte[] randomNum)
	{
		return XecureUtil.checkPasswordPolicy(certPassword,//
				randomNum, 2);
	}

	/**
	 * Returns the first certificate from the loader whose subject DN equals subjectDN exactly. A
	 * null or empty subjectDN, no match, or any exception while loading or comparing gives null.
	 */
	public KSCertificate findCertBySubject(final String subjectDN)
	{
		KSCertificate certificate = null;

		if (subjectDN != null && subjectDN.length() != 0)
		{
			try
			{
				final Vector allCerts = KSCertificateLoader//
						.getUserCertificateListWithGpki(this.context);

				for (int i = 0; i < allCerts.size(); i++)
				{
					KSCertificate candidate = (KSCertificate) allCerts.get(i);
					if (candidate.getSubjectDn().equals(subjectDN))
					{
						return candidate;
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		return certificate;
	}

	/**
	 * Uses the listCertsFiltered list, where the DN is compared against column 7.
	 */
	public CertRecord findCert(final int storeType, final String dn, final int expectedIndex)
	{
		return findCertOrdered(storeType, dn, expectedIndex, false);
	}

	/**
	 * Picks a list and a DN column together: listCertsByType with column 2 when useSubjectOrder is
	 * true, otherwise listCertsFiltered with column 7. dn must not be null, since compareTo is
	 * called on it.
	 */
	public CertRecord findCertOrdered(final int storeType, final String dn, final int expectedIndex,
                             final boolean useSubjectOrder)
	{
		CertRecord record = null;
		int actualStoreType = storeType;
		// A store type of -1 stands for 101 here, the same mapping listCerts applies.
		if (actualStoreType == -1)
		{
			actualStoreType = 101;
		}
		ArrayList<CertRecord> certList;
		int dnIndex;
		if (useSubjectOrder)
		{
			certList = this.listCertsByType(actualStoreType, "", null);
			dnIndex = 2;
		}
		else
		{
			certList = this.listCertsFiltered(actualStoreType, "", null);
			dnIndex = 7;
		}
		// Tries the expected position before scanning; a match there returns at once. A negative
		// expectedIndex passes this check and ArrayList.get then throws.
		if (expectedIndex < certList.size())
		{
			record = certList.get(expectedIndex);
			if (dn.compareTo(record.getValue(dnIndex)) == 0)
			{
				return record;
			}
		}
		// When no entry matches, null is returned.
		for (int i = 0; i < certList.size(); i++)
		{
			record = certList.get(i);
			if (dn.compareTo(record.getValue(dnIndex)) == 0)
			{
				return record;
			}
		}
		return null;
	}

	/**
	 * Clears the session error, then returns the signer's VID information after logging it.
	 */
	public String ensureSessionVidInfo()
	{
		this.ensureSession();
		String operationResult = this.cryptoHelper.getVidInfo();
		Logger.d("XecureSmart", "<<<<SignData VidInfo (VID정보)::" + operationResult);
		return operationResult;
	}

	/**
	 * Lists with dn as the serial filter, then scans for a record whose column 2 equals dn and
	 * returns that record's column 7. An empty list gives "".
	 */
	public String findCertDn(final int storeType, final String dn)
	{
		int actualStoreType = storeType;
		if (actualStoreType == -1)
		{
			actualStoreType = 101;
		}
		ArrayList<CertRecord> certList = this.listCertsFiltered(actualStoreType, "", dn);
		CertRecord record = null;
		for (int i = 0; i < certList.size(); i++)
		{
			record = certList.get(i);
			if (dn.compareTo(record.getValue(2)) == 0)
			{
				break;
			}
		}

		if (record != null)
		{
			return record.getValue(7);
		}
		else
		{
			return "";
		}
	}

	/**
	 * Sets the VID id number according to flags, optionally builds an id-number envelope when bit
	 * 4 is set, then returns the CMS signature from signDataCms, or "" when setting the VID fails.
	 */
	public String signData(final int storeType, final String dn, final String vidValue, final String vidIdnData,
                           final String dataToSign, final String data, final int flags, final byte[] randomNum)
	{
		String xgate_addr = Constants.XECURESMART_XGATE_ADDR;

		this.ensureSession();
		// The VID is chosen from the flag bits. With neither 8 nor 16 set, vidIdnData must be non-empty
		// or nothing is signed. When 16 is set the VID is set to "", and that takes priority over
		// 8. With 8 set alone, vidIdnData is used as it is, even when empty. Any failure to set the VID
		// returns "".
		if (((flags & 8) == 0) && ((flags & 16) == 0))
		{
			if (vidIdnData.length() > 0)
			{
				int operationResult = this.cryptoHelper.setIdNumFromString(vidIdnData);
				Logger.d("XecureSmart", "<<<<SignData Result (SetVid)::" + operationResult);
				if (operationResult != 0)
				{
					return "";
				}
			}
			else
			{
				return "";
			}
		}
		else
		{
			if ((flags & 16) != 0)
			{
				int operationResult = this.cryptoHelper.setIdNumFromString("");
				if (operationResult != 0)
				{
					return "";
				}
			}
			else if ((flags & 8) != 0)
			{
				int operationResult = this.cryptoHelper.setIdNumFromString(vidIdnData);
				Logger.d("XecureSmart", "<<<<SignData Result (Vid설정)::" + operationResult);
				if (operationResult != 0)
				{
					return "";
				}
			}
			else
			{
				return "";
			}
		}

		XecureJsBridge jsBridge = XecureJsBridge.getInstance();
		long sessionId = jsBridge.getSessionID();
		if ((flags & 4) != 0)
		{
			// Rewrites the payload before enveloping: every space becomes '+' and every
			// backslash-slash pair becomes '/', so "a b\/c" becomes "a+b/c".
			String idnInfoData = data.replace(" ", "+").replace("\\/", "/");

			// Its result is only logged; signing continues whatever it returns.
			int idNumResult = this.cryptoHelper.envelopeIdNumWithKdf(sessionId, xgate_addr, //
					storeType, dn, randomNum, vidValue, idnInfoData);
			Logger.d("XecureSmart", "<<<<SignData Result (IDN전자봉투)::" + idNumResult);
		}

		// flags is passed whole, so bits 4, 8 and 16 also reach signDataCms.
		String signResult = this.cryptoHelper.signDataCms(sessionId, xgate_addr, //
				storeType, dn, randomNum, vidValue, dataToSign, flags);
		Logger.d("XecureSmart", "<<<<SignData Result (서명문)::" + signResult);
		return signResult;
	}

	/**
	 * Signs straight away with the given flags, without the VID setup or envelope step that
	 * signData performs.
	 */
	public String signDataWithVid(final int storeType, final String dn, final byte[] randomNum,
                                  final String vidValue, final String data, final int flags)
	{
		XecureJsBridge jsBridge = XecureJsBridge.getInstance();
		this.ensureSession();
		long sessionId = jsBridge.getSessionID();

		final String xgate_addr = Constants.XECURESMART_XGATE_ADDR;
		String response = this.cryptoHelper.signDataCms(sessionId, xgate_addr, storeType, dn, randomNum, vidValue, data,
				flags);
		return response;
	}

	/**
	 * Passes 5 to listCerts, which also makes it parse the result in mode 3.
	 */
	public ArrayList<CertRecord> listCertsByType(final int storeType, //
                                        final String searchValue, final String searchSerial)
	{
		return this.listCerts(storeType, searchValue, searchSerial, 5);
	}

	/**
	 * Prepares a renewal: request type 1 selects the renew branch and renew progress message in
	 * CertRequestTask. Must be called before requestCert.
	 */
	public void setRenewParams(int caPort, String caAddr, int caIndex,
                               String subject, int caType, String renewParam,//
                               String reqParam, int option, byte[] challenge)
	{
		this.requestType = 1;
		// CertRequestTask case 1 reads exactly these fields.
		this.caPort = caPort;
		this.caAddr = caAddr;
		this.caIndex = caIndex;
		this.subject = subject;
		this.caType = caType;
		this.renewParam = renewParam;
		this.reqParam = reqParam;
		this.option = option;
		this.challenge = challenge;
	}

	/**
	 * @brief CA서버 인증서 발급 요청 파라미터 설정
	 */
	public void setRequestParams(final int port, final String addr,//
                                 final int caIndex, final String refNum,
                                 final String authCode, final int caType,//
                                 final String reqParam, final int encryptKeyLen, final String idn,//
                                 final String relayToken, final byte[] nonce)
	{
		// Type 0 selects requestCertWithKdf, the only branch that reads extraA and extraB; option
		// carries encryptKeyLen.
		this.requestType = 0;
		this.caPort = port;
		this.caAddr = addr;
		this.caIndex = caIndex;
		this.refNumber = refNum;
		this.authCode = authCode;
		this.caType = caType;

		// renewParam is cleared but subject is left as it was.
		this.renewParam = null;
		this.reqParam = reqParam;
		this.option = encryptKeyLen;
		this.extraA = idn;
		this.extraB = relayToken;
		this.challenge = nonce;
	}

	public void setReissueParams(final int caPort, final String caAddr, final int caIndex,
                                 final String refNumber, final String authCode, final int caType, final String reqParam,
                                 final byte[] nonce)
	{
		// Type 2 selects reissueCertWithKdf, which reads neither option, extraA nor extraB, so
		// those keep earlier values.
		this.requestType = 2;
		this.caPort = caPort;
		this.caAddr = caAddr;
		this.caIndex = caIndex;
		this.refNumber = refNumber;
		this.authCode = authCode;
		this.caType = caType;
		this.renewParam = null;
		this.reqParam = reqParam;
		this.challenge = nonce;
	}

	/**
	 * Stores the callback and starts the task. doInBackground switches on the requestType field,
	 * read on the background thread when it runs, so a set...Params call made before then changes
	 * what is sent.
	 */
	public void requestCert(final CertCallback callback)
	{
		this.ensureSession();
		this.callback = callback;
		new CertRequestTask().execute(this.requestType);
	}

	/**
	 * The path goes to the QrCertCopy constructor in CertCopyTask; this callback replaces any
	 * stored one, including one a running request still expects.
	 */
	public void copyCert(final String path, final CertCallback callback)
	{
		this.ensureSession();
		this.callback = callback;
		new CertCopyTask().execute(path);
	}

	/**
	 * Clears the session error, then passes storeType and dn to CertMgr.verifyCert together with
	 * fixed arguments 3 and 1, returning its code unchanged.
	 */
	public int verifyCert(final int storeType, final String dn)
	{
		this.ensureSession();
		return this.certMgr.verifyCert(storeType, 3, dn, 1);
	}

	public String extractCaName(final String subjectDn)
	{
		// Returns the text up to and including the first ')'; for example "ABC(x)rest" gives
		// "ABC(x)". It returns the whole string when there is no ')' and "" when extractCommonName gives null
		// or empty.
		String dn = XecureUtil.extractCommonName(subjectDn);

		if (dn == null || dn.length() == 0)
			return "";

		int endIndex = dn.indexOf(")");
		if (endIndex == -1)
			return dn;
		else
			return dn.substring(0, endIndex + 1);
	}

	/**
	 * Passes 0 to listCerts, which also makes it parse the result in mode 0.
	 */
	public ArrayList<CertRecord> listCertsFiltered(final int storeType, //
                                          final String searchValue, final String searchSerial)
	{
		return this.listCerts(storeType, searchValue, searchSerial, 0);
	}

	/**
	 * Clears the last error so that an error read afterwards was not left from before this reset.
	 */
	public void ensureSession()
	{
		if (this.sessionManager != null)
			this.sessionManager.resetError();
	}

	/**
	 * Clears the session error, then deletes through CertMgr with a fixed second argument of 2.
	 */
	public int deleteCert(final int storeType, final String dn)
	{
		this.ensureSession();
		return this.certMgr.deleteCert(storeType, 2, dn);
	}

	/**
	 * Returns "" when there is no session manager.
	 */
	public String getErrorMessage()
	{
		if (this.sessionManager != null)
		{
			return this.sessionManager.getLastErrMsg();
		}
		return "";
	}

	/**
	 * Returns the text after the first ')' up to and including the next ','; "ABC(x)name,ou=y"
	 * gives "name,". With no ')' the whole common name is returned, and with no ',' after it
	 * everything after ')' is.
	 */
	public String extractSubjectCn(final String subjectDn)
	{

		String dn = XecureUtil.extractCommonName(subjectDn);

		if (dn == null || dn.length() == 0)
			return "";

		int endIndex = dn.indexOf(")");
		if (endIndex == -1)
			return dn;

		String cn = dn.substring(endIndex + 1);
		endIndex = cn.indexOf(",");
		if (endIndex == -1)
			return cn;
		else
			return cn.substring(0, endIndex + 1);

	}

	/**
	 * @brief Error Code를 리턴한다.
	 * @return 에러 코드
	 */
	public int getErrorCode()
	{
		// Returns 0 when there is no session manager.
		if (this.sessionManager != null)
			return this.sessionManager.getLastErrCode();
		return 0;
	}

	/**
	 * Returns the value after ",o=" up to the next comma; "cn=a,o=b,c=k" gives "b". When ",o=" is
	 * missing or starts the string, subjectDn is returned unchanged. A null subjectDn throws.
	 */
	public String extractOrgName(final String subjectDn)
	{
		int beginIndex = subjectDn.indexOf(",o=");
		if (beginIndex > 0)
		{
			String orgPart = subjectDn.substring(beginIndex);
			orgPart = orgPart.replace(",o=", "");
			int endIndex = orgPart.indexOf(",");
			if (endIndex > 0)
			{
				return orgPart.substring(0, endIndex);
			}
			else
			{
				return orgPart;
			}
		}
		else
		{
			return subjectDn;
		}
	}

	/**
	 * A non-empty searchValue becomes the filter with search type 20; null or empty means no
	 * filter and type 0. The fourth argument goes to getCertTree and also picks the parse mode.
	 */
	private ArrayList<CertRecord> listCerts(final int storeType, final String searchValue, final String searchSerial,
                                   final int pageSize)
	{
		String searchFilter;
		int searchType;
		if (searchValue != null && !searchValue.equals(""))
		{
			searchFilter = searchValue;
			searchType = 20;
		}
		else
		{
			searchFilter = "";
			searchType = 0;
		}

		int queryTarget = storeType;
		if (storeType == -1)
			queryTarget = 101;

		String certTypeStr = this.certMgr.getCertTree(queryTarget, //
				2, searchType, pageSize, searchFilter, searchSerial);

		ArrayList<CertRecord> certList;

		// 5 parses in mode 3; any other value, as listCertsFiltered's 0, parses in mode 0.
		if (pageSize == 5)
		{
			certList = RecordParser.parseRecords(certTypeStr, 3);
		}
		else
		{
			certList = RecordParser.parseRecords(certTypeStr, 0);
		}

		return certList;
	}

	/**
	 * @brief 인증서 발급/갱신/재발급 AsyncTask
	 */
	private class CertRequestTask extends AsyncTask<Integer, Integer, Integer>
	{
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
		 */
		ProgressDialog progressDialog = null;

		/**
		 * Runs on a background thread and returns the library's code; an unknown request type
		 * skips every branch and returns -1.
		 */
		@Override
		protected Integer doInBackground(final Integer... params)
		{

			// Returned integer value
			int rsltRequest = -1;
			CertRequester requester = new CertRequester();

			switch (requestType)
			{
				case 0:
					Logger.d("XecureSmart", "REQUEST Parameter ==========================");
					Logger.d("XecureSmart", "  CAaddr   : " + caAddr);
					Logger.d("XecureSmart", "  CAport   : " + caPort);
					Logger.d("XecureSmart", "  RefNum   : " + refNumber);
					Logger.d("XecureSmart", "  AuthCode : ****");
					Logger.d("XecureSmart", "  CAType   : " + caType);
					Logger.d("XecureSmart", "  Option   : " + option);
					Logger.d("XecureSmart", "============================================");

					// The auth code is masked in the log above but passed to the request
					// unchanged.
					rsltRequest = requester.requestCertWithKdf(caPort, caAddr, caIndex, refNumber, authCode, caType,
							challenge, reqParam, option, extraA, extraB);
					Logger.d("XecureSmart", "<<<<REQUEST Result ::" + rsltRequest);

					break;

				case 1:

					Logger.d("XecureSmart", "RENEW Parameter ============================");
					Logger.d("XecureSmart", "  CAaddr   : " + caAddr);
					Logger.d("XecureSmart", "  CAport   : " + caPort);
					Logger.d("XecureSmart", "  Subject  : " + subject);
					Logger.d("XecureSmart", "  CAType   : " + caType);
					Logger.d("XecureSmart", "  Option   : " + option);
					Logger.d("XecureSmart", "============================================");

					rsltRequest = requester.renewCertWithKdf(caPort, caAddr, subject, caIndex, caType, challenge,
							renewParam, reqParam, option);
					Logger.d("XecureSmart", "<<<<RENEW Result ::" + rsltRequest);

					break;

				case 2:

					Logger.d("XecureSmart", "REISSUE Parameter ============================");
					Logger.d("XecureSmart", "  CAaddr   : " + caAddr);
					Logger.d("XecureSmart", "  CAport   : " + caPort);
					Logger.d("XecureSmart", "  RefNum   : " + refNumber);
					Logger.d("XecureSmart", "  AuthCode : ****");
					Logger.d("XecureSmart", "  CAType   : " + caType);
					Logger.d("XecureSmart", "============================================");

					rsltRequest = requester.reissueCertWithKdf(caPort, caAddr, caIndex, refNumber, authCode, caType,
							challenge, reqParam);

					Logger.d("XecureSmart", "<<<<REISSUE Result ::" + rsltRequest);

					break;

				default:
					break;
			}

			isCancelled();

			return rsltRequest;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Uses the context from the latest getInstance call.
			progressDialog = new ProgressDialog(context);

			progressDialog.setTitle(R.string.alert_title_info);
			switch (requestType)
			{
				case 0:
					progressDialog.setMessage(context.getString(R.string.request_cert_progress_bar_message));
					break;
				case 1:
					progressDialog.setMessage(context.getString(R.string.renew_cert_progress_bar_message));
					break;
				case 2:
					progressDialog.setMessage(context.getString(R.string.reissue_cert_progress_bar_message));
					break;
				default:
					progressDialog.setMessage(context.getString(R.string.alert_waiting_msg));
					break;
			}

			progressDialog.setIndeterminate(true);
			// Not cancelable, so the dialog stays until the request finishes.
			progressDialog.setCancelable(false);

			progressDialog.show();
		}

		@Override
		protected void onPostExecute(final Integer result)
		{
			super.onPostExecute(result);

			// The dialog is dismissed before the callback, and the message is read after the
			// request has run.
			progressDialog.dismiss();

			if (callback != null)
				callback.onResult(requestType, result, getErrorMessage());
		}
	}

	/**
	 * @brief 인증서 복사 AsyncTask
	 */
	private class CertCopyTask extends AsyncTask<String, Integer, Integer>
	{
		ProgressDialog progressDialog = null;
		/**
		 * Set in doInBackground and read in onPostExecute; errMsg keeps the exception text for the
		 * failure message.
		 */
		com.selvetra.c.QrCertCopy certFile = null;
		boolean bCreateCertFile = false;
		String errMsg = "";

		@Override
		protected Integer doInBackground(final String... params)
		{
			// Resets the fields before each run.
			this.certFile = null;
			this.bCreateCertFile = false;
			this.errMsg = "";

			try
			{
				// Builds the copy from the path given to copyCert; any QrCertCopyException ends
				// the task with 13 or 3.
				this.certFile = new com.selvetra.c.QrCertCopy(params[0], //
						"woori.bks", context);

				this.bCreateCertFile = true;

			}
			catch (com.selvetra.c.QrCertCopyException ex)
			{
				this.bCreateCertFile = false;
				this.errMsg = ex.getMessage();

				// An exception message equal to "-3113" gives 13; any other gives 3.
				if (this.errMsg.equals(Integer.toString(-3113)))
				{
					return 13; // QR코드 인식 불가
				}

				return 3; // 복사 실패
			}

			if (this.certFile == null || this.bCreateCertFile == false)
			{
				return 3; // 복사 실패
			}

			byte[] certArray = this.certFile.getCert();
			byte[] prvArray = this.certFile.getKey();

			// Stays 2 unless saving the certificate and key fails, which gives 5.
			int errCode = 2; // 복사 성공

			boolean bAddCert = this.certFile.saveCertAndKey(certArray, prvArray, context);

			if (bAddCert == false)
			{
				errCode = 5; // 가져오기 실패 (Import Error)
			}

			return errCode;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			this.progressDialog = new ProgressDialog(context);

			this.progressDialog.setTitle(R.string.request_cert_progress_bar_title);
			this.progressDialog.setMessage(context.getString(R.string.alert_cert_copy_copying));
			this.progressDialog.setIndeterminate(true);
			// Cancelable: cancelling the dialog calls cancel(true), after which AsyncTask calls
			// onCancelled instead of onPostExecute, so no callback is made for a cancelled copy.
			this.progressDialog.setCancelable(true);

			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					CertCopyTask.this.cancel(true);
				}
			});

			this.progressDialog.show();
		}

		@Override
		protected void onPostExecute(final Integer result)
		{
			super.onPostExecute(result);

			this.progressDialog.dismiss();

			String msg = "";
			// Turns the task's code into the text passed to the callback; 2 leaves it "", and
			// unknown codes get the generic failure text.
			switch (result)
			{
				case 2: // 복사 성공
					break;
				case 3: // 복사 실패
					// Uses the exception text when there was one, otherwise the generic copy
					// failure string.
					if (this.errMsg.length() == 0)
					{
						msg = context.getString(R.string.alert_cert_copy_fail);
					}
					else
					{
						msg = this.errMsg;
					}
					break;
				case 4: // 복사 취소
					msg = context.getString(//
							R.string.alret_cert_copy_cancel);
					break;
				case 5: // Import Error Occured
					// Records an error in the session so getErrorMessage returns matching text for
					// this code.
					sessionManager.setError(21000403);
					msg = getErrorMessage();
					break;
				case 12: // 인증서 복사 에러
					msg = context.getString(//
							R.string.alert_cert_copy_copying_fail);
					break;
				case 13: // QR Code 에러
					msg = context.getString(//
							R.string.alert_cert_qrcode_invalid);
					break;
				case 7:
					// Same pattern as case 5: set the session error, then read its message.
					sessionManager.setError(10000138);
					msg = getErrorMessage();
					break;
				default:
					msg = context.getString(R.string.alert_cert_copy_fail);
			}

			if (callback != null)
			{
				// The result type is always 0 for a copy, and errCode is the task's code.
				callback.onResult(0, result, msg);
			}
		}
	}
}
