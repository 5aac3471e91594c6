/*
 * Runs a custom key-agreement handshake with a server over a plain TCP socket, then uses the
 * agreed keys to SEED-CBC encrypt outgoing text with an appended keyed digest and to decrypt
 * replies. makeSession tries each listed port, sends a fixed hello record, and reads the server's
 * first record for its random value, certificate and a 46-byte info string. It then RSA-encrypts a
 * fresh pre-master secret, derives a master secret and key block with MD5 and SHA-1, stores MAC
 * keys, SEED keys and IVs in instance fields, and sends an encrypted Finished message. encrypt and
 * decrypt read those fields, so makeSession must finish on the same instance first. Byte handling
 * throughout goes through the toHex and fromHex string round trip.
 */
package kr.co.solledor.sasapi.pkcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.crypt.KISA_SEED_CBC;
import kr.co.solledor.sasapi.has160.AbstractChecksum;
import kr.co.solledor.sasapi.has160.MDgnu;
import kr.co.solledor.sasapi.util.Base64;

final class SeedSessionClient {
	/**
	 * Buffers sized in the constructor and overwritten by makeSession from fixed slices of the key
	 * block; the send set serves encrypt and the recv set serves decrypt.
	 */
	private byte[] sendMacKey = null;
	private byte[] recvMacKey = null;
	private byte[] sendEncKey = null;
	private byte[] recvEncKey = null;
	private byte[] sendIv = null;
	private byte[] recvIv = null;

	public SeedSessionClient() {
		sendMacKey = new byte[20];
		recvMacKey = new byte[20];
		sendEncKey = new byte[16];
		recvEncKey = new byte[16];
		sendIv = new byte[16];
		recvIv = new byte[16];
	}

	/**
	 * Reads len bytes at offset as an unsigned big-endian number by hex-encoding and parsing base
	 * 16, e.g. 0x01 0x2C gives "012c" = 300; four bytes with the top bit set exceed int range and
	 * make parseInt throw.
	 */
	private static int _byteClength(final byte[] b, final int offset, final int len) {
		byte _t[] = new byte[len];
		System.arraycopy(b, offset, _t, 0, len);
		return Integer.parseInt(toHex(_t), 16);
	}

	private static String toHex(final byte[] bytes) {
		// Null or empty input gives null, not an empty string.
		if (bytes == null || bytes.length == 0)
			return null;

		final StringBuffer sb = new StringBuffer(bytes.length << 1);

		for (int i = 0; i < bytes.length; i++) {
			// Prefixing "0" and keeping the last two characters zero-pads single-digit values, so
			// 0x0A becomes "0a" rather than "a".
			String intString = "0" + Integer.toHexString(bytes[i] & 0xFF);
			sb.append(intString.substring(intString.length() - 2));
		}

		return sb.toString();
	}

	private static void writeHex(OutputStream os, final String hexString) throws IOException {
		os.write(fromHex(hexString));
	}

	/**
	 * Reads one record: a 5-byte header whose bytes 3-4 hold the body length, then body bytes
	 * until at least that many have arrived; returns header plus body, or null if the stream ends
	 * before any byte.
	 */
	private static byte[] readRecord(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[5];
		int rLen = 0;
		int applen = 0;

		if ((rLen = is.read(buf, 0, 5)) == -1) {
			return null;
		}
		// The first read may return fewer than 5 bytes, so readFully completes the header or
		// throws EOFException.
		new DataInputStream(is).readFully(buf, rLen, 5 - rLen);
		baos.write(buf, 0, 5);

		applen = _byteClength(buf, 3, 2);
		buf = new byte[1024];

		int totRLen = 0;
		// Reads in 1024-byte chunks and stops once the count reaches applen, so bytes of a
		// following record that arrive in the same read are kept as well.
		while ((rLen = is.read(buf)) != -1) {
			baos.write(buf, 0, rLen);
			totRLen += rLen;
			if (totRLen >= applen) {
				break;
			}
		}
		return baos.toByteArray();
	}

	private static byte[] fromHex(final String hexString) {
		if (hexString == null || hexString.length() == 0)
			return null;
		// An odd trailing character is dropped by the integer division; non-hex pairs make
		// parseInt throw.
		byte[] bytes = new byte[hexString.length() / 2];

		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}

