/*
 * Builds every constant at class load from its dotted text. oid produces the content octets
 * through base128, tlv wraps them in an OID tag, algorithm adds a NULL and a SEQUENCE around that,
 * and vidHeader assembles a whole attribute only to keep its leading part. The headers all come
 * from KSDer.encode. Callers compare against these arrays byte for byte, so any change to how they
 * are built changes what matches.
 */
package com.selvetra.ks;

import java.io.ByteArrayOutputStream;

/**
 * Object identifiers used by the certificate, PKCS#7 and PKCS#8 code. X.501 attributes, content
 * types and pbeWithSHA1AndSEED are complete OID elements (tag, length, value); RSAEncryption and
 * the digest algorithms are complete AlgorithmIdentifier SEQUENCEs with NULL parameters;
 * vidAttribute is the attribute header that the 20-byte VID random follows at the end of a
 * PrivateKeyInfo; the Policy* values are the bare OID content octets, as certificate policies
 * are compared.
 */
public final class KSOid {
	// X.501 attribute types
	public static final byte[] country = tlv("2.5.4.6");
	public static final byte[] organizationName = tlv("2.5.4.10");
	public static final byte[] organizationalUnit = tlv("2.5.4.11");
	public static final byte[] commonName = tlv("2.5.4.3");
	public static final byte[] serialNumber = tlv("2.5.4.5");
	public static final byte[] localityName = tlv("2.5.4.7");
	public static final byte[] stateOrProvinceName = tlv("2.5.4.8");
	public static final byte[] streetAddress = tlv("2.5.4.9");
	public static final byte[] dnQualifier = tlv("2.5.4.46");
	public static final byte[] domainComponent = tlv("0.9.2342.19200300.100.1.25");
	public static final byte[] emailAddress = tlv("1.2.840.113549.1.9.1");

	// algorithms
	public static final byte[] RSAEncryption = algorithm("1.2.840.113549.1.1.1");
	public static final byte[] digestAlgorithmSha1 = algorithm("1.3.14.3.2.26");
	public static final byte[] digestAlgorithmSha2 = algorithm("2.16.840.1.101.3.4.2.1");
	public static final byte[] pbeWithSHA1AndSEED = tlv("1.2.410.200004.1.15");

	// PKCS#7 content types
	public static final byte[] pkcs7Data = tlv("1.2.840.113549.1.7.1");
	public static final byte[] pkcs7SignedData = tlv("1.2.840.113549.1.7.2");
	public static final byte[] pkcs7EnvelopedData = tlv("1.2.840.113549.1.7.3");
	public static final byte[] pkcs7SignedAndEnvelopedData = tlv("1.2.840.113549.1.7.4");

	/** [0] { SEQUENCE { randomNum OID, SET { BIT STRING (20-byte random) } } } up to the random. */
	public static final byte[] vidAttribute = vidHeader(20);

