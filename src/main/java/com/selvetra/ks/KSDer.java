/*
 * Builds DER by wrapping byte arrays in tag and length headers, and reads it back one element at a
 * time. The builders nest: SEQUENCE, SET, OCTETSTRING, INTEGER and the context-specific wrappers
 * all go through encode, so a structure is built from the inside out, from children that are
 * already encoded. Reading runs the other way, left to right. Every d* call goes through decode,
 * and a parser keeps its own offset, adding each result's ret to it. byteCompare lets a parser
 * match a fixed encoding, such as a whole OID element, in place.
 */
package com.selvetra.ks;

/**
 * DER encoding and decoding of the few ASN.1 types the PKCS#1, #7 and #8 code builds by hand.
 * The encoders wrap content in a tag and length; the d* decoders read one element at an offset
 * and throw KSException (unchecked here, as elsewhere in this package) on a tag mismatch. The
 * decoded ret is what a parser adds to step on: the header length for the constructed SEQUENCE,
 * SET and context-specific elements, whose content it goes on to read, and the whole element for
 * INTEGER and OCTET STRING, which it steps over.
 */
public final class KSDer {

	/**
	 * The tag is written as a single byte, so only one-byte tags can be encoded; an empty content
	 * array gives just the tag and a 00 length.
	 */
	public static byte[] encode(int tag, byte[] content) {
		int len = content.length;
		byte[] lenBytes;
		if (len < 0x80) {
			lenBytes = new byte[] { (byte) len };
		} else {
			// Long form: a count byte 0x80 | n, then n big-endian length bytes filled from the
			// end; 300 bytes of content gives 82 01 2c.
			int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
			lenBytes = new byte[n + 1];
			lenBytes[0] = (byte) (0x80 | n);
			for (int i = 0; i < n; i++)
				lenBytes[n - i] = (byte) (len >>> (8 * i));
		}
		byte[] out = new byte[1 + lenBytes.length + len];
		out[0] = (byte) tag;
		System.arraycopy(lenBytes, 0, out, 1, lenBytes.length);
		System.arraycopy(content, 0, out, 1 + lenBytes.length, len);
		return out;
	}

	public static byte[] SEQUENCE(byte[] data) {
		return encode(0x30, data);
	}

	public static byte[] SET(byte[] data) {
		return encode(0x31, data);
	}

	public static byte[] OCTETSTRING(byte[] data) {
		return encode(0x04, data);
	}

	/**
	 * BigInteger.toByteArray gives the shortest two's-complement form, so 2048 encodes as 02 02 08
	 * 00 and 128 gains a leading zero byte, 02 02 00 80.
	 */
	public static byte[] INTEGER(int value) {
		return encode(0x02, java.math.BigInteger.valueOf(value).toByteArray());
	}

	/** Constructed context-specific tag [n] around data. */
	public static byte[] CONTEXTSPECIFIC(byte[] data, byte n) {
		return encode(0xa0 | (n & 0x1f), data);
	}

	/** Primitive (implicitly tagged) context-specific tag [n] around data. */
	public static byte[] CONTEXTSPECIFIC0(byte[] data, byte n) {
		return encode(0x80 | (n & 0x1f), data);
	}

	/** Reads the element at off whatever its tag. */
	public static KSDerType decode(byte[] data, int off) {
		try {
			KSDerType t = new KSDerType();
			// Starts past the tag byte; the tag is read only later, for spec and the INTEGER
			// check, so decode accepts any tag.
			int p = off + 1;
			int first = data[p++] & 0xff;
			int len;
			if (first < 0x80) {
				len = first;
			} else {
				int n = first & 0x7f;
				// Only long-form lengths of 1 to 4 bytes are accepted; a four-byte length at or
				// above 2^31 turns negative and is caught by the len < 0 check below.
				if (n == 0 || n > 4)
					throw new KSException(KSException.KS_ERR_FAIL_TO_DECODE_CERT);
				len = 0;
				for (int i = 0; i < n; i++)
					len = (len << 8) | (data[p++] & 0xff);
			}
			if (len < 0 || p + len > data.length)
				throw new KSException(KSException.KS_ERR_FAIL_TO_DECODE_CERT);
			// Header length: for 30 82 01 2c at off, p ends at off + 4, so ret is 4 and len is
			// 300.
			t.ret = p - off;
			t.len = len;
			t.dest = new byte[len];
			System.arraycopy(data, p, t.dest, 0, len);
			t.spec = data[off] & 0x1f;
			// num is set only for INTEGERs of 1 to 4 content bytes, and the first byte is
			// sign-extended, so 02 01 ff gives -1; longer integers leave num at 0.
			if ((data[off] & 0xff) == 0x02 && len > 0 && len <= 4) {
				int v = t.dest[0];
				for (int i = 1; i < len; i++)
					v = (v << 8) | (t.dest[i] & 0xff);
				t.num = v;
			}
			return t;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private static KSDerType expect(byte[] data, int off, int tag) {
		try {
			if (data == null || off >= data.length || (data[off] & 0xff) != tag)
				throw new KSException(KSException.KS_ERR_FAIL_TO_DECODE_CERT);
			return decode(data, off);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public static KSDerType dSEQUENCE(byte[] data, int off) {
		return expect(data, off, 0x30);
	}

	public static KSDerType dSET(byte[] data, int off) {
		return expect(data, off, 0x31);
	}

	public static KSDerType dINTEGER(byte[] data, int off) {
		return whole(expect(data, off, 0x02));
	}

	public static KSDerType dOCTETSTRING(byte[] data, int off) {
		return whole(expect(data, off, 0x04));
	}

	/**
	 * Widens ret to header plus content, so adding it to the offset steps past the whole element.
	 */
	private static KSDerType whole(KSDerType t) {
		t.ret += t.len;
		return t;
	}

	/** Any context-specific element, constructed or primitive; spec holds its tag number. */
	public static KSDerType dCONTEXTSPECIFIC(byte[] data, int off) {
		try {
			// A top-two-bit value of 10 marks the context-specific class whatever the constructed
			// bit is, so both a0 and 80 tags pass.
			if (data == null || off >= data.length || (data[off] & 0xc0) != 0x80)
				throw new KSException(KSException.KS_ERR_FAIL_TO_DECODE_CERT);
			return decode(data, off);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** 0 when both arrays hold the same bytes, otherwise 1. */
	public static int byteCompare(byte[] a, byte[] b) {
		// Null arrays or different lengths return 1, just as unequal bytes do.
		if (a == null || b == null || a.length != b.length)
			return 1;
		return byteCompare(a, 0, b, 0, a.length);
	}

	/** 0 when len bytes of a from aOff equal those of b from bOff, otherwise 1. */
	public static int byteCompare(byte[] a, int aOff, byte[] b, int bOff, int len) {
		// Out-of-range offsets also give 1 rather than an exception, so a short buffer reads as no
		// match.
		if (a == null || b == null || aOff < 0 || bOff < 0 || aOff + len > a.length || bOff + len > b.length)
			return 1;
		for (int i = 0; i < len; i++) {
			if (a[aOff + i] != b[bOff + i])
				return 1;
		}
		return 0;
	}

	/**
	 * The unchecked cast lets a checked exception leave a method that does not declare it; callers
	 * write throw sneakyThrow(...) so the compiler sees that the statement ends there.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
