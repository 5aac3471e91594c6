/*
 * Wraps a parsed TSTInfo and exposes its fields as plain Java types: the generation time as a
 * Date, the imprint algorithm as an OID string and the serial number as a BigInteger.
 * GenTimeAccuracy turns the optional accuracy and its optional parts into ints, using 0 for
 * anything absent.
 */
package com.sg.welleza.api.tsp;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * The TSTInfo of a time-stamp token (RFC 3161).
 */
public class TimeStampTokenInfo {
	private final TSTInfo info;

	public TimeStampTokenInfo(TSTInfo info) {
		this.info = info;
	}

	/** The accuracy, with zero for the parts not given. */
	public GenTimeAccuracy getGenTimeAccuracy() {
		return new GenTimeAccuracy(info.getAccuracy());
	}

	public Date getGenTime() {
		// A genTime that cannot be parsed surfaces as an IllegalStateException, so callers need
		// not handle ParseException.
		try {
			return info.getGenTime().getDate();
		} catch (ParseException e) {
			throw new IllegalStateException("bad genTime: " + e.getMessage());
		}
	}

	public String getMessageImprintAlgOID() {
		return info.getMessageImprint().getHashAlgorithm().getObjectId().getId();
	}

	public byte[] getMessageImprintDigest() {
		return info.getMessageImprint().getHashedMessage();
	}

	public String getPolicy() {
		return info.getPolicy().getId();
	}

	public BigInteger getSerialNumber() {
		return info.getSerialNumber().getValue();
	}

	public GeneralName getTsa() {
		return info.getTsa();
	}

	public boolean isOrdered() {
		// Ordering is optional in TSTInfo, and an absent field counts as false.
		return info.getOrdering() != null && info.getOrdering().isTrue();
	}

	/** Seconds, milliseconds and microseconds of the accuracy. */
	public static class GenTimeAccuracy {
		private final Accuracy accuracy;

		GenTimeAccuracy(Accuracy accuracy) {
			this.accuracy = accuracy;
		}

		public int getSeconds() {
			// For example, an accuracy with seconds 1 and no millis gives getSeconds 1 and
			// getMillis 0. intValue keeps only the low 32 bits of larger values.
			return accuracy == null || accuracy.getSeconds() == null ? 0 : accuracy.getSeconds().getValue().intValue();
		}

		public int getMillis() {
			return accuracy == null || accuracy.getMillis() == null ? 0 : accuracy.getMillis().getValue().intValue();
		}

		public int getMicros() {
			return accuracy == null || accuracy.getMicros() == null ? 0 : accuracy.getMicros().getValue().intValue();
		}
	}
}
