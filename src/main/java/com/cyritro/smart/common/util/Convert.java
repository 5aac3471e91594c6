/*
 * Groups static helpers for pixels, hex bytes, random keys and dates. The conversions are
 * delegated to UIUtil and AES256Cipher, and ComDate formats and parses dates in the Korean locale.
 */
package com.cyritro.smart.common.util;

import android.content.Context;

import com.cyritro.smart.common.crypto.AES256Cipher;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 변환 유틸
 */
public final class Convert {

	private static final String[] DAY_OF_WEEK = {"일", "월", "화", "수", "목", "금", "토"};

	private Convert() {
	}

	public static int getDipToPixel(Context context, float dips) {
		return UIUtil.dipToPixel(context, dips);
	}

	/**
	 * 16진수 문자열을 byte 배열로 변환 ("0a1b" -> {0x0a, 0x1b})
	 */
	public static byte[] toByteArray(String hex) {
		return AES256Cipher.hexToByteArray(hex);
	}

	/**
	 * 16 바이트 난수의 16진수 문자열 (보안키패드/인증서 암호화 키)
	 */
	public static String getRandomKey() {
		// A new SecureRandom fills 16 bytes, and AES256Cipher turns them into hex text.
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return AES256Cipher.byteArrayToHex(key);
	}

	/**
	 * 날짜 유틸
	 */
	public static final class ComDate {

		private ComDate() {
		}

		/**
		 * @return yyyyMMdd
		 */
		public static String today() {
			// A new formatter per call means none is shared between threads, since
			// SimpleDateFormat is not thread-safe. The result follows the device's default time
			// zone.
			return new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
		}

		/**
		 * @return yyyyMMddHHmmss
		 */
		public static String currDateTime() {
			return new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
		}

		/**
		 * @param yyyymmdd 날짜
		 * @return 요일 ("일" ~ "토"), 날짜 형식이 틀리면 ""
		 */
		public static String dayOfWeek(String yyyymmdd) {
			try {
				Calendar cal = Calendar.getInstance(Locale.KOREA);
				cal.setTime(new SimpleDateFormat("yyyyMMdd", Locale.KOREA).parse(yyyymmdd));
				// Calendar numbers Sunday 1 through Saturday 7. Subtracting 1 gives index 0 to 6,
				// so 1 maps to "일" and 7 to "토".
				return DAY_OF_WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1];
			} catch (ParseException e) {
				return "";
			}
		}
	}
}
