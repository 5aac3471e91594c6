/*
 * Starts itself as an AsyncTask in its constructor; its background step does no work and returns
 * null, so creating one only schedules an empty task.
 */
package com.tms.sdk.common.util;

import android.content.Context;
import android.os.AsyncTask;

public class DownloadPropreties extends AsyncTask<String, Object, Void> {

	private Context mCon = null;

	// 생성과 동시에 작업을 실행한다.
	public DownloadPropreties(Context context) {
		super();
		mCon = context;
		this.execute("");
	}

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}
	
	 protected void onProgressUpdate(Integer... progress) {

     }

     protected void onPostExecute(Long result) {
 
     }
	 
	@Override
	protected void onCancelled() {
     }
}
