/*
 * Contract with two boolean checks on a push Bundle, for notification and popup display, and two
 * callbacks taking a PushMsg or another Intent.
 */
package com.tms.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tms.sdk.bean.PushMsg;

public interface PushReceiverImpl 
{
	boolean isShowNotification(Context context, Bundle bundle);
	boolean isShowPopup(Context context, Bundle bundle);
	void onReceiveMessages(Context context, PushMsg pushMessage);
	void onEtcMessages(Context context, Intent intent);
}
