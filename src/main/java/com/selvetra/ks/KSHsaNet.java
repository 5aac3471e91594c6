/*
 * Holds one relay session for one certificate import. All network setup happens in the
 * constructor, which leaves the socket open only on success. A caller then calls getCnum, shows
 * the number, calls getCertificate and finally close. The KSClient keys agreed in the handshake
 * encrypt every token after it, and this session layer is removed before the password layer.
 */
package com.selvetra.ks;

import android.content.Context;

/**
 * Imports a certificate sent from a PC through the relay, protected by a password the user types
 * on both sides. The constructor connects (to the second address when the first fails), runs the
 * KSClient key exchange and asks for a connection number (getCnum) to show; getCertificate then
 * waits for the PC's message. Over the session the relay sends SEQUENCE { OCTET STRING salt,
 * OCTET STRING data }, data being SEED-CBC of SEQUENCE { OCTET STRING cert, OCTET STRING key }
 * under PBKDF2(password, salt, 1024 iterations): its first 16 bytes the key, the next 16 the IV.
 */
public final class KSHsaNet {
	private static final byte TOKEN_KEY = 1;
	private static final byte TOKEN_CNUM = 2;

	private final byte[] password;
	private final Context context;
	private final KSNet net;
	private final KSClient client = new KSClient();
	private final String cnum;

	public KSHsaNet(String password, String host, int port, String host2, int port2, Context context) throws KSException {
		// Converted with the platform default charset; these exact bytes go into PBKDF2.
		this.password = password.getBytes();
		this.context = context;
		KSNet n;
		try {
			n = new KSNet(host, port);
		} catch (KSNetException e) {
			try {
				n = new KSNet(host2, port2);
			} catch (KSNetException e2) {
				throw new KSException(KSException.FAIL_HSA_NETWORK_CONNECTION);
			}
		}
		net = n;
		try {
			// The key exchange comes before any encrypt or decrypt on client, and a keyFinal
			// result other than 0 aborts.
			net.writeToken(client.keyInit(), TOKEN_KEY);
			if (client.keyFinal(net.readToken()) != 0)
				throw new KSException(KSException.FAIL_HSA_HANDSHAKE);
			// An encrypted empty body tagged TOKEN_CNUM asks for the number; an empty reply is the
			// server's no.
			net.writeToken(client.encrypt(new byte[0]), TOKEN_CNUM);
			byte[] answer = net.readToken();
			if (answer == null)
				throw new KSException(KSException.FAIL_HSA_HANDSHAKE);
			cnum = new String(client.decrypt(answer));
		} catch (KSNetException e) {
			net.close();
			throw new KSException(KSException.FAIL_HSA_NETWORK_READ);
		} catch (KSException e) {
			net.close();
			throw e;
		}
	}

	/** The connection number the user enters on the PC. */
	public String getCnum() {
		return cnum;
	}

	/**
	 * Waits for the PC's certificate and stores it: 0 when stored, FAIL_HSA_NOT_MATCHED when the
	 * PC refused, FAIL_HSA_DECRYPTION for a wrong password, FAIL_HSA_READ_CERT when it cannot be
	 * stored.
	 */
	public int getCertificate() throws KSException {
		byte[] message;
		try {
			message = net.readToken();
		} catch (KSNetException e) {
			throw new KSException(KSException.FAIL_HSA_NETWORK_READ);
		}
		// An empty token means the PC refused, and it is reported as a result code rather than an
		// exception.
		if (message == null)
			return KSException.FAIL_HSA_NOT_MATCHED;

		byte[] cert;
		byte[] key;
		try {
			byte[] plain = client.decrypt(message);
			// dSEQUENCE's ret is the header only, so p lands on the salt; salt.ret covers the
			// whole OCTET STRING.
			int p = KSDer.dSEQUENCE(plain, 0).ret;
			KSDerType salt = KSDer.dOCTETSTRING(plain, p);
			p += salt.ret;
			byte[] data = KSDer.dOCTETSTRING(plain, p).dest;
			byte[] keyIv = new KSPkcs5().PBKDF2(password, salt.dest, 1024, 32);
			byte[] k = new byte[16];
			byte[] iv = new byte[16];
			System.arraycopy(keyIv, 0, k, 0, 16);
			System.arraycopy(keyIv, 16, iv, 0, 16);
			byte[] pair = KSUtil.decryptSeed(data, k, iv);
			// A null from decryptSeed is reported as a wrong password without parsing further.
			if (pair == null)
				return KSException.FAIL_HSA_DECRYPTION;
			p = KSDer.dSEQUENCE(pair, 0).ret;
			KSDerType c = KSDer.dOCTETSTRING(pair, p);
			cert = c.dest;
			// The key element starts right after the whole cert element, at p + c.ret.
			key = KSDer.dOCTETSTRING(pair, p + c.ret).dest;
		} catch (Exception e) {
			return KSException.FAIL_HSA_DECRYPTION;
		}
		return KSCertificateManager.saveCertAndKey(cert, key, context) ? 0 : KSException.FAIL_HSA_READ_CERT;
	}

	public void close() {
		net.close();
	}
}
