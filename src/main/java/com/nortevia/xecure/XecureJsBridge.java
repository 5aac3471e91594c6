/*
 * Exposes certificate, block-cipher, hashing, device-info and session-attribute operations to
 * WebView JavaScript through one process-wide object, handing each call to BlockCipherHelper,
 * CertMgr, EnvelopeSigner, SessionBridge or XecureUtil. The single instance holds one session id,
 * derived from its identity hash, which keys the attribute, host-name and block-encryption calls.
 * Error state lives in SessionBridge: most operations reset it first, and the page reads it back
 * afterwards with LastErrCode and LastErrMsg. A group of plain string properties is also kept on
 * the instance for the page to set and read back.
 */
package com.nortevia.xecure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.nortevia.xecure.crypto.BlockCipherHelper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.EnvelopeSigner;
import com.nortevia.xecure.util.SessionBridge;
import com.nortevia.xecure.util.XecureUtil;

public class XecureJsBridge
{
	/**
	 * These ten strings are only stored and returned by the get/set pairs at the end of the class;
	 * each starts null, is never validated, and is shared by every page using the singleton.
	 */
	private String secOption;
	private String secContext;
	private String secDesc;
	private String secKeyStroke;

	private String language;
	private String funcLicense;
	private String limitPinNum;
	private String certLocation;
	private String cspProviders;
	private String p11Providers;

	/**
	 * Volatile and assigned only inside the synchronized getInstance, so every thread sees the one
	 * constructed bridge.
	 */
	private static volatile XecureJsBridge instance = null;
	private Context context;
	private long sessionId;
	/**
	 * BlockCipherHelper and CertMgr come from their own getInstance calls, while EnvelopeSigner
	 * and SessionBridge are constructed per bridge; since the bridge is a singleton there is one
	 * of each.
	 */
	private BlockCipherHelper crypto = BlockCipherHelper.getInstance();
	private CertMgr certMgr = CertMgr.getInstance();
	private EnvelopeSigner certInfoHelper = new EnvelopeSigner();
	private SessionBridge sessionStore = new SessionBridge();

	private XecureJsBridge()
	{
		super();
		// Reads the context captured in XApplication.onCreate; constructing the bridge before that
		// leaves context null, and GetHWInfo passes it on as is.
		context = XApplication.getContext();
		// Object's identity hash is widened from int to long, e.g. 0x3f2a1b becomes 4139547L; it
		// stays fixed for the life of the instance and keys attributes, host name and block
		// encryption.
		sessionId = hashCode();
	}

	/**
	 * The class lock covers both the null check and the construction, so concurrent first calls
	 * from JavaScript still create a single bridge.
	 */
	public synchronized static XecureJsBridge getInstance()
	{
		if(instance == null)
		{
			instance = new XecureJsBridge();
		}

		return instance;
	}

	@JavascriptInterface
	public String BlockDec(String p1, String p2)
	{
		// Clearing the session store's error first means LastErrCode and LastErrMsg describe only
		// this call; most operations follow this order, while attribute, host-name, session-end
		// and error getters skip it.
		sessionStore.resetError();
		// Same as BlockDecEx with an empty third argument; unlike encryption, decryption is not
		// given the session id.
		return crypto.blockDecrypt(p1, p2, "");
	}

	@JavascriptInterface
	public String BlockDecEx(String p1, String p2, String p3)
	{
		sessionStore.resetError();
		return crypto.blockDecrypt(p1, p2, p3);
	}

	@JavascriptInterface
	public String BlockEnc(String alg, String plain, String keyInfo, String salt)
	{
		sessionStore.resetError();
		// Delegates with an empty pad, so resetError runs twice; the reset that matters is the one
		// inside BlockEncEx just before encryption.
		return BlockEncEx(alg, plain, keyInfo, salt, "");
	}

	@JavascriptInterface
	public String BlockEncEx(String alg, String plain, String keyInfo, String salt, String pad)
	{
		sessionStore.resetError();
		return crypto.blockEncrypt(sessionId, alg, plain, keyInfo, salt, pad);
	}

	@JavascriptInterface
	public int ClearCachedData(String certPath, int storageType)
	{
		sessionStore.resetError();
		return certMgr.clearCache(certPath, storageType);
	}

	@JavascriptInterface
	public String DeEnvelopData(String p1, String p2, String p3, int p4, String p5, String p6, int p7)
	{
		return "";
	}

	@JavascriptInterface
	public int DeleteCertificate(String certPath, String subject)
	{
		sessionStore.resetError();
		// The fixed leading arguments 101 and 2 match DeleteCertificateWithSubjectDN; this variant
		// selects the certificate by path and subject instead of by a subject DN.
		return certMgr.deleteCertByName(101, 2, certPath, subject);
	}