	// certificate policies of the accredited CAs
	public static final byte[] PolicyYessignPersonal = oid("1.2.410.200005.1.1.1");
	public static final byte[] PolicyYessignBankBiz = oid("1.2.410.200005.1.1.2");
	public static final byte[] PolicyYessignBankInsur = oid("1.2.410.200005.1.1.4");
	public static final byte[] PolicyYessignLimitedUsage = oid("1.2.410.200005.1.1.5");
	public static final byte[] PolicyYessignCreditCard = oid("1.2.410.200005.1.1.6.2");
	public static final byte[] PolicySignkoreaPubPerson = oid("1.2.410.200004.5.1.1.5");
	public static final byte[] PolicySignkoreaPubBiz = oid("1.2.410.200004.5.1.1.7");
	public static final byte[] PolicySignkoreaBankInsur = oid("1.2.410.200004.5.1.1.9");
	public static final byte[] PolicySignkoreaCreditCard = oid("1.2.410.200004.5.1.1.9.2");
	public static final byte[] PolicySignkoreaSpecialPerson = oid("1.2.410.200004.5.1.1.10");
	public static final byte[] PolicySignkoreaSilverPerson = oid("1.2.410.200004.5.1.1.12");
	public static final byte[] PolicyZenvetiaPubBiz = oid("1.2.410.200004.5.2.1.1");
	public static final byte[] PolicyZenvetiaPubPerson = oid("1.2.410.200004.5.2.1.2");
	public static final byte[] PolicyZenvetiaBankPerson = oid("1.2.410.200004.5.2.1.7.1");
	public static final byte[] PolicyZenvetiaBankLow = oid("1.2.410.200004.5.2.1.7.2");
	public static final byte[] PolicyZenvetiaCreditCard = oid("1.2.410.200004.5.2.1.7.3");
	public static final byte[] PolicyCrossCertPubPerson = oid("1.2.410.200004.5.4.1.1");
	public static final byte[] PolicyCrossCertPubBiz = oid("1.2.410.200004.5.4.1.2");
	public static final byte[] PolicyCrossCertPubServer = oid("1.2.410.200004.5.4.1.3");
	public static final byte[] PolicyCrossCertLimitedBank = oid("1.2.410.200004.5.4.1.101");
	public static final byte[] PolicyCrossCertLimitedStock = oid("1.2.410.200004.5.4.1.102");
	public static final byte[] PolicyCrossCertLimitedClaim = oid("1.2.410.200004.5.4.1.103");
	public static final byte[] PolicyCrossCertLimitedPerson = oid("1.2.410.200004.5.4.1.104");
	public static final byte[] PolicyCrossCertLimitedBiz = oid("1.2.410.200004.5.4.1.105");
	public static final byte[] PolicyTradeSignPubPerson = oid("1.2.410.200012.1.1.1");
	public static final byte[] PolicyTradeSignPubBiz = oid("1.2.410.200012.1.1.3");
	public static final byte[] PolicyTradeSignPubServer = oid("1.2.410.200012.1.1.5");
	public static final byte[] PolicyTradeSignLimitedBank = oid("1.2.410.200012.1.1.101");
	public static final byte[] PolicyTradeSignLimitedStock = oid("1.2.410.200012.1.1.103");
	public static final byte[] PolicyTradeSignLimitedCreditCard = oid("1.2.410.200012.1.1.105");
	public static final byte[] PolicyTradeSignLimitedTradePerson = oid("1.2.410.200012.1.1.7");
	public static final byte[] PolicyTradeSignLimitedTradeBiz = oid("1.2.410.200012.1.1.9");
	public static final byte[] PolicyTradeSignLimitedTradeServer = oid("1.2.410.200012.1.1.11");
	public static final byte[] PolicyTradeSignSpecialPerson = oid("1.2.410.200012.1.1.13");
	public static final byte[] PolicyTradeSignSpecialBiz = oid("1.2.410.200012.1.1.15");
	public static final byte[] PolicyTradeSignSpecialServer = oid("1.2.410.200012.1.1.17");
	public static final byte[] PolicyGpki = oid("1.2.410.100001.2.2.1");
	public static final byte[] PolicyInitechPubPerson = oid("1.2.410.200004.5.5.1.1");
	public static final byte[] PolicyInitechPubBiz = oid("1.2.410.200004.5.5.1.2");
	public static final byte[] PolicyInitechLimitedPerson = oid("1.2.410.200004.5.5.1.3");
	public static final byte[] PolicyInitechLimitedBiz = oid("1.2.410.200004.5.5.1.4");
	public static final byte[] PolicyInitechLimitedTax = oid("1.2.410.200004.5.5.1.5");

	/** Content octets of a dotted OID. */
	public static byte[] oid(String dotted) {
		// split takes a regex, hence the escaped dot; a non-numeric arc makes parseLong throw
		// during class initialisation.
		String[] arcs = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first two arcs share one subidentifier, 40 * first + second: 1.2 gives 42 (0x2a) and
		// 0.9 gives 9.
		base128(out, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
		for (int i = 2; i < arcs.length; i++)
			base128(out, Long.parseLong(arcs[i]));
		return out.toByteArray();
	}

	private static byte[] tlv(String dotted) {
		return KSDer.encode(0x06, oid(dotted));
	}

	private static byte[] algorithm(String dotted) {
		byte[] o = tlv(dotted);
		byte[] content = new byte[o.length + 2];
		System.arraycopy(o, 0, content, 0, o.length);
		// The last byte stays 0, so the two appended bytes are 05 00, a NULL of length zero, as
		// the AlgorithmIdentifier parameters.
		content[o.length] = 0x05;
		return KSDer.SEQUENCE(content);
	}

	private static byte[] vidHeader(int randomLength) {
		// Content is the unused-bits byte followed by randomLength zero bytes; only their count
		// matters, because the random part is cut off below.
		byte[] bitString = KSDer.encode(0x03, new byte[randomLength + 1]);
		byte[] o = tlv("1.2.410.200004.10.1.1.3");
		byte[] set = KSDer.SET(bitString);
		byte[] seqContent = new byte[o.length + set.length];
		System.arraycopy(o, 0, seqContent, 0, o.length);
		System.arraycopy(set, 0, seqContent, o.length, set.length);
		byte[] attr = KSDer.CONTEXTSPECIFIC(KSDer.SEQUENCE(seqContent), (byte) 0);
		// Drops exactly the placeholder random, so the header ends with the BIT STRING's
		// unused-bits byte and the real 20 bytes can follow. For 20 the pieces are OID 12 bytes,
		// BIT STRING 23, SET 25, SEQUENCE 39 and [0] 41, leaving a 21-byte header; every length
		// stays under 128, so each header here is two bytes.
		byte[] header = new byte[attr.length - randomLength];
		System.arraycopy(attr, 0, header, 0, header.length);
		return header;
	}

	private static void base128(ByteArrayOutputStream out, long v) {
		int n = 1;
		// Counts the 7-bit groups needed; a value of 0 still takes one byte.
		while ((v >>> (7 * n)) != 0)
			n++;
		for (int i = n - 1; i >= 0; i--)
			out.write((int) (((v >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0)));
	}
}
