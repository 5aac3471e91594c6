/*
 * Encrypts byte arrays for a holder of an RSA key, using a random AES key that is wrapped with
 * RSA. The RSA key comes from an X.509 certificate: either a stored one that an asynchronous
 * download fills in, or one passed in directly. Each encrypt call draws a 16-byte nonce and hashes
 * it into an AES key and IV, then encrypts the data with AES/CBC and the nonce with RSA. Public
 * keys move between methods as "hexModulus|hexExponent" text, which is split and parsed back into
 * a key. The singleton's certificate, aesKey and iv are shared state, so encrypt(byte[]) depends
 * on an earlier download_cert having completed.
 */
package dorlato.wcrypto;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import zenvetia.core.crypto.util.Hex;

public class WCryptoKA {
	/**
	 * Stays null until handleResult stores the parse result, which itself is null when parsing
	 * fails. encrypt(byte[]), getKeyString and getKeytoString read it.
	 */
	private X509Certificate certificate;

	private static final String SEPARATOR = "|";
	/**
	 * Every successful output starts with "WSKIT_ENCC|", so the output has three "|"-separated
	 * fields.
	 */
	private static final String PREFIX = "WSKIT_ENCC" + SEPARATOR;

	byte[] keyBytes;
	/**
	 * Each deriveKeyAndIv call overwrites aesKey and iv, and each encrypt method reads them right
	 * after that call. They are shared by every caller of the singleton.
	 */
	byte[] aesKey;
	byte[] iv;
	String encoding = "UTF-8";

	/**
	 * Returns null if the RSA key factory rejects the modulus or exponent.
	 */
	private PublicKey buildPublicKey(BigInteger mod, BigInteger exp) {
		PublicKey publicKey = null;
		try {
			KeyFactory keyFactory;
			keyFactory = KeyFactory.getInstance("RSA");

			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(mod, exp);
			publicKey = keyFactory.generatePublic(publicKeySpec);
		} catch (Exception e) {
			if (Log.LOG) {
				e.printStackTrace();
			}
		}
		return publicKey;
	}

	/**
	 * Decodes the Base64 text with flags 0 and builds an X.509 certificate from it. Any failure is
	 * logged and yields null rather than an exception.
	 */
	private X509Certificate parseCertificate(String certData) {
		X509Certificate publicKey = null;
		try {
            Log.dump(certData);
			ByteArrayInputStream bi = new ByteArrayInputStream(Base64.decode(certData, 0));
            Provider[] pp = Security.getProviders();
            for(int i=0;i<pp.length;i++)
                Log.dump(pp[i].getName());
			CertificateFactory x509factory = CertificateFactory.getInstance("X.509");
            Log.dump(x509factory.getProvider().getName());
			publicKey = (X509Certificate) x509factory.generateCertificate(bi);

		} catch (CertificateException e) {
            Log.dump(certData);
			if (Log.LOG) {
				e.printStackTrace();
			}
		} catch (Exception e) {
            Log.dump(certData);
			if (Log.LOG) {
				e.printStackTrace();
			}
		}
		return publicKey;
	}

	/**
	 * doInBackground runs fetchUrl on a worker thread, and onPostExecute runs handleResult on the
	 * main thread. The certificate field and the listener callback are therefore set on the main
	 * thread.
	 */
	private class CertFetchTask extends AsyncTask<String, Void, String> {
		/*
		 * 页面获取线程
		 */

		KeyCallBackListener listener;

		@Override
		protected String doInBackground(String... params) {
			return fetch(params);
		}

		public void setListener(KeyCallBackListener listener) {
			this.listener = listener;
		}

