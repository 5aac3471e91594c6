/*
 * Builds a JKS keystore holding one RSA private key read from a PKCS#1 DER file, paired with a
 * single X.509 certificate under a given alias. The key is parsed by RSAPrivateCrtKeyDorlato, and
 * its re-encoding is also written beside the input with a .out suffix. All five arguments are
 * required.
 */
package dorlato.util;

import dorlato.jce.provider.rsa.RSAPrivateCrtKeyDorlato;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class ConvertP1ToJKS {

    static String outputFile  = "file.jks";
    static String password    = "111111";
    static String alias	      = "1";

    public static void main(String args[]){
        try{
            if( args.length < 5 ){
                System.out.println("Usage: dorlato.util.ConvertP1toJKS p1key cert jks_file jks_pwd alias");
                System.exit(1);
            }

            String p1key  = args[ 0];
            String cert  = args[ 1];
            outputFile = args[ 2];
	    password = args[ 3];
    	    alias = args[ 4];

            char[] jks_pwd = null;
            if( password!=null && !password.trim().equals("") ){
                jks_pwd = password.toCharArray();
            }

	    java.io.FileInputStream fis1024 = new java.io.FileInputStream( p1key);

	    RSAPrivateCrtKeyDorlato key = new RSAPrivateCrtKeyDorlato( fis1024);
	    fis1024.close();

	    FileOutputStream fos1 = new FileOutputStream( p1key + ".out");
	    // getEncoded rebuilds the PKCS#1 structure from the parsed numbers, so this file shows
	    // what was read rather than copying the input.
	    fos1.write( key.getEncoded());
	    fos1.close();


	    FileInputStream fisc = new FileInputStream( cert);
	    CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    Certificate oCertificate = cf.generateCertificate(fisc);

	    KeyStore jks = KeyStore.getInstance("JKS");
	    jks.load(null, jks_pwd);

	    System.out.println("alias=[" + alias + "] " + key.getAlgorithm() + " " + key.getFormat());

	    Certificate[] certChain = new Certificate[ 1];
	    certChain[ 0] = oCertificate;
	    // translateKey gives back the installed RSA KeyFactory's own key object built from the
	    // same values, and that object, not the PKCS1-format one, goes into the store with a
	    // one-certificate chain.
	    jks.setKeyEntry(alias, KeyFactory.getInstance("RSA").translateKey(key), jks_pwd, certChain);

            FileOutputStream fos = new FileOutputStream(outputFile);
            jks.store(fos, jks_pwd);
            fos.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
