/*
 * Keeps a persistent MQTT push connection open from an Android service and forwards each received
 * payload as a broadcast to PushReceiver. Start intents carry an action (MQTT.START,
 * MQTT.CHANGERECONNECT, MQTT.RECONNECT, MQTT.FORCE_START, MQTT.STOP), and onStartCommand weighs it
 * against a connection status kept in SharedPreferences to choose between connect and stop.
 * connect works on its own thread: it waits for an app user id, takes CPU and Wi-Fi locks, builds
 * the Paho async client and options, and for ssl URLs loads a stored signing key into a socket
 * factory. On failure it either schedules an AlarmManager retry, using a doubling multiplier
 * stored in prefs, or fetches a new signing key through GetSignKey and connects again. The state
 * that these paths share is the prefs file (status, retry multiplier, keep-alive, first-subscribe
 * flag) and the m_Client field, which stop sets to null after a disconnect.
 */
package com.tms.sdk.push.mqtt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.tms.sdk.ITMSConsts;
import com.tms.sdk.api.APIManager;
import com.tms.sdk.api.request.GetSignKey;
import com.tms.sdk.bean.Logs;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.DateUtil;
import com.tms.sdk.common.util.FileUtil;
import com.tms.sdk.common.util.StringUtil;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.db.TMSDB;
import com.tms.sdk.push.PushReceiver;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONObject;

/**
 * Serves as its own Paho MqttCallback, so connectionLost and messageArrived arrive on this
 * instance once connect has registered it.
 */
public class MQTTService extends Service implements ITMSConsts, MqttCallback {
	
	private static final String TAG = "MQTT";
	
	// MQTT QoS
	public static final int MQTT_QOS_0 = 0;
	public static final int MQTT_QOS_1 = 1;
	public static final int MQTT_QOS_2 = 2;
	public static final String KEY_MSG = "org.mosquitto.android.mqtt.MSG";
	public static final String INTENT_RECEIVED_MSG = "org.mosquitto.android.mqtt.MSGRECVD";
	
	/**
	 * Unit of the retry multiplier: the delay is the multiplier times 60000 ms, so multipliers 1,
	 * 2 and 4 give 1, 2 and 4 minutes plus jitter.
	 */
	private static final long INITIAL_RETRY_INTERVAL = 1000 * 60; // 기본 재연결 Interval(60초)
	/**
	 * Equals 86400000 ms. In scheduleReconnect, multiplier 1024 gives 61440000 ms plus at most
	 * 60000 ms of jitter, which is under this cap, while 2048 gives 122880000 ms, so 2048 is the
	 * first multiplier that gets reset to 1.
	 */
	private static final long INITIAL_MAX_INTERVAL = 1000 * 60 * 60 * 24; // 최대 재연결 Interval(24시간)
	
	// MQTT Service Status Flag
	private static final int STATUS_NOT_CONNECTED = 0;
	/**
	 * Together with 0 above, these are the codes stored under PREF_MQTT_STATUS in the prefs file,
	 * so the status outlives a single service instance; onStartCommand, stop and
	 * reconnectIfNecessary all branch on the stored value.
	 */
	private static final int STATUS_CONNECTING = 1;
	private static final int STATUS_CONNECTED = 2;
	private static final int STATUS_RECONNECTING = 3;	

	// MQTT Client ID Post Check Flag
	public static final String PREF_APP_FIRST = "mqtt_first";
	
	// Preferance
	public static final String PREF_RETRY = "retryInterval";
	/**
	 * Keys in the private prefs file named below: PREF_RETRY holds the reconnect multiplier (read
	 * with default 1), PREF_KEEPALIVE_INTERVAL holds the last keep-alive in seconds, and
	 * PREF_MQTT_STATUS holds one of the STATUS_ codes.
	 */
	public static final String PREF_KEEPALIVE_INTERVAL = "keepalive_interval";
	public static final String PREF_MQTT_STATUS = "pref_mqtt_status";
	private static final String PREF_FILE_NAME = "mqttconnectioninfo.pref";
	
	// MQTT Android WakeLock 등록
    public static final String PING_WAKELOCK = "MQTT.client.";

