/*
 * Maps between algorithm names and dotted OIDs using two static tables filled once at class load.
 * NAMES maps each OID to one name, and OIDS maps each upper-cased name or alias to an OID. add
 * fills both tables for one OID. The class has no instances, and after the static block the tables
 * are only read. Name lookups ignore case because both the stored keys and the query are
 * upper-cased with Locale.ENGLISH.
 */
package zenvetia.core.provider.oid;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Algorithm names and their object identifiers. getAlgName gives one name per OID (the first
 * listed); getAlgOid takes every listed spelling of a name, without regard to case.
 */
public final class OID {

  /**
   * Holds only the name argument of add, never the aliases.
   */
  private static final Map NAMES = new HashMap(); // oid -> name
  /**
   * Several keys may point at the same OID.
   */
  private static final Map OIDS = new HashMap(); // upper-case name -> oid

  static {
    // message digests
    add("1.3.14.3.2.26", "SHA1", "SHA", "SHA-1");
    add("2.16.840.1.101.3.4.2.1", "SHA256", "SHA-256", "SHA2");
    add("2.16.840.1.101.3.4.2.2", "SHA384", "SHA-384");
    add("2.16.840.1.101.3.4.2.3", "SHA512", "SHA-512");
    add("1.2.840.113549.2.5", "MD5");
    add("1.2.840.113549.2.2", "MD2");
    add("1.2.410.200004.1.2", "HAS160", "HAS-160");
    // public key algorithms
    add("1.2.840.113549.1.1.1", "RSA");
    add("1.2.840.10040.4.1", "DSA");
    add("1.2.410.200004.1.1", "KCDSA");
    // signatures
    add("1.2.840.113549.1.1.2", "MD2withRSA");
    add("1.2.840.113549.1.1.4", "MD5withRSA");
    add("1.2.840.113549.1.1.5", "SHA1withRSA");
    add("1.2.840.113549.1.1.11", "SHA256withRSA", "SHA2withRSA");
    add("1.2.840.113549.1.1.12", "SHA384withRSA");
    add("1.2.840.113549.1.1.13", "SHA512withRSA");
    add("1.2.840.113549.1.1.10", "RSASSA-PSS", "SHA2withRSASSAv2_1-PSS", "SHA1withRSASSAv2_1-PSS");
    add("1.2.840.113549.1.1.7", "RSA-OAEPv2_1", "RSAES-OAEP");
    add("1.2.840.10040.4.3", "SHA1withDSA", "SHA-1/DSA");
    // symmetric ciphers
    add("1.2.410.200004.1.4", "SEED/CBC");
    add("1.2.410.200046.1.1.2", "ARIA128/CBC");
    add("1.2.410.200046.1.1.7", "ARIA192/CBC");
    add("1.2.410.200046.1.1.12", "ARIA256/CBC");
    add("2.16.840.1.101.3.4.1.2", "AES128/CBC");
    add("2.16.840.1.101.3.4.1.22", "AES192/CBC");
    add("2.16.840.1.101.3.4.1.42", "AES256/CBC");
    add("1.3.14.3.2.7", "DES/CBC");
    add("1.2.840.113549.3.7", "DESede/CBC");
    add("1.2.840.113549.3.2", "RC2/CBC");
    // password-based encryption (1.2.410.200004.1.4 names SEED/CBC above)
    OIDS.put("PBEWITHSHA1ANDSEED-CBC", "1.2.410.200004.1.4");
    add("1.2.410.200004.1.15", "PBEwithSHA1andSEED-CBC2");
    add("1.2.840.113549.1.5.3", "PBEwithMD5andDES-CBC");
    add("1.2.840.113549.1.12.1.3", "PBEwithSHAandDESede-CBC");
    add("1.2.840.113549.1.5.13", "PBES2");
  }

  private OID() {
  }

  private static void add(String oid, String name, String... aliases) {
    NAMES.put(oid, name);
    // Locale.ENGLISH keeps upper-casing the same whatever the default locale.
    OIDS.put(name.toUpperCase(Locale.ENGLISH), oid);
    for (int i = 0; i < aliases.length; i++) {
      // If a later add uses the same alias, it replaces the earlier OID.
      OIDS.put(aliases[i].toUpperCase(Locale.ENGLISH), oid);
    }
  }

  /** The algorithm name of oid, or oid itself when it is not listed. */
  public static String getAlgName(String oid) {
    String name = (String) NAMES.get(oid);
    // Unknown OIDs come back unchanged, so the result is never null for a non-null input.
    return name != null ? name : oid;
  }

  /** The OID of the named algorithm; a dotted OID is given back as is; null when unknown. */
  public static String getAlgOid(String name) {
    if (name == null) {
      return null;
    }
    String oid = (String) OIDS.get(name.toUpperCase(Locale.ENGLISH));
    // Tried only after the name lookup fails; it needs at least two numeric arcs, so "2.5.4"
    // passes through but "5" or "SHA1x" give null.
    if (oid == null && name.matches("[0-9]+(\\.[0-9]+)+")) {
      return name;
    }
    return oid;
  }
}
