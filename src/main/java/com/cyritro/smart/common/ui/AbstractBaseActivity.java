/*
 * Base FragmentActivity whose onCreate stores the concrete subclass's simple name in TAG and the
 * activity itself in mContext and mActivity, so these fields stay null until super.onCreate has
 * run; subclasses must supply every navigation action: home, logout, restart, finish, page, web
 * and login.
 */
package com.cyritro.smart.common.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;

public abstract class AbstractBaseActivity extends FragmentActivity {

	protected String TAG;
	protected Context mContext;
	protected Activity mActivity;


	public AbstractBaseActivity() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = this.getClass().getSimpleName();
		mContext = this;
		mActivity = this;
	}

	public abstract void goHome();
	public abstract void logout();
	public abstract void restartApp();
	public abstract void finishApp();

		public abstract void goPage(JSONObject pageURL);

	public abstract void goWeb(String url);
	public abstract void goWeb(String url, JSONObject parameter);
	public abstract void goWeb(String url, byte[] imageData);

	public abstract void goLogin(JSONObject pageURL);
	public abstract void goLogin();
}
