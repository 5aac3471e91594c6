/*
 * Callback interface with a single method, so it can be given as a lambda.
 */
package kr.co.zalvevik.eversafe;

/**
 * Receives the encryption context asked for with EversafeHelper.getEncryptionContext; null when
 * none could be made.
 */
public interface EncryptionContextAction {
    void doAction(EncryptionContext encryptionContext);
}
