/*
 * Differs from KSSha1 only in the algorithm name, so doFinal writes 32 bytes rather than 20.
 */
package com.selvetra.ks;

/** SHA-256 digest with the update/doFinal interface the PKCS code uses (that of {@link KSSha1}). */
public final class KSSha2 extends KSSha1 {

	public KSSha2() {
		super("SHA-256");
	}
}