    // MQTT Service Keep-Alive 알람
    public static final String PING_SENDER = "MQTT.pingSender.";	
	
	// Wi-Fi Lock
	private WifiManager.WifiLock m_WifiLock = null;	
	
	/**
	 * With clean session off, the broker keeps this client id's subscription and pending QoS 1/2
	 * messages between connections.
	 */
	private static final boolean MQTT_CLEAN_SESSION = false; // MQTT 통신 유지 여부

	public static final int ID_FOREGROUND = 291714; // Notifcation 영역 표시 ID
	
	/**
	 * Set to this in onCreate; inside the anonymous Runnable and listeners, this would refer to
	 * them, so the field is what gets passed as the MqttCallback and to AlarmPingSender.
	 */
	private MQTTService mServer = null;
	
	private SharedPreferences m_Prefs = null; // SharedPreferance
	private MqttConnectOptions m_Opts = null; // MQTT 연결을 위한 환경 설정 저장
	/**
	 * Created once in connect and reused by later attempts; stop sets it to null again.
	 * onStartCommand reads null as meaning no client exists yet, and then starts a connect.
	 */
	private MqttAsyncClient m_Client = null; // MQTT 연결을 위한 Client 역활 수행	
	private ConnectivityManager m_ConnectivityManager = null;	

	/**
	 * Parsed in onStartCommand from the configured server URL; its scheme picks between the plain
	 * and the ssl path in connect.
	 */
	private URI m_ServerFullUri = null;	
	private PowerManager.WakeLock m_Cpulock = null; // MQTT Android CPU Lock 등록
	private TMSDB m_DB = null;
	private FileUtil m_Futil = null;
	/**
	 * Holds the pending signing-key fetch; getSSLSignKey cancels it and clears it when a response
	 * arrives.
	 */
	private Timer m_Timer = null; // SSL Sign Key를 가져오기 위한 일정 시간 이후 동작 설정
	
	/**
	 * Filled after the app user id wait in connect; it also serves as the MQTT username.
	 */
	private String m_strClientID = ""; // MQTT Client ID
	/**
	 * Holds the application key, used as the subscribed topic and also sent as the password.
	 */
	private String m_strTopic = ""; // MQTT Topic
	private String m_strServerProtocol = ""; // MQTT Protocol (tcp or ssl 값이 설정)
	private String m_strServerIp = "";
	/**
	 * Holds the action of the last start intent; stop uses it to tell an explicit MQTT.STOP apart
	 * from other callers.
	 */
	private String m_strAction = ""; // MQTT Service 시작 시, ACTION 값을 저장
	
	private int m_nServerPort = 0; // MQTT Server Port
	