	@JavascriptInterface
	public int DeleteCertificateWithSubjectDN(String subjectDn)
	{
		sessionStore.resetError();
		return certMgr.deleteCert(101, 2, subjectDn);
	}

	@JavascriptInterface
	public int EndSession(String p1)
	{
		// Takes the session key from the page as a string rather than using sessionId, and leaves
		// the error state untouched.
		return sessionStore.closeSession(p1);
	}

	@JavascriptInterface
	public String EnvelopData(String p1, String p2, String p3, int p4, String p5, String p6, String p7, int p8,
			String p9, int p10)
	{
		return "";
	}

	@JavascriptInterface
	public int FileDeEnvelop(String p1, String p2, String p3, int p4, String p5, int p6)
	{
		return -1;
	}

	@JavascriptInterface
	public int FileEnvelopWithCert(String p1, String p2, String p3, String p4, int p5, String p6)
	{
		return -1;
	}

	@JavascriptInterface
	public int FileEnvelopWithPEM(String p1, String p2, String p3, String p4)
	{
		return -1;
	}

	@JavascriptInterface
	public int FileEnvelopWithPasswd(String p1, String p2)
	{
		return -1;
	}

	@JavascriptInterface
	public String FileSign(String p1, String p2, String p3, String p4, int p5, String p6, String p7, int p8, String p9,
			int p10)
	{
		return "";
	}

	@JavascriptInterface
	public String FileUpload(String p1, String p2, String p3, String p4, int p5, String p6, String p7)
	{
		return "";
	}

	@JavascriptInterface
	public String GetAttribute(String key)
	{
		// Keyed by sessionId, so it reads values stored by SetAttribute on this same bridge; there
		// is no error reset, so a pending error stays readable.
		return sessionStore.getAttribute(sessionId, key);
	}

	@JavascriptInterface
	public String GetCertInfo(String certPath, int storageType, int resKeyId)
	{
		sessionStore.resetError();
		return certInfoHelper.getCertInfo(certPath, "", storageType, resKeyId, 0);
	}

	@JavascriptInterface
	public String GetHWInfo(int flag)
	{
		sessionStore.resetError();
		return XecureUtil.buildDeviceInfo(context, flag);
	}

	@JavascriptInterface
	public String GetUserHWInfo(int flag, String certPath)
	{
		// The device-info string from GetHWInfo becomes the input to enveloping; resetting again
		// afterward leaves only the enveloping step able to record an error.
		String result = GetHWInfo(flag);
		sessionStore.resetError();
		return certInfoHelper.envelopeDataPem(result, 1, certPath);
	}

	@JavascriptInterface
	public String GetVidInfo()
	{
		sessionStore.resetError();
		return certInfoHelper.getVidInfo();
	}

	@JavascriptInterface
	public boolean HasCertificate(String certPath)
	{
		sessionStore.resetError();
		return certMgr.hasCertTree(certPath);
	}

	@JavascriptInterface
	public String HashData(String data, int type)
	{
		sessionStore.resetError();
		return crypto.hashData(data, type);
	}

	@JavascriptInterface
	public int LastErrCode()
	{
		// Reads without resetting, so the page can query code and message in either order after a
		// failed call.
		return sessionStore.getLastErrCode();
	}

	@JavascriptInterface
	public String LastErrMsg()
	{
		return sessionStore.getLastErrMsg();
	}

	@JavascriptInterface
	public String MultiSignData(String p1, String p2, String p3, String p4, int p5, String p6, int p7)
	{
		return "";
	}

	@JavascriptInterface
	public String MultiSignDataVID(String p1, String p2, String p3, String p4, String p5, String p6, int p7, String p8,
			int p9)
	{
		return "";
	}

	@JavascriptInterface
	public int PutCACert(String caCert, String rdn)
	{
		sessionStore.resetError();
		// Passes a fixed leading 1 ahead of the certificate and RDN.
		return certMgr.putCaCert(1, caCert, rdn);
	}

	@JavascriptInterface
	public int ReissueCertificate(int p1, String p2, String p3, String p4, int p5)
	{
		return -1;
	}

	@JavascriptInterface
	public int RenewCertificate(int p1, String p2, int p3, int p4)
	{
		return RenewCertificateEx(p1, p2, 0, p3, p4);
	}

	@JavascriptInterface
	public int RenewCertificateEx(int p1, String p2, int p3, int p4, int p5)
	{
		return -1;
	}

	@JavascriptInterface
	public int RequestCertificate(int p1, String p2, String p3, String p4, int p5)
	{
		return RequestCertificateEx(p1, p2, p3, p4, p5, 0, "", "");
	}

	@JavascriptInterface
	public int RequestCertificateEx(int p1, String p2, String p3, String p4, int p5, int p6, String p7, String p8)
	{
		return -1;
	}

