/*
 * Read-only view of the domain parameters that keys carry and KCDSA reads.
 */
package dorlato.jce.provider.kcdsa;

import java.math.BigInteger;

/**
 * KCDSA domain parameters: the prime p, the prime q dividing p - 1, and g of order q.
 */
public interface KCDSAParams {

  BigInteger getP();

  BigInteger getQ();

  BigInteger getG();
}
