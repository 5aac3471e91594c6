/*
 * Static helpers that wrap org.json lookups and parsing so callers get null, false, 0 or a given
 * default instead of a JSONException. Every caught exception is printed with printStackTrace and
 * then swallowed. Several helpers build on others: getJSONString(obj, tag) passes a null default
 * to the three-argument form, and both array-to-object helpers go through getJSONObject(JSONArray,
 * int).
 */
package com.cyritro.smart.common.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Returns null when szText is not a valid JSON array.
	 */
	public static JSONArray createJSONArray(String szText) {
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(szText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * Puts the code first, then the message; when both tags are equal, the message replaces the
	 * code.
	 */
	public static JSONObject createJSONErrorObject(String codeTag,
			String messageTag, String errorCode, String errorMessage) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(codeTag, errorCode);
			jsonObject.put(messageTag, errorMessage);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static JSONObject createJSONObject(String szText) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(szText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Returns null when json fails to parse, the key is missing, or its value is not an array.
	 */
	public static JSONArray getJSONArray(String json, String key) {
		JSONArray jsonArray = null;
		try {
			JSONObject jObject = new JSONObject(json);
			jsonArray = jObject.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonArray;
	}

	public static JSONArray getJSONArray(JSONObject jsonObject, String szTag) {
		JSONArray jsonArray = null;
		if (jsonObject == null) {
			return null;
		}
		try {
			// The has() check makes a missing tag return null without printing a stack trace.
			if (jsonObject.has(szTag)) {
				jsonArray = jsonObject.getJSONArray(szTag);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * Returns false when the object is null, the tag is missing, or the value cannot be read as a
	 * boolean.
	 */
	public static boolean getJSONBoolean(JSONObject jsonObject, String szTag) {
		boolean nTag = false;
		if (jsonObject != null) {

			if (jsonObject.has(szTag)) {

				try {
					nTag = jsonObject.getBoolean(szTag);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return nTag;
	}

	/**
	 * Returns 0 in the same cases, so a stored 0 and a missing tag look the same.
	 */
	public static int getJSONInteger(JSONObject jsonObject, String szTag) {
		int nTag = 0;
		if (jsonObject != null) {

			if (jsonObject.has(szTag)) {

				try {
					nTag = jsonObject.getInt(szTag);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return nTag;
	}

	public static JSONObject getJSONObject(String json, String key) {
		JSONObject jsonObject = null;
		try {
			JSONObject jObject = new JSONObject(json);
			jsonObject = jObject.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	public static JSONObject getJSONObject(JSONArray jsonArray, int nIndex) {
		if (jsonArray == null) {
			return null;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = jsonArray.getJSONObject(nIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Unlike getJSONArray, there is no has() check here, so a missing tag prints a stack trace and
	 * returns null.
	 */
	public static JSONObject getJSONObject(JSONObject jsonObject, String szTag) {
		if (jsonObject == null) {
			return null;
		}
		JSONObject jso = null;
		try {
			jso = jsonObject.getJSONObject(szTag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jso;
	}

	/**
	 * Returns the first element of the array, or null when the array is null, empty, or that
	 * element is not an object.
	 */
	public static JSONObject getJSONObjectFromJSONArray(JSONArray jsonArray) {
		JSONObject jsonObject = null;
		try {
			if (jsonArray != null && jsonArray.length() > 0) {
				jsonObject = getJSONObject(jsonArray, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Converts val to its string form and parses it again as an array, so val can be a JSONArray
	 * or JSON array text.
	 */
	public static JSONObject getJSONObjectFromJSONArrayObject(Object val) {
		JSONObject jsonObject = null;
		try {
			if (val != null) {
				JSONArray jsonArray = createJSONArray(val.toString());
				if (jsonArray != null && jsonArray.length() > 0) {
					jsonObject = getJSONObject(jsonArray, 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static String getJSONString(JSONObject jsonObject, String szTag) {
		return getJSONString(jsonObject, szTag, null);
	}

	/**
	 * The default is returned only for a null object, a missing tag or a failed read; an empty
	 * string stays as it is.
	 */
	public static String getJSONString(JSONObject jsonObject, String szTag,
			String szDefaultValue) {
		String szValue = szDefaultValue;

		if (jsonObject == null) {
			return szDefaultValue;
		}

		if (jsonObject.has(szTag)) {
			try {
				szValue = jsonObject.getString(szTag);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return szValue;
	}

	public static String getJSONString(JSONObject jsonObject, String szTag,
			String szDefaultValue, boolean bLengthCheck) {
		String szValue = szDefaultValue;

		if (jsonObject == null) {
			return szDefaultValue;
		}

		if (jsonObject.has(szTag)) {
			try {

				String szTempValue = jsonObject.getString(szTag);
				// With bLengthCheck true, an empty string is replaced by the default; with it
				// false, the stored value is returned unchanged.
				if (bLengthCheck) {
					if (szTempValue.length() <= 0) {
						szValue = szDefaultValue;
					} else {
						szValue = jsonObject.getString(szTag);
					}
				} else {
					szValue = jsonObject.getString(szTag);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return szValue;
	}

	/**
	 * JSONObject 에서 특정 Tag 에 해당하는 string 을 길이를 체크하여 대체해주는 function
	 * 
	 * @param jsonObject
	 *            원본 JSONObject
	 * @param szTag
	 *            기존 JSONObject 에 존재하는 특정 Tag
	 * @param szBackupValue
	 *            값이 없거나 길이 0일 경우에 대체할 String
	 * @return 찾은 값 또는 szBackupValue
	 */
	public static String getJSONStringWithLengthCheck(JSONObject jsonObject,
			String szTag, String szBackupValue) {
		String szValue = null;

		if (jsonObject != null && jsonObject.has(szTag)) {
			try {
				szValue = jsonObject.getString(szTag);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Unlike getJSONString, this also falls back to the backup value after a failed read or a
		// null object.
		if (szValue == null || szValue.length() <= 0) {
			szValue = szBackupValue;
		}

		return szValue;
	}

}
