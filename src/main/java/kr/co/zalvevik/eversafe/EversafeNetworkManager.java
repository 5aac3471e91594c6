package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class provide method to check if local device is connecting to network.
 *
 */
public final class EversafeNetworkManager {

	/**
	 * Three outcomes of a reachability check. The resolved address or marker text is stored on the
	 * shared constant, so each valueOfIp call overwrites what earlier results see.
	 */
	enum NetworkStateFromDns {
		Enabled,
		Disabled,
		Unrest;

		private String ip = null;

		/**
		 * A null value means no answer arrived in time (Unrest). "-1" is the failure marker
		 * written by getIP (Disabled). Any other text counts as a resolved address (Enabled).
		 */
		final static NetworkStateFromDns valueOfIp(String value){
			NetworkStateFromDns state = null;

			if(value == null){
				state=Unrest;
			}
			else if(value.equals("-1")){
				state=Disabled;
			}
			else{
				state=Enabled;
			}
			state.ip = value;
			return state;
		}

		public String getIp() {
			return ip;
		}
	}

	/**
	 * Constructor of NetworkManager class.
	 */
	public EversafeNetworkManager() {}



	/**
	 * Determine whether local device is connected to network using DNS query.
	 *
	 * @param hostname	host name in server which is the mobile SDK server
	 * @return  Enabled if the host was resolved, Disabled if resolving failed, Unrest on timeout.
	 */
	public final synchronized NetworkStateFromDns isDnsPing(String hostname){
		DnsListener listener = new DnsListener();
		// Blocks the calling thread for up to about 1200 ms until the lookup answers or the wait
		// ends.
		this.getIP(listener , hostname);
		return NetworkStateFromDns.valueOfIp(listener.getIp());
	}


	/**
	 * Determine whether a mobile data network of local device is available.
	 * 
	 * @param context	application's context
	 * @return  true if a mobile network is available or the state cannot be determined, false otherwise.
	 */

	private static final boolean isMobileNetworkEnabled(Context context) {
		try{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm == null) return true;
			// From API 21, every network is examined instead of only the single mobile slot.
			if(Build.VERSION.SDK_INT >= 21){
				Network[] networks = cm.getAllNetworks();
				if (networks == null && networks.length<=0) return false;
				for (Network network : networks) {
					NetworkInfo networkInfo = cm.getNetworkInfo(network);
					// Type 0 is ConnectivityManager.TYPE_MOBILE.
					if (networkInfo != null && networkInfo.getType() == 0){
						// IMS networks are ignored
						final String apn 	= networkInfo.getExtraInfo();
						// Counts a network only when it has a non-null APN other than "IMS" and
						// its state is anything but DISCONNECTED.
						final boolean isEnabled = (apn != null && !apn.equals("IMS")) && networkInfo.getState() != NetworkInfo.State.DISCONNECTED;
						if(isEnabled)
							return true;						
					}
				}				
			}
			else{
				NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if(networkInfo == null) return false;
				if(networkInfo.getState() != NetworkInfo.State.DISCONNECTED)
					return true;
			}
		}
		catch(Exception e){
			// An unexpected failure is treated as "available" rather than blocking the caller.
			return true;
		}

