/*
 * Carries a numeric result code, plus optional detail text, as a checked exception. The constants
 * fall into negative ranges: each group has a round base (-100, -200, -300, -500) and more
 * specific codes counting down from it, with 0 and the -1/-2 pair standing apart. A thrower picks
 * one of these codes and a catcher reads it back from errCode.
 */
package com.dalleria.license;

public final class LicenseException extends Exception {
	public static final int RSL_SUCCESS = 0;
	public static final int RSL_ERR_LICENSEFILE_NOT_EXIST = -1;
	public static final int RSL_ERR_LICENSEFILE_READ_FAILED = -2;
	public static final int RSL_ERR_ONACT = -500;
	public static final int RSL_ERR_ONACT_CONN_FAIL = -501;
	public static final int RSL_ERR_ONACT_NOT_TRUSTED_SVR = -502;
	public static final int RSL_ERR_ONACT_TIMEOUT = -503;
	public static final int RSL_ERR_ONACT_SVR_ERR = -504;
	
	public static final int RSL_ERR_PARSEJSON = -100;
	public static final int RSL_ERR_PARSEJSON_MANDATORY_ITEM_NOT_EXIST = -101;
	public static final int RSL_ERR_PARSEJSON_MANDATORY_SITENM_NOT_EXIST = -102;
	public static final int RSL_ERR_PARSEJSON_MANDATORY_SITECD_NOT_EXIST = -103;
	public static final int RSL_ERR_PARSEJSON_MANDATORY_PRODNM_NOT_EXIST = -104;
	public static final int RSL_ERR_PARSEJSON_MANDATORY_LCSTYPE_NOT_EXIST = -105;
	public static final int RSL_ERR_PARSEJSON_MANDATORY_LCSCD_NOT_EXIST = -106;
	public static final int RSL_ERR_PARSEJSON_MANDATORY_EXPDT_NOT_EXIST = -107;
	public static final int RSL_ERR_PARSEJSON_MANDATORY_ISSUER_NOT_EXIST = -108;
	public static final int RSL_ERR_PARSEJSON_MANDATORY_ISSUEDDT_NOT_EXIST = -109;
	
	public static final int RSL_ERR_VERIFY = -200;
	public static final int RSL_ERR_VERIFY_TOO_SHORT = -201;
	public static final int RSL_ERR_VERIFY_INVALID_FORMAT = -202;
	public static final int RSL_ERR_VERIFY_INVALID_INPUT = -203;
	public static final int RSL_ERR_VERIFY_INTEGRITY_CHECK_FAIL = -204;
	public static final int RSL_ERR_VERIFY_UNSUPPORTED_CHARSET = -205;
	
	public static final int RSL_ERR_CHK_VALIDITY = -300;
	public static final int RSL_ERR_CHK_VALIDITY_INVALID_MAC = -301;
	public static final int RSL_ERR_CHK_VALIDITY_INVALID_IP = -302;
	public static final int RSL_ERR_CHK_VALIDITY_INVALID_DOMAIN = -303;
	public static final int RSL_ERR_CHK_VALIDITY_INVALID_CPU_CORE_COUNT = -304;
	public static final int RSL_ERR_CHK_VALIDITY_INVALID_WAS_INSTANCE_COUNT = -305;
	public static final int RSL_ERR_CHK_VALIDITY_INVALID_HOST_ID = -306;
	public static final int RSL_ERR_CHK_VALIDITY_INVALID_BROWSER = -307;
	public static final int RSL_ERR_CHK_VALIDITY_LICENSE_EXPIRED = -308;
	public static final int RSL_ERR_CHK_VALIDITY_INVALID_APP_ID = -309;
	public static final int RSL_ERR_CHK_VALIDITY_INVALID_OS = -310;
	/**
	 * The -300 group is not contiguous: after -310 it resumes at -351 and again at -371, so a new
	 * code in this group has to avoid those taken values.
	 */
	public static final int RSL_ERR_CHK_VALIDITY_INVALID_FORMAT = -351;
	public static final int RSL_ERR_CHK_VALIDITY_GET_MACADDR_FAIL = -352;
	public static final int RSL_ERR_CHK_VALIDITY_CONVERT_TO_INT_FAIL = -371;
	public static final int RSL_ERR_CHK_VALIDITY_INVALID_FEATURE_NAME = -372;
	

	/**
	 * Public and non-final, so the code can be read, and also changed, after the exception is
	 * caught.
	 */
	public int errCode;
	private String detail;
	
	/**
	 * Neither constructor passes text to Exception, so getMessage() returns null and a failure is
	 * told apart only by errCode; this one also leaves detail null.
	 */
	public LicenseException(int errCode) {
		this.errCode = errCode;	
	}
	
	/**
	 * Keeps extra context in detail, which is private to this class.
	 */
	public LicenseException(int errCode, String detail) {
		this.errCode = errCode;	
		this.detail = detail;
	}
}
