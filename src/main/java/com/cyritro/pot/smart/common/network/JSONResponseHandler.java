/*
 * Handles the result of a JSONRequestTask and splits it into three cases: a server success, a
 * server-reported error, or a transport error code with no JSON. Successes go straight to the
 * subclass's onReceive. Errors show an alert dialog, and the action code picked for that dialog
 * decides what happens when it is clicked, such as calling onReceive, logging out, going home,
 * opening a web page, going to login or finishing the app. After every outcome, three login page
 * IDs also fire a CIP request whose code depends on install source and login state.
 */
package com.cyritro.pot.smart.common.network;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.security.V3Interface;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.TalkFragment;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.MainActivityFragment;
import com.cyritro.smart.common.network.JSONRequestTask;
import com.cyritro.smart.common.util.CIPConnector;
import com.cyritro.smart.common.util.CommonAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 응답 핸들러
 */
public abstract class JSONResponseHandler implements JSONRequestTask.Callback
{
	/**
	 * Log tag는 클래스명 
	 */
	private static final String TAG = "JSONResponseHandler";
	
	/**
	 * 프래그먼트
	 */
	private MainActivityFragment mFragment;
	/**
	 * 액티비티 아니면 부모 액티비티 
	 */
	private SmartPageActivity mActivity;
	
	/**
	 * JSON 응답 핸들러
	 * @param activity 액티비티
	 */
	public JSONResponseHandler(SmartPageActivity activity) {
		this.mActivity = activity;
	}
	
	/**
	 * Reads the activity from the fragment at construction time, so the fragment must already be
	 * attached to a SmartPageActivity or mActivity ends up null or the cast fails.
	 */
	public JSONResponseHandler(MainActivityFragment fragment) {
		mFragment = fragment;
		mActivity = (SmartPageActivity)mFragment.getActivity();
	}

	@Override
	public void onResult(String pageId, JSONRequestTask.Result result)
	{
		Logger.d(TAG, "onResult, pageId:" + pageId + ", result:" + result);

		JSONObject jsonData = result.getJSONData();
		String errorCode = result.getErrorCode();
		
		try
		{
			if ( jsonData != null )
			{
				// A _tran_res_data array takes precedence: its first element's error fields are
				// always shown as a dialog, without a URL or data, even if a success code exists
				// elsewhere.
				if(jsonData.has("_tran_res_data")){
					JSONObject obj = jsonData.getJSONArray("_tran_res_data").getJSONObject(0);
					String return_cd = obj.getString("_error_cd");
				 	String msg = obj.getString("_error_msg");
				 	int action_cd = obj.getInt("_error_action");
				 	showErrorDialog(pageId, return_cd, msg, action_cd, null, null);
					// Returning here still runs the finally block below.
					return;
				}
				
				// getString throws JSONException when H_RETURN_CD is absent, which leads to the
				// parsing-error dialog with action 1000 and so still calls onReceive after the
				// click.
				String return_cd = jsonData.getString("H_RETURN_CD");
				int action_cd = jsonData.optInt("H_ACTION_CD");
				String return_url = jsonData.optString("H_RETURN_URL");
				JSONObject resData = jsonData.optJSONObject("_RES_DATA");
				
				// Only the exact code "0000" counts as success and skips the dialog entirely.
				if ( "0000".equals(return_cd) )
				{
					onReceive(pageId, return_cd, action_cd, return_url, resData);
				}
				else
				{
					// Any non-success response must carry H_RETURN_MSG, or the parsing-error path
					// is taken instead.
					String msg = jsonData.getString("H_RETURN_MSG");
					showErrorDialog(pageId, return_cd, msg, action_cd, return_url, resData);
				}
			}
			else if ( errorCode != null )
			{
				boolean isMainActivityFragment = false;
				
				// Codes not listed below keep this empty message, so the dialog shows only the
				// bracketed code, for example "[T001]\n".
				String msg = "";
				
				if ( errorCode.equals("T005") )
				{
					msg = mActivity.getString(R.string.alert_unusable_internet_msg);
				}
				else if ( errorCode.equals("T002") )
				{
					msg = mActivity.getString(R.string.alert_network_timeout_msg);
				}
				else if ( errorCode.equals("T003") )
				{
					msg = mActivity.getString(R.string.alert_page_not_found_msg);
				}
				else if ( errorCode.equals("T004") )
				{
					msg = mActivity.getString(R.string.alert_res_parsing_error_msg);
				}
				else if ( errorCode.equals("T006") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T999") )
				{
					msg = mActivity.getString(R.string.alert_unknown_error_msg);
				}
				else if ( errorCode.equals("T007") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T008") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T009") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T010") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T011") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T012") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T013") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T014") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T015") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T016") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T017") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T018") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				else if ( errorCode.equals("T019") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}				
				else if ( errorCode.equals("T020") )
				{
					msg = mActivity.getString(R.string.alert_etc_io_error_msg);
				}
				
