/*
 * Keeps a static reference to the running application object so code without a Context can reach
 * one, and removes every WebView cookie once at process start. The reference is assigned in
 * onCreate, so getContext returns null to anything that runs earlier.
 */
package com.nortevia.xecure;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.MainActivity;

public class XApplication extends MultiDexApplication
{
	public static final Class<?>	mainActivityClass = MainActivity.class;
	private static XApplication instance = null;
	
	public static Context getContext()
	{
	    return instance;
	}
	
	public static void clearCookies(Context ctx)
	{
		try
		{
			// Below API 21 the sync manager is created before the legacy removeAllCookie call;
			// from 21 on, removeAllCookies runs asynchronously and reports its result through the
			// callback, which only logs it.
			if (Build.VERSION.SDK_INT < 21)
			{
				CookieSyncManager.createInstance(ctx);
				CookieManager cookieMgr = CookieManager.getInstance();
				cookieMgr.setAcceptCookie(true);
				cookieMgr.removeAllCookie();
			}
			else
			{
				CookieManager cookieMgr = CookieManager.getInstance();
				cookieMgr.setAcceptCookie(true);
				cookieMgr.removeAllCookies(new ValueCallback<Boolean>()
				{
					@Override
					public void onReceiveValue(Boolean value)
					{
						Logger.d(getClass().getSimpleName(),"onReceiveValue value : " + value);
					}
				});
			}
		}
		catch (Exception e)
		{
		}
	}
	

	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		instance = this;
		
		// Any exception inside clearCookies is swallowed, so cookie removal cannot stop
		// application startup.
		clearCookies(this);
	}
}
