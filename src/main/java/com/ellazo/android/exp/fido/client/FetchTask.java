/*
 * Downloads a URL with GET on whatever thread runs it, reports the body text through
 * FetchCallback, and follows a narrow kind of redirect itself. The open connection is kept in the
 * static HttpFetcher.connection, which each step of the loop reads. A redirect is followed only
 * when the status is a redirect, the FIDO-AppID-Redirect-Authorized header contains "true", and
 * Location lacks "http", at most five times; any other authorized redirect ends with
 * onSuccess(null). Each failure ends the task with one onError call.
 */
package com.ellazo.android.exp.fido.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

final class FetchTask implements Runnable {
  private FetchCallback callback;
  private String        url;
  
  FetchTask(String url, FetchCallback callback) {
    this.url = url;
    this.callback = callback;
  }
  
  @Override
  public final void run() {
    Logger2.log(HttpFetcher.logTag, "threadPriority : " + android.os.Process.getThreadPriority(android.os.Process.myTid()));
    
    int numRedirects = 0;
    boolean redirect = false;
    
    do {
      try {
        HttpFetcher.connection = (HttpURLConnection)new URL(url).openConnection();
      }
      catch (IOException e) {
        e.printStackTrace();
        callback.onError("openConnection(" + e.getMessage() + ")");
        return;
      }
      
      try {
        HttpFetcher.connection.setRequestMethod("GET");
      }
      catch (ProtocolException e) {
        e.printStackTrace();
        callback.onError("Connection RequestMethod(" + e.getMessage() + ")");
        return;
      }
      
      // Both headers ask servers and caches not to answer with a stored copy.
      HttpFetcher.connection.setRequestProperty("Cache-Control", "no-cache");
      HttpFetcher.connection.setRequestProperty("Pragma", "no-cache");
      
      StringBuffer stringBuffer = new StringBuffer();
      
      try {
        BufferedInputStream bis = new BufferedInputStream(HttpFetcher.connection.getInputStream());
        DataInputStream dis = new DataInputStream(bis);
        
        // getContentLength returns -1 when the length is unknown; the stream is then read to its
        // end.
        long sizeToRead = HttpFetcher.connection.getContentLength();
        
        if (sizeToRead == -1) {
          int readData;
          // Each byte becomes one char, so the text holds the bytes one by one as code points 0 to
          // 255.
          while ((readData = dis.read()) != -1)
            stringBuffer.append((char) readData);
        }
        else {
          // With a known length exactly that many reads are made, and a -1 result is skipped
          // rather than ending the loop.
          for (int i = 0; i < sizeToRead; i++) {
            int nextChar = dis.read();
            if (nextChar != -1)
              stringBuffer.append((char) nextChar);
          }
        }
        dis.close();
      }
      catch (IOException e) {
        e.printStackTrace();
        callback.onError("BIS/DIS IOException(" + e.getMessage() + ")");
        return;
      }
      
      int responseCode;
      
      try {
        // The status is checked only after the body has been read; for error statuses
        // getInputStream throws, and the task ends in the IOException branch above.
        responseCode = HttpFetcher.connection.getResponseCode();
      }
      catch (IOException e) {
        e.printStackTrace();
        callback.onError("Connection responseCode(" + e.getMessage() + ")");
        return;
      }
      
      redirect = false;
      
      // redirection codes 300..307, except 304 and 306
      if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE
          && responseCode <= 307
          && responseCode != 306
          && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
        
        Logger2.log(HttpFetcher.logTag, "redirection..");
        
        String authorized = HttpFetcher.connection.getHeaderField("FIDO-AppID-Redirect-Authorized");
        
        if (authorized != null && authorized.contains("true")) {
          Logger2.log(HttpFetcher.logTag, "redirects is " + numRedirects);
          
          String location = HttpFetcher.connection.getHeaderField("Location");
          
          if (location != null && !location.contains("http") && numRedirects < 5) {
            Logger2.log(HttpFetcher.logTag, "redirectflag is true..");
            
            redirect = true;
            numRedirects++;
            // Loops with the url resolved from Location against the current url.
            try {
              url = new URL(HttpFetcher.connection.getURL(), location).toString();
            }
            catch (IOException e) {
              e.printStackTrace();
              callback.onError("Redirect Location(" + e.getMessage() + ")");
              return;
            }
            // In a do-while, continue jumps to the while test, which sees redirect true and
            // repeats the fetch with the new url.
            continue; 
          }
          else {
            Logger2.log(HttpFetcher.logTag, "location.contains(\"http\") case..");
            // Reached for an absolute or missing Location or a sixth redirect; the callback
            // receives null instead of a body.
            callback.onSuccess(null);
            return;
          }
        }
      }
      
      // Unauthorized redirects and every other status arrive here and report the body read above.
      Logger2.log(HttpFetcher.logTag, "redirectflag is " + Boolean.toString(redirect));
      
      String facetResponse = stringBuffer.toString();
      
      callback.onSuccess(facetResponse);

      // Clearing the flag makes the while test false, so the loop ends after one success.
      redirect = false;
      numRedirects = 0;
      
    } while (redirect);
    
  } // run()
  
} // class
