/*
 * Sends GET requests and hands back the response body as a stream. setUrlAndConnection must be
 * called first. It builds the URL and opens an HttpURLConnection with the fixed User-agent header,
 * Cookie header and timeouts, keeping it in mConnection. getInputStreamFromInternet then connects
 * through that stored connection and returns the body only for a 2xx status.
 */
package com.telsarix.v3mobileplus.interfaces.http;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnectionMgr {
	static final String HTTP_REQ_PROPERTY_FIELD = "User-agent";
	static final String HTTP_REQ_PROPERTY_VALUE = "TelsaRixPlusDownloadManager";
	static final String HTTP_REQ_PROPERTY_COOKIE = "Cookie";
	static final String HTTP_REQ_METHOD = "GET";	
	static final String HTTP_AUTH_TOKEN = "DQAAA...BLAHBLAHBLAHYOURTOKENHERE";
	/**
	 * Cookie header value sent with every request, made by prefixing the token constant with
	 * "ANDROID=".
	 */
	static final String HTTP_COOKIE = "ANDROID=" + HttpConnectionMgr.HTTP_AUTH_TOKEN;
	
	private HttpURLConnection mConnection = null;
	private URL mUrl = null;
	private InputStream mInputStream = null;
	
	/**
	 * HttpConnectionMgr 인스턴스를 초기화 한다. 
	 * setUrlAndConnection() 을 통해 URL 과 connection 값을 설정한다. 
	 * @param strUrl	URL
	 * @param timeout	Timeout 값
	 * @return			0: success, 음수: error code (-1:Exception)
	 */
	public int setUrlAndConnection(String strUrl, int timeout) {
		try {
			mUrl = null;			
			mUrl = new URL(strUrl);
			
	        mConnection = null;	        	        
	        mConnection = (HttpURLConnection) mUrl.openConnection();
	        mConnection.setRequestMethod(HTTP_REQ_METHOD);
	        mConnection.setRequestProperty(HTTP_REQ_PROPERTY_FIELD, HTTP_REQ_PROPERTY_VALUE);
	        mConnection.setRequestProperty(HTTP_REQ_PROPERTY_COOKIE, HTTP_COOKIE);
	        
	        // One timeout value, in milliseconds, bounds both the connect and each read; 0 means
	        // wait without limit.
	        mConnection.setConnectTimeout(timeout);
	        mConnection.setReadTimeout(timeout);
	        
		} catch (Exception e) {
			// Any failure, such as a malformed URL or an unsupported scheme, gives -1.
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * InputStream 을 반환한다. 
	 * @return InputStream
	 */
	public InputStream getInputStreamFromInternet() {
		if(null != mInputStream) {
			mInputStream = null;
		}
		
		try {
			mConnection.connect();	
			
			int nResponseCode = mConnection.getResponseCode();			
			// Only 2xx responses yield a stream, so 200 or 206 return the body while 304 or 404
			// return null.
			if (nResponseCode >= 200 && nResponseCode < 300) {
				mInputStream = mConnection.getInputStream();
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		
		return mInputStream;
	}
}
