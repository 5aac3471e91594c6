/*
 * Copies every private-key entry of a PKCS#12 keystore, with its certificate chain, into a new JKS
 * keystore written to a file. Arguments are the p12 file, its password, the output file and an
 * optional JKS password, and they overwrite the static fields. Any exception is printed with its
 * stack trace and not rethrown.
 */
package dorlato.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;

public class ConvertP12ToJKS {

    public static String INPUT_KEYSTORE_FILE = "file.p12";
    public static String KEYSTORE_PASSWORD      = "111111";
    public static String OUTPUT_KEYSTORE_FILE  = "file.jks";

    public static void main(String args[]) {
        try {
            if( args.length < 3 ){
                System.out.println("Usage: dorlato.util.ConvertP12toJKS p12_file p12_pwd jks_file [jks_pwd]");
                System.exit(1);
            }

            INPUT_KEYSTORE_FILE  = args[ 0];
            String p12_pwd   = args[ 1];
            OUTPUT_KEYSTORE_FILE = args[ 2];
            // With no fourth argument, the JKS store takes the p12 password.
            if( args.length>3 ){
                KEYSTORE_PASSWORD = args[ 3];
            } else {
                KEYSTORE_PASSWORD = p12_pwd;
            }

            KeyStore p12 = KeyStore.getInstance("PKCS12");

            java.io.FileInputStream fis = new java.io.FileInputStream(INPUT_KEYSTORE_FILE);

            char[] jks_pwd = null;
            // A blank or whitespace-only password leaves jks_pwd null, and that null is passed on
            // to load, setKeyEntry and store.
            if( KEYSTORE_PASSWORD!=null && !KEYSTORE_PASSWORD.trim().equals("") ){
                jks_pwd = KEYSTORE_PASSWORD.toCharArray();
            }

            p12.load(fis, p12_pwd.toCharArray());
            fis.close();

            KeyStore jks = KeyStore.getInstance("JKS");
            // Loading with a null stream creates an empty keystore.
            jks.load(null, jks_pwd);

            Enumeration p12aliases = p12.aliases();
            while (p12aliases.hasMoreElements()) {
                String alias = (String) p12aliases.nextElement();

                System.out.println("alias=[" + alias + "]");
                // Entries that are not key entries, such as trusted certificates, are not copied;
                // each key is recovered with the p12 password and stored under the same alias with
                // the JKS password.
                if (p12.isKeyEntry(alias)) {
                    Key key = p12.getKey(alias, p12_pwd.toCharArray());

                    jks.setKeyEntry(alias, key, jks_pwd, p12.getCertificateChain(alias));
                    System.out.println("set Key Entry: " + alias);
                }
            }

            java.io.FileOutputStream fos = new java.io.FileOutputStream(OUTPUT_KEYSTORE_FILE);
            jks.store(fos, jks_pwd);
            fos.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
