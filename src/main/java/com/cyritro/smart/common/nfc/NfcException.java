package com.cyritro.smart.common.nfc;

/**
 * <pre>
 * com.cyritro.smart.common.nfc
 * NfcException.java
 * </pre>
 *
 * @description : NFC 예외처리
 */
public class NfcException extends Exception {
	
	/**
	 * 직렬화 아이디
	 */
	private static final long serialVersionUID = 888644069663569291L;
	
	/**
	 * Defaults to NFC_ADAPTER_UNKNOWN, so getErrorCd and getErrorMsg never see a null code unless
	 * setErrorCode is passed null.
	 */
	private NfcErrorCodeEnum nfcErrorCodeEnum = NfcErrorCodeEnum.NFC_ADAPTER_UNKNOWN; //에러 정보
	private Object[]  etcDataObject   = null; //예외 발생시 기타 정보 담는 멤버변수
	
    public NfcException() {
        super();
        this.nfcErrorCodeEnum = NfcErrorCodeEnum.NFC_ADAPTER_UNKNOWN;
    }
    
    public NfcException(NfcErrorCodeEnum nfcErrorCodeEnum) {
        // The exception message is built once here as "[code]message"; later setErrorCode calls do
        // not update getMessage.
        super("[" + nfcErrorCodeEnum.getErrorCode() + "]" + nfcErrorCodeEnum.getErrorMessage());
        this.nfcErrorCodeEnum = nfcErrorCodeEnum;
    }
    
    /**
     * 
     * @param nfcErrorCodeEnum 에러 정보
     * @param etcDataObject 기타 정보
     */
    public NfcException(NfcErrorCodeEnum nfcErrorCodeEnum, Object ... etcDataObject) {
        super("[" + nfcErrorCodeEnum.getErrorCode() + "]" + nfcErrorCodeEnum.getErrorMessage());
        this.nfcErrorCodeEnum = nfcErrorCodeEnum;
        // Varargs arrive as an Object array, so getEtcDataObject returns that array, e.g. a single
        // String in element 0, not the String itself.
        this.etcDataObject = etcDataObject;
    }

	public String getErrorCd() {
		
		return this.nfcErrorCodeEnum.getErrorCode();
	}

	public String getErrorMsg() {

		return this.nfcErrorCodeEnum.getErrorMessage();
	}

	/**
	 * @return the etcDataObject
	 */
	public Object getEtcDataObject() {
		return etcDataObject;
	}

	/**
	 * @param etcDataObject the etcDataObject to set
	 */
	public void setEtcDataObject(Object ... etcDataObject) {
		this.etcDataObject = etcDataObject;
	}

	/**
	 * @return the nfcErrorCodeEnum
	 */
	public NfcErrorCodeEnum getNfcErrorCodeEnum() {
		return nfcErrorCodeEnum;
	}

	/**
	 * @param nfcErrorCodeEnum the nfcErrorCodeEnum to set
	 */
	public void setErrorCode(NfcErrorCodeEnum nfcErrorCodeEnum) {
		this.nfcErrorCodeEnum = nfcErrorCodeEnum;
	}

	/**
	 * @param etcDataObject the etcDataObject to set
	 */
	public void setErrorMsg(Object ... etcDataObject) {
		this.etcDataObject = etcDataObject;
	}
    
}
