/*
 * Keeps the software authenticator's state in a local SQLite database: authenticator records,
 * their attestation certificates, display PNG descriptors with palettes, per-key info and a single
 * configuration row. One shared instance holds a single writable connection, and every public
 * method reads or writes through it. Registering an authenticator writes the parent row first and
 * then its child rows, because the child tables point back to it by aaid with cascading deletes.
 * Most methods report failure as false or null rather than throwing; only the PNG and palette
 * readers throw AuthException. Callers that need several writes to succeed or fail together wrap
 * them in beginTransaction, setTransactionSuccessful and endTransaction.
 */
package com.ellazo.android.exp.fido.authenticator.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellazo.android.exp.fido.asm.Logger2;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.ellazo.android.exp.fido.uaf.metadata.MetadataStatement;
import com.ellazo.android.exp.fido.asm.RgbPaletteEntry;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;

import java.util.ArrayList;

// AuthenticatorRecord: 인증장치에 대한 모든 정보를 관리한다.
// KeyInfo: KHAccessToken과 SignCounter로 구성
// PngInfo:  AuthenticatorRecord의 TCDisplayPNGCharacteristics() 정보를 저장한다.
// PaletteInfo: AuthenticatorRecord의 TCDisplayPNGCharacteristics()의 palletteEntry에 대한 정보를 저장한다.
// AuthConfig: 인증장치 SDK의 설정 정보를 저장한다.

