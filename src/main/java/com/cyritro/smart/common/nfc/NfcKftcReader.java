/*
 * Reads account, card-serial, random-challenge, key-version and enciphered-password data from a
 * card by sending fixed command byte arrays through NfcAdapterReader.processTag, always with
 * SELECT as the first command. Each getter sends one command after SELECT and turns the response
 * into a hex string or a map of strings. getIcCardData calls the getters in a fixed order (key
 * version, CSN, encipher, then one account read per index) and gathers their results into one map.
 * GET_STRING_ACCOUNT is instance state that getAccountNumber changes on every call.
 */
package com.cyritro.smart.common.nfc;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

public class NfcKftcReader{
	private static final String TAG = "NfcKftcReader";
	/**
	 * Each status pairs an 8-bit mask with the code placed in key_account_status; every mask
	 * clears exactly one bit of 11111111 (255).
	 */
	public static final String[] STATUS_ALL_OK	= { "11111111", "9999" };
	public static final String[] STATUS_NORMAL	= { "11111110", "0000" };
	public static final String[] STATUS_DISCARD	= { "11111101", "E001" };
	public static final String[] STATUS_STOPED	= { "11111011", "E002" };
	public static final String[] STATUS_TRANSFER = { "11110111", "E003" };
	public static final String[] STATUS_ECASH = { "11101111", "E004" };
	private byte[] SELECT                       = new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xD4, 0x10, 0x65, 0x09, (byte) 0x90, 0x00, 0x10 };
	private byte[] GET_STRING_ACCOUNT           = new byte[] { 0x00, (byte) 0xB2, 0x01, 0x14, 0x40 };     // 계좌번호 조회 커맨드
	private byte[] GET_STRING_CSN               = new byte[] { 0x00, (byte) 0xCA, 0x01, 0x11, 0x08 };
	private byte[] GET_STRING_CARD_RANDOM       = new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x10 };
	
	byte[] ENCIPHER_HEADER = new byte[] { (byte) 0x90, (byte) 0xe4, 0x00, (byte) 0x81, 0x14 };     
	byte ENCIPHER_FOOTER = (byte) 0x40;
	/**
	 * Values written into byte 2 of GET_STRING_ACCOUNT, picked by account index 0 to 4; its length
	 * is also the default account count in getIcCardData.
	 */
	private byte[] GET_STRING_P1 = { 0x01, 0x02, 0x03, 0x04, 0x05 };

	public NfcKftcReader() {
	}

	/***
	 * 카드에서 계좌번호와 계좌상태를 읽는다.
	 * @param adapterReader
	 * @param i
	 * @param index 계좌 순번
	 * @throws NfcException
	 */
	public HashMap<String, String> getAccountNumber(NfcAdapterReader adapterReader, Intent i, int index) throws NfcException {
		debug("[getAccountNumber]--------------------------------------------------------------------------------------------------");
		HashMap<String, String> ret = new HashMap<String, String>();
		// Changes the shared command array in place, so every call must set this byte before
		// sending; an index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		GET_STRING_ACCOUNT[2] = GET_STRING_P1[index];
		byte[] bData = adapterReader.processTag(i, SELECT, GET_STRING_ACCOUNT);
		if (bData != null) {
			debug("[bData length][" + bData.length + "]");

			// The response must be at least 59 bytes long, or reading bData[57] and bData[58]
			// throws ArrayIndexOutOfBoundsException.
			byte tmp = bData[2];
			byte s_idx = bData[57];
			byte t_len = bData[58];
			byte n_idx = 14;
			int i_al_ok = Integer.parseInt(STATUS_ALL_OK[0], 2);

			debug("[계좌상태표시][" + tmp + "]");
			debug("[계좌시작위치][" + s_idx + "]");
			debug("[계좌자리수][" + t_len + "]");
			debug("[계좌기준위치][" + n_idx + "]");
			debug("[기본상태값][" + i_al_ok + "]");

			String rtnStatus = "";
			String rtnAccount = "";
			// A branch matches when its mask OR tmp gives 255, that is, when tmp has the bit that
			// mask clears; e.g. tmp 0x03 gives 254|3=255, so "0000". Tmp 0x02 fails here but
			// matches the next branch (253|2=255), so "E001". Earlier branches win when several
			// bits are set, and rtnStatus stays empty when none matches.
			if (i_al_ok == (Integer.parseInt(STATUS_NORMAL[0], 2) | tmp)) {  // 정상
				rtnStatus += STATUS_NORMAL[1];
			} else if (i_al_ok == (Integer.parseInt(STATUS_DISCARD[0], 2) | tmp)) { // 해지
				rtnStatus += STATUS_DISCARD[1];
			} else if (i_al_ok == (Integer.parseInt(STATUS_STOPED[0], 2) | tmp)) { // 거래중지
				rtnStatus += STATUS_STOPED[1];
			} else if (i_al_ok == (Integer.parseInt(STATUS_TRANSFER[0], 2) | tmp)) {
				rtnStatus += STATUS_TRANSFER[1];
			} else if (i_al_ok == (Integer.parseInt(STATUS_ECASH[0], 2) | tmp)) {
				rtnStatus += STATUS_ECASH[1];
			}

			// A zero account length leaves the map empty, so the caller gets neither key, not even
			// the status.
			if (t_len != 0) {

				debug("[계좌상태표시][" + String.format("%8s", Integer.toBinaryString(bData[2] & 0xFF)).replace(' ', '0') + "]");
				debug("[계좌상태결과][" + rtnStatus + "]");

				String tmpRtnAccount = "";
				String tempResult = NfcCommonUtil.byteArrayToHex(bData);
				// Offsets count characters of the converted string, starting at 14 plus s_idx;
				// e.g. s_idx 2 and t_len 12 take characters 16 to 27.
				tmpRtnAccount = tempResult.substring(n_idx + s_idx, n_idx + s_idx + t_len);

				rtnAccount = tmpRtnAccount;

				String result = NfcCommonUtil.byteArrayToHex(bData);
				debug("[계좌정보Hex][" + result + "]");
				debug("[계좌번호][" + tmpRtnAccount + "]");
				ret.put("key_account_status", rtnStatus);
				ret.put("key_account_no", rtnAccount);
			}
		}
		debug("--------------------------------------------------------------------------------------------------------------------");
		return ret;
	}
	/**
	 * Returns the converted SELECT-plus-challenge response as-is, or "" when processTag returns
	 * null.
	 */
	public String getChallenge(NfcAdapterReader adapterReader, Intent i) throws NfcException {
		debug("[getChallenge]------------------------------------------------------------------------------------------------------");
		String result = "";
		byte[] bData = adapterReader.processTag(i, SELECT, GET_STRING_CARD_RANDOM);
		if (bData != null) {
			debug("[bData length][" + bData.length + "]");
			result = NfcCommonUtil.byteArrayToHex(bData);
			debug("[result][" + result + "]");
		}
		debug("--------------------------------------------------------------------------------------------------------------------");
		return result;
	}
	/**
	 * Same pattern as getChallenge, using the CSN command.
	 */
	public String getCsnNumber(NfcAdapterReader adapterReader, Intent i) throws NfcException {
		debug("[getCsnNumber]------------------------------------------------------------------------------------------------------");
		String result = "";
		byte[] bData = adapterReader.processTag(i, SELECT, GET_STRING_CSN);
		if (bData != null) {
			debug("[bData length][" + bData.length + "]");
			result = NfcCommonUtil.byteArrayToHex(bData);
			debug("[result][" + result + "]");
		}
		debug("--------------------------------------------------------------------------------------------------------------------\n\n\n");
		return result;
	}
	/**
	 * 카드에 인증값을 요청하고 응답을 앞/뒤 절반으로 나누어 돌려준다.
	 * @param adapterReader
	 * @param i
	 * @param card_random 카드랜덤
	 * @param encr_pwno 암호화된 비밀번호
	 * @throws NfcException
	 */
	public HashMap<String, String> getEncipher(NfcAdapterReader adapterReader, Intent i, String card_random, String encr_pwno) throws NfcException {
		debug("[getEncipher]-------------------------------------------------------------------------------------------------------");
		HashMap<String, String> ret = new HashMap<String, String>();
		// Null for either input skips the card exchange and returns an empty map.
		if (card_random == null || encr_pwno == null) {
		} else {
			// getBytes() uses the platform default charset, so the byte count depends on the
			// characters given.
			byte[] cardRandomBytes = card_random.getBytes();
			byte[] encryptedPasswordBytes = encr_pwno.getBytes();
			// Buffer is header, random, password, then one footer byte; e.g. 32 and 16 bytes of
			// input give 5+48+1=54 bytes.
			byte[] bData = new byte[ENCIPHER_HEADER.length + cardRandomBytes.length + encryptedPasswordBytes.length + 1];
			System.arraycopy(ENCIPHER_HEADER, 0, bData, 0, ENCIPHER_HEADER.length);
			// Overwrites the header's Lc byte (0x14) with the length of the data that follows.
			bData[4] = (byte) (cardRandomBytes.length + encryptedPasswordBytes.length);
			System.arraycopy(cardRandomBytes,   // 카드랜덤
			                 0, 
			                 bData, 
			                 ENCIPHER_HEADER.length, 
			                 cardRandomBytes.length);
			System.arraycopy(encryptedPasswordBytes,   // 암호화된 비밀번호
			                 0, 
			                 bData, 
			                 ENCIPHER_HEADER.length + cardRandomBytes.length, 
			                 encryptedPasswordBytes.length);

			bData[bData.length - 1] = ENCIPHER_FOOTER;

			bData = adapterReader.processTag(i, SELECT, bData);
			if (bData != null) {
				String result = NfcCommonUtil.byteArrayToHex(bData);
				debug("[bData  length][" + bData.length + "]");
				debug("[bData  Hex][" + result.length() + "][" + result + "]");

				// Splits the response into two equal halves; with an odd length the last byte goes
				// into neither, e.g. 33 bytes give two 16-byte halves.
				byte[] bData1 = new byte[bData.length / 2];
				System.arraycopy(bData, 0, bData1, 0, bData.length / 2);
				String result1 = NfcCommonUtil.byteArrayToHex(bData1);
				debug("[bData1 length][" + bData1.length + "]");
				debug("[bData1 Hex][" + result1.length() + "][" + result1 + "]");

				byte[] bData2 = new byte[bData.length / 2];
				System.arraycopy(bData, bData.length / 2, bData2, 0, bData.length / 2);
				String result2 = NfcCommonUtil.byteArrayToHex(bData2);
				debug("[bData2 length][" + bData2.length + "]");
				debug("[bData2 Hex][" + result2.length() + "][" + result2 + "]");
				ret.put("key_card_ranno", result1);
				ret.put("key_encr_pwno", result2);
			}
		}
		debug("--------------------------------------------------------------------------------------------------------------------");
		return ret;
	}
	/**
	 * Reads as many accounts as GET_STRING_P1 holds, which is 5.
	 */
	public HashMap<String, Object> getIcCardData(NfcAdapterReader adapterReader, Intent i, String card_random, String encr_pwno) throws NfcException {
		return getIcCardData(adapterReader, i, card_random, encr_pwno, GET_STRING_P1.length);
	}
	/**
	 * Calls run in a fixed order over the same Intent; cnt above 5 throws once getAccountNumber
	 * reaches index 5.
	 */
	public HashMap<String, Object> getIcCardData(NfcAdapterReader adapterReader, Intent i, String card_random, String encr_pwno, int cnt) throws NfcException {
		HashMap<String, Object> ret                        = new HashMap<String, Object>();
		ArrayList<HashMap<String, String>> arr_acctNoList    = new ArrayList<HashMap<String, String>>();
		String card_keyver = getKeyVersion(adapterReader, i);
		String card_csnno  = getCsnNumber(adapterReader, i);
		HashMap<String, String> card_encipher = getEncipher(adapterReader, i, card_random, encr_pwno);
		// Both values are null when getEncipher returned an empty map, and they are stored as
		// null.
		String card_ranno = card_encipher.get("key_card_ranno");
		String encr_pw_no = card_encipher.get("key_encr_pwno");
		for (int index = 0; index < cnt; index++) {
			arr_acctNoList.add(getAccountNumber(adapterReader, i, index));
		}
		ret.put("key_card_keyver",   card_keyver);
		ret.put("key_card_csnno",    card_csnno);
		ret.put("key_card_ranno",    card_ranno);
		ret.put("key_encr_pwno",     encr_pw_no);
		ret.put("key_account_info",  arr_acctNoList);
		return ret;
	}	

	/**
	 * Passes null in place of a second command, so only SELECT is given to processTag.
	 */
	public String getKeyVersion(NfcAdapterReader adapterReader, Intent i) throws NfcException {
		debug("[getKeyVersion]-----------------------------------------------------------------------------------------------------");
		String result = "";
		byte[] bData = adapterReader.processTag(i,SELECT,null);		
		if (bData != null) {
			debug("[bData length][" + bData.length + "]");
			byte[] bData2 = new byte[1];
			// 버전정보는 응답의 끝에서 7번째 바이트
			int sPos = bData.length - 7;
			int ePos = 1;
			System.arraycopy(bData, sPos, bData2, 0, ePos);
			debug("[bData2 length][" + bData2.length + "]");
			result = NfcCommonUtil.byteArrayToHex(bData2);
			debug("[result][" + result + "]");
		}
		debug("--------------------------------------------------------------------------------------------------------------------");
		return result;
	}	

	/**
	 * Empty body, so every debug message in this class is dropped.
	 */
	public void debug(String s) {
	}
}
