/*
 * Builds a binary registration code from an app ID and the app's version. Each value becomes a
 * tag-length-value entity, and init joins one leading version byte, the app ID entity and then the
 * version entity in that order. The constructor reads the package's PackageInfo and lets non-null
 * versionName and versionCode arguments override its fields. It then formats the version as
 * name(code) and builds the byte array once, and getCode returns that same array.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * 등록 코드 클래스.</br>
 */
public final class RegistrationCode {
	private static final String FMT_APPVERSION = "%s(%d)";

	static final byte VERSION_CODE = 0x01;
	static final byte TAG_APPID = 0x01;
	static final byte TAG_APPVERSION = 0x02;

	private Context context;
	private String versionName;
	private String allId;
	private String versionCode;

	private String registrationCode = null;
	private byte[] byteCode = null;

	private final RegistrationEntity APP_ID_ENTITY;
	private final RegistrationEntity APPVERSION_ENTITY;

	RegistrationCode(Context context, String versionName, String versionCode, String allId) throws PackageManager.NameNotFoundException {
		this.context = context;
		this.versionName = versionName;
		this.versionCode = versionCode;
		PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);

		if (versionName != null) {
			pInfo.versionName = versionName;
		}
		if (versionCode != null) {
			// versionCode must parse as a decimal int, or Integer.parseInt throws
			// NumberFormatException out of the constructor.
			pInfo.versionCode = Integer.parseInt(versionCode);
		}
		APP_ID_ENTITY = RegistrationEntity.of(TAG_APPID, allId);
		// With versionName 1.2 and versionCode 7 this formats to 1.2(7); Locale.ENGLISH keeps the
		// %d digits in ASCII whatever the device locale.
		APPVERSION_ENTITY = RegistrationEntity.of(TAG_APPVERSION,
				String.format(Locale.ENGLISH, FMT_APPVERSION, pInfo.versionName, pInfo.versionCode));
		init();
	}

	private void init() {
		// 버전 바이트(1) + 앱 ID 엔티티 + 앱 버전 엔티티
		ByteBuffer byteBuffer = ByteBuffer
				.allocate(APP_ID_ENTITY.len() + 1 + APPVERSION_ENTITY.len());

		byteBuffer.put((byte) 0x01);
		byteBuffer.put(APP_ID_ENTITY.toByteArray());
		byteBuffer.put(APPVERSION_ENTITY.toByteArray());
		byteCode = byteBuffer.array();
	}

	protected final byte[] getCode() {
		return byteCode;
	}

	/**
	 * Holds one encoded entity: a tag byte, a length byte, then the UTF-8 bytes of the value.
	 */
	static class RegistrationEntity {
		byte[] byteData = null;

		private RegistrationEntity(byte tag, String val) {
			try {
				init(tag, val);
			} catch (IOException e) {
			}
		}

		private void init(byte tag, String val) throws IOException {
			ByteArrayOutputStream byteArrayOutputStream = null;

			try {
				byteArrayOutputStream = new ByteArrayOutputStream();
				byteArrayOutputStream.write(tag);
				// The length is the string's length in chars. Values longer than 255 encode as 0,
				// and a 0 length writes no payload, so such an entity is only the tag followed by
				// 0.
				byte intToByte = intToByte(val.length());
				byteArrayOutputStream.write(intToByte);
				if (intToByte != 0x00) {
					byteArrayOutputStream.write(val.getBytes("UTF8"));
				}
				byteData = byteArrayOutputStream.toByteArray();
			} catch (IOException e) {
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
			}
		}

		private byte intToByte(int val) {
			if (val > 255)
				return (byte) 0;
			return (byte) val;
		}

		static final RegistrationEntity of(byte tag, String val) {
			return new RegistrationEntity(tag, val);
		}

		int len() {
			return byteData.length;
		}

		byte[] toByteArray() {
			return byteData;
		}
	}
}
