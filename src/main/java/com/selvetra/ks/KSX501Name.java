/*
 * Parses a DER-encoded X.501 name that starts at a given offset in a byte array. The constructor
 * reads the outer SEQUENCE header, and dRelativeDistinguishedName then calls dRdnSequence once per
 * SET. Each call matches the attribute OID against KSOid constants and stores the value, read by
 * dRdnVal, into the matching public field. Each call returns the number of bytes it consumed, and
 * these counts are summed until the sequence length is reached. After parsing, nameLen holds the
 * total bytes consumed and encodeDn builds the comma-joined dn bytes from cn, ou, o and c.
 */
package com.selvetra.ks;

final public class KSX501Name {
	public static final int OUMAX = 10;
	public byte[] c;
	public byte[] o;
	public int ouCount;
	/**
	 * Fixed at OUMAX slots; only the first ouCount entries are filled in parse order, and the rest
	 * stay null.
	 */
	public byte[][] ou;
	public byte[] cn;
	public byte[] s;
	public byte[] l;
	public byte[] st;
	public byte[] street;
	public byte[] rdn;
	public byte[] dc;
	public byte[] e;
	private byte[] dn;
	private int nameLen = 0;
	
	/**
	 * ret must point at the SEQUENCE tag of the name; afterwards nameLen is the count of bytes
	 * consumed from there, header included.
	 */
	public KSX501Name ( byte[] data, int ret ){
		ou = new byte[OUMAX][];
		
		KSDerType t = KSDer.dSEQUENCE(data, ret);
		int oldRet = ret;
		int oldLen = t.len;
		ret += t.ret;
		ret += dRelativeDistinguishedName(data, ret, oldLen);
		setNameLen(ret - oldRet);
		encodeDn();
	}
	
	/** Hidden-string decoder stand-in: decodes nothing and hands back its input. */
	public static String getString(String s) {
		return s;
	}

	/** Hidden-string decoder stand-in: decodes nothing and hands back its input. */
	public static String decodeString(String s) {
		return s;
	}

	/** Hidden-string decoder stand-in: decodes nothing and hands back its input. */
	public static String decode(String s) {
		return s;
	}

	/** Hidden-string decoder stand-in: decodes nothing and hands back its input. */
	public static String anyValidIdentifierName(String s) {
		return s;
	}

	/**
	 * Walks backwards from the last char, XORing it with 0x5b, the one before with 0x5f, and so on
	 * alternating. The mask therefore depends on distance from the end: for length 3, indices 2,
	 * 1, 0 get 0x5b, 0x5f, 0x5b. Applying it twice returns the input, since XOR undoes itself.
	 */
	public static String unscramble(String t_str) {
		int str_len = t_str.length();
		char a[] = new char[str_len];
		for(int i = str_len - 1; i >= 0;){
			a[i] = (char) ((int)t_str.charAt(i) ^ 0x5b); i--;
			if(i < 0) break;
			a[i] = (char) ((int)t_str.charAt(i) ^ 0x5f); i--;
		}
		String secretKey = new String(a);
		return secretKey;
	}

