/*
 * Shows the installed app version, the version announced by the server, the device model and the
 * OS release, and offers a store update when the server version is higher. Both versions start as
 * "1.0.0" and are replaced by the package versionName and StartingInfo.mAppVer when those are
 * available. The update button calls openStoreUpdate, which opens the store page from the current
 * app's AppInfo and then ends the app.
 */
package com.cyritro.pot.smart.ui.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.AppInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;

public class SettingVersionActivity extends SmartPageActivity {

	private String appVersion = "1.0.0";
	private String serverVersion = "1.0.0";
	
	private StartingInfo startingInfo;

	/**
	 * If StartingInfo is missing, the AppInfo for mAppId is missing, or the store URL is empty,
	 * this returns silently and the app keeps running.
	 */
	private void openStoreUpdate() {
		
		startingInfo = StartingInfo.getInstance();
		if(startingInfo == null)	return;
		AppInfo appInfo	= startingInfo.getAppInfo(startingInfo.mAppId);
		if(appInfo == null)	return;
		String url	= appInfo.mStoreUrl;
		if(TextUtils.isEmpty(url))	return;
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The store is started in a new task and finishApp follows immediately, so the app closes
		// once the store page has been launched.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finishApp();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting_version);
		
		TopNavigationBar bar = (TopNavigationBar)findViewById(R.id.ll_top_navigation_bar);
		if( bar != null ) {
			bar.setBarType( -1 );
			bar.setTitle( R.string.setting_menu_update );
		}
		
        // 현재 버전 
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (pi != null) {
				// If package info is null, the "1.0.0" default stays in place and is shown and
				// compared.
				appVersion = pi.versionName;
			}
			TextView versionText = (TextView) findViewById(R.id.tv_current_version);
			versionText.setText("V " + appVersion);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// 서버 버전
		startingInfo = StartingInfo.getInstance();
		// A null StartingInfo leaves the server version at its "1.0.0" default.
		if(startingInfo != null) {
			serverVersion = startingInfo.mAppVer;
		}
			
		TextView versionText = (TextView) findViewById(R.id.tv_server_version);
		versionText.setText("V " + serverVersion);
		
		TextView modelName = (TextView) findViewById(R.id.tv_model_name);
		modelName.setText(Build.MODEL);
		
		TextView os_vertion = (TextView) findViewById(R.id.tv_os_version);
		os_vertion.setText(Build.VERSION.RELEASE);
		
		View updateButton = findViewById(R.id.tv_setting_version_update);
		View latestVersion = findViewById(R.id.tv_now_current_version);
		
		//서버 버전이 현재 버전보다 높으면 업데이트 버튼 노출
		int currentVersionInt = Integer.parseInt(appVersion.replace(".", "").trim());
		int serverVersionInt = Integer.parseInt(serverVersion.replace(".", "").trim());
		if(currentVersionInt < serverVersionInt ){
			latestVersion.setVisibility(View.GONE);
			updateButton.setVisibility(View.VISIBLE);
			updateButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openStoreUpdate();
				}
			});
			
		} else { //최신 버전
			// An equal or lower server version shows the latest-version label and attaches no
			// update action.
			updateButton.setVisibility(View.GONE);
			latestVersion.setVisibility(View.VISIBLE);
		}
	}
	
}
