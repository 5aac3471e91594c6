/*
 * Resolves provider names and engine class names from the platform's Security provider registry
 * for the Cipher, MessageDigest and SecretKeyFactory wrappers. canonical follows at most one alias
 * and then requires a matching "Type.Name" entry. newSpi loads and instantiates the class that
 * entry names, while find only tests each installed provider's class against an SPI type.
 */
package zenvetia.core.javax.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;

/**
 * Finds the engine classes that an installed provider registers as "Type.Name" (with
 * "Alg.Alias.Type.Alias" entries), and creates them. Names are matched without regard to case.
 */
final class Services {

  private Services() {
  }

  static Provider provider(String name) throws NoSuchProviderException {
    // A null or empty name is reported unchecked, while a name that no installed provider has is a
    // NoSuchProviderException.
    if (name == null || name.length() == 0) {
      throw new IllegalArgumentException("missing provider");
    }
    Provider p = Security.getProvider(name);
    if (p == null) {
      throw new NoSuchProviderException("Provider " + name + " not installed");
    }
    return p;
  }

  private static String property(Provider p, String key) {
    // An exact key match is tried first; only on a miss are all keys scanned case-insensitively,
    // and the first match found is used.
    String v = p.getProperty(key);
    if (v != null) {
      return v;
    }
    for (Iterator i = p.keySet().iterator(); i.hasNext();) {
      Object k = i.next();
      if (k instanceof String && ((String) k).equalsIgnoreCase(key)) {
        return p.getProperty((String) k);
      }
    }
    return null;
  }

  /** The name under which the provider registers alg (the alias target), or null. */
  static String canonical(Provider p, String type, String alg) {
    String alias = property(p, "Alg.Alias." + type + "." + alg);
    // If alias "X" maps to "Y", the result is "Y" when "Type.Y" is registered and null otherwise;
    // only one level of alias is followed.
    String name = alias != null ? alias : alg;
    return property(p, type + "." + name) != null ? name : null;
  }

  /** The first installed provider that registers alg as a type engine of the given SPI class. */
  static Provider find(String type, String alg, Class spi) throws NoSuchAlgorithmException, NoSuchProviderException {
    Provider[] ps = Security.getProviders();
    if (ps == null || ps.length == 0) {
      throw new NoSuchProviderException("No providers installed");
    }
    for (int i = 0; i < ps.length; i++) {
      String name = canonical(ps[i], type, alg);
      if (name == null) {
        continue;
      }
      try {
        // Loading without initialisation checks the class type without running its static
        // initialisers; a missing class only moves the search to the next provider.
        if (spi.isAssignableFrom(Class.forName(property(ps[i], type + "." + name), false,
            ps[i].getClass().getClassLoader()))) {
          return ps[i];
        }
      } catch (ClassNotFoundException e) {
        // not usable: try the next provider
      }
    }
    throw new NoSuchAlgorithmException(type + " " + alg + " not available");
  }

  static Object newSpi(Provider p, String type, String alg) throws NoSuchAlgorithmException {
    String name = canonical(p, type, alg);
    if (name == null) {
      throw new NoSuchAlgorithmException(type + " " + alg + " not available in " + p.getName());
    }
    try {
      // canonical has already confirmed the Type.Name entry, so the class name is non-null. Any
      // failure to load, initialise or construct through the no-argument constructor is rethrown
      // as NoSuchAlgorithmException with the cause attached.
      return Class.forName(property(p, type + "." + name), true, p.getClass().getClassLoader())
          .getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      NoSuchAlgorithmException ex = new NoSuchAlgorithmException("Cannot create " + type + " " + alg);
      ex.initCause(e);
      throw ex;
    }
  }
}