	/**
	 * Each of these helpers only sends an action through startService; onStartCommand decides what
	 * happens based on the stored status, and it runs even when the service was not running
	 * before.
	 */
	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx, MQTTService.class);
		i.setAction("MQTT.START");		
		ctx.startService(i);
	}
	
	public static void actionNetworkChangeRestart(Context ctx) {
		Intent i = new Intent(ctx, MQTTService.class);
		i.setAction("MQTT.CHANGERECONNECT");
		ctx.startService(i);
	}	
	
	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, MQTTService.class);
		i.setAction("MQTT.STOP");
		ctx.startService(i);
	}
	
	// Receiver 전달할 Message Broadcast
	private void broadcastReceivedMessage(String strMsg) {
		CLog.d(TAG, "broadcastReceivedMessage:" + "message = " + strMsg);
		
		// The intent names PushReceiver explicitly, carries the package name as a category and
		// holds the raw payload under KEY_MSG.
		Intent broadcastIntent = new Intent(getApplicationContext(), PushReceiver.class);
		broadcastIntent.setAction(INTENT_RECEIVED_MSG);
		broadcastIntent.addCategory(getApplication().getPackageName());
		broadcastIntent.putExtra(KEY_MSG, strMsg);
		sendBroadcast(broadcastIntent);
	}	

	// MQTT Android WakeLock Reset
	private void cancelWakeUpSetting() {
		CLog.i(TAG, "cancelWakeUpSetting()");
		// A lock is released only when it is held, and its field is cleared, so the next
		// sleepWakeUpSetting builds a new one; a NullPointerException here just drops the
		// reference.
		try {
			// Network Lock 해제 -> 제어권을 OS로 반환
			if (m_WifiLock != null && m_WifiLock.isHeld()) {
				m_WifiLock.release();
				m_WifiLock = null;
			} 
		} catch (NullPointerException e) {
			m_WifiLock = null;
		}
		
		try {
			// CPU Lock 해제 -> 제어권을 OS로 반환
			if (m_Cpulock != null && m_Cpulock.isHeld()) {
				m_Cpulock.release();
				m_Cpulock = null;
			}
		} catch (NullPointerException e) {
			m_Cpulock = null;
		}
	}
	
	// MQTT Service Connect 요청
	private synchronized void connect() {
		// MQTT Client 생성
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a new thread, so the unbounded user id wait and client setup stay off
				// the caller; the synchronized keyword on connect only covers starting that
				// thread. The outer finally releases the locks when the thread ends, which happens
				// once connect has been requested or after the ssl early return.
				try{
					try {
						CLog.i(TAG, "Connecting with URL: "
								+ m_ServerFullUri.toString() + ", topic = " + m_strTopic );
						insertPrivateLogs("0"); // Private Logs (0:접속요청)
						
						// Recorded before the wait below, which can last indefinitely; later
						// outcomes overwrite it, except the ssl key failure path, which leaves it
						// unchanged.
						m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_CONNECTING).commit();
						
						// appUserId가 설정될 때까지 5초마다 appUserId Check
						while(StringUtil.isEmpty(TMSUtil.getAppUserId(getApplicationContext()))){
							CLog.i(TAG, "appUserId is null, sleep(5000)");
							try{
								Thread.sleep(5000);
							}catch(Exception e){
								
							}
						}
						
						// The id read after the wait becomes both the client id and the username,
						// so the persistent broker session belongs to this user id.
						m_strClientID = TMSUtil.getAppUserId(getApplicationContext());
						CLog.d(TAG, "clientId = " + m_strClientID);

						// Takes CPU and Wi-Fi locks only when the screen is off; the finally
						// blocks release them.
						sleepWakeUpSetting();						
						
						// File persistence in the app files directory keeps in-flight QoS 1/2
						// state across process restarts.
						MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(getFilesDir().toString());
						org.eclipse.paho.client.mqttv3.logging.CLog.setDebugMode(false);
						
						// Built only once, so later attempts keep the URI and client id it was
						// built with.
						if (m_Client == null) {
							m_Client = new MqttAsyncClient(m_ServerFullUri.toString(), m_strClientID, dataStore, new AlarmPingSender(mServer));							
						}
						
						// Draws a new random keep-alive on each attempt.
						int nKeepAliveInterval = getKeepAlive();
						m_Opts.setKeepAliveInterval(nKeepAliveInterval);
						m_Opts.setConnectionTimeout(30); // 30초 이후 접속되지 않을 경우 -> 재접속 요청
						m_Opts.setUserName(m_strClientID);
						m_Opts.setPassword(m_strTopic.toCharArray());
						
						// For ssl, the key and password come from DataKeyUtil under fixed names.
						// Any exception while building the factory schedules a key fetch instead
						// of connecting, and the method returns without changing the status or
						// scheduling an alarm.
						if ("ssl".equals(m_strServerProtocol)){
							try {
								String sslSignkey = DataKeyUtil.getDBKey(getApplicationContext(), "ssl_sign_key");
								String sslSignPassword = DataKeyUtil.getDBKey(getApplicationContext(), "ssl_sign_pass");
								
								m_Opts.setSocketFactory(SelfSignedSocketFactory.getSSLSocketFactory(new ByteArrayInputStream(sslSignkey.getBytes()), sslSignPassword));
							} catch (Exception e) {
								e.printStackTrace();
								
								// A stored multiplier of 1 means no reconnect has been scheduled
								// since the last success; then the key request is delayed a random
								// 0..300 seconds (0..300000 ms), otherwise it is delayed by the
								// multiplier times the base interval, up to the maximum interval.
								if(m_Prefs.getLong(PREF_RETRY, 1) == 1){
									int millis = randomRange(0, 300)*1000;
									CLog.i("Timer = " + millis + "ms");
									m_Timer = new Timer();
									m_Timer.schedule(new UpdateTimeTask(),millis);
								} else {
									// Example: a stored 4 gives 240000 ms and stores 8; a stored
									// 2048 gives 122880000 ms, which is over the cap, so the delay
									// becomes 86400000 ms and 2048 is kept rather than doubled.
									long retry = m_Prefs.getLong(PREF_RETRY, 1);
									long delay = retry * INITIAL_RETRY_INTERVAL;
									if (delay < INITIAL_MAX_INTERVAL) {
										m_Prefs.edit().putLong(PREF_RETRY, retry * 2).commit();
									} else {
										delay = INITIAL_MAX_INTERVAL;
									}
									m_Timer = new Timer();
									m_Timer.schedule(new UpdateTimeTask(), delay);
								}
								return;
							}
						}
						
						// Registered before connect so that messages and connection loss reach
						// this service right away.
						m_Client.setCallback(mServer);
						
						CLog.d(TAG, "try connect to broker");
						// Returns at once; the result arrives on a Paho thread in the listener,
						// usually after the outer finally has already released the locks.
						m_Client.connect(m_Opts, null, new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken asyncActionToken) {
								try {
									// Subscribes on every successful connect; the first success is
									// still recorded in prefs.
									isAlreadySubscribe();
									CLog.i(TAG, "Subscrube Call");
									// Subscribes to the application-key topic at QoS 2, which is
									// exactly-once delivery.
									m_Client.subscribe(m_strTopic, MQTT_QOS_2);
									
                   					CLog.d(TAG, "succsess connect, topic = " + m_strTopic);
									
                   					// A success resets the multiplier to 1, so the next
                   					// scheduleReconnect waits about one minute and the next ssl
                   					// failure takes the random-delay branch.
                   					m_Prefs.edit().putLong(PREF_RETRY, 1).commit();
									try{
										insertPrivateLogs("1"); // Private Logs (1:접속완료)
									} catch(Exception e){
										e.printStackTrace();
									}
									
                   					m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_CONNECTED).commit();									
								} catch (MqttException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									cancelWakeUpSetting();
								}								
							}
							
							@Override
							public void onFailure(IMqttToken asyncActionToken, Throwable e) {
								CLog.e(TAG, "Failure connect!! " + e.toString());
								
								// Spots a TLS handshake failure from the exception text. On the
								// first failure since a success, a random 0 to 300 s timer runs
								// before the key fetch; otherwise the fetch starts at once. This
								// branch leaves the status and locks to getSSLSignKey's response.
								if(e.toString().indexOf("SSLHandshake") != -1){
									if(m_Prefs.getLong(PREF_RETRY, 1) == 1){
										int millis = randomRange(0, 300)*1000;
										CLog.e("Timer = " + millis + "ms");
										m_Timer = new Timer();
										m_Timer.schedule(new UpdateTimeTask(),millis);
									} else {
										getSSLSignKey();
									}								
								} else {
									// Other failures mark the status NOT_CONNECTED, log code 2 and
									// arm an alarm; scheduleReconnect then stores RECONNECTING.
									m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
									
									insertPrivateLogs("2"); // Private Logs (2:접속중 에러)									
									scheduleReconnect(); 
									cancelWakeUpSetting();
								}								
							}
						});	
					} catch (MqttSecurityException e) {
						// Exceptions thrown while creating the client or starting connect also
						// lead to an alarm retry, which leaves the status at RECONNECTING.
						CLog.e(TAG, "MqttSecurityException: " + (e.getMessage() != null ? e.getMessage() : "NULL"));
						insertPrivateLogs("2"); // Private Logs (2:접속중 에러)
						
						scheduleReconnect();
					} catch (MqttException e) {
						CLog.e(TAG, "MqttException: " + (e.getMessage() != null ? e.getMessage() : "NULL"));
						insertPrivateLogs("2"); // Private Logs (2:접속중 에러)
						
						scheduleReconnect();
					}
				} finally {
					cancelWakeUpSetting(); 
				}				
			}
		}).start();
	}
	
	/**
	 * Runs on the Timer's own thread and only starts the signing-key request.
	 */
	class UpdateTimeTask extends TimerTask{
        public void run(){
           CLog.i("UpdateTimeTask!!!");
           getSSLSignKey();
        }
     }	
	
	/**
	 * Builds the same intent and request code 0 as scheduleReconnect, so the PendingIntent matches
	 * and the pending reconnect alarm is removed.
	 */
	public void cancelReconnect(){
		CLog.i(TAG, "cancelReconnect");
		Intent i = new Intent();
		i.setClass(this, MQTTService.class);		
		i.setAction("MQTT.RECONNECT");

		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pi);
	}
	
	/**
	 * The response callback ignores the url and the JSON body. On any response it resets the
	 * status, logs code 2, releases the locks, cancels the timer and calls connect, which reads
	 * the key again through DataKeyUtil.
	 */
	private void getSSLSignKey(){
		GetSignKey request = new GetSignKey(getApplicationContext());
		request.request(new APIManager.APICallback() {
			@Override
			public void response(String url, JSONObject res) {
				m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
				insertPrivateLogs("2"); // Private Logs (2:접속중 에러)
				cancelWakeUpSetting();
				if(m_Timer != null){
					m_Timer.cancel();
					m_Timer = null;
				}
				connect();
			}
		});
	}

	// MQTT 연결 상태 확인
	private int getCheckConnection(){
		// Reads with default 0, so a missing key counts as not connected; the switch only logs,
		// and any unknown value is returned as it is.
		int nCheckConnection = m_Prefs.getInt(PREF_MQTT_STATUS, 0);
		
		switch(nCheckConnection){
		case STATUS_NOT_CONNECTED:
			CLog.i(TAG, "not connected");
			break;
		case STATUS_CONNECTING:
			CLog.d(TAG, "already request connecting");
			break;
		case STATUS_CONNECTED:
			CLog.d(TAG, "already connected");
			break;
		case STATUS_RECONNECTING:
			CLog.d(TAG, "already recconnecting");
			break;				
		}
		
		return nCheckConnection;
	}
	
	private int getKeepAlive(){
		int nKeepAliveInterval = 0;
		
		// The server value is parsed as a decimal integer of seconds; adding 0 to 60 random
		// seconds means, for example, that a server value of 300 gives 300 to 360.
		int nServerKeepAlive = Integer.valueOf(TMSUtil.getMQTTServerKeepAlive(getApplicationContext())).intValue();
		
		int nRandomUpTime = randomRange(0, 60);
		
		nKeepAliveInterval = nServerKeepAlive + nRandomUpTime;
		
		m_Prefs.edit().putInt(PREF_KEEPALIVE_INTERVAL, nKeepAliveInterval).commit();
		CLog.i(TAG, "Keep Alive Time -> " + nKeepAliveInterval + "s");	
		
		return nKeepAliveInterval;
	}	
	
	/**
	 * Returns true only the first time; the flag is set before any subscribe is tried.
	 */
	private boolean isAlreadySubscribe(){
		if(!m_Prefs.getBoolean(PREF_APP_FIRST, false)){
			m_Prefs.edit().putBoolean(PREF_APP_FIRST, true).commit();
			return true;
		} else {		
			return false;
		}
	}
	
	// Server 접속 여부 체크
	private boolean isConnected() {
		// Logs when a client exists but is not connected; with no client, the method returns
		// false.
		if(m_Client != null && !m_Client.isConnected()){
			CLog.i(TAG, "Mismatch between what we think is connected and what is connected");
		}

		if (m_Client != null) {
			return (m_Client.isConnected());
		}

		return false;
	}	
	
	// 네트워크 접속 여부 확인
	private boolean isNetworkAvailable() {
		// Returns false when there is no active network, and otherwise returns whether that
		// network is connected.
		NetworkInfo info = m_ConnectivityManager.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		return info.isConnected();
	}
	
	private int randomRange(int min, int max) {
		
		// Both ends are inclusive: Math.random() lies in [0,1), times 61 for 0..60, and truncation
		// gives 0..60. For 0..60000 this yields a jitter of up to 60 s.
		int n = (int) (Math.random() * (max - min + 1)) + min;
		return n;
	}
	
	// 네트워크 상태에 따라 재연결 요청 Method
	private synchronized void reconnectIfNecessary() {
		// Connects only when the stored status is RECONNECTING and the client is not connected, so
		// callers must store RECONNECTING first, as connectionLost does.
		int nCheckConnection = getCheckConnection();
		
		CLog.i(TAG, "reconnectIfNecessary status -> " + nCheckConnection + ", m_Client -> " + m_Client);
		
		if (nCheckConnection == STATUS_RECONNECTING && !isConnected()) {
			connect();
		}
	}

	// MQTT Android WakeLock 등록
	private synchronized void sleepWakeUpSetting() {
		// Locks are created lazily and are not reference counted, so a single release frees them
		// however often they were acquired; with the screen on, nothing is acquired.
		CLog.i(TAG, "sleepWakeUpSetting()");
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		
		if (m_WifiLock == null) {
			WifiManager wm = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);

			m_WifiLock = wm.createWifiLock("wifilock");
			m_WifiLock.setReferenceCounted(false);
		}
		
		if (m_Cpulock == null) {
			m_Cpulock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
			m_Cpulock.setReferenceCounted(false);
		}
		
		if (!pm.isScreenOn()) {
			if (m_Cpulock != null) {
				m_Cpulock.acquire();
			}
			if (m_WifiLock != null) {
				m_WifiLock.acquire();
			}
		}
	}
	
	// MQTT Service Start Method
	@SuppressWarnings("deprecation")
	private synchronized void start() {
		CLog.i(TAG, "MQTT Service Start");

		// Below API 18 the service goes foreground with an empty notification, posts a second
		// notification with the same id, blocks the calling thread for one second and then cancels
		// that id.
		if (Build.VERSION.SDK_INT < 18) {

			Notification notification = new NotificationCompat.Builder(this).build();
			startForeground(ID_FOREGROUND, notification);

			NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			Notification notifyDetails = new Notification(0, "hello", System.currentTimeMillis());
			notificationManager.notify(ID_FOREGROUND, notifyDetails);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			notificationManager.cancel(ID_FOREGROUND);
		}

		connect();
	}

	// MQTT Service Stop Method
	private synchronized void stop() {
		CLog.i(TAG, "MQTT Service Stop");
		
		// An explicit MQTT.STOP returns early when the status is NOT_CONNECTED or RECONNECTING and
		// otherwise keeps the stored status; every other caller (flags off, lost network,
		// onDestroy) stores NOT_CONNECTED first.
		if("MQTT.STOP".equals(m_strAction)){			
			int nCheckConnection = getCheckConnection();
			
			if(nCheckConnection == STATUS_NOT_CONNECTED || nCheckConnection == STATUS_RECONNECTING){
				CLog.i(TAG, "Attemtpign to stop connection that isn't running");
				return;
			}
		} else {
			m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
		}
		
		// Disconnects on a worker thread; success and failure alike clear the client and the
		// action, cancel the alarm and stop the service. With no client, nothing further happens.
		if (m_Client != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						CLog.e(TAG, "MQTT Disconnect()!!!");
						m_Client.disconnect(null, new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken asyncActionToken) {
								CLog.d(TAG, "MQTT Disconnect Succsess");
								try {
									m_Client.close();
								} catch (MqttException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									m_Client = null;
									m_strAction = "";
									cancelReconnect();
									stopSelf();
								}
							}

							@Override
							public void onFailure(IMqttToken asyncActionToken, Throwable e) {
								CLog.d(TAG, "MQTT Disconnect Failure " + e.toString());
								m_Client = null;
								m_strAction = "";
								cancelReconnect();
								stopSelf();
							}
						});						
					} catch (MqttException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						cancelWakeUpSetting();
					}						
				}				
			}).start();
		}		
	}

	@SuppressLint({"NewApi", "SimpleDateFormat"})
	public void scheduleReconnect() {
		CLog.i(TAG, "scheduleReconnect");
		// The delay is 0 to 60000 ms of jitter plus the multiplier times 60000. Example:
		// multiplier 4 with a jitter of 12000 gives 252000 ms and stores 8. Once the sum reaches
		// 24 hours, the multiplier becomes 1, so the delay is about one minute and 2 is stored.
		int mStartTime = randomRange(0, 1000*60);
		long start = System.currentTimeMillis();
		long retryInterval = m_Prefs.getLong(PREF_RETRY, 1);
		long interval = mStartTime + retryInterval * INITIAL_RETRY_INTERVAL;
		CLog.i(TAG, "State Time -> " + mStartTime + "ms, Interval -> " + interval	+ "ms, Interval Count -> " + retryInterval);		
		CLog.i(TAG, "Reconnect Start Time : " + DateUtil.getMillisecondsToDate(start + interval));
		
		// Interval이 24시간 이상 경과했을 경우, 1분 이후에 Reconnect 동작
		if (interval >= INITIAL_MAX_INTERVAL) {
			retryInterval = 1;
			interval = mStartTime + retryInterval * INITIAL_RETRY_INTERVAL;
		}

		CLog.i(TAG, "Rescheduling connection in "  + interval + "ms");
		
		m_Prefs.edit().putLong(PREF_RETRY, retryInterval * 2).commit();
		m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_RECONNECTING).commit();
		
		Intent i = new Intent();
		i.setClass(this, MQTTService.class);		
		i.setAction("MQTT.RECONNECT");
		
		// With the same intent, request code 0 and flags 0, each call replaces the alarm set
		// before, so at most one reconnect is pending.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		// Android OS Version에 따른 Alarm 설정 방법
		// Marshmallow(6.0.X) Doze System, Background 관련 제약이 시작됨
		if (android.os.Build.VERSION.SDK_INT > 22) { 
			// On API 23 and above, setAndAllowWhileIdle lets the RTC_WAKEUP alarm fire during
			// Doze; older versions use plain set.
			CLog.d("setAndAllowWhileIdle Alarm");
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start + interval, pi);
			
		} else { 
			CLog.d("set Alarm");
			alarmManager.set(AlarmManager.RTC_WAKEUP, start + interval, pi);
		}
	}
	
	/**
	 * The row is built on every call but written only when the private-log flag is "Y"; the
	 * logFlag "P" marks it as a connection event.
	 */
	public void insertPrivateLogs(String type){
		Logs data = new Logs();
		data.date = DateUtil.getNowDateMo();
		data.time = DateUtil.getNowTime();
		data.logFlag = "P";
		data.privateLog = type;
		
		if("Y".equals(TMSUtil.getPrivateLogFlag(getApplicationContext()))){
			m_DB.insertLog(data);			
		}
	}
	
	@Override
	public void connectionLost(Throwable cause) {
		CLog.i(TAG, "connectionLost() -> " + cause.toString());
		
		try{
			// Without a network, the connection is torn down fully and the service stops itself;
			// with a network, the status becomes NOT_CONNECTED and the block below sets
			// RECONNECTING and reconnects at once using the existing client.
			if (!isNetworkAvailable()) {
				stop();

			} else {
				m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();				
			}
			
			insertPrivateLogs("3"); // Private Logs (3:접속 끊김)
			
			if (isNetworkAvailable() && getCheckConnection() == STATUS_NOT_CONNECTED) {
				m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_RECONNECTING).commit();
				reconnectIfNecessary();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {}
	
	@Override
	public void messageArrived(String topic, MqttMessage message) {
		// The payload bytes are decoded with the platform default charset.
		final String strMsg = new String(message.getPayload()); 
		
		CLog.d(TAG, "messageArrived:" + "message = " + strMsg);
		broadcastReceivedMessage(strMsg);
	}	

	@Override
	public IBinder onBind(Intent intent) {
		CLog.e("onBind()");
		// Binding is not supported; clients talk to the service only through start intents.
		return null;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The connect options are created once here and reused by every attempt, with clean
		// session off.
		m_Prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		m_Futil = new FileUtil();
		m_Opts = new MqttConnectOptions();
		m_Opts.setCleanSession(MQTT_CLEAN_SESSION);
		m_DB = TMSDB.getInstance(getApplicationContext());
		mServer = this;
		
		m_ConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);		
	}
	 
	
	@Override
	public void onDestroy() {
		CLog.e(TAG, "onDestroy()");
		
		try{
			// Exceptions from stop are swallowed so that super.onDestroy always runs.
			stop();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		super.onDestroy();	
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Only logs; onStartCommand handles every start intent and does not call super.
		CLog.d(TAG, "onStart:" + startId);
	}
	 
	@SuppressLint({"Override", "InlinedApi"})
	@SuppressWarnings("deprecation")
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		
		CLog.setDebugMode(getApplicationContext());

		CLog.d(TAG, "onStartCommand:" + flags + "," + startId + "," + intent);
		
		try{	
			// If either flag is "N", the service stops instead of connecting.
			if ("N".equals(TMSUtil.getMQTTFlag(getApplicationContext())) || "N".equals(TMSUtil.getPrivateFlag(getApplicationContext()))) {
				stop();
				return START_STICKY;
			}
			
    		m_ServerFullUri = new URI(TMSUtil.getMQTTServerUrl(getApplicationContext()));
    		m_strServerProtocol = m_ServerFullUri.getScheme();
    		m_strServerIp = m_ServerFullUri.getHost();
    		m_nServerPort = m_ServerFullUri.getPort();
    		m_strTopic = TMSUtil.getApplicationKey(getApplicationContext());			
			
			// A URL without a scheme, a host or an explicit port (getPort returns -1) makes the
			// service return without connecting.
			if(m_strServerProtocol == null || m_strServerIp == null || m_nServerPort == -1){
    			CLog.e(TAG, "AndroidManifast.xml 에 Sever URL이 설정이 되지 않았습니다.");
    			return START_STICKY;					
			}			
			
			try {
				// A null intent, as on a sticky restart, throws a NullPointerException here; the
				// catch below handles it.
				m_strAction = intent.getAction();
				
				if (m_strAction == null) {
					CLog.i(TAG, "Starting service with no action Probably from a crash");
					m_strAction = "";
					
				} else {
					// Without a client, any non-null action other than MQTT.STOP starts a
					// connect, including MQTT.RECONNECT.
					if(m_Client == null && !m_strAction.equals("MQTT.STOP")){
						m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
						
						start();
						
					}else if (m_strAction.equals("MQTT.FORCE_START")) {
						// FORCE_START does nothing while connected; otherwise it resets the status
						// and connects, even while an attempt is in progress.
						if (isConnected()) {
							return START_STICKY;
						}
						
						m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
						start();
						
					} else if (m_strAction.equals("MQTT.STOP")) {
						stop();
						
					} else {							
						// With a client present, START or CHANGERECONNECT connects only from
						// NOT_CONNECTED, and RECONNECT acts only from RECONNECTING when a network
						// is up; CONNECTING and CONNECTED ignore these actions.
						int nCheckConnection = getCheckConnection();
						
						if(nCheckConnection == STATUS_NOT_CONNECTED){
							if(m_strAction.equals("MQTT.START") || m_strAction.equals("MQTT.CHANGERECONNECT")){
								start();
							}							
							
						} else if(nCheckConnection == STATUS_RECONNECTING){
							if(m_strAction.equals("MQTT.RECONNECT")){
								if(isNetworkAvailable()){
									reconnectIfNecessary();
								}							
							}							
						}						
					}					
				}

			} catch (NullPointerException e) {
				CLog.e(TAG, "NullPointerException");

				// A sticky restart reaches this point with a null intent; the status is reset and
				// a new connect begins.
				if (intent == null) {

					m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();					
					start();					
				}
			}		
		} catch (URISyntaxException e) {
			CLog.e(TAG, "AndroidManifast.xml 에 Sever URL이 설정이 되지 않았습니다.");
		}		

		// Every path returns START_STICKY, so the system restarts the service after it is killed
		// and delivers a null intent.
		return START_STICKY;
	}
}
