/*
 * Holds one process-wide Volley RequestQueue with no cache, six network threads and an HTTP stack
 * built on the TLS socket factory from SelfSignedSocketFactory. APIManager adds all of its
 * requests here.
 */
package com.tms.sdk.api;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.tms.sdk.push.mqtt.SelfSignedSocketFactory;

/**
 * API 매니저를 통한 connection 을 관리하는 클래스, volley
 * 
 */
public class QueueManager {
	private RequestQueue requestQueue;
	private final int THREAD_POOL_COUNT = 6;

	/**
	 * The holder class is initialized only on the first getInstance, and the JVM guarantees that
	 * happens once.
	 */
	private static class QueueManagerHolder {
		static final QueueManager INSTANCE = new QueueManager();
	}
	
	public static QueueManager getInstance() {
		return QueueManagerHolder.INSTANCE;
	}

	private QueueManager() {
		requestQueue = null;
		
		if (requestQueue == null) {
			HurlStack hurlStack;

			hurlStack = new HurlStack(null, SelfSignedSocketFactory.ApiSSLSocketFactory("TLS"));

			BasicNetwork network = new BasicNetwork(hurlStack);

			requestQueue = new RequestQueue(new NoCache(), network, THREAD_POOL_COUNT);

			requestQueue.start();
		}
	}

	/**
	 * 요청 큐에 request 를 추가한다.
	 * 
	 * @param req 추가할 요청
	 */
	public void addRequestQueue(StringRequest req) {
		// After stop sets requestQueue to null, requests added here are silently dropped.
		if (requestQueue != null)
			requestQueue.add(req);
	}

	/**
	 * 요청 큐를 반환한다.
	 * 
	 * @return RequestQueue
	 */
	public RequestQueue getRequestQueue() {
		return this.requestQueue;
	}

	/**
	 * 구현상 변경 될 수 있는 함수 stop 요청 큐를 멈춘다.
	 */
	@Deprecated
	public void stop() {
		if (requestQueue != null) {
			requestQueue.stop();
			requestQueue = null;
		}
	}

}