		return false;
	}

	/**
	 * 주어진 Context를 가진 어플리케이션이 활성화된 네트워크를 가지고 있는지 여부 체크
	 * 
	 * @param context	Android application's context
	 * @return	true if isWifiEnabled or isMobileNetworkEnabled
	 */
	public final static boolean isNetworkEnabled(Context context){
		// Short-circuits, so the mobile check runs only when WiFi is reported off.
		return isWifiEnabled(context) || isMobileNetworkEnabled(context);
	}


	/**
	 * Unlike isNetworkEnabled, this requires the active network to be actually connected, not just
	 * a radio to be on.
	 */
	public static final boolean isNetworkConnected(Context context){
		ConnectivityManager connectivityManager
		= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetInfo != null && activeNetInfo.isConnected());
	}

	/**
	 *  Determine whether local device is connected to network using WiFi status.
	 *
	 * @param context	application's context
	 * @return	true if WiFi is enabled, false if is not enabled
	 */
	private static final boolean isWifiEnabled(Context context) {
		try{
			WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			// With no WiFi service, or on any failure below, the result is true.
			if(manager == null) return true;
			return manager.isWifiEnabled();
		}catch(Exception e){}
		return true;
	}


	/**
	 * Get IP address from server by hostname of server
	 * 		IP adress will be null when connection timeout.
	 * 
	 * @param listener 	listener that receives the resolved IP address, or "-1" if resolving failed
	 * @param hostname	host name in server which is the mobile SDK
	 */
	private final void getIP(final DnsListener listener , final String hostname){
		
		// The result reaches the caller through the listener. The task's own return value is not
		// read.
		AsyncTask<Void, String, String> async = new AsyncTask<Void, String, String>(){

			protected String doInBackground(Void... params) {
				try {
					// Clears the resolver cache first so the lookup goes to DNS instead of reusing
					// a cached answer.
					clearDnsList();
					InetAddress address = InetAddress.getByName(hostname);
					listener.onIp(address.getHostAddress());
					return address.getHostAddress();
				} catch (Exception e) {
					// "-1" marks a failed lookup and maps to Disabled.
					listener.onIp("-1");
				}
				return "-1";
			}

		};

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Each call creates its own pool of 5 threads, so the lookup does not queue behind
			// other AsyncTasks.
			ExecutorService pool = Executors.newFixedThreadPool(5);
			async.executeOnExecutor(pool, new Void[0]);
			pool.shutdown();
		}
		else {
			async.execute(new Void[0]);	
		}

		final long now = System.currentTimeMillis();

		// Polls every 100 ms for up to 1200 ms. It stops early once onIp has set dispose.
		while(!listener.dispose && System.currentTimeMillis() - now < 1200) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}

		if(listener.getIp() == null){
			// Marks the listener as finished so a late onIp is ignored and ip stays null, which
			// gives Unrest.
			listener.setTimeout();
			async.cancel(true);
		}

	}



	/**
	 * Check if a connection to port 80 of the mobile SDK server can be made
	 * 		If response is Enabled: connection succeeded
	 * 		If response is Disabled: host name could not be resolved
	 * 		If response is Unrest: connection failed otherwise
	 * 
	 * 
	 * @param hostname	host name in server which is the mobile SDK
	 * @see EversafeNetworkManager.NetworkStateFromDns
	 */
	public final NetworkStateFromDns isConnectPing(String hostname){
		NetworkStateFromDns status = null;
		Socket socket = new Socket();

		try {
			// Connects to port 80 with a 1200 ms timeout, the same budget as the DNS wait.
			socket.connect(new InetSocketAddress(hostname, 80), 1200);
			if(socket.isConnected())	status = NetworkStateFromDns.Enabled;
			socket.close();
		}catch(UnknownHostException e){
			// An unresolvable host gives Disabled. Any other connect failure gives Unrest.
			status = NetworkStateFromDns.Disabled;
		} catch (Exception e) {
			if(status == null)	status = NetworkStateFromDns.Unrest;
		}
		return status;
	}
	
	final class DnsListener {

		private boolean dispose = false;
		private String ip = null;

		final String getIp() {
			return ip;
		}

		/**
		 * Only the first result is kept. Anything after a result or a timeout is dropped.
		 */
		final synchronized void onIp(String ip){

			if(dispose) return;
			this.dispose = true;
			this.ip = ip;
		}

		final synchronized void setTimeout(){
			this.dispose = true;
		}
	}

	/**
	 * Looks up clearDnsCache reflectively and invokes it once. If no such method exists, or the
	 * call fails, this does nothing.
	 */
	private final synchronized void clearDnsList(){
		try{
            Class networkAddressCacheClass = Class.forName("java.net.InetAddress");
            Method[] methods = networkAddressCacheClass.getDeclaredMethods();
            for(Method m : methods){
                if(m.getName().equals("clearDnsCache")){
                    m.invoke(null);
                    return;
                }
            }
	 	}
	 	catch(Exception e){}
	}
	
}
