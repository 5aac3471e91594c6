/*
 * Sends encrypted POST API calls and plain GET calls through the shared Volley queue, and reports
 * every outcome to an APICallback as a code plus a JSON object. Both kinds of call first check the
 * license flags and the network. POST calls also check device certification, then encrypt params
 * and post them as field d. The reply, or a synthetic 902 error, goes to proccessResult, which
 * decrypts it, logs it, enforces the session window and checks for code 000. A 105 expiry or an
 * uncertified device runs DeviceCert first and then repeats the call. tempParams, mLogs and
 * mbApiState are shared between a call and its response, which is why those paths are
 * synchronized.
 */
package com.tms.sdk.api;

import android.content.Context;
import android.os.SystemClock;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tms.sdk.ITMSConsts;
import com.tms.sdk.api.request.DeviceCert;
import com.tms.sdk.bean.Logs;
import com.tms.sdk.common.security.SA2Dec;
import com.tms.sdk.common.security.SA2Enc;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.DateUtil;
import com.tms.sdk.common.util.PhoneState;
import com.tms.sdk.common.util.Prefs;
import com.tms.sdk.common.util.StringUtil;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.db.TMSDB;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIManager implements ITMSConsts {

	private Context mContext;
	private QueueManager mQueueManager;
	/**
	 * Params of the most recent POST call; proccessResult snapshots this so a 105 re-certification
	 * can resend the same params.
	 */
	private JSONObject tempParams;
	/**
	 * Params of the latest GET call, resent by the error listener's retry.
	 */
	private JSONObject gettempParams = null;
	/**
	 * Decides whether proccessResult writes a log row; set in call, so it always reflects the call
	 * that ran last on this instance.
	 */
	private Boolean mbApiState = false;
	/**
	 * One Logs record reused for every call: call fills the request fields and proccessResult adds
	 * the result before inserting it.
	 */
	private Logs mLogs;
	private TMSDB mDB;
	private Prefs mPrefs;
	private String authStatus;
	private final static int RE_REQUEST_COUNT = 2; // 주소 요청에 대한 재전송 카운트
	/**
	 * Static, so one retry budget is shared by every GET request from every APIManager.
	 */
	private static int mnReCount = 0; // 주소 요청 리트라이 카운트

	public APIManager(final Context context) {
		initialize(context);
	}

	private void initialize(Context context) {
		mContext = context;
		mPrefs = new Prefs(mContext);
		mLogs = new Logs();
		mDB = TMSDB.getInstance(mContext);
		mQueueManager = QueueManager.getInstance();		
	}

	/**
	 * deviceCert.m payloads are encoded with the fixed key alone. Every other payload is encoded
	 * with the per-device encKey, wrapped with the app user id as {"id":..,"data":..}, and that
	 * wrapper is encoded again with the fixed key.
	 */
	private String encrypt(String servernm, String str) throws APIException, JSONException {
		if (isDefaultEncKey(servernm)) {
			return SA2Enc.encode(str, "YOUR_API_ENC_KEY");
		}

		JSONObject data = new JSONObject();
		String id = TMSUtil.getAppUserId(mContext);
		String encKey = TMSUtil.getEncKey(mContext);

		if (StringUtil.isEmptyArr(new String[] {id, encKey})) {
			throw new APIException("901", "appUserId or encKey is null, have to call deviceCert before");
		}

		data.put("id", id);
		data.put("data", SA2Enc.encode(str, encKey));

		return SA2Enc.encode(data.toString(), "YOUR_API_ENC_KEY");
	}
	
	/**
	 * Picks the decryption key with the same rule encrypt uses: the fixed key for deviceCert.m,
	 * the stored device key otherwise.
	 */
	private String getEncKey(String servernm) {
		if (isDefaultEncKey(servernm)) {
			return "YOUR_API_ENC_KEY";
		} else {
			String encKey = TMSUtil.getEncKey(mContext);
			
			return encKey;
		}
	}

	/**
	 * Any exception or null result leaves the input as it was, so text that does not decrypt
	 * reaches the JSON parser unchanged.
	 */
	private String decrypt(String servernm, String str) {
		try {
			String enKey = getEncKey(servernm);
			String decryResult = SA2Dec.decrypt(str, enKey);
			
			if(decryResult != null) {
				str = decryResult;
			}
		} catch (Exception e) {
		}
		
		return str;
	}

	/**
	 * Substring match, so any servernm containing deviceCert.m is treated as the certification
	 * call.
	 */
	private boolean isDefaultEncKey(String servernm) {
		boolean result = false;
		if (servernm.indexOf("deviceCert.m") > -1) {
			result = true;
		}


		return result;
	}
	
	private boolean isHttps(String servernm) {
		boolean result = false;
		
		return result;
	}
	
	private boolean isMultipart(String servernm) {
		boolean result = false;
		
		return result;
	}

	/**
	 * Returns true only when the reply decrypts to JSON whose code is 000. Every other outcome is
	 * reported through callback, except a 105, which defers the callback until DeviceCert
	 * finishes.
	 */
	private boolean proccessResult(String servernm, String response, APICallback callback) {
		boolean gbReturn = false;
		// Captured up front because the 105 path may re-enter call, which overwrites tempParams;
		// the retry must resend this request's params.
		final JSONObject retryParams = tempParams;
		String code = null;
		String msg = null;
		JSONObject rjson = null;

		try {
			if (response == null || "".equals(response)) {
				throw new APIException("903", "not response");
			}

			CLog.d(" result:" + response);

			String result = decrypt(servernm, response.toString());

			CLog.d(" result decrypted String:" + result);
			
			/**Logs 디비에 저장 부분 */
			if (mbApiState) {
				mLogs.result = result;
				String logFlag = DataKeyUtil.getDBKey(mContext, "api_log_flag");
				
				if ("Y".equals(logFlag)) {
					mDB.insertLog(mLogs);
				}
			}
			
			long nowTs = System.currentTimeMillis();
			// deviceCert.m is exempt so certification can always restore the session. Example:
			// last call at 1,000,000 ms and now 2,900,000 ms gives 1,000,000 + 1,800,000 <
			// 2,900,000, so the call throws 105.
			if (servernm.indexOf("deviceCert.m") < 0) {
				
				// If the stored time cannot be parsed, the resulting exception ends up in the
				// catch and is reported as 902.
				long lastApiTs = Long.parseLong(mPrefs.getString("pref_last_api_time"));
				
				long diffTime = (nowTs - lastApiTs);
				CLog.i(" diffTime:" + diffTime);
				// 마지막 호출 후 30분이 지나면 세션 만료
				if (lastApiTs + 1800000L < nowTs) {
					throw new APIException("105", "expired session");
				}
			}

			// Refreshed for every reply that passes the expiry check, including replies whose code
			// is not 000.
			mPrefs.putString("pref_last_api_time", nowTs + "");

			rjson = new JSONObject(result);

			code = rjson.getString("code");
			msg = rjson.getString("msg");

			// Non-000 codes are rethrown so the catch reports them; rjson is already set, so the
			// callback receives the server's full JSON.
			if (!"000".equals(code)) {
				throw new APIException(code, msg);
			}

			CLog.i("API:success");
			if (callback != null) {
				callback.response(code, rjson);
			}
			gbReturn = true;
		} catch (Exception e) {
			CLog.e(e.getMessage());

			// On 105 the device is re-certified. On 000 the original call is replayed with
			// retryParams and reports through its own callback; otherwise the certification result
			// goes to callback.
			if (e instanceof APIException && "105".equals(((APIException) e).getCode())) {

				TMSUtil.setDeviceCertStatus(mContext, "devicecert_pending");

				new DeviceCert(mContext).request(new APICallback() {
					@Override
					public void response(String code, JSONObject resultJson) {
						try {
							if ("000".equals(code)) {

								TMSUtil.setDeviceCertStatus(mContext, "devicecert_complete");
								call(servernm, retryParams, callback);
								
							} else {
								TMSUtil.setDeviceCertStatus(mContext, "devicecert_fail");
								if (callback != null) {
									callback.response(code, resultJson);
								}
							}
						} catch (Exception e) {
							CLog.e(e.getMessage());
						}
					}
				});
			} else {
				// deviceCert 관련 오류가 아닌경우
				if (code == null) {
					code = (e instanceof APIException) ? ((APIException) e).getCode() : "902";
				}
				// Builds {code,msg} only when no parsed reply exists; msg here is the formatted
				// getMessage text, with its "[error] code" prefix.
				if (rjson == null) {
					rjson = new JSONObject();
					try {
						rjson.put("code", code);
						rjson.put("msg", e.getMessage());
					} catch (JSONException je) {
						CLog.e(je.getMessage());
					}
				}
				if (callback != null) {
					callback.response(code, rjson);
				}
			}
		}

		return gbReturn;
	}

	/**
	 * Any failure, including license, network, missing cert keys or empty servernm, reaches the
	 * callback as a code and msg instead of throwing; only a JSONException from building that
	 * result escapes.
	 */
	public synchronized void call(final String servernm, final JSONObject params, final APICallback callback) throws JSONException {
		CLog.i("API:request=" + servernm);
		try {			
			// 라이센스 상태 점검
			if ("E".equals(TMSUtil.getLicenseFlag(mContext))
					|| "Y".equals(TMSUtil.getSDKLockFlag(mContext))) {
				// Flag E or lock Y blocks every API. Flag P allows only deviceCert.m, and only
				// when isDateAfter(license_yesterday, today) is true; a date parse error counts as
				// false.
				throw new APIException("907", "SDK License Expired");
			} else if ("P".equals(TMSUtil.getLicenseFlag(mContext))) {

				// deviceCert.m 이 아닌 API는 호출이 금지
				String todayString = DataKeyUtil.getDBKey(mContext, "license_yesterday");
				String now = DateUtil.getNowDateMo();

				boolean gbLicencePending = false;
				try {
					gbLicencePending = DateUtil.isDateAfter(todayString, now);
				} catch (Exception ie) {
					// License Day Value Error
					gbLicencePending = false;
				}

				if (servernm.equals("deviceCert.m") && gbLicencePending == true) {
					// Stores today so the pending check compares against the latest permitted
					// certification.
					DataKeyUtil.setDBKey(mContext, "license_yesterday", now);
				} else {
					throw new APIException("906", "SDK License Pending");
				}
			}

			mbApiState = false;

			// collectLog 에 대해서는 로그 수집을 하지 않음
			if (servernm.equals("collectLog.m")) {
				mbApiState = false;
			} else {
				mbApiState = true;
			}

			// 요청 로그 정보 설정
			if (mbApiState) {
				mLogs.date = DateUtil.getNowDateMo();
				mLogs.time = DateUtil.getNowTime();
				mLogs.logFlag = "A";
				// Drops the last two characters, so "deviceCert.m" is logged as "deviceCert".
				mLogs.api = servernm.substring(0, servernm.length() - 2);
				mLogs.param = params.toString();
			}
			// 네트워크 확인
			if (PhoneState.getWifiState(mContext) || PhoneState.get3GState(mContext)) {

				if (servernm == null || "".equals(servernm)) {
					throw new APIException("904", "url is null");
				}
				
				final String url = TMSUtil.getServerUrl(mContext);

				CLog.d(" SERVER_URL + url = " +  url + servernm);

				authStatus = TMSUtil.getDeviceCertStatus(mContext);

				CLog.d(" DeviceCert Status -> " + authStatus);

				// Until certification is complete, every API except deviceCert.m and collectLog.m
				// waits for DeviceCert and is re-entered on success. The return means no request
				// is sent on this pass.
				if (!"devicecert_complete".equals(authStatus) && !"deviceCert.m".equals(servernm)&& !"collectLog.m".equals(servernm)) {

					TMSUtil.setDeviceCertStatus(mContext, "devicecert_progress");

					new DeviceCert(mContext).request(new APICallback() {
						@Override
						public void response(String code, JSONObject resultJson) {
							try {
								if ("000".equals(code)) {

									TMSUtil.setDeviceCertStatus(mContext, "devicecert_complete");
									call(servernm, params, callback);
								} else {
									TMSUtil.setDeviceCertStatus(mContext, "devicecert_fail");
									if (callback != null) {
										callback.response(code, resultJson);
									}
								}
							} catch (Exception e) {
								CLog.e(e.getMessage());
							}
						}
					});
					return;
				}

				if (params == null || "".equals(params.toString())) {
					throw new APIException("905", "params are null");
				}

				CLog.d(" params(json) = " + params.toString());
				final String encryptedParam = encrypt(servernm, params.toString());

				CLog.d(" encryptedParam:" + encryptedParam);

				// Kept so proccessResult can resend these params after a 105.
				tempParams = params; // 디바이스 인증 후 다시 호출하기 위해 인자값을 멤버 변수에 저장


				String REQUEST_URL = url + servernm;

				StringRequest request = new StringRequest(Request.Method.POST, REQUEST_URL, 
						new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Synchronized with call, and tempParams is reset first, so proccessResult
						// sees this request's params even if another call replaced them meanwhile.
						synchronized (APIManager.this) {
							tempParams = params;
							proccessResult(servernm, response, callback);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						try {

							// Network failures are wrapped as a 902 JSON and sent through
							// proccessResult, so they reach callback along the same path as server
							// errors.
							JSONObject resultJson = new JSONObject();
							resultJson.put("code", "902");
							resultJson.put("msg", error.getMessage());
							synchronized (APIManager.this) {
								tempParams = params;
								proccessResult(servernm, resultJson.toString(), callback);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}) {

					@Override
					protected Map<String,String> getParams(){
						Map<String,String> params = new HashMap<String, String>();
						params.put("d", encryptedParam);
						CLog.d(" params(map):" + params.toString());
						return params;
					}

				};

				request.setShouldCache(false);
				// The tag lets these requests be cancelled as a group through
				// RequestQueue.cancelAll.
				request.setTag("TMS-Base-Msg-api");
				request.addMarker("TMS-Base-Msg-api");

				mQueueManager.addRequestQueue(request);

			} else {
				throw new APIException("902", "network not available");
			}

		} catch (Exception e) {
			String code = "902";
			if (e instanceof APIException) {
				code = ((APIException)e).getCode();
			}

			String msg;
			if(e instanceof APIException) {
				// Uses getMsg so the callback's msg has no "[error] code" prefix.
				msg = ((APIException)e).getMsg();
			} else {
				msg = e.getMessage();
			}
			JSONObject resultJson = new JSONObject();
			resultJson.put("code", code);
			resultJson.put("msg", msg);
			CLog.e(msg);
			if (callback != null) {
				callback.response(code, resultJson);
			}
		}
	}

	/**
	 * Unlike call, GET requests skip certification, encryption and logging. Success always reports
	 * 000 with an empty JSON and ignores the response body.
	 */
	public synchronized void callGET(final String servernm, final JSONObject params, final APICallback callback) throws JSONException {

		CLog.i("API:request=" + servernm);
		try {
			
			// 라이센스 상태 점검
			if ("E".equals(TMSUtil.getLicenseFlag(mContext))
					|| "Y".equals(TMSUtil.getSDKLockFlag(mContext))) {
				throw new APIException("907", "SDK License Expired");
			} else if ("P".equals(TMSUtil.getLicenseFlag(mContext))) {

				// deviceCert.m 이 아닌 API는 호출이 금지
				String todayString = DataKeyUtil.getDBKey(mContext, "license_yesterday");
				String now = DateUtil.getNowDateMo();

				boolean gbLicencePending = false;
				try {
					gbLicencePending = DateUtil.isDateAfter(todayString, now);
				} catch (Exception ie) {
					// License Day Value Error
					gbLicencePending = false;
				}

				if (servernm.equals("deviceCert.m") && gbLicencePending == true) {
					DataKeyUtil.setDBKey(mContext, "license_yesterday", now);
				} else {
					throw new APIException("906", "SDK License Pending");
				}
			}

			// 네트워크 확인
			if (PhoneState.getWifiState(mContext) || PhoneState.get3GState(mContext)) {

				if (servernm == null || "".equals(servernm)) {
					throw new APIException("904", "url is null");
				}

				// servernm is used as the complete URL; no server base URL is prefixed here.
				final String params_url = getUrl(params, servernm);
				CLog.d("SERVER_URL + Params = " + params_url);

				gettempParams = params;

				StringRequest request = new StringRequest(Request.Method.GET, params_url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								CLog.i("API:success");
								mnReCount = 0;
								// 재전송 카운트값 초기화
								if (callback != null) {
									JSONObject resultJson = new JSONObject();
									callback.response("000", resultJson);
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								try {
									// With RE_REQUEST_COUNT 2 the count goes 0, then 1, then 2, so
									// a failing request is retried twice before 902 is reported.
									// The increment runs after callGET, which only enqueues the
									// retry.
									if (mnReCount < RE_REQUEST_COUNT) {
										CLog.e("Re Call");
										callGET(servernm, gettempParams, callback);
										mnReCount++;
									} else {
										CLog.e("Call Fail");
										JSONObject resultJson = new JSONObject();
										resultJson.put("code", "902");
										resultJson.put("msg", error.getMessage());

										if (callback != null) {
											callback.response("902", resultJson);
										}
										mnReCount = 0;
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

				request.setShouldCache(false);
				request.setTag("TMS-Base-Msg-api");
				request.addMarker("TMS-Base-Msg-api");

				mQueueManager.addRequestQueue(request);
			} else {
				throw new APIException("902", "network not available");
			}
		} catch (Exception e) {
			String code = "902";
			if (e instanceof APIException) {
				code = ((APIException)e).getCode();
			}

			String msg;
			if(e instanceof APIException) {
				msg = ((APIException)e).getMsg();
			} else {
				msg = e.getMessage();
			}

			JSONObject resultJson = new JSONObject();
			resultJson.put("code", code);
			resultJson.put("msg", msg);
			CLog.e(msg);
			if (callback != null) {
				callback.response(code, resultJson);
			}
		}
	}

	public String getUrl(JSONObject params, String servernm)
	{
		StringBuilder sb = new StringBuilder();
		Iterator test = params.keys();

		int cnt_params = 1;

		try {
			while (test.hasNext()) {

				String k = test.next().toString();

				// Only the first pair is written without a leading "&".
				if(cnt_params == 1)
					sb.append(URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(params.getString(k), "UTF-8"));
				else
					sb.append("&" + URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(params.getString(k), "UTF-8"));

				cnt_params++;
			}

			CLog.i("params(GET) = " + sb.toString());
			String params_url = sb.toString();
			servernm += "?" + params_url;

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return servernm;
	}


	/**
	 * code 000 means success. json is the server's reply, or a {code,msg} object built locally on
	 * failure.
	 */
	public interface APICallback {
		public void response(String code, JSONObject json);
	}
}
