/*
 * Base for RSA signatures that feed all input into a digest chosen by the subclass, then run the
 * result through an RSA cipher with PKCS1 padding: the private key signs and the public key
 * verifies. Subclasses set md and mdOid. A non-empty mdOid wraps the digest in a DigestInfo before
 * the RSA step, while an empty one uses the raw digest. An init call must come first, because it
 * creates the cipher and resets the digest; updates only feed md, and sign or verify then finish
 * the digest.
 */
package zenvetia.core.provider.rsa;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.javax.crypto.SignatureSpi;
import zenvetia.core.provider.ZenveTia;

public abstract class RSAwithAnyMD extends SignatureSpi {

	protected MessageDigest md;

	protected String mdOid;

	protected byte[] data;

	private DigestInfo digestInfo;

	private Cipher rsa;

	protected RSAPrivateCrtKey privKey;

	protected RSAPublicKey pubKey;

	protected Object engineGetParameter(String param) {
		return null;
	}

	protected void engineInitSign(PrivateKey privateKey)
			throws InvalidKeyException {
		try {
			// A new cipher is created on every init, so moving between signing and verifying needs
			// a fresh init call.
			rsa = Cipher.getInstance("RSA/1/PKCS1Padding", ZenveTia
					.getProviderName());
			// mode 1: encrypt with the private key
			rsa.init(Cipher.ENCRYPT_MODE, privateKey);
			// Reset throws away partial input from earlier use, so the digest covers only data fed
			// after this init.
			md.reset();
		} catch (InvalidKeyException ike) {
			throw ike;
		} catch (Exception e) {
		}
	}

	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {
		try {
			rsa = Cipher.getInstance("RSA/1/PKCS1Padding", ZenveTia
					.getProviderName());
			// mode 2: decrypt with the public key
			rsa.init(Cipher.DECRYPT_MODE, publicKey);
			md.reset();
		} catch (InvalidKeyException ike) {
			throw ike;
		} catch (Exception e) {
		}
	}

	protected void engineSetParameter(String param, Object value) {
	}

	protected void engineSetParameter(AlgorithmParameterSpec params) {

	}

	protected byte[] engineSign() throws SignatureException {
		try {
			byte[] digest = null;
			// DigestInfo's constructor calls md.digest() itself, so on either branch the digest is
			// finished exactly once and md is left ready for reuse.
			if (!mdOid.equals("")) {
				digest = new DigestInfo(mdOid, data).encode();
			} else {
				digest = md.digest();
			}
			return rsa.doFinal(digest);
		} catch (Exception e) {
			throw new SignatureException(e.toString());
		}
	}

	protected void engineUpdate(byte input) throws SignatureException {
		engineUpdate(new byte[] { input }, 0, 1);
	}

	protected void engineUpdate(byte[] input, int offset, int length)
			throws SignatureException {
		// An empty array is rejected even when length is 0, while a non-empty array with length 0
		// passes through to md.
		if (input.length == 0) {
			throw new SignatureException("Nothing to sign or Nothing to verify");
		}

		md.update(input, offset, length);

	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		try {
			// Decrypting removes the padding and leaves the value the signer fed in. That value is
			// compared byte for byte with a freshly built DigestInfo or raw digest of the data
			// seen since init.
			byte[] decrypt = rsa.doFinal(sigBytes);
			byte[] b = null;
			if (!mdOid.equals("")) {
				b = new DigestInfo(mdOid, null).encode();
			} else {
				b = md.digest();
			}
			if (!Arrays.equals(b, decrypt))
				return false;
			return true;
		} catch (Exception e) {
			throw new SignatureException(e.toString());

		}
	}

	/**
	 * ASN.1 DigestInfo: an algorithm identifier followed by an octet string that holds the digest.
	 * The building constructor takes the digest from the outer md, not from its bytes argument,
	 * which is only stored for getBytes.
	 */
	protected class DigestInfo extends Sequence {

		private String oid;
		private byte[] bytes;

		protected DigestInfo(String oid, byte[] bytes) throws Asn1Exception2 {
			// Calling digest() completes and resets md, so building one instance uses up all data
			// fed since the last init.
			byte[] data = md.digest();

			this.oid = oid;
			addComponent(new AlgorithmId(oid, null));

			this.bytes = bytes;
			addComponent(new Asn1OctetString(data));
		}

		protected DigestInfo(byte[] data) {
			doDecode(data);
			bytes = ((Asn1OctetString) components.elementAt(1)).getBytes();
		}

		protected byte[] getBytes() {
			return bytes;
		}
	}

}
