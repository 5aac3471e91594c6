/*
 * Fetches a certificate and private key from a relay named by a scanned QR code and keeps them in
 * memory. The constructor does all the work: it validates the QR text as an address, builds TLS
 * trust from a BKS store in the app's assets, reads the relay's reply and parses it. An object
 * exists only if the exchange succeeded, so getCert and getKey never return null; saving uses
 * KSCertificateManager with whatever bytes the caller passes.
 */
package com.selvetra.c;

import android.content.Context;
import android.util.Base64;

import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Copies a certificate shown by a PC as a QR code. The QR text is the relay's address,
 * https://host:port/path?code=..., and the relay is trusted through the BKS trust store of that
 * name in the app's assets. The relay answers with "NAME=value" lines: CODE=0 with CERT and KEY in
 * base64, or another CODE. A QR text that is no such address fails with "-3113", a refused or
 * broken exchange with "-3107".
 */
public class QrCertCopy {
	private final byte[] cert;
	private final byte[] key;

	public QrCertCopy(String qrText, String trustStore, Context context) throws QrCertCopyException {
		URI uri;
		try {
			// A null text becomes "", which parses but has no scheme, so it fails the check below
			// with QR_CODE_IS_INVALID.
			uri = new URI(qrText == null ? "" : qrText.trim());
		} catch (Exception e) {
			throw new QrCertCopyException(Integer.toString(KSException.QR_CODE_IS_INVALID));
		}
		if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0 || uri.getQuery() == null
				|| !uri.getQuery().startsWith("code="))
			throw new QrCertCopyException(Integer.toString(KSException.QR_CODE_IS_INVALID));

		byte[] certBytes = null;
		byte[] keyBytes = null;
		try {
			// The SpongyCastle provider is passed explicitly because BKS is a Bouncy Castle store
			// type.
			KeyStore trust = KeyStore.getInstance("BKS", new BouncyCastleProvider());
			try (InputStream in = context.getAssets().open(trustStore)) {
				// The store is loaded with a null password, so the asset must open without one.
				trust.load(in, null);
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext ssl = SSLContext.getInstance("TLS");
			// A null key manager means no client certificate is offered; only the anchors from the
			// asset store are trusted for the relay's certificate.
			ssl.init(null, tmf.getTrustManagers(), null);

			HttpsURLConnection con = (HttpsURLConnection) new URL(uri.toString()).openConnection();
			con.setSSLSocketFactory(ssl.getSocketFactory());
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream()) {
				byte[] data = new byte[4096];
				int n;
				while ((n = in.read(data)) > 0)
					buf.write(data, 0, n);
			} finally {
				// disconnect runs in finally, so the connection is released even when reading
				// fails.
				con.disconnect();
			}
			String code = null;
			// A repeated name keeps its last value, and only the first '=' splits a line, so
			// base64 padding stays in the value.
			for (String line : buf.toString("UTF-8").split("\n")) {
				int eq = line.indexOf('=');
				if (eq <= 0)
					continue;
				String name = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				if (name.equals("CODE"))
					code = value;
				else if (name.equals("CERT"))
					certBytes = Base64.decode(value, Base64.DEFAULT);
				else if (name.equals("KEY"))
					keyBytes = Base64.decode(value, Base64.DEFAULT);
			}
			// Success needs CODE exactly "0" and both parts; any other CODE, or a missing part, is
			// reported as a protocol failure.
			if (!"0".equals(code) || certBytes == null || keyBytes == null)
				throw new QrCertCopyException(Integer.toString(KSException.QR_CLIENT_PROTOCOL));
		} catch (QrCertCopyException e) {
			// Rethrown as is so the catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			// Every other failure, whether asset, keystore, TLS, I/O or bad base64, maps to the
			// same QR_CLIENT_PROTOCOL code.
			throw new QrCertCopyException(Integer.toString(KSException.QR_CLIENT_PROTOCOL));
		}
		// The final fields are set only after a successful exchange; every failure path has thrown
		// before reaching here.
		cert = certBytes;
		key = keyBytes;
	}

	/** The certificate received. */
	public byte[] getCert() {
		return cert;
	}

	/** The private key received. */
	public byte[] getKey() {
		return key;
	}

	/** Stores the certificate and key. */
	public boolean saveCertAndKey(byte[] cert, byte[] key, Context context) {
		// Stores the arguments it is given, not the fields of this object, so a caller normally
		// passes getCert() and getKey().
		return KSCertificateManager.saveCertAndKey(cert, key, context);
	}
}
