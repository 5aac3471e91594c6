/*
 * Runs one JSON POST on an AsyncTask worker thread and hands the outcome back on the main thread.
 * doInBackground checks for an active network, configures a new HttpClient with this task's
 * timeouts, User-Agent, header map and certificate setting, posts the first execute() argument to
 * the host URL and parses the reply as a JSONObject. Failures are turned into an ErrorCode string
 * instead of being thrown, so a Result holds parsed data with a null code, or a code with null
 * data. onPostExecute gives the callback the page id from the constructor together with that
 * Result. Settings take effect only if made before doInBackground reads them, so set them before
 * execute().
 */
package com.cyritro.smart.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.util.HashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ###_설명_### JSON 요청을 위한 AsyncTask
 */
@SuppressWarnings("unused")
public class JSONRequestTask extends AsyncTask<String, Void, JSONRequestTask.Result> {

    private static final String TAG = JSONRequestTask.class.getSimpleName();
    /**
     * When true, doInBackground calls HttpClient.trustAllCertificates, which changes the default
     * socket factory for the whole process rather than for this request alone.
     */
    private boolean mIsTrustAllCertificates;
    private int mConnectTimeout = 60 * 1000;
    private Context mContext;
    private Callback mCallback;
    private String mHostUrl;
    private String mPageId;
    private int mReadTimeout = 60 * 1000;
    private HashMap<String, String> mRequestPropertyMap;
    /**
     * Null keeps HttpClient's own default, the http.agent system property.
     */
    private String mUserAgentString;

    /**
     * pageId is never sent; it is only handed back in onPostExecute, so one callback can tell
     * several requests apart.
     */
    public JSONRequestTask(Context context, String hostUrl, String pageId,
            Callback callback) {
        this.mContext = context;
        this.mHostUrl = hostUrl;
        this.mPageId = pageId;
        mCallback = callback;
    }

    public void setConnectTime(int connectTimeout) {
        this.mConnectTimeout = connectTimeout;
    }

    public void setReadTime(int readTimeout) {
        this.mReadTimeout = readTimeout;
    }

    public void setRequestProperty(HashMap<String, String> requestPropertyMap) {
        this.mRequestPropertyMap = requestPropertyMap;
    }

    public void setTrustAllCertificates(boolean isTrustAllCertificates) {
        this.mIsTrustAllCertificates = isTrustAllCertificates;
    }

    public void setUserAgentString(String userAgent) {
        this.mUserAgentString = userAgent;
    }

