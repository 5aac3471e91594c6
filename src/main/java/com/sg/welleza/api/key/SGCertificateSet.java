/*
 * Groups a signing certificate and private key with a km certificate and private key.
 * createNPKICertSet reads kmCert.der, signCert.der, signPri.key and kmPri.key from one directory
 * and opens both private keys with the same pin. The other methods are plain accessors.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGException;

import java.io.File;
import java.io.IOException;

public class SGCertificateSet{
    private SGCertificate kmCertificate;
    private SGPrivateKey kmPrivateKey;
    private SGCertificate signCertificate;
    private SGPrivateKey signPrivateKey;

    public SGCertificateSet() {
        
    }
    
    /**
     * File names are used exactly as written, so on a case-sensitive file system the files must
     * carry this case. Any failure propagates, and no partly filled set is returned.
     */
    public static SGCertificateSet createNPKICertSet(String path, String pin) throws SGException, IOException {
        SGCertificateSet certSet = new SGCertificateSet();
        
        // The no-argument factory is the "NONE" type, which delegates to CertificateFactoryFacade
        // rather than to a type-specific factory.
        SGCertificateFactory supKeyFac = SGCertificateFactory.getInstance();
        certSet.setKmCertificate(supKeyFac.generateCertificate(SGFile.readBytes(path + File.separator + "kmCert.der")));
        certSet.setSignCertificate(supKeyFac.generateCertificate(SGFile.readBytes(path + File.separator + "signCert.der")));

        SGKeyFactory keyFactory = SGKeyFactory.getInstance();
        SGKeySpecFactory npkiKeySpecFactory = SGKeySpecFactory.getInstance();
        
        // 0: 서명용 키, 1: 암호화용 키
        certSet.setSignPrivateKey(keyFactory.generatePrivate(npkiKeySpecFactory.getNPKIPrivateKeySpec(0, path + File.separator + "signPri.key", pin)));
        // Index 1 selects the key the existing comment labels as the encryption key, read from the
        // same directory with the same pin as the signing key.
        certSet.setKmPrivateKey(keyFactory.generatePrivate(npkiKeySpecFactory.getNPKIPrivateKeySpec(1, path + File.separator + "kmPri.key", pin)));
        
        return certSet;
    }
    
    public SGCertificate getKmCertificate() {
        return kmCertificate;
    }

    public SGPrivateKey getKmPrivateKey() {
        return kmPrivateKey;
    }

    public SGCertificate getSignCertificate() {
        return signCertificate;
    }

    public SGPrivateKey getSignPrivateKey() {
        return signPrivateKey;
    }

    public void setKmCertificate(SGCertificate kmCertificate) {
        this.kmCertificate = kmCertificate;
    }

    public void setKmPrivateKey(SGPrivateKey kmPrivateKey) {
        this.kmPrivateKey = kmPrivateKey;
    }

    public void setSignCertificate(SGCertificate signCertificate) {
        this.signCertificate = signCertificate;
    }
    
    /**
     * Replaces the signing certificate and key together so the two stay a pair; there is no
     * matching method for the km pair.
     */
    public void setSignKeyPair(SGCertificate signCertificate, SGPrivateKey signPrivateKey) {
        this.signCertificate = signCertificate;
        this.signPrivateKey = signPrivateKey;
    }

    public void setSignPrivateKey(SGPrivateKey signPrivateKey) {
        this.signPrivateKey = signPrivateKey;
    }

}
