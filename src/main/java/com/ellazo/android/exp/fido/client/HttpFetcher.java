/*
 * Runs FetchTask on AsyncTask's default executor and holds the static connection that the task
 * opens and reads.
 */
package com.ellazo.android.exp.fido.client;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

public class HttpFetcher {
  
  static final String logTag = "f";
  
  static HttpURLConnection  connection;
  
  public static void fetchAsync(String url, FetchCallback callback) {
    AsyncTask.execute(new FetchTask(url, callback));
  }
}
