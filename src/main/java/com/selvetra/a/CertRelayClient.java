package com.selvetra.a;

import android.content.Context;
import android.util.Base64;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Client of the certificate relay that moves a certificate between a PC and this device. Each
 * call is an HTTPS POST of form fields to the relay at host:port; the relay answers with
 * "NAME=value" lines, always CODE and MESSAGE, binary values in base64.
 * <ul>
 * <li>exportCert(certificate, authNo): export to the PC that shows authNo; SC202/SC203 done, PT117 notice.</li>
 * <li>requestAuthNumber(): ask for an auth number; SC200 with RANDOMNUMBER (12 digits), PT118 to ask again.</li>
 * <li>fetchCert(): fetch what the PC sent for that number; SC201 CERT and KEY, SC203 also KMCERT and
 * KMKEY, PT115 nothing sent yet.</li>
 * </ul>
 * A failed connection gives CODE "NETWORK" with the error as MESSAGE.
 */
public class CertRelayClient {
	private final String baseUrl;
	private String randomNumber = "";

	public CertRelayClient(String host, int port) {
		String h = host.contains("://") ? host : "https://" + host;
		baseUrl = h + ":" + port;
	}

	/** Exports the certificate and its key (and KM pair when present) for the PC showing authNo. */
	public Hashtable<String, String> exportCert(KSCertificate certificate, String authNo) {
		Hashtable<String, String> form = new Hashtable<>();
		form.put("AUTHNUM", authNo);
		put(form, "CERT", certificate.getCertByteArray());
		put(form, "KEY", KSCertificateManager.getPri(certificate));
		put(form, "KMCERT", KSCertificateManager.getKmCert(certificate));
		put(form, "KMKEY", KSCertificateManager.getKmPri(certificate));
		Hashtable<String, String> result = new Hashtable<>();
		for (Map.Entry<String, String> e : post("/export", form).entrySet())
			result.put(e.getKey(), e.getValue());
		return result;
	}

	/** Asks the relay for an auth number to show to the user. */
	public Hashtable<String, Object> requestAuthNumber() {
		Hashtable<String, String> answer = post("/cnum", new Hashtable<String, String>());
		if (answer.containsKey("RANDOMNUMBER"))
			randomNumber = answer.get("RANDOMNUMBER");
		return new Hashtable<String, Object>(answer);
	}

	/** Fetches the certificate sent from the PC for the auth number of the last requestAuthNumber(). */
	public Hashtable<String, Object> fetchCert() {
		Hashtable<String, String> form = new Hashtable<>();
		form.put("RANDOMNUMBER", randomNumber);
		Hashtable<String, Object> result = new Hashtable<>();
		for (Map.Entry<String, String> e : post("/import", form).entrySet()) {
			String k = e.getKey();
			boolean binary = k.equals("CERT") || k.equals("KEY") || k.equals("KMCERT") || k.equals("KMKEY");
			result.put(k, binary ? Base64.decode(e.getValue(), Base64.DEFAULT) : e.getValue());
		}
		return result;
	}

	/** Stores a received certificate and key. */
	public boolean saveCertAndKey(byte[] cert, byte[] key, Context context) throws IOException {
		if (cert == null || key == null)
			throw new IOException("no certificate received");
		return KSCertificateManager.saveCertAndKey(cert, key, context);
	}

	/** Stores a received certificate and key with their KM pair. */
	public boolean saveCertAndKey(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context context) throws IOException {
		if (cert == null || key == null || kmCert == null || kmKey == null)
			throw new IOException("no certificate received");
		return KSCertificateManager.saveCertAndKey(cert, key, kmCert, kmKey, context);
	}

	private static void put(Hashtable<String, String> form, String name, byte[] value) {
		if (value != null)
			form.put(name, Base64.encodeToString(value, Base64.NO_WRAP));
	}

	private Hashtable<String, String> post(String path, Hashtable<String, String> form) {
		Hashtable<String, String> answer = new Hashtable<>();
		HttpURLConnection con = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : form.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			con = (HttpURLConnection) new URL(baseUrl + path).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream()) {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) > 0)
					buf.write(b, 0, n);
			}
			for (String line : buf.toString("UTF-8").split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0)
					answer.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (IOException e) {
			answer.put("CODE", "NETWORK");
			answer.put("MESSAGE", String.valueOf(e.getMessage()));
		} finally {
			if (con != null)
				con.disconnect();
		}
		if (!answer.containsKey("CODE"))
			answer.put("CODE", "");
		if (!answer.containsKey("MESSAGE"))
			answer.put("MESSAGE", "");
		return answer;
	}
}
