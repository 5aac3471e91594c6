package com.ellazo.android.exp.fido.client;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * FIDO 등록 인증 전문 통신 처리 클래스
 */
public final class FidoNetwork
{
	/**
	 * Shared static state: concurrent requests see each other's timeouts and seed.
	 */
	static HttpURLConnection connection = null;

	static byte[] buffer = null;

	static int readTimeout = 30000 ;
	static int connectTimeout = 30000;

    /*
     * CMP 요청에 전달되는 seed 값
     */
    public static byte[] seed = null;

    static void initSslSocketFactory()
    {
        try
        {
            // The capturing trust manager checks server certificates with the platform default
            // trust store, then keeps the server certificate for channel binding.
            SSLContext instance = SSLContext.getInstance("TLS");
            // 시스템 기본 신뢰 저장소로 서버 인증서를 검증한다.
            instance.init(null, new TrustManager[] { new CertCapturingTrustManager() }, new SecureRandom());
            // Sets the factory for every HttpsURLConnection in the process, not just this class.
            HttpsURLConnection.setDefaultSSLSocketFactory(instance.getSocketFactory());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 이전 연결을 끊고 비운다.
     */
    static void resetConnection()
    {
        if (connection != null)
        {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Values are in milliseconds and apply to every request sent after this call.
     */
    public static void setTimeouts(int con, int read)
    {
        connectTimeout = con;
        readTimeout = read;
    }
    
    /**
     * URL로 데이터 전송
     * 
     * @param url 접속할 서버의 URL 주소
     * @param req 서버의 요청 타입
     * @param post POST 전송할 데이터
     * @param callback 콜백 리스너
     */
    public static void sendRequest(String url, int req, String post, ResponseCallback callback)
    {
		// Runs on AsyncTask's shared executor; the result reaches the caller only through the
		// callback.
		initSslSocketFactory();
		Runnable r = new HttpRequestTask(url, callback, post, req);
    	
        AsyncTask.execute(r);
    }
}
