package zenvetia.core.javax.crypto;

import java.security.Key;

/**
 * A secret (symmetric) key of the ZenveTia provider.
 */
public interface SecretKey extends Key {
}