    @Override
    protected JSONRequestTask.Result doInBackground(String... params) {
        String errorCode = null;
        JSONObject jsonData = null;

        ConnectivityManager connMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; that case returns
        // UNUSABLE_INTERNET without attempting the request.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo == null) {
            return new JSONRequestTask.Result(null, ErrorCode.UNUSABLE_INTERNET);
        } else {
            try {
                // Only the first execute() argument becomes the POST body; execute() with no
                // arguments posts nothing, and requestPost then sends Content-Length 0.
                String jsonStr = params.length == 0 ? null : params[0];

                HttpClient client = new HttpClient(mContext);
                client.setConnectTime(mConnectTimeout);
                client.setReadTime(mReadTimeout);

                if (mUserAgentString != null) {
                    client.setUserAgentString(mUserAgentString);
                }

                if (mIsTrustAllCertificates) {
                    client.trustAllCertificates();
                }

                if (mRequestPropertyMap != null) {
                    client.setRequestProperty(mRequestPropertyMap);
                }

                String responseData = client.requestPost(mHostUrl, jsonStr);
                // The reply must be a single JSON object; an array or plain text raises
                // JSONException and is reported as RESPONSE_PARSING_ERROR.
                jsonData = new JSONObject(responseData);

            } catch (FileNotFoundException e) {
                // Java requires each subclass to be caught before its parent, so the specific
                // codes come first: a read timeout is a SocketTimeoutException, itself an
                // InterruptedIOException, and lands here as NETWORK_TIMEOUT, not
                // INTERRUPTED_IO_EXC.
                errorCode = ErrorCode.PAGE_NOT_FOUND;
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                errorCode = ErrorCode.NETWORK_TIMEOUT;
                e.printStackTrace();
            } catch (SocketException e) {
                errorCode = ErrorCode.SOCKET_EXC;
                e.printStackTrace();
            } catch (MalformedURLException e) {
                errorCode = ErrorCode.MALFORMED_URL_EXC;
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                errorCode = ErrorCode.UNSUPPORTED_ENCODING_EXC;
                e.printStackTrace();
            } catch (SSLHandshakeException e) {
                errorCode = ErrorCode.SSL_HANDSHAKE_EXC;
                e.printStackTrace();
            } catch (SSLProtocolException e) {
                errorCode = ErrorCode.SSL_PROTOCOL_EXC;
                e.printStackTrace();
            } catch (SSLPeerUnverifiedException e) {
                errorCode = ErrorCode.SSL_PEER_UNVERIFIED_EXC;
                e.printStackTrace();
            } catch (SSLKeyException e) {
                errorCode = ErrorCode.SSL_KEY_EXC;
                e.printStackTrace();
            } catch (SSLException e) {
                errorCode = ErrorCode.SSL_EXC;
                e.printStackTrace();
            } catch (ProtocolException e) {
                errorCode = ErrorCode.PROTOCOL_EXC;
                e.printStackTrace();
            } catch (UnknownHostException e) {
                errorCode = ErrorCode.UNKNOWN_HOST_EXC;
                e.printStackTrace();
            } catch (EOFException e) {
                errorCode = ErrorCode.EOF_EXC;
                e.printStackTrace();
            } catch (InterruptedIOException e) {
                errorCode = ErrorCode.INTERRUPTED_IO_EXC;
                e.printStackTrace();
            } catch (ClosedChannelException e) {
                errorCode = ErrorCode.CLOSED_CHANNEL_EXC;
                e.printStackTrace();
            } catch (HttpRetryException e) {
                errorCode = ErrorCode.HTTP_RETRY_EXC;
                e.printStackTrace();
            } catch (IOException e) {
                errorCode = ErrorCode.ETC_IO_ERROR;
                e.printStackTrace();
            } catch (JSONException e) {
                errorCode = ErrorCode.RESPONSE_PARSING_ERROR;
                e.printStackTrace();
            } catch (Exception e) {
                // 포괄의 경우이나 상황에 따라 다른 에러블록에서 모두 catch 되어야 함.
                errorCode = ErrorCode.UNKNOWN_ERROR;
                // Runtime failures end here, e.g. the ClassCastException HttpClient.requestPost
                // raises for an http URL becomes UNKNOWN_ERROR.
                e.printStackTrace();
            }
        }

        // Reached on success and after every caught failure; on failure jsonData is still null
        // because the parse assignment never completed.
        return new JSONRequestTask.Result(jsonData, errorCode);
    }

    @Override
    protected void onPostExecute(JSONRequestTask.Result result) {
        // AsyncTask runs this on the main thread, and not at all when the task was cancelled; a
        // null callback drops the result.
        if (mCallback != null) {
            mCallback.onResult(mPageId, result);
        }
    }

    /**
     * 요청 결과를 전달받는 콜백
     */
    public interface Callback {
        void onResult(String pageId, JSONRequestTask.Result result);
    }

    /**
     * Non-static inner class, so each Result keeps a reference to the task that created it;
     * getErrorCode is null on success and getJSONData is null on failure.
     */
    public class Result {
        String mErrorCode;
        JSONObject mJSONData;

        Result(JSONObject jsonData, String errorCode) {
            this.mJSONData = jsonData;
            this.mErrorCode = errorCode;
        }

        public String getErrorCode() {
            return mErrorCode;
        }

        public JSONObject getJSONData() {
            return mJSONData;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("[Result: jsonData=");
            builder.append(mJSONData);
            builder.append(", errorCode=");
            builder.append(mErrorCode);
            builder.append("]");
            return builder.toString();
        }

    }
}
