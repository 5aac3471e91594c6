/*
 * Binds to a remote service in a separately signed OTP package and exchanges Message objects with
 * it through a pair of Messengers. connect checks that the package carries this app's signature
 * and starts the bind, and RemoteServiceConnection then stores the service Messenger and marks the
 * component bound. sendMessage delivers the JSON set by setTransData, and replies arrive on
 * IncomingHandler, which reports them as handleOtpInfo or handleErrorInfo on the
 * RemoteServiceListener. The expected order is connect, wait for onConnected, setTransData, then
 * sendMessage.
 */
package com.cyritro.smart.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPConnectionComponent {

	/**
	 * Request codes for sendMessage; code 0 puts the JSON under the transaction info key and code
	 * 1 under the login info key.
	 */
	public static final int MESSAGE_GET_OTP_INFO = 0;
	public static final int MESSAGE_IC_CERT_INFO = 1;

	/**
	 * Service-side Messenger, set when the service connects and cleared when its process is lost;
	 * it is only used while mIsBound is true.
	 */
	private Messenger mMessenger;

	/**
	 * Local Messenger attached to every outgoing message so that the service's answer reaches
	 * IncomingHandler.
	 */
	private Messenger mReplyTo;
	private Context mContext;
	private ServiceConnection mServiceConnection;
	/**
	 * Becomes true only in onServiceConnected, not when bindService returns, so a sendMessage call
	 * made right after connect returns false.
	 */
	private boolean mIsBound;
	private RemoteServiceListener mListener;
	private JSONObject mTransData;

	public OTPConnectionComponent( Context context, RemoteServiceListener listener )
	{
		mContext = context;
		mListener = listener;
		mServiceConnection = new RemoteServiceConnection();
	}

	public boolean connect()
	{
		boolean result = false;

		// Any existing binding is dropped first, so mIsBound is always false below and a fresh
		// reply Messenger is created on every call whose OTP app is signed with this app's key.
		disconnect();

		if( !mIsBound ) {
			// A package that is not installed also fails here, because checkSignatures then
			// reports an unknown package rather than a match.
			if( mContext.getPackageManager().checkSignatures( mContext.getPackageName(), "com.cyritro.otp.smart" ) != PackageManager.SIGNATURE_MATCH )
				return false;

			// Handler's no-argument constructor takes the calling thread's Looper, so connect must
			// run on a thread that has one, and replies are handled on that thread.
			mReplyTo = new Messenger( new IncomingHandler() );

			Intent intent = new Intent();
			intent.setClassName( "com.cyritro.otp.smart", "com.cyritro.otp.smart.OTPRemoteService" );

			try {
				// True only means the bind was started; the actual connection is reported later
				// through RemoteServiceConnection.
				result = mContext.bindService( intent, mServiceConnection, Context.BIND_AUTO_CREATE );

			} catch ( SecurityException e ) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public void disconnect()
	{
		if( mIsBound ) {
			// unbindService does not trigger onServiceDisconnected, so the listener's
			// onDisconnected is not called on an explicit disconnect.
			mContext.unbindService( mServiceConnection );
			mIsBound = false;

			Log.d( "", "unBounded" );
		}
	}

	public boolean ismIsBound() {
		return mIsBound;
	}

	public boolean sendMessage( int what )
	{
		boolean result = false;

		if( mIsBound ) {
			Message msg = Message.obtain( null, what );

			msg.replyTo = mReplyTo;

			Bundle bundle = new Bundle();

			// setTransData must have been called before sending either request code; any other
			// code sends an empty bundle.
			if (what == MESSAGE_GET_OTP_INFO){
				bundle.putString( "SMART_BANK_TRANS_INFO", mTransData.toString());
			} else if( what == MESSAGE_IC_CERT_INFO ) {
				bundle.putString( "SMART_BANK_LOGIN_INFO", mTransData.toString());
			}

			msg.setData( bundle );

			try {
				mMessenger.send( msg );

				result = true;

			} catch ( RemoteException e ) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public void setTransData(JSONObject transData) {
		mTransData = transData;
	}

	private class RemoteServiceConnection implements ServiceConnection
	{
		public void onServiceConnected( ComponentName compName, IBinder binder )
		{
			mMessenger = new Messenger( binder );
			mIsBound = true;

			try {
				// Exceptions from the listener are swallowed so that they cannot escape the
				// binding callback.
				mListener.onConnected();

			} catch ( Exception e ) {
			}
		}

		/**
		 * Called when the service process is lost, not on unbind; sendMessage returns false until
		 * onServiceConnected fires again.
		 */
		public void onServiceDisconnected( ComponentName compName )
		{
			mMessenger = null;
			mIsBound = false;

			try {
				mListener.onDisconnected();

			} catch ( Exception e ){
			}
		}
	}

	private class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage( Message msg )
		{
			Bundle data = msg.getData();
			data.setClassLoader( getClass().getClassLoader() );

			String result = "";

			// Either success flag counts. A reply with neither flag goes to handleErrorInfo, with
			// error code -1 when the reply carries no code.
			if( data.getBoolean( "IS_GET_OTP_INFO_SUCCED", false ) || data.getBoolean( "IS_GET_ICLOGIN_INFO_SUCCED", false ) ) {
				result = data.getString( "OTP_INFO" );

			} else {
				if( mListener != null ) {
					int errCode = data.getInt( "GET_OTP_ERROR_CODE", -1) ;
					String errMsg = data.getString( "GET_OTP_ERROR_MESSAGE" );

					mListener.handleErrorInfo( errCode, errMsg );

					return;
				}
				else
					return;
			}

			if (mListener != null ) {
				JSONObject json = null;
				try {
					if (result != null)
						json = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The listener receives null when OTP_INFO is missing or is not valid JSON.
				mListener.handleOtpInfo( json );

			}
		}
	}

}