	@JavascriptInterface
	public int RevokeCertificate(int p1, String p2, int p3, int p4, int p5, int p6)
	{
		return -1;
	}

	@JavascriptInterface
	public void SetAttribute(String key, String value)
	{
		sessionStore.setAttribute(sessionId, key, value);
	}

	@JavascriptInterface
	@SuppressLint("SdCardPath")
	public void SetExternalPath(String path)
	{
		// A null or empty path falls back to /sdcard before anything is stored, so the session
		// store never receives an empty path.
		if (path == null || path.equals("")) {
			path = "/sdcard";
		}

		sessionStore.setExternalPath(path);
		// The media list is requested only after the new path has been stored on the session
		// store.
		certMgr.getMediaList(100, 0, 1);
	}

	@JavascriptInterface
	public void SetHostName(String hostName)
	{
		sessionStore.setHostName(sessionId, hostName);
	}

	@JavascriptInterface
	public int SetIDNum(String id)
	{
		sessionStore.resetError();
		return certInfoHelper.setIdNumFromString(id);
	}

	@JavascriptInterface
	public int SetIssuerConvertTable(String issuerCertPem, String convertIssuerCertPem, String keyId, int tableNo)
	{
		sessionStore.resetError();
		return certMgr.setIssuerConvertTable(issuerCertPem, convertIssuerCertPem, keyId, tableNo);
	}

	@JavascriptInterface
	public String SignDataAdd(String p1, String p2, String p3, int p4, String p5, int p6)
	{
		return "";
	}

	@JavascriptInterface
	public String SignDataCMS(String p1, String p2, String p3, int p4, String p5, int p6)
	{
		return SignDataCMSWithSerial(p1, p2, "", 1, p3, p4, p5, p6);
	}

	@JavascriptInterface
	public String SignDataCMSWithSerial(String p1, String p2, String p3, int p4, String p5, int p6, String p7, int p8)
	{
		return "";
	}

	@JavascriptInterface
	public String SignDataWithVID(String p1, String p2, String p3, String p4, int p5, String p6, int p7)
	{
		return "";
	}

	@JavascriptInterface
	public String SignDataWithVID_Serial(String p1, String p2, String p3, int p4, String p5, String p6, int p7,
			String p8, int p9)
	{
		return "";
	}

	@JavascriptInterface
	public String VerifySignedData(String p1, int p2, String p3)
	{
		return "";
	}

	@JavascriptInterface
	public String getCSPProviders()
	{
		// Returns null until setCSPProviders has been called; the same holds for every getter in
		// this group.
		return cspProviders;
	}

	@JavascriptInterface
	public String getCertLocation()
	{
		return certLocation;
	}

	@JavascriptInterface
	public String getFuncLicense()
	{
		return funcLicense;
	}

	@JavascriptInterface
	public String getLanguage()
	{
		return language;
	}

	@JavascriptInterface
	public String getLimitPinNum()
	{
		return limitPinNum;
	}

	@JavascriptInterface
	public String getP11Providers()
	{
		return p11Providers;
	}

	@JavascriptInterface
	public String getSecContext()
	{
		return secContext;
	}

	@JavascriptInterface
	public String getSecDesc()
	{
		return secDesc;
	}

	@JavascriptInterface
	public String getSecKeyStroke()
	{
		return secKeyStroke;
	}

	@JavascriptInterface
	public String getSecOption()
	{
		return secOption;
	}

	@JavascriptInterface
	public long getSessionID()
	{
		// Returns the hash-derived id fixed at construction; every caller in the process gets the
		// same value.
		return sessionId;
	}

	@JavascriptInterface
	public void setCSPProviders(String p1)
	{
		// Setters store the page's value as is, null included, with no validation and no error
		// reset.
		cspProviders = p1;
	}

	@JavascriptInterface
	public void setCertLocation(String p1)
	{
		certLocation = p1;
	}

	@JavascriptInterface
	public void setFuncLicense(String p1)
	{
		funcLicense = p1;
	}

	@JavascriptInterface
	public void setLanguage(String p1)
	{
		language = p1;
	}

	@JavascriptInterface
	public void setLimitPinNum(String p1)
	{
		limitPinNum = p1;
	}

	@JavascriptInterface
	public void setP11Providers(String p1)
	{
		p11Providers = p1;
	}

	@JavascriptInterface
	public void setSecContext(String p1)
	{
		secContext = p1;
	}

	@JavascriptInterface
	public void setSecDesc(String p1)
	{
		secDesc = p1;
	}

	@JavascriptInterface
	public void setSecKeyStroke(String p1)
	{
		secKeyStroke = p1;
	}

	@JavascriptInterface
	public void setSecOption(String p1)
	{
		secOption = p1;
	}
}
