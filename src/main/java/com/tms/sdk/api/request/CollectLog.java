/*
 * Uploads the locally stored API and private logs to "collectLog.m" and deletes what was sent once
 * the server answers "000". getParam reads each day from the given start date, one cursor per flag
 * and day, into {"apiLogs": {date: [entries]}, "privateLogs": {date: {hour: text, "S": ...}}}.
 * When no row was read it returns null and request sends nothing. On success requiredResultProc
 * deletes the same span of days and moves the stored "yesterday" key to today, so the next upload
 * starts there.
 */
package com.tms.sdk.api.request;

import android.content.Context;
import android.database.Cursor;

import com.tms.sdk.api.APIManager;
import com.tms.sdk.bean.Logs;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.DateUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectLog extends BaseRequest {

	public CollectLog(Context context) {
		super(context);
	}

	/**
	 * Returns the key with the largest value. Because the test is "<=", a tie goes to the later
	 * key in iteration order, and an empty map gives "". For {"a": 5, "b": 9} it returns "b".
	 */
	private String getMaxTime(HashMap<String, Long> dateMap) {
		long tmpValue = 0;
		String tmpKey = "";

		Iterator<String> iterator = dateMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			long value = dateMap.get(key);

			if (tmpValue <= value) {
				tmpValue = value;
				tmpKey = key;
			}
		}

		return tmpKey;
	}

	/**
	 * result callback
	 */
	private boolean requiredResultProc(JSONObject jObject) {
		try {
			String yesterday = DataKeyUtil.getDBKey(mContext, "yesterday");
			long diffDay = DateUtil.diffOfDate(yesterday, DateUtil.getNowDateMo());
			// Deletes diffDay days starting at the stored "yesterday", the same span getParam read
			// when DeviceCert passes that key.
			for (int i = 0; i < diffDay; i++) {
				mDB.deleteLog(yesterday);
				yesterday = DateUtil.getTomorrowDate(yesterday);
			}
			DataKeyUtil.setDBKey(mContext, "yesterday", DateUtil.getNowDateMo());
			// Marks the upload as done, so DeviceCert.setCollectLog skips it until the date moves
			// on.
			DataKeyUtil.setDBKey(mContext, "oneday_log", "Y");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Keeps the largest gap seen for each message: storing 30 and then 12 under one key leaves 30.
	 */
	private void setHashMapDate(HashMap<String, Long> dateMap, long nowValue, String nowKey) {
		if (dateMap.containsKey(nowKey)) {
			Long getValue = Long.valueOf(dateMap.get(nowKey));
			if (nowValue < getValue) {
				nowValue = getValue;
			}
		}
		dateMap.put(nowKey, nowValue);
	}

	public JSONObject getParam(String yesterday) {
		try {

			HashMap<String, Long> list = new HashMap<String, Long>();
			JSONObject jsonObject = new JSONObject();

			Cursor cursor = null;
			boolean isDataSend = false;

			String beforeTime = "";
			String beforeHour = "";
			String nowTime = "";
			String nowHour = "";
			String logMsg = "";
			String beforeMsg = "-1";

			String today = DateUtil.getNowDateMo();
			String nowDate = yesterday;

			// One pass per day from yesterday, advanced with getTomorrowDate; if diffDay is 0 or
			// less, no day is read.
			long diffDay = DateUtil.diffOfDate(nowDate, today);

			// Pass 0 reads "A" rows into apiLogs, and pass 1 reads "P" rows into privateLogs.
			for (int i = 0; i < 2; i++) {
				nowDate = yesterday;
				JSONObject dataObject = new JSONObject();
				JSONObject innerMsg = new JSONObject();
				JSONArray privateArray = new JSONArray();
				StringBuilder sb = new StringBuilder(1024);
				StringBuilder maxSb = new StringBuilder(1024);

				int k = 0;
				for (int j = 0; j < diffDay; j++) {
					beforeTime = "000000";
					beforeHour = "00";
					beforeMsg = "-1";
					k = 0;
					sb.setLength(0);
					maxSb.setLength(0);
					list.clear();
					if (i == 0) {
						cursor = mDB.selectLog("A", nowDate);
						logMsg = "apiLogs";
					} else if (i == 1) {
						cursor = mDB.selectLog("P", nowDate);
						logMsg = "privateLogs";
					}

					while (cursor.moveToNext()) {
						// Set for any row read, even one the flag checks below skip, so an upload
						// can carry empty per-day entries.
						isDataSend = true;
						Logs beanData = new Logs(cursor);

						if ("A".equals(beanData.logFlag) && "Y".equals(DataKeyUtil.getDBKey(mContext, "api_log_flag"))) {
							innerMsg.put("time", beanData.time);
							innerMsg.put("api", beanData.api);
							innerMsg.put("param", beanData.param);
							innerMsg.put("result", beanData.result);

							privateArray.put(innerMsg);
							innerMsg = new JSONObject();
						} else if ("P".equals(beanData.logFlag) && "Y".equals(DataKeyUtil.getDBKey(mContext, "private_log_flag"))) {
							nowTime = beanData.time;
							nowHour = nowTime.substring(0, 2);

							// Gap between this row and the previous one; the first row of a day is
							// measured from "000000".
							long diffTimea = DateUtil.diffOfTime(beforeTime, nowTime, nowDate);
							// Same hour: the text is appended and the gap is credited to the
							// previous row's message.
							if (nowHour.equals(beforeHour)) {
								sb.append(beanData.privateLog);
								if (!beforeMsg.equals("-1")) {
									setHashMapDate(list, diffTimea, beforeMsg);
								}
							} else {
								String mMsg = sb.toString();

								// The hour just closed keeps only its last 10 characters, so
								// "abcdefghijkl" becomes "cdefghijkl".
								if (mMsg.length() >= 10) {
									mMsg = mMsg.substring(mMsg.length() - 10, mMsg.length());
								}

								setHashMapDate(list, diffTimea, beforeMsg);
								innerMsg.put(beforeHour, mMsg);

								sb.delete(0, sb.length());
								sb.append(beanData.privateLog);

								// The message with the longest gap in the closed hour joins the
								// "S" list, followed by "|".
								maxSb.append(getMaxTime(list) + "|");
								list.clear();
							}

							// k counts private rows of the current day's cursor, so this check
							// matches the last row of that cursor.
							if (cursor.getCount() - 1 == k) {
								String lastMsg = sb.toString();

								if (lastMsg.length() >= 10) {
									lastMsg = lastMsg.substring(lastMsg.length() - 10, lastMsg.length()); // 마지막
																											// 10개만
								}

								maxSb.append(getMaxTime(list) + "|");

								innerMsg.put(beforeHour, lastMsg);
								// The trailing "|" is cut, so "x|y|" gives "x|y". maxSb is never
								// empty here because a part was just appended.
								innerMsg.put("S", maxSb.toString().substring(0, maxSb.length() - 1));
							}

							beforeMsg = beanData.privateLog;
							beforeTime = nowTime;
							beforeHour = nowHour;
							k++;
						}

					}

					if (i == 0) {
						dataObject.put(nowDate, privateArray);
						privateArray = new JSONArray();
					} else if (i == 1) {
						dataObject.put(nowDate, innerMsg);
						innerMsg = new JSONObject();
					}

					nowDate = DateUtil.getTomorrowDate(nowDate);
				}
				jsonObject.put(logMsg, dataObject);
			}

			return (isDataSend == false) ? null : jsonObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void request(String yesterday, final APIManager.APICallback apiCallback) {
		try {
			JSONObject log = getParam(yesterday);
			if (log == null) {
				return;
			}
			apiManager.call("collectLog.m", log, new APIManager.APICallback() {
				@Override
				public void response(String code, JSONObject jObject) {
					if ("000".equals(code)) {
						requiredResultProc(jObject);
					}

					if (apiCallback != null) {
						apiCallback.response(code, jObject);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
