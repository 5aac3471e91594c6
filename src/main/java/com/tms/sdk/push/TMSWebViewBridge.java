/*
 * Gives page scripts in the popup WebView two calls. addRichClick turns one link click into a JSON
 * item and appends it to the stored "click_list" array. It then sends a read report for the
 * message and sends the whole stored list, emptying it only when the reply action is "000".
 * isReplaceLink answers a constant.
 */
package com.tms.sdk.push;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tms.sdk.ITMSConsts;
import com.tms.sdk.api.APIManager;
import com.tms.sdk.api.request.ClickMsg;
import com.tms.sdk.api.request.ReadMsg;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.DateUtil;
import com.tms.sdk.common.util.Prefs;
import com.tms.sdk.common.util.TMSUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 웹뷰에 JavascriptInterface("tms")로 추가되는 브리지 class
 *			예)   webView.getSettings().setJavaScriptEnabled(true);
 *					webView.addJavascriptInterface(new TMSWebViewBridge(mContext), "tms");	 
 */
public class TMSWebViewBridge implements ITMSConsts 
{
	/**
	 * Used for preference access and for building the read and click requests.
	 */
	private final Context mContext; 

	public TMSWebViewBridge(Context context)
	{
		mContext = context;
	}
	
	/**
	 * 웹뷰 내 링크 클릭 정보를 SharedPreferences의 클릭 목록에 추가하고,
	 * 읽음 정보와 클릭 목록을 전송한다. 클릭 전송이 성공("000")하면 클릭 목록을 비운다.
	 *
	 * @param msgId 메세지 ID
	 * @param linkSeq 링크 번호
	 * @param linkUrl 링크 URL
	 * @param msgPushType 메세지 유형
	 *
	 * @see com.tms.sdk.api.request.ReadMsg
	 * @see com.tms.sdk.api.request.ClickMsg
	 */
	@JavascriptInterface
	public void addRichClick(String msgId, String linkSeq, String linkUrl, String msgPushType)
	{  
		CLog.i("call onRichClick");

		JSONObject childItem = new JSONObject();
		// A failing put is only printed, and the item, possibly partial, is still stored below.
		try
		{
			childItem.put("msgId", msgId);
			childItem.put("linkSeq",linkSeq);
			childItem.put("linkUrl",linkUrl);
			childItem.put("msgPushType", msgPushType);
			childItem.put("workday", DateUtil.getNowDate());
		}catch(Exception e)	{ e.printStackTrace(); }

		CLog.d(String.format("msgId:%s,linkSeq:%s,linkUrl:%s,pushMsgId:%s",msgId, linkSeq, linkUrl, msgPushType));

		// Appends rather than replaces, so clicks from earlier unsuccessful sends go out again
		// with this one.
		TMSUtil.arrayToPrefs(mContext, "click_list", childItem);
		CLog.d("clickList:"+TMSUtil.arrayFromPrefs(mContext, "click_list"));

		JSONArray jArry = new JSONArray();
		jArry.put(TMSUtil.getReadParam(msgId));			/// Parameter JSON

		// The read report has no callback, so its result is never checked.
		new ReadMsg(mContext).request(jArry, null);
		new ClickMsg(mContext).request(TMSUtil.arrayFromPrefs(mContext, "click_list"), new APIManager.APICallback() {
			@Override
			public void response(String actionName, JSONObject returnJson)	{
				// Any action other than "000" keeps the stored list, so the next click resends
				// every entry.
				if("000".equals(actionName))
				{
					Prefs prefs	=	new Prefs(mContext);
					prefs.putString("click_list", "");
				}
			}
        });
	}

	/**
	 * 링크 치환 여부 (항상 true)
	 */
	@JavascriptInterface
	public boolean isReplaceLink()
	{
		CLog.i("call isReplaceLink");
		return true;
	}
	
}