		protected String fetch(String... params) {
			return fetchUrl(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		/**
		 * An empty body reports "fail result null". Otherwise the certificate is replaced even
		 * when parsing gives null. In that case getKeyString's certificate access throws inside
		 * its try, so the listener gets a "fail " message instead of "mod|exp".
		 */
		protected void handleResult(String result) {
            Log.dump(result);
			if (result == null || result.length() == 0) {
				if (listener != null) {
					listener.onCallBack("fail result null");
				}
				return;
			}
			certificate = WCryptoKA.this.parseCertificate(result);
			if (listener != null)
				listener.onCallBack(WCryptoKA.this.getKeyString(result));

		}
	}

	private void trustAllCertificates() throws KeyManagementException,
			NoSuchAlgorithmException {
		// Use the platform's default trust managers to validate certificate chains
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new java.security.SecureRandom());
		// This replaces the process-wide default socket factory, which affects every later
		// HttpsURLConnection, not just this fetch.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		// Host names are checked by the platform's default verifier

	}

	/**
	 * Returns the response body with a "\n" after every line. On any exception it returns whatever
	 * was read so far, often "".
	 */
	private String fetchUrl(String address) {
		/*
		 * 根据URL获取页面
		 */

		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		URL url;
		try {
			url = new URL(address);
			// The TLS context setup runs only when Log.LOG is true. Its failures are logged and
			// the fetch continues.
			if (Log.LOG) {
				try {
					trustAllCertificates();
				} catch (NoSuchAlgorithmException e1) {
					if (Log.LOG) {
						e1.printStackTrace();
					}
				} catch (KeyManagementException e1) {
					if (Log.LOG) {
						e1.printStackTrace();
					}
				} catch (Exception e2) {
					if (Log.LOG)
						e2.printStackTrace();
				}
			}
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);

			conn.connect();

			// The status is only logged. Error statuses make getInputStream throw, which the outer
			// catch turns into an empty result.
			int response = conn.getResponseCode();
			Log.d("The response is: " + response);
			is = conn.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();

		} catch (Exception e) {
			if (Log.LOG) {
				e.printStackTrace();
			}
		}

		return sb.toString();

	}