				// Only MainActivity without a TalkFragment gets action 9999, which ends the app on
				// click; TalkFragment or any other activity gets 1000, which calls onReceive after
				// the click.
				if (mActivity instanceof MainActivity) {
					if (mFragment != null && mFragment.getClass() == TalkFragment.class)
						isMainActivityFragment = true;
					else isMainActivityFragment = false;
					
					if (isMainActivityFragment)
						showErrorDialog(pageId, errorCode, msg, 1000, null, null);
					else
						showErrorDialog(pageId, errorCode, msg, 9999, null, null);
				} else showErrorDialog(pageId, errorCode, msg, 1000, null, null);
			}
			else
			{
				// With neither JSON nor an error code nothing is shown, but the finally block
				// still runs.
				return;
			}
		}
		catch ( JSONException e ) 
		{
			e.printStackTrace();
			// errorCode is null when the failure came from parsing JSON, so showErrorDialog then
			// shows the message without a code prefix.
			showErrorDialog(pageId, errorCode, mActivity.getString(R.string.alert_res_parsing_error_msg), 
					1000, null, null);
		}
		catch ( Exception e ) 
		{
			e.printStackTrace();
			showErrorDialog(pageId, errorCode, mActivity.getString(R.string.alert_unknown_error_msg), 
					1000, null, null);
		}
		finally
		{
			// Runs after every branch, including the early returns and the caught exceptions, so
			// the CIP check happens once per result.
			CIPConnector connector = new CIPConnector(mActivity, Constants.CIP_URL);
			
			String url = null;
			// Only these three page IDs produce a URL; each is paired with its own fixed third
			// argument.
			if("SCLGN0005".equals(pageId)) {
				url = CIPConnector.makePageURLForCIP(Constants.LOGIN_URL, pageId, "c015620");
			} else if("SCLGN0004".equals(pageId)) {
				url = CIPConnector.makePageURLForCIP(Constants.LOGIN_URL, pageId, "c015619");
			} else if("SCLGN0002".equals(pageId)) {
				url = CIPConnector.makePageURLForCIP(Constants.LOGIN_URL, pageId, "c015321");
			}
			
			SessionManager session = SessionManager.getInstance();
			
			// A logged-in session sends its user ID with true; otherwise an empty ID and false are
			// sent.
			if ( session.isLogin() )
			{
				if ( url != null )
				{
					// The request code is A007 when the install came from Google Play and A009
					// otherwise; the same choice is repeated in the logged-out branch.
					if ( V3Interface.getInstance(mActivity).isInstalledFromGooglePlay() )
					{
						connector.request("A007", url, session.getUserId(), true);
					}
					else
					{
						connector.request("A009", url, session.getUserId(), true);
					}
				}
				else
				{
					url = CIPConnector.makePageURLForCIP(Constants.HOST_URL, pageId, null);
				}
			}
			else
			{
				if ( url != null )
				{
					if ( V3Interface.getInstance(mActivity).isInstalledFromGooglePlay() )
					{
						connector.request("A007", url, "", false);
					}
					else
					{
						connector.request("A009", url, "", false);
					}
				}
			}
		}
	}
	
	/**
	 * 에러 다이얼로그를 보여준다.
	 * @param pageId 페이지ID
	 * @param returnCd 리턴코드
	 * @param returnMsg 리턴메세지
	 * @param actionCd 액션코드
	 * @param returnUrl 리턴 URL
	 * @param resData 응답 데이터
	 */
	private void showErrorDialog(final String pageId, final String returnCd, final String returnMsg, final int actionCd, final String returnUrl, final JSONObject resData) {
		String msg = returnMsg;
		// Prefixes a non-empty code onto its own line: code "E100" with message "fail" becomes
		// "[E100]\nfail"; a null or empty code leaves the message as is.
		if ( returnCd != null && returnCd.length() > 0 )
		{
			msg = "[" + returnCd + "]\n" + returnMsg;
		}
		
		// The dialog does not block, so the action below runs only when the user clicks, after
		// onResult has already returned.
		new CommonAlertDialog(mActivity).show(R.string.alert_title_info, msg, new com.cyritro.smart.common.util.CommonAlertDialog.Callback()
		{
			@Override
			public void onClick(int which) {
				// Codes 1000 and any unlisted code both forward to onReceive with the error code
				// and data, so subclasses must handle non-"0000" codes too; 1001 and 1003 only
				// close the dialog.
				switch ( actionCd )
				{
					case 1000:
						JSONResponseHandler.this.onReceive(pageId, returnCd, actionCd, returnUrl, resData);
						break;
					case 1001:
					case 1003:
						break;
					case 1002:
						mActivity.logout();
						break;
					case 1004:
						mActivity.goHome();
						break;
					case 1005:
						// returnUrl comes from optString and is "" when H_RETURN_URL is missing,
						// which leaves just the site domain.
						mActivity.goWeb(Constants.SITE_DOMAIN_URL + returnUrl);
						break;
					case 1006:
						mActivity.goLogin();
						break;
					case 9999:
						// Transport errors in MainActivity outside TalkFragment end up here.
						mActivity.finishApp();
						break;
					default:
						JSONResponseHandler.this.onReceive(pageId, returnCd, actionCd, returnUrl, resData);
				}
			}
		});
	}
	
	/**
	 * 결과는 JSON으로<br>
	 * 추상메서드임
	 * @param pageId 페이지ID
	 * @param returnCd 리턴코드
	 * @param actionCd 액션코드
	 * @param returnUrl 리턴 URL
	 * @param resData 응답 데이터
	 */
	public abstract void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject resData);
}
