/*
 * Wraps a JSON object holding a threat's code, localized description and relevant items, with
 * getters that return null or an empty list when a key is missing. The static createThreats
 * matches a scan-result bitmask against a policy bitmask and builds a JSON array string of threat
 * objects, each with the description "local_detected", or null when nothing matches.
 */
package kr.co.zalvevik.eversafe;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.log.EversafeLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provide methods to manage threat that is detected on this local device   
 *
 */
public class EversafeThreat {

	/**
	 * Bit flags shared by scanResult and policy; the four OS bits are reported as one "OS" threat
	 * and the two emulator bits as one "EMULATOR" threat.
	 */
	private  static final int	OS 		= 0x0001;
	private  static final int	OS_N	= 0x0002;
	private  static final int	OS_H	= 0x0004;
	private  static final int	OS_EM	= 0x0008;
	private  static final int	WIFI 	= 0x0010;
	private  static final int	USB		= 0x0020;
	private  static final int	ADB     = 0x0040;
	private  static final int	DEBUGGER 		= 0x0080;
	private  static final int   APP			= 0x0100;
	private  static final int   C_ROM 		= 0x0200;
	private  static final int   PROXY		= 0x0400;
	private  static final int   EMULATOR_N 	= 0x0800;
	private  static final int   EMULATOR_H 	= 0x1000;
	private static class Field {
		public static final String code = "code";
		public static final String localized_description = "localized_description";
		public static final String relevant_items = "relevant_items";
	}

	private final JSONObject json;

	protected EversafeThreat(JSONObject json) {
		this.json = json;
	}

	/**
	 * With org.json, putting a null value removes the key, so a null localizedDescription leaves
	 * getLocalizedDescription returning null.
	 */
	protected EversafeThreat(String code, String localizedDescription) {
		this.json = new JSONObject();
		try {
			json.put(Field.code, code);
			json.put(Field.localized_description, localizedDescription);
		} catch (JSONException e) {
		}
	}

	public String getCode() {
		try {
			return json.getString(Field.code);
		} catch (JSONException e) {
			return null;
		}
	}

	public void setLocalizedDescription(final String localizedDescription) {
		try {
			json.put(Field.localized_description, localizedDescription);
		} catch (JSONException e) {
		}
	}

	public String getLocalizedDescription() {
		try {
			return json.getString(Field.localized_description);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Each element is turned into a string with toString; a missing or non-array relevant_items
	 * key yields an empty list, never null.
	 */
	public ArrayList<String> getRelevantItems() {
		ArrayList<String> relevantItems = new ArrayList<String>();
		try {
			JSONArray array = json.getJSONArray(Field.relevant_items);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					relevantItems.add(array.get(i).toString());
				}
			}
		} catch (JSONException e) {
		}
		return relevantItems;
	}

	/**
	 * A null code maps straight to unknown, so ThreatType.get is only called with a non-null code.
	 */
	public EversafeCertInfo.ThreatType getThreatType() {
		final String code = getCode();
		return code != null ? EversafeCertInfo.ThreatType.get(code) : EversafeCertInfo.ThreatType.unknown;
	}

	@Override
	public String toString() {
		return json.toString();
	}

	/**
	 * Example: scanResult 0x0011 (OS and WIFI) with policy 0x0010 (WIFI) adds only the WIFI
	 * threat, because the OS group finds no bit in the policy.
	 */
	static String createThreats(final int scanResult , final int policy) {
		
		if( (scanResult | policy) == 0 ){
			return null;
		}
		EversafeLog.i("createThreats", "scanResult %d ,  policy %d ", scanResult , policy);
		JSONArray array = new JSONArray();

		// Grouped checks need any bit of the group in each mask, not the same bit: scanResult OS_N
		// (0x0002) with policy OS_H (0x0004) still adds "OS".
		if( (scanResult & (OS|OS_N|OS_H|OS_EM)) != 0  &&
			(policy & (OS|OS_N|OS_H|OS_EM)) != 0	){			
			array.put(new EversafeThreat("OS", "local_detected").json);			
		}

		if( (scanResult & (WIFI)) == WIFI &&
			(policy & (WIFI)) == WIFI ){			
			array.put(new EversafeThreat("WIFI", "local_detected").json);			
		}

		if( (scanResult & (ADB)) == ADB &&
			(policy & (ADB)) == ADB ){			
			array.put(new EversafeThreat("ADB", "local_detected").json);			
		}

		if( (scanResult & (APP)) == APP &&
			(policy & (APP)) == APP ){			
			array.put(new EversafeThreat("APP", "local_detected").json);			
		}

		if( (scanResult & (DEBUGGER)) == DEBUGGER &&
			(policy & (DEBUGGER)) == DEBUGGER ){			
			array.put(new EversafeThreat("DEBUGGER", "local_detected").json);			
		}

		if( (scanResult & (USB)) == USB &&
			(policy & (USB)) == USB ){			
			array.put(new EversafeThreat("USB", "local_detected").json);			
		}

		if( (scanResult & (C_ROM)) == C_ROM &&
			(policy & (C_ROM)) == C_ROM ){			
			array.put(new EversafeThreat("C-ROM", "local_detected").json);			
		}

		if( (scanResult & (PROXY)) == PROXY &&
			(policy & (PROXY)) == PROXY ){			
			array.put(new EversafeThreat("PROXY", "local_detected").json);			
		}

		if( (scanResult & (EMULATOR_N|EMULATOR_H)) != 0  &&
			(policy & (EMULATOR_N|EMULATOR_H)) != 0	){			
			array.put(new EversafeThreat("EMULATOR", "local_detected").json);			
		}

		// Non-zero masks with no shared flag, such as scanResult WIFI and policy ADB, return null
		// rather than "[]".
		if (array.length() == 0) {
			return null;
		} 
		else {
			return array.toString();
		}
	}

}