	/**
	 * The content of str is never parsed, and both branches read this.certificate. A non-empty str
	 * tries the certificate unconditionally, while an empty str first checks it for null and
	 * returns "fail cert null".
	 */
	private String getKeyString(String str) {
		RSAPublicKey publicKey;
		String key_str = "";
		try {
			if (!TextUtils.isEmpty(str)) {
				try {
					PublicKey pk = this.certificate.getPublicKey();
					byte[] keyb = pk.getEncoded();
					// 用X509EncodeKeySpec产生公钥规范
					X509EncodedKeySpec pubkeyspec = new X509EncodedKeySpec(keyb);
					KeyFactory keyfactory;
					keyfactory = KeyFactory.getInstance("RSA");
					// 生成公钥
					publicKey = (RSAPublicKey) keyfactory
							.generatePublic(pubkeyspec);
					// toByteArray is two's complement. Exponent 65537 gives bytes 01 00 01, so hex
					// "010001", and a modulus with its top bit set gains a leading 00 byte. new
					// BigInteger(hex, 16) in the encrypt methods reads either form back to the
					// same value.
					BigInteger mod = publicKey.getModulus();
					BigInteger exp = publicKey.getPublicExponent();
					key_str = Hex.toHexString(mod.toByteArray()) + SEPARATOR
							+ Hex.toHexString(exp.toByteArray());
				} catch (Exception e) {

					key_str = "fail " + e.getMessage();
				}
			} else if (this.certificate != null) {
				try {
					PublicKey pk = this.certificate.getPublicKey();
					byte[] keyb = pk.getEncoded();
					// 用X509EncodeKeySpec产生公钥规范
					X509EncodedKeySpec pubkeyspec = new X509EncodedKeySpec(keyb);
					KeyFactory keyfactory;
					keyfactory = KeyFactory.getInstance("RSA");
					// 生成公钥
					publicKey = (RSAPublicKey) keyfactory
							.generatePublic(pubkeyspec);
					BigInteger mod = publicKey.getModulus();
					BigInteger exp = publicKey.getPublicExponent();
					key_str = Hex.toHexString(mod.toByteArray()) + SEPARATOR
							+ Hex.toHexString(exp.toByteArray());
				} catch (Exception e) {
					key_str = "fail " + e.getMessage();
				}
			} else {
				key_str = "fail cert null";
			}
		} catch (Exception e) {
			if (Log.LOG) {
				e.printStackTrace();
			}
			return "fail";
		}
		return key_str;
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private WCryptoKA() {
	}

	public interface KeyCallBackListener {
		public void onCallBack(String keyString);
	}

	private static WCryptoKA instance;

	/**
	 * Creates the instance lazily on the first call, and later calls return the same object.
	 */
	public static WCryptoKA getInstance() {
		if (instance == null) {
			instance = new WCryptoKA();

		}
		return instance;
	}

	/**
	 * Without a listener the fetched certificate is still stored, so encrypt(byte[]) can use it
	 * once the task finishes.
	 */
	public void download_cert(String url) {
		new CertFetchTask().execute(url);
	}

	public void download_cert(String url, KeyCallBackListener listener) {
		CertFetchTask task = new CertFetchTask();
		task.setListener(listener);
		task.execute(url);

	}

	/**
	 * A 32-byte SHA-256 digest of the nonce supplies both the AES key (copyRange from 0 to 16) and
	 * the IV (copyFrom offset 16). A NoSuchAlgorithmException leaves aesKey and iv unchanged.
	 */
	private void deriveKeyAndIv(byte[] pwd) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] both = md.digest(pwd);
			aesKey = ByteArrays.copyRange(both, 0, 16);
			iv = ByteArrays.copyFrom(both, 16);
		} catch (NoSuchAlgorithmException e) {

		}

	}

	/**
	 * PKCS#1 v1.5 allows at most modulus bytes minus 11 of input, so the 16-byte nonce fits common
	 * key sizes. Any failure returns null.
	 */
	private byte[] rsaEncrypt(byte[] contents, PublicKey publicKey) {
		Cipher cipher;
		byte[] result = null;
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			result = cipher.doFinal(contents);
			System.out.println(cipher.getProvider());
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * str must be "hexModulus|hexExponent" as produced by getKeyString. A null data or empty str
	 * returns "" before any work is done.
	 */
	public String encrypt(byte[] data , String str) {
		if (data == null || TextUtils.isEmpty(str)) {
			return "";
		}
		Log.dump(data);
		Log.dump(str);
		String key_str = str;
		String result = "";
		// The backslash escapes "|", which split would otherwise read as regex alternation.
		// "ab|03" becomes ["ab", "03"], while "fail cert null" becomes one element, so array[1]
		// throws and the result is "".
		String[] array = key_str.split("\\" + SEPARATOR);
		try {
			String mod_str = array[0];
			String exp_str = array[1];
			// A holder of the private key can recover the nonce with RSA and repeat the SHA-256
			// step to rebuild the same AES key and IV.
			SecureRandom sr = new SecureRandom();
			byte[] nonce = new byte[16];
			sr.nextBytes(nonce);
			deriveKeyAndIv(nonce);
			try {
				Key key = new SecretKeySpec(aesKey, "AES");// 密码
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

				byte[] ciphertext = cipher.doFinal(data);
				// Output is "WSKIT_ENCC|" + Base642(RSA(nonce)) + "|" + Base642(AES ciphertext). A
				// failure inside this try leaves result as "".
				result = PREFIX + Base642.encode(rsaEncrypt(nonce, buildPublicKey(new BigInteger(mod_str, 16), new BigInteger(exp_str, 16))))
						+ SEPARATOR + Base642.encode(ciphertext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			if (Log.LOG)
				e.printStackTrace();
			result = "";
		}
		// Runs after every attempt past the argument check, whether encryption succeeded or not.
		Filler.fill(data);
		return result;

	}

	/**
	 * Needs a certificate stored by an earlier download. Without one it returns "" immediately.
	 */
	public String encrypt(byte[] data) {
        if (data == null) {
            return "";
        }
        Log.dump(data);
		String result = "";
        if (certificate == null) {
            return result;
        }
		// The empty argument selects getKeyString's stored-certificate branch.
		String[] array = this.getKeyString("").split("\\"+SEPARATOR);

		try {
			String mod_str = array[0];
			String exp_str = array[1];
			SecureRandom sr = new SecureRandom();
			byte[] nonce = new byte[16];
			sr.nextBytes(nonce);
			deriveKeyAndIv(nonce);
			try {
				Key key = new SecretKeySpec(aesKey, "AES");// 密码
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

				byte[] ciphertext = cipher.doFinal(data);
				result = PREFIX + Base642.encode(rsaEncrypt(nonce, buildPublicKey(new BigInteger(mod_str, 16), new BigInteger(exp_str, 16))))
						+ SEPARATOR + Base642.encode(ciphertext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			if (Log.LOG)
				e.printStackTrace();
			result = "";
		}
		Filler.fill(data);
		return result;

	}

	/**
	 * Uses the certificate passed as certdata for this call only and never stores it in the
	 * certificate field.
	 */
	public String encryptEx(byte[] data,String certdata) {

        if (data == null) {
            return "";
        }

        String key_str ="";
        if( !TextUtils.isEmpty(certdata)){
            RSAPublicKey publicKey;
            X509Certificate cert = parseCertificate(certdata);
            try {
                if( cert != null){
                    PublicKey pk = cert.getPublicKey();
                    byte[] keyb = pk.getEncoded();
                    //用X509EncodeKeySpec產生公鑰規範
                    X509EncodedKeySpec pubkeyspec = new X509EncodedKeySpec(keyb);
                    KeyFactory keyfactory;
                    keyfactory = KeyFactory.getInstance("RSA");
                    // 產生公鑰
                    publicKey = (RSAPublicKey) keyfactory
                            .generatePublic(pubkeyspec);
                    BigInteger mod = publicKey.getModulus();
                    BigInteger exp = publicKey.getPublicExponent();
                    key_str = Hex.toHexString(mod
                            .toByteArray()) + SEPARATOR + Hex.toHexString(exp.toByteArray());
                }

            } catch (Exception e) {
                // An empty key_str splits to [""], so array[1] below throws and the method returns
                // "".
                key_str = "";
            }
        }

        Log.dump(data);
        Log.dump(key_str);
        String result = "";
        String[] array = key_str.split("\\"+SEPARATOR);

        try {
            String mod_str = array[0];
            String exp_str = array[1];
            SecureRandom sr = new SecureRandom();
            byte[] nonce = new byte[16];
            sr.nextBytes(nonce);
            deriveKeyAndIv(nonce);
            try {
                Key key = new SecretKeySpec(aesKey, "AES");// 密码
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

                byte[] ciphertext = cipher.doFinal(data);
                result = PREFIX + Base642.encode(rsaEncrypt(nonce, buildPublicKey(new BigInteger(mod_str, 16), new BigInteger(exp_str, 16))))
                        + SEPARATOR + Base642.encode(ciphertext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            if (Log.LOG)
                e.printStackTrace();
            result = "";
        }
        Filler.fill(data);
        return result;

	}

	/**
	 * The encoding value is only held here for callers; the encryption code in this class does not
	 * read it.
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Gives the stored certificate's key as "hexModulus|hexExponent". Any failure, including a
	 * null certificate, returns "".
	 */
	public String getKeytoString() {
		String key_str = "";
		RSAPublicKey publicKey;
		try {
			PublicKey pk = this.certificate.getPublicKey();
			byte[] keyb = pk.getEncoded();
			// 用X509EncodeKeySpec產生公鑰規範
			X509EncodedKeySpec pubkeyspec = new X509EncodedKeySpec(keyb);
			KeyFactory keyfactory;
			keyfactory = KeyFactory.getInstance("RSA");
			// 產生公鑰
			publicKey = (RSAPublicKey) keyfactory.generatePublic(pubkeyspec);
			BigInteger mod = publicKey.getModulus();
			BigInteger exp = publicKey.getPublicExponent();
			key_str = Hex.toHexString(mod.toByteArray()) + SEPARATOR + Hex.toHexString(exp.toByteArray());
		} catch (Exception e) {
			e.getStackTrace();
		}
        Log.dump(key_str);
		return key_str;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

}
