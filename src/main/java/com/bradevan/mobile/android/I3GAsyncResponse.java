package com.bradevan.mobile.android;

import com.bradevan.mobile.android.info.DeviceResult;

/**
 * Callback that receives a DeviceResult when one of the async tasks finishes.
 */
public abstract interface I3GAsyncResponse
{
	public abstract void i3GProcessFinish(DeviceResult result);
}
