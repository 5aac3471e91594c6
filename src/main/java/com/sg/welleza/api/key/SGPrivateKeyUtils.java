/*
 * Helpers that move an encoded private key between forms: re-encrypting it under a new password,
 * swapping its random, decrypting it to a plain PrivateKey, and rewriting the random attribute
 * inside a PKCS#8 PrivateKeyInfo. The re-encoding paths decode through SGKeyFactory and re-encode
 * through SGPrivateKeyGenerator. They therefore accept only keys that decode to NPKIPrivateKey;
 * any other type makes the generator throw IllegalArgumentException.
 */
package com.sg.welleza.api.key;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.ellazo.security.provider.PKCS8Util;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.RAWPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;

public class SGPrivateKeyUtils {
    public static byte[] changePassword(byte[] userKey, String password, String newPassword) throws SGCryptoException {
        SGPrivateKey privateKey = SGKeyFactory.getInstance().generatePrivate(userKey, password);
        // The random from the decoded key is carried over, so only the password changes.
        byte[] changedKey = new SGPrivateKeyGenerator(privateKey).generate(newPassword).getEncoded();
        return changedKey;
    }
    
    public static PrivateKey getPrivateKey(SGPrivateKey sPrivateKey, String password) throws SGCryptoException {
        // RAW keys are returned unwrapped without any decryption; the type comparison ignores
        // case.
        if (sPrivateKey.getKeyType().toUpperCase().equals("RAW")) return ((RAWPrivateKey)sPrivateKey).getPrivateKey();
        
        byte[] encodedKey = sPrivateKey.getEncoded();
        String pw = sPrivateKey.getPassword();
        byte[] derKey = null;
        // PEM input is converted to DER first, so both encodings are accepted.
        if (!SGUtil.isDerKey(encodedKey)) {
            derKey = SGUtil.pemToDerKey(encodedKey);
        } else {
            derKey = encodedKey;
        }
        
        try {
            PKCS8Util pkcs8Util = new PKCS8Util(derKey);
            // Decrypts with the password stored inside the SGPrivateKey itself.
            pkcs8Util.decrypt(pw);
            return pkcs8Util.getPrivateKey();
        } catch (InvalidKeySpecException e) {
            // An invalid key spec maps to this message key; any other failure is wrapped as it is.
            throw new SGCryptoException("sg.common.invalidKeySpec", e);
        } catch (Exception e) {
            throw new SGCryptoException(e);
        }
    }
    
    public static byte[] getPrivateKeyInfo(PrivateKey priv, byte[] randomNum)
    {
       try
       {
            PrivateKeyInfo   pInfo = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(priv.getEncoded()));

            ASN1EncodableVector v = new ASN1EncodableVector();
            ASN1Set attrSet = pInfo.getAttributes();
            if(attrSet != null) {
                for(Enumeration en = attrSet.getObjects();en.hasMoreElements();){
                    DEREncodable element = (DEREncodable)en.nextElement();
                    Attribute attr = Attribute.getInstance(element);
                    DERObjectIdentifier oid = attr.getAttrType();
                    // Attributes without a type and any existing random attribute are dropped, so
                    // the result holds exactly one random attribute. For example, attributes {A,
                    // old random} become {A, new random}.
                    if(oid == null) continue;
                    if(oid.equals(KISAObjectIdentifiers.id_randomNum)) continue;
                    v.add(element);
                }
            }
            // The random is stored as a BIT STRING inside a single-element set.
            attrSet = new DERSet(new DERBitString(randomNum));
            v.add(new Attribute(KISAObjectIdentifiers.id_randomNum,attrSet));
            // The algorithm identifier and key material are copied unchanged; only the attribute
            // set is rebuilt.
            pInfo = new PrivateKeyInfo(pInfo.getAlgorithmId(), pInfo.getPrivateKey(), new DERSet(v));
            return pInfo.getEncoded();
       }
       catch (Exception e)
       {
           // Any parsing or encoding failure is reported as an IllegalArgumentException with the
           // original exception as its cause.
           IllegalArgumentException ie = new IllegalArgumentException("Failed to encode the private key.");
           ie.initCause(e);
           throw ie;
       }
    }
    
    public static byte[] mergeRandom(byte[] userKey, String password, byte[] random) throws SGCryptoException {
        SGPrivateKey privateKey = SGKeyFactory.getInstance().generatePrivate(userKey, password);
        // The same password is used to decode and to re-encode, so only the random changes.
        byte[] changedKey = new SGPrivateKeyGenerator(privateKey).generate(password, random).getEncoded();
        return changedKey;
    }
}