public class AuthDBHelper extends SQLiteOpenHelper
{
	private static final String TAG = "AuthDBHelper";
	/**
	 * Passed to the base helper as the schema version, so raising it makes onUpgrade drop and
	 * rebuild every table.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "kica_auth_sw.db"; // DB 이름
	/**
	 * The shared instance that getInstance hands out and close clears; access to it is guarded by
	 * the class lock.
	 */
	private static AuthDBHelper dbHelper = null;
	/**
	 * The one connection used by every public method, opened in the constructor and closed only by
	 * close.
	 */
	private SQLiteDatabase m_db;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private AuthDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// Opening the writable database here runs onCreate on the first launch, so the tables and
		// the default config row exist before any other method runs.
		m_db = this.getWritableDatabase();
		m_db.execSQL("PRAGMA foreign_keys=ON;"); // 안드로이드에서 기본적으로 ForeignKey 비활성화되어 있으므로 활성화 시킨다.
	}

	/**
	 * Builds the helper lazily on the first call and returns the same object afterwards;
	 * synchronized so two threads can't each open a connection.
	 */
	public static synchronized AuthDBHelper getInstance(Context context) {
		if (dbHelper == null) {
			dbHelper = new AuthDBHelper(context);
		}
		return dbHelper;
	}

	/**
	 * Builds an in-memory record from the metadata statement plus the caller's keys and limits,
	 * and writes nothing to the database. The authenticator index isn't set here;
	 * updateAuthenticatorIndex sets it later. It returns null when the statement has no
	 * attestation types or lists an unknown one, so insertAuthenticatorInfo stores nothing in that
	 * case.
	 */
	private AuthenticatorRecord createAuthenticator(
			MetadataStatement metadataStatement, byte[] attestPrivKey,
			byte[] wrapKey, short authenticatorType, byte maxKeyHandles, short userVerification) {
		AuthenticatorRecord authenticator = new AuthenticatorRecord();
		authenticator.setAAID(metadataStatement.getAaid().getBytes());
		authenticator.setAttestPrivKey(attestPrivKey);
		authenticator.setWrapKey(wrapKey);
		authenticator.setRegCounter(0); //처음 Authenticator를 생성할 때는 항상 0 이다.
		authenticator.setAuthenticatorType(authenticatorType);
		authenticator.setMaxKeyHandles(maxKeyHandles);
		authenticator.setUserVerification(userVerification);
		authenticator.setKeyProtection(metadataStatement.getKeyProtection());
		authenticator.setMatcherProtection(metadataStatement.getMatcherProtection());
		authenticator.setAuthenticatorVersion(metadataStatement.getAuthenticatorVersion());
		authenticator.setTCDisplay(metadataStatement.getTcDisplay());
		authenticator.setAuthenticationAlg(metadataStatement.getAuthenticationAlgorithm());
		authenticator.setPublicKeyAlgandEncoding(metadataStatement.getPublicKeyAlgAndEncoding());
		authenticator.setContentType(metadataStatement.getTcDisplayContentType().getBytes());

		// The attestation types decide which of the two flags are set. For example {0x3E07,
		// 0x3E08} sets both flags, while {0x3E07, 0x1234} makes the whole call return null. An
		// empty array passes and leaves both flags false.
		short[] attestationTypes = metadataStatement.getAttestationTypes();
		if (attestationTypes == null) {
			Logger2.debug("FIDO_AUTH", "createAuthenticator : AttestationType이 null임");
			return null;
		}
		for (int i = 0; i < attestationTypes.length; i++) {
			if (attestationTypes[i] == 0x3E07) // full attestation
				authenticator.setAttestationFull(true);
			else if (attestationTypes[i] == 0x3E08) // surrogate attestation
				authenticator.setAttestationSurrogate(true);
			else {
				Logger2.debug("FIDO_AUTH", "createAuthenticator : AttestationType이 정의되지 않은 값임 : " + attestationTypes[i]);
				return null;
			}
		}

		return authenticator;
	}

	/**
	 * Turns the current cursor row of kica_authenticatortbl back into a record. The caller must
	 * already have positioned the cursor on a row. Columns are looked up by name, so the order of
	 * the SELECT columns doesn't matter.
	 */
	private AuthenticatorRecord getAuthenticator(Cursor cursor) {
		AuthenticatorRecord authenticatorRecord = new AuthenticatorRecord();
		int index = cursor.getColumnIndex("aaid");
		authenticatorRecord.setAAID(cursor.getBlob(index));
		index = cursor.getColumnIndex("attestprivkey");
		authenticatorRecord.setAttestPrivKey(cursor.getBlob(index));
		index = cursor.getColumnIndex("wrapkey");
		authenticatorRecord.setWrapKey(cursor.getBlob(index));
		index = cursor.getColumnIndex("regcounter");
		authenticatorRecord.setRegCounter(cursor.getInt(index));
		index = cursor.getColumnIndex("authenticatorindex");
		// The index and maxkeyhandles columns are stored as one-byte blobs by insertAuthenticator,
		// so reading element 0 recovers the original byte.
		authenticatorRecord.setAuthenticatorIndex(cursor.getBlob(index)[0]);
		index = cursor.getColumnIndex("authenticatorversion");
		authenticatorRecord.setAuthenticatorVersion(cursor.getShort(index));
		index = cursor.getColumnIndex("authenticatortype");
		authenticatorRecord.setAuthenticatorType(cursor.getShort(index));
		index = cursor.getColumnIndex("maxkeyhandles");
		authenticatorRecord.setMaxKeyHandles(cursor.getBlob(index)[0]);
		index = cursor.getColumnIndex("userverification");
		authenticatorRecord.setUserVerification(cursor.getInt(index));
		index = cursor.getColumnIndex("keyprotection");
		authenticatorRecord.setKeyProtection(cursor.getShort(index));
		index = cursor.getColumnIndex("matcherprotection");
		authenticatorRecord.setMatcherProtection(cursor.getShort(index));
		index = cursor.getColumnIndex("tcdisplay");
		authenticatorRecord.setTCDisplay(cursor.getShort(index));
		index = cursor.getColumnIndex("authenticationalg");
		authenticatorRecord.setAuthenticationAlg(cursor.getShort(index));
		index = cursor.getColumnIndex("publickeyalg");
		authenticatorRecord.setPublicKeyAlgandEncoding(cursor.getShort(index));
		index = cursor.getColumnIndex("contenttype");
		authenticatorRecord.setContentType(cursor.getBlob(index));
		// Only the value 1 counts as true. insertAuthenticator writes just 1 or 0, so any other
		// stored value would read back as false.
		index = cursor.getColumnIndex("attestfull");
		if (cursor.getInt(index) == 1) {
			authenticatorRecord.setAttestationFull(true);
		} else {
			authenticatorRecord.setAttestationFull(false);
		}
		index = cursor.getColumnIndex("attestsurrogate");
		if (cursor.getInt(index) == 1) {
			authenticatorRecord.setAttestationSurrogate(true);
		} else {
			authenticatorRecord.setAttestationSurrogate(false);
		}
		return authenticatorRecord;
	}

	/**
	 * Maps every record field onto the matching column of kica_authenticatortbl. Single-byte
	 * fields are wrapped in one-element arrays so that getAuthenticator can read them back with
	 * getBlob. Returns false on any failure, including a second insert with an aaid that already
	 * exists, because aaid is the primary key.
	 */
	private boolean insertAuthenticator(SQLiteDatabase sqliteDB, AuthenticatorRecord authenticatorRecord) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("aaid", authenticatorRecord.getAAID());
		contentValues.put("authenticatorindex",
				new byte[]{authenticatorRecord.getAuthenticatorIndex()});
		contentValues.put("attestprivkey", authenticatorRecord.getAttestPrivKey());
		contentValues.put("wrapkey", authenticatorRecord.getWrapKey());
		contentValues.put("regcounter", authenticatorRecord.getRegCounter());
		contentValues.put("authenticatorversion", authenticatorRecord.getAuthenticatorVersion());
		contentValues.put("authenticatortype",authenticatorRecord.getAuthenticatorType());
		contentValues.put("maxkeyhandles",
				new byte[]{authenticatorRecord.getMaxKeyHandles()});
		contentValues
				.put("userverification", authenticatorRecord.getUserVerification());
		contentValues.put("keyprotection", authenticatorRecord.getKeyProtection());
		contentValues.put("matcherprotection",
				authenticatorRecord.getMatcherProtection());
		contentValues.put("tcdisplay", authenticatorRecord.getTCDisplay());
		contentValues.put("authenticationalg", authenticatorRecord.getAuthenticationAlg());
		contentValues.put("publickeyalg",
				authenticatorRecord.getPublicKeyAlgandEncoding());
		contentValues.put("contenttype", authenticatorRecord.getContentType());
		if (authenticatorRecord.isAttestationFull() == true) {
			contentValues.put("attestfull", 1);
		} else {
			contentValues.put("attestfull", 0);
		}
		if (authenticatorRecord.isAttestationSurrogate() == true) {
			contentValues.put("attestsurrogate", 1);
		} else {
			contentValues.put("attestsurrogate", 0);
		}

		long result = 0;
		try {
			// insertOrThrow raises SQLException on a constraint violation instead of quietly
			// returning -1 as insert does; both outcomes are still mapped to false below.
			result = sqliteDB.insertOrThrow("kica_authenticatortbl", null, contentValues);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (result == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Stores each certificate under its array position as seq, so getAttestationCerts, which
	 * orders by seq, returns them in the order given. It stops at the first failed row and leaves
	 * any earlier rows in place, unless the caller's transaction is rolled back. An empty array
	 * writes nothing and returns true.
	 */
	private boolean insertAttestationCerts(SQLiteDatabase sqliteDB, byte[] aaid,
			byte[][] attestationCerts) {
		ContentValues contentValues = null;
		long result = 0;
		for (int i = 0; i < attestationCerts.length; i++) {
			contentValues = new ContentValues();
			contentValues.put("aaid", aaid);
			contentValues.put("seq", i);
			contentValues.put("cert", attestationCerts[i]);
			try {
				// The (aaid, seq) primary key rejects a second certificate set for the same aaid,
				// and the foreign key rejects an aaid that has no authenticator row.
				result = sqliteDB.insertOrThrow("kica_certtble", null, contentValues);
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if (result == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes one kica_pngtbl row for each descriptor, with seq set to the descriptor's array
	 * position, and then that descriptor's palette entries under the same (aaid, seq). For
	 * example, two descriptors with 3 and 0 palette entries give PNG rows seq 0 and 1 and three
	 * palette rows with seq 0.
	 */
	private boolean insertPNGs(SQLiteDatabase sqliteDB, byte[] aaid,
			DisplayPNGCharacteristicsDescriptor[] pngDescriptors) {
		ContentValues contentValues = null;
		long result = 0;
		for (int seq = 0; seq < pngDescriptors.length; seq++) {
			contentValues = new ContentValues();
			contentValues.put("aaid", aaid);
			contentValues.put("seq", seq);
			contentValues.put("width", pngDescriptors[seq].getWidth());
			contentValues.put("height", pngDescriptors[seq].getHeight());
			// Like the other single-byte fields, the PNG header bytes are stored as one-byte
			// blobs, and getPNGs reads them back from index 0.
			contentValues.put("bitdepth", new byte[]{pngDescriptors[seq].getBitDepth()});
			contentValues.put("colortype", new byte[]{pngDescriptors[seq].getColorType()});
			contentValues.put("compression",
					new byte[]{pngDescriptors[seq].getCompression()});
			contentValues.put("filter", new byte[]{pngDescriptors[seq].getFilter()});
			contentValues.put("interlace", new byte[]{pngDescriptors[seq].getInterlace()});

			try {
				result = sqliteDB.insertOrThrow("kica_pngtbl", null, contentValues);
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if (result == -1) {
				return false;
			}

			// The PNG row has to exist before its palette rows, because kica_pallettetbl has a
			// composite foreign key on (aaid, seq). A null palette array simply skips this step.
			RgbPaletteEntry[] palletes = pngDescriptors[seq].getPallettes();
			if (palletes != null) {
				for (int i = 0; i < palletes.length; i++) {
					contentValues = new ContentValues();
					contentValues.put("aaid", aaid);
					contentValues.put("seq", seq);
					contentValues.put("r", palletes[i].getRed());
					contentValues.put("g", palletes[i].getGreen());
					contentValues.put("b", palletes[i].getBlue());

					try {
						result = sqliteDB.insertOrThrow("kica_pallettetbl", null, contentValues);
					} catch (SQLException e) {
						e.printStackTrace();
						return false;
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					if (result == -1) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Begins a transaction on the shared connection. Pair it with endTransaction in a finally
	 * block, and call setTransactionSuccessful first only if every step worked; otherwise the
	 * writes are rolled back.
	 */
	public void beginTransaction() {
		m_db.beginTransaction();
	}

	/**
	 * Clears the singleton only if it still points to this object, so the next getInstance opens a
	 * new connection instead of returning a closed one.
	 */
	@Override
	public void close() {
		synchronized (AuthDBHelper.class) {
			if (dbHelper == this)
				dbHelper = null;
		}
		m_db.close();
	}

	/**
	 * Matches the BLOB key with a hex blob literal, and the foreign key cascades also remove that
	 * authenticator's certificates, PNGs, palettes and key infos. The count of deleted rows is
	 * ignored, so an aaid with no row still returns true; false means only that an exception was
	 * thrown.
	 */
	public boolean deleteAuthenticator(byte[] aaid) {
		boolean returnCode = false;
		try {
			String where = "aaid = x'" + ByteHelper.byteArrayToHexString(aaid) + "'";
			m_db.delete("kica_authenticatortbl", where, null);
			returnCode = true;
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = false;
		}
		return returnCode;
	}

	/**
	 * Removes the single key entry for this (aaid, keyid) pair. Either argument being null returns
	 * false before any query runs. As with deleteAuthenticator, it returns true even when nothing
	 * matched.
	 */
	public boolean deleteKeyInfo(byte[] aaid, byte[] keyId) {
		boolean returnCode = false;
		if (aaid == null) {
			Logger2.debug("FIDO_AUTH", "deleteKeyInfo : aaid가 null임");
			return returnCode; // initialized as false. If not changed, it returns fail.
		}
		if (keyId == null) {
			Logger2.debug("FIDO_AUTH", "deleteKeyInfo : keyId가 null임");
			return returnCode;
		}
		try {
			String where = "aaid = x'" + ByteHelper.byteArrayToHexString(aaid) + "' and keyid = x'"
					+ ByteHelper.byteArrayToHexString(keyId) + "'";
			m_db.delete("kica_keyinfotbl", where, null);
			returnCode = true;
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = false;
		}
		return returnCode;
	}

	/**
	 * Ends the current transaction; the writes are committed only if setTransactionSuccessful was
	 * called since beginTransaction.
	 */
	public void endTransaction() {
		m_db.endTransaction();
	}

	/**
	 * Returns every stored authenticator ordered by aaid. When there are none, or the query fails,
	 * it returns null rather than an empty array, so callers have to null-check.
	 */
	public AuthenticatorRecord[] getAllAuthenticators() {
		AuthenticatorRecord[] authenticatorRecords = null;
		Cursor cursor = null;
		try {
			cursor = m_db.query("kica_authenticatortbl", null, null, null, null, null, "aaid");
			int count = cursor.getCount();
			if (count > 0) {
				ArrayList<AuthenticatorRecord> authenticatorList = new ArrayList<AuthenticatorRecord>();
				// With count above zero, moveToFirst is sure to succeed, so the do-while reads at
				// least one row and stops when moveToNext runs past the last one.
				cursor.moveToFirst();
				do {
					authenticatorList.add(getAuthenticator(cursor));
				} while (cursor.moveToNext());
				authenticatorRecords = authenticatorList
						.toArray(new AuthenticatorRecord[count]);
			} else {
				Logger2.debug("FIDO_AUTH", "getAllAuthenticators : No authenticators");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return authenticatorRecords;
	}

	/**
	 * Returns the certificates for an aaid in seq order, the same order insertAttestationCerts
	 * stored them in. It returns null for a null aaid, for no rows (for example a surrogate-only
	 * authenticator) and on a query error.
	 */
	public byte[][] getAttestationCerts(byte[] aaid) {
		if (aaid == null) {
			Logger2.debug("FIDO_AUTH", "getAttestationCerts : aaid가 null임");
			return null;
		}
		byte[][] attestationCerts = null;
		Cursor cursor = null;
		try {
			String where = "aaid = x'" + ByteHelper.byteArrayToHexString(aaid) + "'";
			cursor = m_db.query("kica_certtble", null, where, null, null, null, "seq");
			int count = cursor.getCount();
			if (count > 0) {
				attestationCerts = new byte[count][];
				cursor.moveToFirst();
				int i = 0;
				do {
					int index = cursor.getColumnIndex("cert");
					attestationCerts[i] = cursor.getBlob(index);
					i++;
				} while (cursor.moveToNext());
			} else {
				Logger2.debug("FIDO_AUTH",
						"getAttestationCerts : " + ByteHelper.byteArrayToHexString(aaid) + " 인증장치가 없음");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return attestationCerts;
	}

	/**
	 * Reads the configuration table, which onCreate seeds with one row. A result is built only
	 * when exactly one row exists; zero rows, several rows or an error all return null.
	 */
	public AuthConfig getAuthConfig() {
		AuthConfig authConfig = null;
		Cursor cursor = null;
		try {
			cursor = m_db.query("kica_configtble", null, null, null, null, null, null);
			if (cursor.getCount() == 1) {
				authConfig = new AuthConfig();
				cursor.moveToFirst();
				int index = cursor.getColumnIndex("userverify");
				authConfig.setUserVerify(cursor.getInt(index));
				index = cursor.getColumnIndex("tokenlifetime");
				authConfig.setTokenLifeTime(cursor.getInt(index));
				index = cursor.getColumnIndex("passcode");
				authConfig.setPassCode(cursor.getBlob(index));
				index = cursor.getColumnIndex("tokencreationtime");
				authConfig.setTokenCreationTime(cursor.getLong(index));
				index = cursor.getColumnIndex("tokenvalue");
				authConfig.setTokenValue(cursor.getBlob(index));
			} else {
				Logger2.debug("FIDO_AUTH", "getAuthConfig : authconfig 정보가 없음");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return authConfig;
	}

	/**
	 * Finds an authenticator by its one-byte index. The index is hex-encoded into a blob literal
	 * because the column holds one-byte blobs, so index 5 is matched as a one-byte blob and not as
	 * the integer 5. It returns null unless exactly one row matches, so two authenticators sharing
	 * an index both go unfound.
	 */
	public AuthenticatorRecord getAuthenticator(byte authenticatorIndex) {
		AuthenticatorRecord authenticatorRecord = null;
		Cursor cursor = null;
		try {
			String where = "authenticatorindex = x'"
					+ ByteHelper.byteArrayToHexString(new byte[]{authenticatorIndex}) + "'";
			cursor = m_db.query("kica_authenticatortbl", null, where, null, null, null, null);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				authenticatorRecord = getAuthenticator(cursor);
			} else {
				Logger2.debug("FIDO_AUTH",
						"getAuthenticator : " + authenticatorIndex + "인덱스 인증장치가 조회되지 않음");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return authenticatorRecord;
	}

	/**
	 * Looks up by the aaid primary key, so at most one row can match. Returns null for a null
	 * aaid, for a missing row or on error, without logging.
	 */
	public AuthenticatorRecord getAuthenticator(
			byte[] aaid) {
		if (aaid == null)
			return null;
		AuthenticatorRecord authenticatorRecord = null;
		Cursor cursor = null;
		try {
			String where = "aaid = x'" + ByteHelper.byteArrayToHexString(aaid) + "'";
			cursor = m_db.query("kica_authenticatortbl", null, where, null, null, null, null);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				authenticatorRecord = getAuthenticator(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return authenticatorRecord;
	}

	/**
	 * Loads the access token and sign counter stored for this (aaid, keyid) pair. The aaid and
	 * keyId in the result are the caller's arguments, not values read from the row.
	 */
	public KeyInfo getKeyInfo(byte[] aaid, byte[] keyId) {
		if (aaid == null) {
			Logger2.debug("FIDO_AUTH", "getKeyInfo : aaid가 null임");
			return null;
		}
		if (keyId == null) {
			Logger2.debug("FIDO_AUTH", "getKeyInfo : keyId가 null임");
			return null;
		}
		KeyInfo keyInfo = null;
		Cursor cursor = null;
		try {
			String where = "aaid = x'" + ByteHelper.byteArrayToHexString(aaid)
					+ "' and keyid = x'"
					+ ByteHelper.byteArrayToHexString(keyId) + "'";
			cursor = m_db.query("kica_keyinfotbl", null, where, null, null, null, null);
			int count = cursor.getCount();
			if (count == 1) {
				keyInfo = new KeyInfo();
				cursor.moveToFirst();
				keyInfo.setAAID(aaid);
				keyInfo.setKeyId(keyId);
				int index = cursor.getColumnIndex("khaccesstoken");
				keyInfo.setKHAccessToken(cursor.getBlob(index));
				index = cursor.getColumnIndex("signcounter");
				keyInfo.setSignCounter(cursor.getInt(index));
			} else if (count == 0) {
				Logger2.warn("FIDO_AUTH","getKeyInfo에서 지정한 KeyID 데이터가 없기 때문에 (byte)0x07, (byte)0x02 특수 값으로 전달");
				keyInfo = new KeyInfo();
				keyInfo.setKeyId(new byte[]{(byte)0x07, (byte)0x02});
			} else {
				Logger2.debug("FIDO_AUTH",
						"getKeyInfo :  AAID ("+ ByteHelper.byteArrayToHexString(aaid) + "), KeyId ("+ ByteHelper.byteArrayToHexString(keyId) +")에 해당하는 KeyInfo가 없거나 또는 2개 이상임");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return keyInfo;
	}

	/**
	 * Unlike most of the getters here, a null aaid or any database error throws AuthException
	 * instead of returning null. No PNG rows still returns null. Rows come back in seq order, and
	 * each seq can be passed to getPallettes.
	 */
	public PngInfo[] getPNGs(byte[] aaid) throws AuthException {
		if (aaid == null) {
			Logger2.debug("FIDO_AUTH", "getPNGs : aaid가 null임");
			throw new AuthException("aaid가 null임");
		}
		PngInfo[] pngInfos = null;
		Cursor cursor = null;
		try {
			String where = "aaid = x'" + ByteHelper.byteArrayToHexString(aaid) + "'";
			cursor = m_db.query("kica_pngtbl", null, where, null, null, null, "seq");
			int count = cursor.getCount();
			if (count > 0) {
				pngInfos = new PngInfo[count];
				cursor.moveToFirst();
				int i = 0;
				do {
					PngInfo pngInfo = new PngInfo();
					pngInfo.setAAID(aaid);
					int index = cursor.getColumnIndex("seq");
					pngInfo.setSeq(cursor.getInt(index));
					index = cursor.getColumnIndex("width");
					pngInfo.setWidth(cursor.getInt(index));
					index = cursor.getColumnIndex("height");
					pngInfo.setHeight(cursor.getInt(index));
					index = cursor.getColumnIndex("bitdepth");
					pngInfo.setBitDepth(cursor.getBlob(index)[0]);
					index = cursor.getColumnIndex("colortype");
					pngInfo.setColorType(cursor.getBlob(index)[0]);
					index = cursor.getColumnIndex("compression");
					pngInfo.setCompression(cursor.getBlob(index)[0]);
					index = cursor.getColumnIndex("filter");
					pngInfo.setFilter(cursor.getBlob(index)[0]);
					index = cursor.getColumnIndex("interlace");
					pngInfo.setInterlace(cursor.getBlob(index)[0]);
					pngInfos[i] = pngInfo;
					i++;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("에러가 발생함");
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return pngInfos;
	}

	/**
	 * Returns the palette entries stored for one PNG descriptor, identified by aaid and the
	 * descriptor's seq. The filter fixes seq, so ordering by seq leaves the rows in whatever order
	 * SQLite returns them. It throws AuthException for a null aaid or a query error, and returns
	 * null when the descriptor has no palette.
	 */
	public PaletteInfo[] getPallettes(byte[] aaid, int seq) throws AuthException {
		if (aaid == null) {
			Logger2.debug("FIDO_AUTH", "getPallettes : aaid가 null임");
			throw new AuthException("aaid가 null임");
		}
		PaletteInfo[] paletteInfos = null;
		Cursor cursor = null;
		try {
			String where = "aaid = x'" + ByteHelper.byteArrayToHexString(aaid) + "' and seq = "
					+ seq;
			cursor = m_db.query("kica_pallettetbl", null, where, null, null, null, "seq");
			int count = cursor.getCount();
			if (count > 0) {
				paletteInfos = new PaletteInfo[count];
				cursor.moveToFirst();
				int i = 0;
				do {
					PaletteInfo paletteInfo = new PaletteInfo();
					paletteInfo.setAAID(aaid);
					int index = cursor.getColumnIndex("seq");
					paletteInfo.setSeq(cursor.getInt(index));
					index = cursor.getColumnIndex("r");
					paletteInfo.setRed(cursor.getShort(index));
					index = cursor.getColumnIndex("g");
					paletteInfo.setGreen(cursor.getShort(index));
					index = cursor.getColumnIndex("b");
					paletteInfo.setBlue(cursor.getShort(index));
					paletteInfos[i] = paletteInfo;
					i++;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("에러가 발생함");
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return paletteInfos;
	}

	/**
	 * Registers an authenticator in a fixed order: it builds the record, inserts the parent row,
	 * then the certificates, then the PNGs and palettes. The parent has to come first because of
	 * the foreign keys. A later failure returns false but leaves earlier rows written, so
	 * all-or-nothing needs an enclosing transaction.
	 */
	public boolean insertAuthenticatorInfo(
			MetadataStatement metadataStatement, byte[] attestPrivKey, byte[][] attestationCerts,
			byte[] wrapKey, short authenticatorType, byte maxKeyHandles, short userVerification) {
		AuthenticatorRecord authenticator = createAuthenticator(metadataStatement, attestPrivKey,
				wrapKey, authenticatorType, maxKeyHandles, userVerification);
		if(authenticator == null)
			return false;

		if (insertAuthenticator(m_db, authenticator) == false)
			return false;

		byte[] authenticatorAAID = authenticator.getAAID();

		// Certificates are required only for full attestation. A surrogate-only authenticator
		// stores none, and any certificates passed with it are ignored.
		if (authenticator.isAttestationFull()) {
			if (attestationCerts == null) {
				return false;
			} else {
				if ( insertAttestationCerts(m_db, authenticatorAAID, attestationCerts) == false )
					return false;
			}
		}

		// A missing PNG characteristics list is allowed and just stores no PNG rows.
		if (metadataStatement.getTcDisplayPNGCharacteristics() != null) {
			if (insertPNGs(m_db, authenticatorAAID, metadataStatement.getTcDisplayPNGCharacteristics()) == false)
				return false;
		}

		return true;
	}

	/**
	 * Adds a new key entry. It fails with false on a duplicate (aaid, keyid) or, because foreign
	 * keys are on, when no authenticator has that aaid. Use updateKeyInfo to change an entry that
	 * already exists.
	 */
	public boolean insertKeyInfo(KeyInfo keyInfo) {
		boolean returnCode = true;
		long result = 0;
		ContentValues contentValues = new ContentValues();
		contentValues.put("aaid", keyInfo.getAAID());
		contentValues.put("keyid", keyInfo.getKeyId());
		contentValues.put("khaccesstoken", keyInfo.getKHAccessToken());
		contentValues.put("signcounter", keyInfo.getSignCounter());
		try {
			result = m_db.insertOrThrow("kica_keyinfotbl", null, contentValues);
		} catch (SQLException e) {
			e.printStackTrace();
			returnCode = false;
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = false;
		}
		if (result == -1)
			returnCode = false;
		return returnCode;
	}

	/**
	 * Starts from true, so only a query that runs and finds zero rows reports false; a query error
	 * is reported as an existing key.
	 */
	public boolean isKeyIdAlreadlyExist(byte[] aaid, byte[] keyId) {
		boolean isAlreadyExist = true; // 기본적으로 true값으로 초기화한다.
		Cursor cursor = null;
		try {
			String where = "aaid = x'" + ByteHelper.byteArrayToHexString(aaid)
					+ "' and keyid = x'"
					+ ByteHelper.byteArrayToHexString(keyId) + "'";
			cursor = m_db.query("kica_keyinfotbl", null, where, null, null, null, null);
			int count = cursor.getCount();
			if (count == 0) {
				isAlreadyExist = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return isAlreadyExist;
	}

	/**
	 * Called by the framework only when the database file doesn't exist yet, so these schema
	 * changes never reach installs that already have the file unless DB_VERSION is raised.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger2.info("FIDO_AUTH", "SW Auth DB onCreate");
		db.execSQL("CREATE TABLE kica_authenticatortbl ( aaid BLOB(9) NOT NULL, "
				+ "attestprivkey BLOB, wrapkey BLOB NOT NULL, regcounter INTEGER NOT NULL, "
				+ "authenticatorindex BLOB(1), authenticatorversion SHORT NOT NULL, "
				+ "authenticatortype SHORT NOT NULL, maxkeyhandles BLOB(1) NOT NULL, "
				+ "userverification INTEGER NOT NULL, keyprotection SHORT NOT NULL, "
				+ "matcherprotection SHORT NOT NULL, tcdisplay SHORT NOT NULL, "
				+ "authenticationalg SHORT NOT NULL, publickeyalg SHORT NOT NULL, "
				+ "contenttype BLOB NOT NULL, attestfull INTEGER NOT NULL DEFAULT 0, "
				+ "attestsurrogate INTEGER NOT NULL DEFAULT 0, "
				+ "CONSTRAINT sqlite_autoindex_authenticatortbl_1 PRIMARY KEY (aaid));");
		// Each child table names kica_authenticatortbl(aaid) with ON DELETE CASCADE, which is why
		// deleting an authenticator clears its dependent rows.
		db.execSQL("CREATE TABLE kica_certtble ( aaid BLOB(9) NOT NULL "
				+ "CONSTRAINT aaid_foreignkey REFERENCES kica_authenticatortbl(aaid) "
				+ "ON DELETE CASCADE," + "seq INTEGER NOT NULL, cert BLOB NOT NULL, "
				+ "CONSTRAINT sqlite_autoindex_certtbl_1 PRIMARY KEY (aaid, seq));");
		db.execSQL("CREATE TABLE kica_pngtbl ( aaid BLOB(9) NOT NULL "
				+ "CONSTRAINT aaid_foreignkey REFERENCES kica_authenticatortbl(aaid) "
				+ "ON DELETE CASCADE," + "seq INTEGER NOT NULL, width INTEGER NOT NULL, "
				+ "height INTEGER NOT NULL, bitdepth BLOB(1) NOT NULL, "
				+ "colortype BLOB(1) NOT NULL, compression BLOB(1) NOT NULL, "
				+ "filter BLOB(1) NOT NULL, interlace BLOB(1) NOT NULL, "
				+ "CONSTRAINT sqlite_autoindex_pngtbl_1 PRIMARY KEY (aaid, seq));");
		// Palette rows have no primary key, so duplicate entries are allowed. They cascade from
		// kica_pngtbl through the composite (aaid, seq) key rather than straight from the
		// authenticator table.
		db.execSQL("CREATE TABLE kica_pallettetbl ( aaid BLOB(9) NOT NULL, seq INTEGER NOT NULL, "
				+ "r SHORT NOT NULL, g SHORT NOT NULL, b SHORT NOT NULL, "
				+ "CONSTRAINT aaid_seq_foreignkey FOREIGN KEY(aaid, seq) "
				+ "REFERENCES kica_pngtbl(aaid, seq) " + "ON DELETE CASCADE);");
		db.execSQL("CREATE TABLE kica_keyinfotbl ( aaid BLOB(9) NOT NULL "
				+ "CONSTRAINT aaid_foreignkey REFERENCES kica_authenticatortbl(aaid) "
				+ "ON DELETE CASCADE,"
				+ "keyid BLOB NOT NULL, khaccesstoken BLOB, signcounter INTEGER NOT NULL, "
				+ "CONSTRAINT sqlite_autoindex_signcountertbl_1 PRIMARY KEY (aaid, keyid));");
		// The configuration table has no key and is meant to hold exactly one row, which
		// getAuthConfig and the update methods depend on.
		db.execSQL("CREATE TABLE kica_configtble (userverify INTEGER, tokenlifetime INTEGER, "
				+ "passcode BLOB, tokencreationtime INTEGER, tokenvalue BLOB);");

		// 기본 설정 정보를 저장한다.
		db.execSQL(DefaultConfigSeed.buildInsertSql());

	}

	/**
	 * Drops every table and rebuilds the schema, so all stored authenticators, keys and
	 * configuration are lost on any version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS kica_authenticatortbl");
		db.execSQL("DROP TABLE IF EXISTS kica_certtble");
		db.execSQL("DROP TABLE IF EXISTS kica_pngtbl");
		db.execSQL("DROP TABLE IF EXISTS kica_pallettetbl");
		db.execSQL("DROP TABLE IF EXISTS kica_keyinfotbl");
		db.execSQL("DROP TABLE IF EXISTS kica_configtble");
		onCreate(db);
	}

	/**
	 * Marks the current transaction for commit; this has effect only when the next endTransaction
	 * runs.
	 */
	public void setTransactionSuccessful() {
		m_db.setTransactionSuccessful();
	}

	/**
	 * Overwrites every configuration column. With no where clause it touches every row, and it
	 * reports success only when exactly one row changed, which matches the single seeded row.
	 */
	public boolean updateAuthConfig(AuthConfig authConfig) {
		boolean returnCode = false;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("userverify", authConfig.getUserVerify());
			contentValues.put("tokenlifetime", authConfig.getTokenLifeTime());
			contentValues.put("passcode", authConfig.getPassCode());
			contentValues.put("tokencreationtime", authConfig.getTokenCreationTime());
			contentValues.put("tokenvalue", authConfig.getTokenValue());

			int updateResult = m_db.update("kica_configtble", contentValues, null, null);
			if (updateResult == 1)
				returnCode = true;
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = false;
		}
		return returnCode;
	}

	/**
	 * Sets the one-byte index used by getAuthenticator(byte); true only when exactly one
	 * authenticator row with this aaid was updated.
	 */
	public boolean updateAuthenticatorIndex(byte[] aaid, byte authenticatorIndex) {
		boolean returnCode = false;
		String where = "aaid = x'" + ByteHelper.byteArrayToHexString(aaid) + "'";
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("authenticatorindex", new byte[]{authenticatorIndex});
			int updateResult = m_db.update("kica_authenticatortbl", contentValues, where, null);
			if (updateResult == 1)
				returnCode = true;
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = false;
		}
		return returnCode;
	}

	/**
	 * The aaid and keyid written are the same values used in the where clause, so in effect only
	 * the token and sign counter change. A missing entry gives 0 rows updated and false; it is not
	 * inserted.
	 */
	public boolean updateKeyInfo(KeyInfo keyInfo) {
		boolean returnCode = false;

		String where = "aaid = x'" + ByteHelper.byteArrayToHexString(keyInfo.getAAID())
				+ "' and keyid = x'"
				+ ByteHelper.byteArrayToHexString(keyInfo.getKeyId()) + "'";
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("aaid", keyInfo.getAAID());
			contentValues.put("keyid", keyInfo.getKeyId());
			contentValues.put("khaccesstoken", keyInfo.getKHAccessToken());
			contentValues.put("signcounter", keyInfo.getSignCounter());
			int updateResult = m_db.update("kica_keyinfotbl", contentValues, where, null);
			if (updateResult == 1)
				returnCode = true;
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = false;
		}
		return returnCode;
	}

	/**
	 * Replaces the stored registration counter with the given value; it doesn't add to it. True
	 * only when exactly one row matched the aaid.
	 */
	public boolean updateRegCounter(byte[] aaid, int counter) {
		boolean returnCode = false;
		String where = "aaid = x'" + ByteHelper.byteArrayToHexString(aaid) + "'";
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("regcounter", counter);
			int updateResult = m_db.update("kica_authenticatortbl", contentValues, where, null);
			if (updateResult == 1)
				returnCode = true;
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = false;
		}
		return returnCode;
	}

	/**
	 * Changes only the token lifetime column of the single configuration row, leaving the other
	 * config columns untouched.
	 */
	public boolean updateTokenLifeTime(int tokenLifeTime) {
		boolean returnCode = false;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("tokenlifetime", tokenLifeTime);
			int updateResult = m_db.update("kica_configtble", contentValues, null, null);
			if (updateResult == 1)
				returnCode = true;
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = false;
		}
		return returnCode;
	}

	/**
	 * Stores the flag as 1 or 0, the form getAuthConfig reads back as an int.
	 */
	public boolean updateUserVerify(boolean userVerify) {
		boolean returnCode = false;
		try {
			ContentValues contentValues = new ContentValues();
			if (userVerify == true) {
				contentValues.put("userverify", 1);
			} else {
				contentValues.put("userverify", 0);
			}
			int updateResult = m_db.update("kica_configtble", contentValues, null, null);
			if (updateResult == 1)
				returnCode = true;
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = false;
		}
		return returnCode;
	}

	/**
	 * Exposes the database file name so other code can refer to the same file without keeping a
	 * copy of the string.
	 */
	public static String getDBName() {
		return DB_NAME;
	}

}
