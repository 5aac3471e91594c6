package com.ellazo.android.exp.fido.client.asmobj;

public class StatusCode {
	/**
	 * Only these four status values are named here. Any other code arriving in a response has no
	 * constant.
	 */
	public static final short UAF_STATUS_OK= 0x00; //	The operation was successful.
	public static final short UAF_STATUS_ERROR= 0x01; //	Operation has failed.
	public static final short UAF_STATUS_ACCESS_DENIED= 0x02; // A permission has been denied.
	public static final short UAF_STATUS_USER_CANCELLED= 0x03;//	The operation has been cancelled by the user.
}
