/*
 * Builds the authenticator's encoded GetInfo response from the stored authenticator records.
 * handleGetInfo validates the command bytes, fills API version 1 and one info entry per database
 * record, sets status 0, and encodes the response. Each entry also carries attestation types
 * picked from the record's flags, and display PNG descriptors with optional palettes read per
 * AAID. Any validation or encoding failure returns an encoded response with status 1 instead.
 */
package com.ellazo.android.exp.fido.asm;

import android.content.Context;

import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.authenticator.db.AuthenticatorRecord;
import com.ellazo.android.exp.fido.authenticator.db.PaletteInfo;
import com.ellazo.android.exp.fido.authenticator.db.PngInfo;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthConst;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;

public class GetInfoHandler {
	static {
		GetInfoHandler.class.getSimpleName();
	}
	/**
	 * Encodes a response whose only content is status 1. If that encoding also fails, the error is
	 * logged and null is returned.
	 */
	private static byte[] buildErrorResponse() {
		GetInfoCmdResp cmdResp = new GetInfoCmdResp();
		cmdResp.setStatusCode((short) 1);
		
		byte[] responseMessage = null;
		try {
			responseMessage = cmdResp.toBytes();
		} catch (AuthException e) {
			Logger2.error("KICA_AUTH", "정보조회 에러 응답 객체 인코딩에 실패함");
		}
		
		return responseMessage;
	}

	public static byte[] handleGetInfo(Context context, byte[] cmd) {
		
		Logger2.info("KICA_AUTH", "GetInfo 요청 메시지: " + ByteHelper.byteArrayToHexString(cmd));
		GetInfoCmdResp cmdResp = new GetInfoCmdResp();
		
		byte version = 1;
		AuthenticatorInfo2[] authenticatorInfos;
		
		try {
			// An invalid command returns the status-1 response at once, so no database work is
			// done.
			GetInfoCmd.validate(cmd);
		} catch (AuthException ae) {
			byte[] errResp = buildErrorResponse();
			Logger2.error("KICA_AUTH",
					"GetInfo 요청 메시지(유효한 명령어가 아닙니다): " + ByteHelper.byteArrayToHexString(errResp));
			return errResp;
		}
		
		cmdResp.setApiVersion(version);
		// May be null when no authenticator is registered; it is still set on the response before
		// encoding.
		authenticatorInfos = buildAuthenticatorInfos(context);
		cmdResp.setAuthenticatorInfo(authenticatorInfos);

		// fill status code
		cmdResp.setStatusCode((short) 0);

		byte[] responseMessage = null;
		try {
			responseMessage = cmdResp.toBytes();
		} catch (AuthException e) {
			byte[] errResp = buildErrorResponse();
			Logger2.error("KICA_AUTH",
					"GetInfo 요청 메시지(정보조회 응답 객체 인코딩에 실패함): " + ByteHelper.byteArrayToHexString(errResp));
			return errResp;
		}

		Logger2.info("KICA_AUTH",
				"GetInfo 응답 메시지(성공): " + ByteHelper.byteArrayToHexString(responseMessage));
		return responseMessage;
	}
	
	private static AuthenticatorInfo2[] buildAuthenticatorInfos(Context context) {
		AuthenticatorRecord[] records;
		AuthenticatorInfo2[] authenticatorInfos;

		// get all records
		AuthDBHelper dbHelper = AuthDBHelper.getInstance(context);
		// A null result means no authenticator is installed. The method then returns null and not
		// an empty array.
		records = dbHelper.getAllAuthenticators();

		if(records == null) {
			Logger2.error("KICA_AUTH", "인증장치가 설치되어 있지 않음");
			return null;
		}
		
		authenticatorInfos = new AuthenticatorInfo2[records.length];
		
		for (int x = 0; x < records.length; x++) {
			// fill records
			authenticatorInfos[x] = new AuthenticatorInfo2();
			AuthenticatorRecord r = records[x];
			AuthenticatorInfo2 i = authenticatorInfos[x];
			i.setAuthenticatorIndex(r.getAuthenticatorIndex());
			i.setAaid(r.getAAID());
			i.setAuthenticatorType(r.getAuthenticatorType());
			i.setMaxKeyHandles(r.getMaxKeyHandles());
			i.setUserVerification(r.getUserVerification());
			i.setKeyProtection(r.getKeyProtection());
			i.setMatcherProtection(r.getMatcherProtection());
			i.setTransactionConfirmationDisplay(r.getTCDisplay());
			i.setAuthenticationAlg(r.getAuthenticationAlg());
			i.setDisplayContentType(r.getContentType());
			i.setAssertionScheme(AuthConst.Assertion_Scheme);
			boolean isFullAuth = r.isAttestationFull();
			boolean isSurrogateAuth = r.isAttestationSurrogate();
			// When both attestation flags are set, the array holds both values, full first and
			// surrogate second. When neither is set, the attestation type is left unset on that
			// entry.
			if(isFullAuth && isSurrogateAuth) {
				i.setAttestationType(new Short[] {(short) 15879, (short) 15880});
			} else if(isFullAuth) {
				i.setAttestationType(new Short[] {(short) 15879});
			} else if(isSurrogateAuth) {
				i.setAttestationType(new Short[] {(short) 15880});
			}
			
			// fill PNGs
			// PNG 조회
			AuthenticatorInfo2 aif = authenticatorInfos[x];
			byte[] aaid = aif.getAaid();
			PngInfo[] pngInfos = null;
			// A lookup failure is logged and treated like having no PNGs, so the entry is still
			// returned, just without display characteristics.
			try {
				pngInfos = dbHelper.getPNGs(aaid);
			} catch (AuthException ae) {
				Logger2.error("KICA_AUTH", "PNG 조회 명령 실행 중 에러가 발생함");
			}

			if (pngInfos != null) {
				DisplayPNGCharacteristicsDescriptor2[] descriptors = new DisplayPNGCharacteristicsDescriptor2[pngInfos.length];
				for (int y = 0; y < pngInfos.length; y++) {

					descriptors[y] = new DisplayPNGCharacteristicsDescriptor2();
					descriptors[y].setWidth(pngInfos[y].getWidth());
					descriptors[y].setHeight(pngInfos[y].getHeight());
					descriptors[y].setBitDepth(pngInfos[y].getBitDepth());
					descriptors[y].setColorType(pngInfos[y].getColorType());
					descriptors[y].setCompression(pngInfos[y].getCompression());
					descriptors[y].setFilter(pngInfos[y].getFilter());
					descriptors[y].setInterlace(pngInfos[y].getInterlace());

					// Pallette 조회
					PaletteInfo[] paletteInfos = null;
					try {
						// Palettes are looked up by the PNG's own AAID and sequence number; on
						// failure or null, that descriptor simply gets no palette.
						paletteInfos = dbHelper.getPallettes(pngInfos[y].getAAID(), pngInfos[y].getSeq());
					} catch (AuthException ae) {
						Logger2.error("KICA_AUTH", "Pallette 조회 명령 실행 중 에러가 발생함");
					}
					if (paletteInfos != null) {
						RgbPaletteEntry[] plte = new RgbPaletteEntry[paletteInfos.length];
						for (int z = 0; z < paletteInfos.length; z++) {
							plte[z] = new RgbPaletteEntry();
							plte[z].setRed(paletteInfos[z].getRed());
							plte[z].setGreen(paletteInfos[z].getGreen());
							plte[z].setBlue(paletteInfos[z].getBlue());
						}
						descriptors[y].setPlte(plte);
					}
				}
				aif.setDisplayPngCharacteristics(descriptors);
			}
		}
		
		return authenticatorInfos;
	}
}
