/*
 * Shared base for the request classes: the constructor builds an APIManager and a Prefs over the
 * given Context and takes the instance TMSDB.getInstance returns.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.ITMSConsts;
import com.tms.sdk.api.APIManager;
import com.tms.sdk.common.util.Prefs;
import com.tms.sdk.db.TMSDB;

public class BaseRequest implements ITMSConsts {

	protected Context mContext;
	protected APIManager apiManager;
	protected TMSDB mDB;
	protected boolean isComplete;
	protected Prefs mPrefs;

	public BaseRequest(Context context) {
		this.mContext = context;
		this.apiManager = new APIManager(this.mContext);
		this.mPrefs = new Prefs(mContext);
		mDB = TMSDB.getInstance(mContext);
	}
}
