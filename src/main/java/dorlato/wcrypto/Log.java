/*
 * Prints debug lines to standard output with a fixed prefix when the static LOG flag is on. dump
 * shows byte arrays in hex and other values through String.valueOf.
 */
package dorlato.wcrypto;

import zenvetia.core.crypto.util.Hex;

/**
 * Debug output of WCryptoKA, on when LOG is true.
 */
class Log {
	static boolean LOG = false;

	/** Prints a value: strings as they are, byte arrays in hex. */
	static void dump(Object o) {
		if (LOG)
			System.out.println("WCryptoKA: " + (o instanceof byte[] ? Hex.toHexString((byte[]) o) : String.valueOf(o)));
	}

	static void d(String s) {
		if (LOG)
			System.out.println("WCryptoKA: " + s);
	}
}