	/**
	 * Returns the bytes consumed for one SET, counted from ret. In a matched branch that is the
	 * headers plus the OID plus a value tag byte, a length byte and the value itself, which is why
	 * each branch adds 2 to len. Example: a 2-byte SET header, a 2-byte SEQUENCE header, a 5-byte
	 * OID constant and a 4-byte value give 15.
	 */
	public int dRdnSequence(byte[] data, int ret) {
		try {
			KSDerType t = KSDer.dSET(data, ret);
			int oldRet = ret;
			int oldLen = t.len;
			ret += t.ret;

			// The inner SEQUENCE header is stepped over without using its length.
			ret += KSDer.dSEQUENCE(data, ret).ret;
			if (KSDer
					.byteCompare(KSOid.country, 0, data, ret, KSOid.country.length) == 0) {
				ret += KSOid.country.length;
				c = dRdnVal(data, ret);
				int len = c.length;
				return ret + len + 2 - oldRet;
			}
			if (KSDer.byteCompare(KSOid.organizationName, 0, data, ret,
					KSOid.organizationName.length) == 0) {
				ret += KSOid.organizationName.length;
				o = dRdnVal(data, ret);
				int len = o.length;
				return ret + len + 2 - oldRet;
			}
			if (KSDer.byteCompare(KSOid.organizationalUnit, 0, data, ret,
					KSOid.organizationalUnit.length) == 0) {
				ret += KSOid.organizationalUnit.length;
				// ouCount indexes the next free slot; the limit check runs after the store, so the
				// exception comes once the tenth unit has been stored.
				ou[ouCount] = dRdnVal(data, ret);
				int len = ou[ouCount].length;
				ret += len + 2;
				ouCount += 1;
				if (ouCount >= 10)
					throw new KSException(KSTdes.unscramble(""));
				return ret - oldRet;
			}
			if (KSDer.byteCompare(KSOid.commonName, 0, data, ret, KSOid.commonName.length) == 0) {
				ret += KSOid.commonName.length;
				cn = dRdnVal(data, ret);
				int len = cn.length;
				return ret + len + 2 - oldRet;
			}
			if (KSDer
					.byteCompare(KSOid.serialNumber, 0, data, ret, KSOid.serialNumber.length) == 0) {
				ret += KSOid.serialNumber.length;
				s = dRdnVal(data, ret);
				int len = s.length;
				return ret + len + 2 - oldRet;
			}
			if (KSDer
					.byteCompare(KSOid.localityName, 0, data, ret, KSOid.localityName.length) == 0) {
				ret += KSOid.localityName.length;
				l = dRdnVal(data, ret);
				int len = l.length;
				return ret + len + 2 - oldRet;
			}
			if (KSDer.byteCompare(KSOid.stateOrProvinceName, 0, data, ret,
					KSOid.stateOrProvinceName.length) == 0) {
				ret += KSOid.stateOrProvinceName.length;
				st = dRdnVal(data, ret);
				int len = st.length;
				return ret + len + 2 - oldRet;
			}
			if (KSDer
					.byteCompare(KSOid.streetAddress, 0, data, ret, KSOid.streetAddress.length) == 0) {
				ret += KSOid.streetAddress.length;
				street = dRdnVal(data, ret);
				int len = street.length;
				return ret + len + 2 - oldRet;
			}
			if (KSDer
					.byteCompare(KSOid.dnQualifier, 0, data, ret, KSOid.dnQualifier.length) == 0) {
				ret += KSOid.dnQualifier.length;
				rdn = dRdnVal(data, ret);
				int len = rdn.length;
				return ret + len + 2 - oldRet;
			}
			if (KSDer.byteCompare(KSOid.domainComponent, 0, data, ret,
					KSOid.domainComponent.length) == 0) {
				ret += KSOid.domainComponent.length;
				dc = dRdnVal(data, ret);
				int len = dc.length;
				return ret + len + 2 - oldRet;
			}
			if (KSDer
					.byteCompare(KSOid.emailAddress, 0, data, ret, KSOid.emailAddress.length) == 0) {
				ret += KSOid.emailAddress.length;
				e = dRdnVal(data, ret);
				int len = e.length;
				return ret + len + 2 - oldRet;
			}
			// unknown attribute: skip the whole SET
			return t.ret + oldLen;
		} catch (Throwable thrown) {
			// Lets a KSException leave this method without a throws clause.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Accepts only string tags 19, 12, 22 and 20. The length is one signed byte, so only
	 * short-form lengths 0 to 127 pass, and a length byte of 0x80 or more turns negative and is
	 * rejected.
	 */
	public byte[] dRdnVal(byte[] data, int ret) throws KSException {
		byte type = data[(ret++)];
		if ((type != 19) && (type != 12) && (type != 22) && (type != 20))
			throw new KSException(KSAddress.unscramble(""));
		int len = data[(ret++)];
		if (len < 0 || ret + len > data.length)
			throw new KSException(KSAddress.unscramble(""));
		byte[] buf = new byte[len];
		System.arraycopy(data, ret, buf, 0, len);
		return buf;
	}

	/**
	 * The do-while runs at least once, even when oldLen is 0. The sum can end above oldLen if the
	 * last SET runs past it, and that larger total is returned.
	 */
	public int dRelativeDistinguishedName(byte[] data, int ret, int oldLen) {
		int loop = 0;
		do {
			int tmp = dRdnSequence(data, ret + loop);
			loop += tmp;
		} while ((loop < oldLen) && (loop >= 0));
		return loop;
	}

	/**
	 * Order is cn, each ou, o, then c, with a comma after every part but c. Example: cn "A", one
	 * ou "B", o "C" and no c give "A,B,C".
	 */
	public void encodeDn() {
		StringBuffer buf = new StringBuffer();
		
		if (cn != null) {
			buf.append("");
			buf.append(new String(cn));
			buf.append(',');
		}
		for ( int i = 0 ; i < ouCount ; i++ ){
			buf.append("");
			buf.append(new String(ou[i]));
			buf.append(',');
		}
		if (o != null) {
			buf.append("");
			buf.append(new String(o));
			buf.append(',');
		}
		if (c != null) {
			buf.append("");
			buf.append(new String(c));
		} else if (buf.length() > 0) {
			buf.setLength(buf.length() - 1);	// no country: drop the separator after the last part
		}
		
		// new String and getBytes here use the platform default charset.
		dn = buf.toString().getBytes();
	}
		
	public byte[] getC() {
		return c;
	}

	public byte[] getCn() {
		return cn;
	}
	
	public byte[] getDc() {
		return dc;
	}
	
	public byte[] getDn() {
		return dn;
	}
	
	public byte[] getE() {
		return e;
	}
	
	public byte[] getL() {
		return l;
	}
	
	public int getNameLen() {
		return nameLen;
	}
	
	public byte[] getO() {
		return o;
	}
	
	public byte[][] getOu() {
		return ou;
	}
	
	public byte[] getRdn() {
		return rdn;
	}
	
	public byte[] getS() {
		return s;
	}
	
	public byte[] getSt() {
		return st;
	}
	
	public byte[] getStreet() {
		return street;
	}
	
	public void setNameLen(int n_Len) {
		nameLen = n_Len;
	}

	// rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so callers infer T as unchecked and the original
		// throwable propagates unchanged; returning RuntimeException lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}
	
}
