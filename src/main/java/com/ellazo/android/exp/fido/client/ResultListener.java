/*
 * Callback pair that receives a final outcome with its result, or a text message.
 */
package com.ellazo.android.exp.fido.client;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;

public interface ResultListener
{
	public void onResult(boolean bSuccess, KICAFIDOResult result);
	public void onMessage(String message);
}
