/*
 * Each doEncryptedE2EData call starts its own thread and downloads the public key again, with
 * nothing cached. The only shared state is the listener, which is always called on the main looper
 * exactly once per call.
 */
package com.cyritro.smart.common.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 구간 암호화(E2E). 암호화 서버에서 공개키(Base64 로 쓴 X.509 SubjectPublicKeyInfo)를 받아 데이터를
 * RSA(PKCS#1 v1.5)로 암호화하고, 그 결과를 Base64 로 listener 에 넘긴다. 실패하면 null 을 넘긴다.
 * 통신은 별도 스레드에서 하고 결과는 메인 스레드에서 알린다.
 */
public class E2EUtil {

	public interface E2EEncryptionListener {
		void onEncryptionCompleted(String encrypted);
	}

	private final E2EEncryptionListener listener;

	public E2EUtil(E2EEncryptionListener listener) {
		this.listener = listener;
	}

	public void doEncryptedE2EData(final String data, final String serverUrl) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String encrypted = null;
				try {
					// With PKCS#1 v1.5 the input can be at most the key size in bytes minus 11.
					// For a 2048-bit key that is 245 UTF-8 bytes. Longer data makes doFinal throw,
					// and the listener then receives null.
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					cipher.init(Cipher.ENCRYPT_MODE, fetchPublicKey(serverUrl));
					encrypted = Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Copied to a final local so the posted Runnable can read it.
				final String result = encrypted;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onEncryptionCompleted(result);
					}
				});
			}
		}).start();
	}

	private static PublicKey fetchPublicKey(String serverUrl) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
		try {
			// A 30000 ms limit applies to connecting and to reading. A timeout throws, which ends
			// with a null result.
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// The body is trimmed so a trailing newline does not break the decode, and DEFAULT
			// also accepts wrapped lines.
			byte[] der = Base64.decode(out.toString("UTF-8").trim(), Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		} finally {
			// Runs whether or not the key was parsed.
			connection.disconnect();
		}
	}
}