		return bytes;
	}

	/**
	 * Client Finished 검증값 계산함수
	 */
	private static byte[] tls10Prf(byte[] ps, String ctx) throws NoSuchAlgorithmException {

		// Each half hashes ctx, a fixed label, the secret and a 0x36 pad, then hashes the secret,
		// a 0x5C pad and that inner digest, with 48-byte pads for MD5 and 40-byte pads for SHA-1.
		final byte[] IPAD48 = new byte[48];
		final byte[] IPAD40 = new byte[40];
		for (int i = 0; i < 48; i++) {
			IPAD48[i] = 0x36;
		}
		for (int j = 0; j < 40; j++) {
			IPAD40[j] = 0x36;
		}
		final byte[] OPAD48 = new byte[48];
		final byte[] OPAD40 = new byte[40];
		for (int i = 0; i < 48; i++) {
			OPAD48[i] = 0x5C;
		}
		for (int j = 0; j < 40; j++) {
			OPAD40[j] = 0x5C;
		}
		String pss = toHex(ps);

		MessageDigest MD5 = MessageDigest.getInstance("MD5");
		// "SHA" is the JCA name for SHA-1.
		MessageDigest SHA1 = MessageDigest.getInstance("SHA");
		String hs = pss + toHex(OPAD48) + toHex(MD5.digest(fromHex(ctx + "434C4E54" + pss + toHex(IPAD48))));
		byte[] result1 = MD5.digest(fromHex(hs));
		hs = pss + toHex(OPAD40) + toHex(SHA1.digest(fromHex(ctx + "434C4E54" + pss + toHex(IPAD40))));
		byte[] result2 = SHA1.digest(fromHex(hs));
		// MD5 gives 16 bytes and SHA-1 gives 20, so the result is 36 bytes, matching the 0x24
		// length that makeSession writes in the Finished header.
		return fromHex(toHex(result1) + toHex(result2));
	}

	/**
	 * Two-pass keyed digest over a record body: the inner pass covers key, forty 0x36 bytes, a
	 * 0x16 type byte, a two-byte length and the input; the outer pass covers key, forty 0x5C bytes
	 * and the inner result. Returns null if MDgnu throws.
	 */
	private static byte[] hmacWithLengthPrefix(byte[] mk, byte[] inp) {
		// Formats the length as four hex digits, e.g. a 40-byte input gives "0028".
		String len = String.format("%04x", new Object[] { inp.length });
		final byte[] PAD = new byte[40];
		for (int i = 0; i < 40; i++) {
			PAD[i] = 0x36;
		}
		final byte[] OPAD = new byte[40];
		for (int j = 0; j < 40; j++) {
			OPAD[j] = 0x5C;
		}
		String hs = null;
		try {
			// MDgnu 메세지 디제스트 알고리즘 적용
			AbstractChecksum MDgnu = new MDgnu();
			MDgnu.reset();
			hs = toHex(mk) + toHex(PAD) + "16" + len + toHex(inp);
			MDgnu.update(fromHex(hs));
			// The formatted value is used as a hex string and fed straight into the outer pass.
			hs = MDgnu.getFormattedValue();
			MDgnu.reset();

			hs = toHex(mk) + toHex(OPAD) + hs;
			MDgnu.update(fromHex(hs));
			byte[] result = fromHex(MDgnu.getFormattedValue());
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same two-pass construction without the type and length prefix; encrypt applies it to the
	 * plaintext bytes.
	 */
	private static byte[] hmacMdgnu(byte[] mk, byte[] inp) {
		String hs = null;
		final byte[] IPAD40 = new byte[40];
		for (int i = 0; i < 40; i++) {
			IPAD40[i] = 0x36;
		}
		final byte[] OPAD40 = new byte[40];
		for (int j = 0; j < 40; j++) {
			OPAD40[j] = 0x5C;
		}
		try {
			AbstractChecksum MDgnu = new MDgnu();
			MDgnu.reset();
			hs = toHex(mk) + toHex(IPAD40) + toHex(inp);
			MDgnu.update(fromHex(hs));
			hs = toHex(mk) + toHex(OPAD40) + MDgnu.getFormattedValue();
			MDgnu.reset();
			MDgnu.update(fromHex(hs));
			byte[] result = fromHex(MDgnu.getFormattedValue());
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Wraps a bare Base64 DER certificate in PEM markers so CertificateFactory can parse it; any
	 * parse failure returns null.
	 */
	private static PublicKey publicKeyFromBase64Cert(String certStr) {
		final String CERTSTRING_BEGIN = "-----BEGIN CERTIFICATE-----";
		final String CERTSTRING_END = "-----END CERTIFICATE-----";

		certStr = CERTSTRING_BEGIN + "\n" + wrapBase64Lines(certStr) + "\n" + CERTSTRING_END;
		ByteArrayInputStream bais = new ByteArrayInputStream(certStr.getBytes());

		PublicKey pubKey = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate certificate = (X509Certificate) cf.generateCertificate(bais);
			pubKey = certificate.getPublicKey();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pubKey;
	}

	private static String wrapBase64Lines(String str) {
		final int LINE_WRAP_LIMIT = 64;

		// Works in 64-character lines (i << 6 is i * 64): 130 characters give two full lines plus
		// a 2-character tail, while exactly 128 characters give two lines with the final newline
		// removed.
		int i, line = str.length() / LINE_WRAP_LIMIT;

		String wrapStr = "";
		for (i = 0; i < line; i++) {
			wrapStr += (str.substring(i << 6, (i + 1) << 6) + "\n");
		}
		if ((str.length() % LINE_WRAP_LIMIT) > 0) {
			wrapStr += str.substring(line << 6);
		} else {
			wrapStr = wrapStr.substring(0, wrapStr.length() - 1);
		}

		return wrapStr;
	}

	/**
	 * 세션성립을 위한 요청 및 세션키 생성
	 */
	public final String makeSession(String server) {
		Socket ssl = null;
		String applyInfo = "";
		// Expects "host:port[:port...]"; with no port it returns "" without connecting.
		String[] _x = server.split("\\:");
		if (_x.length < 2) {
			return "";
		}
		String host = _x[0];
		int[] ports = new int[_x.length - 1];
		for (int i = 0; i < ports.length; i++) {
			ports[i] = Integer.parseInt(_x[i + 1]);
		}
		// Ports are tried in order with a 5-second connect timeout, and the first success wins;
		// any exception nulls ssl so the next port is tried.
		for (int i = 0; i < ports.length; i++) {
			try {
				ssl = new Socket();
				Logger.log("makeSession trying - " + host + ":" + ports[i]);
				ssl.connect(new InetSocketAddress(host, ports[i]), 1000 * 5);
				Logger.log("makeSession success - " + host + ":" + ports[i]);
			} catch (ConnectException e) {
				e.printStackTrace();
				ssl = null;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				ssl = null;
			} catch (Exception e) {
				e.printStackTrace();
				ssl = null;
			}
			if (ssl != null) {
				break;
			}
		}

		if (ssl == null) {
			return "";
		}

		OutputStream os = null;
		InputStream is = null;

		byte[] clientRandom = new byte[32];
		byte[] serverRandom = new byte[32];
		byte[] myPreMaterSecret = new byte[48];
		byte[] masterSecret = new byte[48];

		String clientHello = "";
		String clientServerKeyExchangeData = "";

		try {
			byte[] tmp = null;
			os = ssl.getOutputStream();
			is = ssl.getInputStream();

			// client random 준비
			SecureRandom r = new SecureRandom();
			r.nextBytes(clientRandom);

			// clienthello data 생성
			clientHello = "160303007D010000790303" + toHex(clientRandom).toUpperCase() + "0000000050010101020103010401050106010A010B010C010D0110011101120113011401150119011A011B011C0121012201240125012601270129012A0201020202030204020502060207020802210222022302240100";

			writeHex(os, clientHello);
			int recordLen = 0;

			// serverhello 확인
			tmp = readRecord(is);
			
			// 응답 정보 추출
			byte[] retv = new byte[46];
			// Bytes 44 to 89 of the server's first record become the return value, decoded with
			// the platform default charset.
			System.arraycopy(tmp, 44, retv, 0, 46);
			applyInfo = new String(retv);

			// server random 저장
			System.arraycopy(tmp, 11, serverRandom, 0, 32);
			// The server random sits at offset 11, after the 5-byte record header, 4-byte
			// handshake header and 2-byte version. The offsets assume hello and certificate share
			// the first record; a hello body length of 70 gives 70 + 9 + 7 = 86, where the first
			// certificate's length starts.
			recordLen += _byteClength(tmp, 6, 3) + 9; // serverhello 길이 + record header(5) + handshake header(4)
			recordLen += 7; // certificate handshake header(4) + certificate list length(3)

			// serverpubkey 추출
			int certLen = _byteClength(tmp, recordLen, 3);
			byte[] cert = new byte[certLen];
			// Only the first certificate in the list is used.
			System.arraycopy(tmp, recordLen + 3, cert, 0, certLen);

			// serverpubkey base64 encode
			char[] cert_64 = Base64.encode(cert);
			PublicKey spubk = publicKeyFromBase64Cert(new String(cert_64));

			SecureRandom r2 = new SecureRandom();
			r2.nextBytes(myPreMaterSecret);
			// The first two bytes of the random secret are overwritten with 03 00 before
			// encryption.
			myPreMaterSecret[0] = 0x03;
			myPreMaterSecret[1] = 0x00;

			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, spubk);
			byte[] encryptedPMS = c.doFinal(myPreMaterSecret);
			int keyLength = encryptedPMS.length;
			// OR with 0x10000 and dropping the first digit yields four zero-padded hex digits,
			// e.g. a 256-byte ciphertext gives 260 → 0x10104 → "0104".
			String keyLength_hex = Integer.toHexString(keyLength + 4 | 0x10000).substring(1);

			clientServerKeyExchangeData = "1603" + "00" + keyLength_hex + "1000" + Integer.toHexString(keyLength | 0x10000).substring(1) + toHex(encryptedPMS).toUpperCase();
			writeHex(os, clientServerKeyExchangeData);

			// 여기서 부터 master secret 산출
			MessageDigest MD5 = MessageDigest.getInstance("MD5");
			MessageDigest SHA1 = MessageDigest.getInstance("SHA");

			// The master secret is three MD5(pms + SHA-1(label + pms + client random + server
			// random)) blocks with labels "A", "BB" and "CCC", giving 3 × 16 = 48 bytes.
			byte[] _t1 = MD5.digest(fromHex(toHex(myPreMaterSecret) + toHex(SHA1.digest(fromHex(toHex("A".getBytes()) + toHex(myPreMaterSecret) + toHex(clientRandom) + toHex(serverRandom))))));
			byte[] _t2 = MD5.digest(fromHex(toHex(myPreMaterSecret) + toHex(SHA1.digest(fromHex(toHex("BB".getBytes()) + toHex(myPreMaterSecret) + toHex(clientRandom) + toHex(serverRandom))))));
			byte[] _t3 = MD5.digest(fromHex(toHex(myPreMaterSecret) + toHex(SHA1.digest(fromHex(toHex("CCC".getBytes()) + toHex(myPreMaterSecret) + toHex(clientRandom) + toHex(serverRandom))))));
			System.arraycopy(fromHex(toHex(_t1) + toHex(_t2) + toHex(_t3)), 0, masterSecret, 0, 48);

			// The same construction keyed by the master secret with seven labels gives 7 × 16 =
			// 112 bytes of key block.
			byte[] k1 = MD5.digest(fromHex(toHex(masterSecret) + toHex(SHA1.digest(fromHex(toHex("A".getBytes()) + toHex(masterSecret) + toHex(clientRandom) + toHex(serverRandom))))));
			byte[] k2 = MD5.digest(fromHex(toHex(masterSecret) + toHex(SHA1.digest(fromHex(toHex("BB".getBytes()) + toHex(masterSecret) + toHex(clientRandom) + toHex(serverRandom))))));
			byte[] k3 = MD5.digest(fromHex(toHex(masterSecret) + toHex(SHA1.digest(fromHex(toHex("CCC".getBytes()) + toHex(masterSecret) + toHex(clientRandom) + toHex(serverRandom))))));
			byte[] k4 = MD5.digest(fromHex(toHex(masterSecret) + toHex(SHA1.digest(fromHex(toHex("DDDD".getBytes()) + toHex(masterSecret) + toHex(clientRandom) + toHex(serverRandom))))));
			byte[] k5 = MD5.digest(fromHex(toHex(masterSecret) + toHex(SHA1.digest(fromHex(toHex("EEEEE".getBytes()) + toHex(masterSecret) + toHex(clientRandom) + toHex(serverRandom))))));
			byte[] k6 = MD5.digest(fromHex(toHex(masterSecret) + toHex(SHA1.digest(fromHex(toHex("FFFFFF".getBytes()) + toHex(masterSecret) + toHex(clientRandom) + toHex(serverRandom))))));
			byte[] k7 = MD5.digest(fromHex(toHex(masterSecret) + toHex(SHA1.digest(fromHex(toHex("GGGGGGG".getBytes()) + toHex(masterSecret) + toHex(clientRandom) + toHex(serverRandom))))));

			byte[] keyBlock = fromHex(toHex(k1) + toHex(k2) + toHex(k3) + toHex(k4) + toHex(k5) + toHex(k6) + toHex(k7));
			
			// Layout: 0-19 send MAC, 20-39 recv MAC, 40-55 send key, 56-71 recv key, 72-87 send
			// IV, 88-103 recv IV; the last 8 bytes are not used.
			System.arraycopy(keyBlock, 0, sendMacKey, 0, 20);
			System.arraycopy(keyBlock, 20, recvMacKey, 0, 20);
			System.arraycopy(keyBlock, 40, sendEncKey, 0, 16);
			System.arraycopy(keyBlock, 40 + 16, recvEncKey, 0, 16);
			System.arraycopy(keyBlock, 72, sendIv, 0, 16);
			System.arraycopy(keyBlock, 40 + 16 + 16 + 16, recvIv, 0, 16);

			// client finished 전송
			String clientHello1 = clientHello.substring(10);
			// substring(10) strips each message's 5-byte record header (10 hex characters), so the
			// Finished hash covers the handshake bodies only.
			String serverHello1 = toHex(tmp).toUpperCase().substring(10);
			String clientServerKeyExchangeData1 = clientServerKeyExchangeData.substring(10);

			byte[] vc = tls10Prf(masterSecret, clientHello1 + serverHello1 + clientServerKeyExchangeData1);

			String _sendLen = "00000003";
			// Handshake type 0x14 with a 3-byte length of 0x24, matching the 36-byte tls10Prf
			// output.
			String finishedMSG = "14000024" + toHex(vc);
			byte[] finishedHMAC = hmacWithLengthPrefix(sendMacKey, fromHex(finishedMSG));
			finishedMSG += (toHex(finishedHMAC) + _sendLen);
			// The MAC and the trailing four bytes are appended before SEED-CBC encryption, and the
			// fixed prefix declares 0x50 = 80 bytes of ciphertext.
			finishedMSG = "140300" + "00" + "0101" + "1603" + "0000" + "50" + toHex(KISA_SEED_CBC.SEED_CBC_Encrypt(sendEncKey, sendIv, fromHex(finishedMSG), 0, fromHex(finishedMSG).length)).toUpperCase();

			writeHex(os, finishedMSG);

			// Reads and discards two server records; no read timeout is set, so this waits until
			// they arrive or the stream ends.
			for (int i = 0; i < 2; i++) {
				tmp = readRecord(is);
			}

		} catch (Exception e) {
			// Any failure returns ""; key fields may already hold values written earlier in this
			// attempt.
			applyInfo = "";
			Logger.log(e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				os.close();
				is.close();
				ssl.close();
			} catch (Exception e) {
			}
		}

		return applyInfo;
	}

	/**
	 * 암호화
	 */
	public final String encrypt(final String data, String charset) {
		String sending = null;
		try {
			byte[] src = data.getBytes(charset);
			// Output is Base64(SEED-CBC ciphertext) + ";" + Base64(digest of the plaintext); an
			// unsupported charset returns null.
			byte[] encryptedBytes = KISA_SEED_CBC.SEED_CBC_Encrypt(sendEncKey, sendIv, src, 0, src.length);
			byte[] macResult = hmacMdgnu(sendMacKey, src);
			sending = new String(Base64.encode(encryptedBytes)) + ";" + new String(Base64.encode(macResult));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sending;
	}

	/**
	 * 복호화
	 */
	public final String decrypt(final String receive, String charset) {
		// Only the text before the first ";" is decrypted and the rest is dropped; a ";" at index
		// 0 leaves the whole string in use.
		String _x = (receive.indexOf(";") > 0) ? receive.substring(0, receive.indexOf(";")) : receive;
		String subres = "";
		byte[] srcData = Base64.decode(_x);
		byte[] decryptedBytes = KISA_SEED_CBC.SEED_CBC_Decrypt(recvEncKey, recvIv, srcData, 0, srcData.length);
		try {
			// A null or empty charset means UTF-8, and an unsupported one falls back to the
			// platform default.
			if (charset == null || charset.length() == 0) {
				subres = new String(decryptedBytes, "UTF-8");
			} else {
				subres = new String(decryptedBytes, charset);
			}
		} catch (Exception e) {
			e.printStackTrace();
			subres = new String(decryptedBytes);
		}
		return subres;
	}
}
