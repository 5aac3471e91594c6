/*
 * POSTs a UAF message to a URL over the static FidoNetwork.connection and reports the result
 * through ResponseCallback. run resets and opens the shared connection, sets timeouts, method and
 * headers, writes the body, reads the status, then reads the body and the X-DEREG-ConfirmKey and
 * X-RSeed headers before dispatching on status and mode. The connection, seed and certificate
 * buffer are static in FidoNetwork, so tasks running at once share them. A failure to write the
 * body or read the status is reported yet the run goes on, so one run can call onError more than
 * once.
 */
package com.ellazo.android.exp.fido.client;

import android.util.Log;

import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Hashtable;

import javax.security.cert.X509Certificate;

final class HttpRequestTask implements Runnable {

    private String url = null;
    private ResponseCallback callback = null;
    private String requestBody = null;

    /*
     * Connection mode 1: response with the TLS server certificate / 2: response only
     */
    private int mode = 0;

    HttpRequestTask(String url, ResponseCallback callback, String reqBody, int mode) {
        this.url = url;
        this.callback = callback;
        this.requestBody = reqBody;
        this.mode = mode;
    }

    @Override
    public final void run() {
        OutputStream os = null;
        try {
            try {
                // The shared connection is replaced here and then read by getResponseCode and the
                // response reads below.
                FidoNetwork.resetConnection();
                FidoNetwork.connection = (HttpURLConnection) (new URL(this.url)).openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                this.callback.onError("openConnection(" + e.getMessage() + ")");
                return;
            }

            FidoNetwork.connection.setConnectTimeout(FidoNetwork.connectTimeout);
            FidoNetwork.connection.setReadTimeout(FidoNetwork.readTimeout);

            try {
                FidoNetwork.connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
                this.callback.onError("Connection RequestMethod(" + e.getMessage() + ")");
                return;
            }

            FidoNetwork.connection.setRequestProperty("Content-Type",
                    "application/fido+uaf; charset=utf-8");
            FidoNetwork.connection.setRequestProperty("Accept", "application/fido+uaf");

            FidoNetwork.connection.setDoOutput(true);
            FidoNetwork.connection.setDoInput(true);

            try {
                os = FidoNetwork.connection.getOutputStream();
                os.write(this.requestBody.getBytes());
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
                this.callback.onError("Connection OutputStream(" + e.getMessage() + ")");
            }

            Hashtable<String, String> headers = new Hashtable<String, String>();
            byte[] blob = null;
            int StatusCode = 0;
            // A failed status read gives 0, which later leads to the status error branch.
            StatusCode = getResponseCode();

            String blobEncoded = "";
            byte[] buffer = new byte[1024];

            try {
                // getInputStream throws for HTTP error statuses, so a non-200 reply usually ends
                // in the IOException branch with an empty blob.
                InputStream is = FidoNetwork.connection.getInputStream();

                String DEREG_ConfirmKey = FidoNetwork.connection.getHeaderField(
                        "X-DEREG-ConfirmKey");

                if (DEREG_ConfirmKey != null) {
                    // The header map passed to onResponseWithCert holds this key only when the
                    // server sent it, and is otherwise empty.
                    headers.put("X-DEREG-ConfirmKey", DEREG_ConfirmKey);
                }

                blobEncoded = FidoNetwork.connection.getHeaderField("X-RSeed");
                // The seed is Base64URL-decoded into FidoNetwork; when the header is absent the
                // previous seed is left in place.
                if (blobEncoded != null)
                    FidoNetwork.seed = Base64URLHelper.decode(blobEncoded);

                int readLength = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the body in 1024-byte chunks until read returns -1.
                while ((readLength = is.read(buffer, 0, 1024)) != -1) {
                    baos.write(buffer, 0, readLength);
                }
                blob = baos.toByteArray();

            } catch (IOException e) {
                e.printStackTrace();
                // On status 200 a read failure ends the run with an error; for any other status
                // the body becomes empty and the status error below is reported instead.
                if (StatusCode == 200) {
                    this.callback.onError("Connection ERROR(" + e.getMessage() + ")");
                    return;
                }
                blob = new byte[0];
            }
            // After a read failure on a non-200 reply the blob is empty, and the status error
            // below is reported.
            String resultStr = new String(blob);
            Log.d("http", "### response : " + resultStr);

            if (StatusCode == 200) {
                // Mode 1 rebuilds the server certificate from the bytes CertCapturingTrustManager
                // captured; if that parse fails, the outer catch reports it through onError. A
                // mode other than 1 or 2 produces no callback on success.
                if (this.mode == 1) {
                    X509Certificate certificate = X509Certificate.getInstance(FidoNetwork.buffer);
                    this.callback.onResponseWithCert(resultStr,
                            certificate, headers);
                } else if (this.mode == 2) {
                    this.callback.onResponse(resultStr);
                }
            } else {
                callback.onError("StatusCode : " + StatusCode + "Message : " + resultStr);
            }
        } catch (Exception cbe) {
            callback.onError(cbe.getMessage());
            cbe.printStackTrace();
        }

    }

    /**
     * Reports a failure through onError and still returns 0 so run continues.
     */
    private int getResponseCode() {
        int StatusCode = 0;
        try {
            StatusCode = FidoNetwork.connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            this.callback.onError("Connection responseCode(" + e.getMessage() + ")");
        }
        return StatusCode;
    }

}
