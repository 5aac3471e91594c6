/*
 * Stand-in for the GPKI Java API (com.gpki.gpkiapi, proprietary, not served): opens a
 * password-encrypted PKCS#8 key of the PBES2 form (PBKDF2 with HMAC-SHA1, SEED-CBC), with
 * BouncyCastle. Other encryption schemes are refused.
 */
package com.gpki.gpkiapi.pkcs;

import com.gpki.gpkiapi.crypto.PrivateKey;
import com.gpki.gpkiapi.exception.GpkiApiException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class Pkcs5 {
    public PrivateKey decrypt(byte[] encrypted, String password) throws GpkiApiException {
        EncryptedPrivateKeyInfo epki;
        try {
            epki = EncryptedPrivateKeyInfo.getInstance(ASN1Object.fromByteArray(encrypted));
        } catch (Exception e) {
            throw new GpkiApiException("bad encrypted private key", e);
        }
        if (!"1.2.840.113549.1.5.13".equals(epki.getEncryptionAlgorithm().getObjectId().getId()))
            throw new GpkiApiException("not supported key encryption: " + epki.getEncryptionAlgorithm().getObjectId().getId());
        try {
            PBES2Parameters pb = new PBES2Parameters(ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters()));
            PBKDF2Params kdf = PBKDF2Params.getInstance(pb.getKeyDerivationFunc().getParameters());
            byte[] iv = ASN1OctetString.getInstance(pb.getEncryptionScheme().getParameters()).getOctets();
            PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
            gen.init(password.getBytes("UTF-8"), kdf.getSalt(), kdf.getIterationCount().intValue());
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
            cipher.init(false, new ParametersWithIV(gen.generateDerivedParameters(128), iv));
            byte[] in = epki.getEncryptedData();
            byte[] out = new byte[cipher.getOutputSize(in.length)];
            int n = cipher.processBytes(in, 0, in.length, out, 0);
            n += cipher.doFinal(out, n);
            byte[] plain = new byte[n];
            System.arraycopy(out, 0, plain, 0, n);
            PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(plain));
            return new PrivateKey(plain);
        } catch (Exception e) {
            throw new GpkiApiException("private key decryption failed (wrong password?)", e);
        }
    }
}
