/*
 * Hosts a customer chat screen as a fragment. It shows the conversation in a list and sends and
 * receives messages as JSON requests that all use the request id STCNT0033 and differ in their
 * "command" field. `beginTalk` runs the start-up chain: login and push-agreement checks, then
 * `checkWorkTime`, `requestTalkConfig`, and finally either `startTalk` or `requestTalkContents`.
 * New messages arrive in two ways: a `Handler` polls `receiveMessages` while no gateway connection
 * is open, and an embedded web view reports events through "iwebaction:" URLs. Shared fields such
 * as `lastSeq`, `polling`, `connected` and `initialLoad` tie these paths together, and `resetTalk`
 * returns them to their starting values.
 */
package com.cyritro.pot.smart.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.constant.WebActions;
import com.cyritro.pot.smart.common.data.LinkInfo;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.TalkData;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.ToastManager;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.Convert;
import com.cyritro.smart.common.util.SystemUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkFragment extends BaseWebFragment implements View.OnClickListener {
	/**
	 * Lets a caller run code once the end request sent by `endTalkWithCallback` has received any
	 * response, whether it succeeded or failed.
	 */
	public interface TalkEndCallback {
		void onTalkEnded();
	}

	/**
	 * Builds the chat rows. Each `TalkData` is shown as a customer bubble, a helper bubble or a
	 * welcome/notice row, depending on its flag, and the adapter reads the fragment's read-status
	 * fields while drawing.
	 */
	public class TalkAdapter extends ArrayAdapter<TalkData> {
		private Context context;
		private ArrayList<TalkData> messages = null;

		/**
		 * Holds the views of one recycled row. All three layouts exist in every row, and `getView`
		 * shows exactly one of them.
		 */
		private class ViewHolder {
			View customerLayout;
			TextView customerDate;
			TextView customerMessage;
			TextView customerReadStatus;
			View helperLayout;
			TextView helperDate;
			TextView helperMessage;
			TextView reservationCallButton;
			TextView reservationDisabledButton;
			TextView senderName;
			View welcomeLayout;
			TextView welcomeDate;
			TextView welcomeMessage;
		}

		/**
		 * A null list becomes an empty list, so `getCount` and `getView` never see null. The list
		 * is also passed to the `ArrayAdapter` superclass, so `clear()` on the adapter empties
		 * this same list.
		 */
		public TalkAdapter(Activity context, ArrayList<TalkData> messages) {
			super(context, 0, messages);
			if (messages != null) {
				this.messages = messages;
			} else {
				this.messages = new ArrayList<TalkData>();
			}
			this.context = context;
		}

		/**
		 * Expects a timestamp whose characters 8–9 are the hour and 10–11 are the minute. For
		 * example, "…1435…" at those positions gives `toKoreanHour("14") + ":35"`. A null or empty
		 * value is replaced by the current date-time from `Convert`. A string shorter than 12
		 * characters throws from `substring`.
		 */
		public String formatTime(String time) {
			if (time == null || "".equals(time)) {
				time = Convert.ComDate.currDateTime().trim();
			}
			return toKoreanHour(time.substring(8, 10)) + ":" + time.substring(10, 12);
		}

		public int getCount() {
			if (this.messages == null) {
				return 0;
			}
			return this.messages.size();
		}

		/**
		 * Recycles `convertView` through the `ViewHolder` tag. Because of this, every branch below
		 * must set the visibility of each layout and button it touches; otherwise a recycled row
		 * would keep the state of the message it showed before.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			TalkData message = this.messages.get(position);
			if (convertView == null) {
				// Inflates with a null parent, so the row's own root layout parameters from the
				// XML are not applied.
				convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.inc_talk_item, null);
				viewHolder = new ViewHolder();
				viewHolder.welcomeLayout = convertView.findViewById(R.id.inc_talk_welcome);
				viewHolder.customerLayout = convertView.findViewById(R.id.inc_talk_customer);
				viewHolder.helperLayout = convertView.findViewById(R.id.inc_talk_helper);
				viewHolder.reservationCallButton = (TextView) convertView.findViewById(R.id.tv_reservation_call);
				viewHolder.reservationDisabledButton = (TextView) convertView.findViewById(R.id.tv_reservation_call_disable);
				viewHolder.customerMessage = (TextView) convertView.findViewById(R.id.tv_customer_message);
				viewHolder.customerDate = (TextView) convertView.findViewById(R.id.tv_customer_date);
				viewHolder.customerReadStatus = (TextView) convertView.findViewById(R.id.tv_customer_is_read);
				viewHolder.helperMessage = (TextView) convertView.findViewById(R.id.tv_helper_message);
				viewHolder.helperDate = (TextView) convertView.findViewById(R.id.tv_helper_date);
				viewHolder.senderName = (TextView) convertView.findViewById(R.id.tv_sender);
				viewHolder.welcomeMessage = (TextView) convertView.findViewById(R.id.tv_welcome_message);
				viewHolder.welcomeDate = (TextView) convertView.findViewById(R.id.tv_welcome_date);
				// The reservation button starts the call-in request. On success, that request
				// hides the chat and opens the reservation page.
				viewHolder.reservationCallButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TalkFragment.this.requestCallIn();
					}
				});
				// Tapping anywhere on a row closes the soft keyboard.
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TalkFragment.this.toggleKeyboard(false);
					}
				});
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Flag "C" rows are the customer's own messages, shown on the customer side together
			// with their send time.
			if ("C".equals(message.flag)) {
				viewHolder.welcomeLayout.setVisibility(8);
				viewHolder.helperLayout.setVisibility(8);
				viewHolder.customerLayout.setVisibility(0);
				// The read marker is hidden first so that a recycled row does not keep the marker
				// of its previous message.
				viewHolder.customerReadStatus.setVisibility(8);
				viewHolder.customerMessage.setText(message.msg);
				viewHolder.customerDate.setText(formatTime(message.cdate));
				// A message counts as read once its seq is at or below the agent's last read seq.
				// For example, with `lastAgentReadSeq` = 7, seq 5 shows the marker and seq 9 does
				// not. This only applies when the config enabled read images.
				if (TalkFragment.this.showReadStatus && message.seq <= TalkFragment.this.lastAgentReadSeq) {
					viewHolder.customerReadStatus.setVisibility(0);
				}
			} else if ("A".equals(message.flag) || "H".equals(message.flag)) {
				viewHolder.welcomeLayout.setVisibility(8);
				viewHolder.customerLayout.setVisibility(8);
				viewHolder.helperLayout.setVisibility(0);
				viewHolder.helperMessage.setText(message.msg);
				viewHolder.helperDate.setText(formatTime(message.cdate));
				viewHolder.senderName.setText(message.sender);
			} else {
				viewHolder.customerLayout.setVisibility(8);
				viewHolder.helperLayout.setVisibility(8);
				viewHolder.welcomeLayout.setVisibility(0);
				viewHolder.welcomeMessage.setText(message.msg);
				viewHolder.welcomeDate.setText(formatTime(message.cdate));
				// An "RWC" notice offers the reservation call. While input is still enabled, the
				// disabled button is shown; once input is off (the talk has ended), the active
				// call button is shown.
				if ("RWC".equals(message.type)) {
					if (TalkFragment.this.isInputEnabled()) {
						viewHolder.reservationCallButton.setVisibility(8);
						viewHolder.reservationDisabledButton.setVisibility(0);
					} else {
						viewHolder.reservationDisabledButton.setVisibility(8);
						viewHolder.reservationCallButton.setVisibility(0);
					}
				} else {
					viewHolder.reservationCallButton.setVisibility(8);
					viewHolder.reservationDisabledButton.setVisibility(8);
				}
			}
			return convertView;
		}

		/**
		 * Turns a two-digit hour string into a 12-hour label with a prefix. Hours 0–11 use the
		 * "오전" prefix unchanged, 12 uses "오후 12", and any other value uses "오후" with 12
		 * subtracted. For example, "14" gives "오후 2" and "09" gives "오전 9". A non-numeric string
		 * throws `NumberFormatException`.
		 */
		public String toKoreanHour(String time) {
			int hour = Integer.valueOf(time).intValue();
			String korean = "";
			if (hour <= 11) {
				korean = "오전 " + hour;
			} else if (hour == 12) {
				korean = "오후 " + hour;
			} else if (hour >= 13 || hour <= 23) {
				korean = "오후 " + (hour - 12);
			} else if (hour == 24 || hour == 0) {
				korean = "오전 " + "0";
			}
			return korean;
		}
	}

	private TalkAdapter adapter;
	private String customerId;

	private String domainId;

	private EditText inputEditText;

	/**
	 * True until the first successful receive. While true, the first poll is delayed 1 second
	 * instead of the configured interval, and polls do not ask the server to ignore errors.
	 */
	private boolean initialLoad = true;

	private TextView sendButton;

	/**
	 * True while the gateway web view reports an open connection. Polling skips its fetch while
	 * this is set, because events then come through `handleIWebEvent`.
	 */
	private boolean connected;

	private ArrayList<TalkData> messages;
	private ListView listView;
	private View researchButton;
	private View hiddenButton;
	/**
	 * Gates the poll runnable. Cleared on stop, hide, reset and when an end message arrives.
	 */
	private boolean polling = false;

	/**
	 * Highest message seq appended so far. It is sent with each request so the server can return
	 * newer messages, and it is used to drop duplicates.
	 */
	private int lastSeq = 0;
	/**
	 * Seq of the customer's last message that the agent has read, taken from each server response.
	 * It drives the read markers.
	 */
	private int lastAgentReadSeq = 0;
	/**
	 * Poll delay in seconds. Replaced by "messageInterval" from the talk config.
	 */
	private int pollIntervalSec = 5;
	private Handler pollHandler;
	private Runnable pollRunnable;

	private BroadcastReceiver talkReceiver;
	/**
	 * Set from the config's "readImgFlag". When false, no read marker is shown.
	 */
	private boolean showReadStatus;
	/**
	 * Set once an "ASS" message arrives. Ending the talk only checks for an after-survey when this
	 * is true.
	 */
	private boolean hasReceivedAssMsg;
	/**
	 * Becomes true when an end message carries "existAfterSurvey" = "Y", and stays true until
	 * `resetTalk`.
	 */
	private boolean hasAfterSurvey;
	/**
	 * Talk status from the start parameters. "END" means an already finished talk is opened only
	 * for reading.
	 */
	private String talkStatus;
	private String nodeId;
	/**
	 * Set when the gateway reports a change, and cleared after a successful receive. `onStart`
	 * uses it to catch up on events that arrived while the screen was hidden.
	 */
	private boolean pendingRefresh;
	private String serviceType;

	/**
	 * Appends only messages whose seq is above `lastSeq`, raising `lastSeq` as it goes. Repeated
	 * or overlapping responses therefore add nothing twice. This assumes seqs arrive in ascending
	 * order: a lower seq after a higher one in the same array is skipped. A null or empty array
	 * changes nothing and does not refresh the list.
	 */
	private void appendMessages(JSONArray arr) {
		if (arr != null && arr.length() != 0) {
			try {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					int val = obj.getInt("seq");
					if (val > this.lastSeq) {
						this.lastSeq = val;
						TalkData td = new TalkData();
						td.talkID = obj.optString("talkId");
						td.seq = this.lastSeq;
						td.type = obj.optString("type");
						td.sender = obj.optString("sender");
						td.flag = obj.optString("flag");
						td.msg = obj.optString("msg");
						td.ext = obj.optString("ext");
						td.cdate = obj.optString("cdate");
						this.messages.add(td);
						// An end-type message stops polling and drops the handler. A runnable
						// already posted still runs, but it does nothing because `polling` is now
						// false. The message also disables input and marks the session as not
						// talking.
						if (isTalkEndCode(td.type)) {
							this.polling = false;
							this.pollHandler = null;
							this.pollRunnable = null;
							setInputEnabled(false);
							SessionManager.getInstance().setIsTalkIng(false);
							this.hiddenButton.setVisibility(8);
							this.mainActivity.setTalkBarState(0);
							// Only the first "Y" is kept, so a later end message without the flag
							// cannot clear it.
							if (!this.hasAfterSurvey) {
								this.hasAfterSurvey = "Y".equals(obj.optString("existAfterSurvey"));
							}
						} else if ("ASS".equals(td.type)) {
							this.hasReceivedAssMsg = true;
							if (!"END".equals(this.talkStatus)) {
								setInputEnabled(true);
							}
						}
					}
				}
				this.adapter.notifyDataSetChanged();
				// Scrolling is posted so it runs after the list has laid out the rows just added.
				this.listView.post(new Runnable() {
					public void run() {
						TalkFragment.this.scrollToBottom();
						TalkFragment.this.inputEditText.requestFocus();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void mergeJson(JSONObject jsonTo, JSONObject jsonFrom) throws JSONException {
		if (jsonTo != null && jsonFrom != null) {
			Iterator<String> iter = jsonFrom.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				if (!jsonTo.has(key)) {
					jsonTo.put(key, jsonFrom.get(key));
				}
			}
		}
	}

	private int toMillis(int sec) {
		return sec * 1000;
	}

	/**
	 * Fetches messages newer than `lastSeq` and appends them. `schedulePolling` runs after every
	 * response, successful or not, so the poll loop keeps going until `polling` is cleared.
	 * Passing `errorIgnore` adds "ignore_error" = "Y" to the request.
	 */
	private void receiveMessages(boolean errorIgnore) {
		JSONObject data = new JSONObject();
		try {
			data.put("command", "TalkReceive");
			data.put("domainId", this.domainId);
			data.put("serviceType", this.serviceType);
			data.put("customerId", this.customerId);
			data.put("talkId", SessionManager.getInstance().getTalkID());
			data.put("seq", this.lastSeq);
			data.put("checkAfterSurvey", "Y");
			if (errorIgnore) {
				data.put("ignore_error", "Y");
			}
		} catch (JSONException ex) {
			Logger.e(this.simpleName, ex.getMessage(), ex);
		}
		new NetworkRequest(this.mainActivity).requestJson("STCNT0033", data, false, new JSONResponseHandler(this) {
			public void onReceive(String requestId, String resultCd, int httpStatus, String strMsg, JSONObject jsonObj) {
				// Only a result code of "0000" updates state. Leaving `initialLoad` here switches
				// later polls to the configured interval.
				if ("0000".equals(resultCd)) {
					TalkFragment.this.pendingRefresh = false;
					TalkFragment.this.initialLoad = false;
					try {
						JSONObject d = jsonObj.getJSONObject("data");
						TalkFragment.this.lastAgentReadSeq = d.optInt("agentLastReadSeq");
						TalkFragment.this.appendMessages(d.getJSONArray("messages"));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				TalkFragment.this.schedulePolling();
			}
		});
	}

	/**
	 * Tells the server whether the customer is typing ("WRITING") or has cleared the input
	 * ("END"). Errors are ignored and the response is discarded.
	 */
	private void sendWritingStatus(boolean writing) {
		JSONObject data = new JSONObject();
		try {
			data.put("command", "TalkWritingStatus");
			data.put("domainId", this.domainId);
			data.put("serviceType", this.serviceType);
			data.put("talkId", SessionManager.getInstance().getTalkID());
			data.put("inputStatus", writing ? "WRITING" : "END");
			data.put("ignore_error", "Y");
		} catch (JSONException ex) {
			Logger.e(this.simpleName, ex.getMessage(), ex);
		}
		new NetworkRequest(this.mainActivity).requestJson("STCNT0033", data, false, new JSONResponseHandler(this) {
			public void onReceive(String requestId, String resultCd, int httpStatus, String strMsg, JSONObject jsonObj) {
			}
		});
	}

	/**
	 * Loads the gateway page into the embedded web view when a "LINK_TALK_GW" action with a
	 * non-empty URL is configured. Otherwise nothing happens. The domain id and the gateway
	 * customer id are appended as query parameters.
	 */
	private void openTalkGateway(String customerId) throws JSONException {
		JSONObject talkGW = StartingInfo.getInstance().getIWebAction("LINK_TALK_GW");
		if (talkGW != null && !TextUtils.isEmpty(talkGW.optString("ACTION_URL"))) {
			loadUrl(Constants.SITE_DOMAIN_URL + talkGW.getString("ACTION_URL") + "&domainId=" + this.domainId + "&gatewayCustomerId=" + customerId);
		}
	}

	/**
	 * Reacts to gateway events. Each change event sets `pendingRefresh`, and a fetch runs
	 * immediately only while the talk is visible; otherwise `onStart` fetches later. The fetch
	 * after "CONNECTION_ESTABLISHED" does not ignore errors, while the fetches after new messages
	 * and ticket end do.
	 */
	private void handleIWebEvent(JSONObject jsonActionInfo) throws JSONException {
		String event = jsonActionInfo.getJSONObject("ACTION_PARAM").getString("event");
		if ("CONNECTION_ESTABLISHED".equals(event)) {
			this.connected = true;
			this.pendingRefresh = true;
			if (isTalkVisible()) {
				receiveMessages(false);
			}
		} else if ("CONNECTION_BROKEN".equals(event)) {
			this.connected = false;
		} else if ("NEW_MESSAGE".equals(event)) {
			this.pendingRefresh = true;
			if (isTalkVisible()) {
				receiveMessages(true);
			}
		} else if ("TICKET_ENDED".equals(event)) {
			this.pendingRefresh = true;
			if (isTalkVisible()) {
				receiveMessages(true);
			}
		} else if ("INPUT_STATUS".equals(event)) {
		}
	}

	/**
	 * Sends the end request. An after-survey check is requested only when the customer ended the
	 * talk (not `errorIgnore`), the talk is visible and an "ASS" message was received.
	 */
	private void endTalk(boolean errorIgnore) {
		this.inputEditText.setText("");
		final boolean checkAfterSurvey = !errorIgnore && isTalkVisible() && this.hasReceivedAssMsg;
		JSONObject data = new JSONObject();
		try {
			data.put("command", "TalkEnd");
			data.put("domainId", this.domainId);
			data.put("serviceType", this.serviceType);
			data.put("customerId", this.customerId);
			data.put("talkId", SessionManager.getInstance().getTalkID());
			data.put("seq", this.lastSeq);
			if (checkAfterSurvey) {
				data.put("checkAfterSurvey", "Y");
			}
			if (errorIgnore) {
				data.put("ignore_error", "Y");
			}
		} catch (JSONException ex) {
			Logger.e(this.simpleName, ex.getMessage(), ex);
		}
		new NetworkRequest(this.mainActivity).requestJson("STCNT0033", data, true, new JSONResponseHandler(this) {
			public void onReceive(String requestId, String resultCd, int httpStatus, String strMsg, JSONObject jsonObj) {
				// With `errorIgnore`, the response is dropped entirely and no navigation happens.
				if (!errorIgnore) {
					if ("0000".equals(resultCd)) {
						if (checkAfterSurvey) {
							try {
								JSONArray arr = jsonObj.getJSONObject("data").getJSONArray("messages");
								String flag = "";
								int i = 0;
								// The first message that has an "existAfterSurvey" key decides the
								// outcome: "Y" opens the survey, anything else returns to the main
								// talk page.
								while (i < arr.length()) {
									JSONObject obj = arr.getJSONObject(i);
									if (obj.has("existAfterSurvey")) {
										flag = obj.optString("existAfterSurvey");
										break;
									}
									i++;
								}
								if ("Y".equals(flag)) {
									TalkFragment.this.goResearch();
									return;
								} else {
									TalkFragment.this.returnToMainPage();
									return;
								}
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
						} else {
							TalkFragment.this.returnToMainPage();
						}
					}
				}
			}
		});
	}

	/**
	 * Receives the URL text after "iwebaction:", URL-decodes it as UTF-8 and parses it as JSON.
	 * Only action type 0 with code 1100 is routed to `handleIWebEvent`. Any parse or lookup
	 * failure is printed and ignored.
	 */
	private void handleIWebAction(String urlStr) {
		try {
			String jsonStr = URLDecoder.decode(urlStr, "UTF-8");
			Logger.d(this.simpleName, "handleIWebAction, json=" + new JSONObject(jsonStr).toString(2));
			JSONObject jsonActionInfo = new JSONObject(jsonStr);
			String actionCodeStr = jsonActionInfo.getString("ACTION_CODE");
			int actionType = WebActions.getActionType(actionCodeStr);
			int actionCode = WebActions.getIntActionCodeExceptType(actionCodeStr);
			if (actionType == 0 && actionCode == 1100) {
				handleIWebEvent(jsonActionInfo);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing when `agree` is false. In the request, push status "PUSH0002" maps to type "U1"
	 * and every other status to "C". The agreement flag is always sent as "T" because this branch
	 * requires `agree`.
	 */
	private void registerPush(boolean agree) {
		if (agree) {
			JSONObject data = new JSONObject();
			try {
				String pushStatus = SessionManager.getInstance().getPushStatus();
				String pushGB = "C";
				if ("PUSH0001".equals(pushStatus)) {
					pushGB = "C";
				} else if ("PUSH0002".equals(pushStatus)) {
					pushGB = "U1";
				}
				data.put("TYPE", pushGB);
				data.put("MCN_UNQ_INF_ID", Util.getPushToken(this.context));
				data.put("APP_DSCD", "03");
				data.put("SMTPH_OS_TP_NM", "00");
				String pshSvcAgrYn = "F";
				if (agree) {
					pshSvcAgrYn = "T";
				}
				data.put("PSH_SVC_AGR_YN", pshSvcAgrYn);
				data.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(this.context));
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			new NetworkRequest(this.context).requestJson("SCCNT0007", data, new JSONResponseHandler(this) {
				public void onReceive(String requestId, String resultCd, int httpStatus, String strMsg, JSONObject jsonObj) {
					if ("0000".equals(resultCd)) {
						try {
							String status = jsonObj.getString("STATUS");
							String result = jsonObj.getString("PSH_SVC_AGR_YN");
							// On status "PUSH0000" with "T", the agreement and all three
							// notification preferences are saved, and `beginTalk` is run again
							// with the stored talk parameters. A failed result code shows the push
							// error dialog instead.
							if ("PUSH0000".equals(status)) {
								if ("T".equals(result)) {
									SessionManager.getInstance().setPshSvcAgrYn(TalkFragment.this.context, "T");
									WooriPrefs.putPushPopupSetting(TalkFragment.this.context, true);
									WooriPrefs.putPushSoundSetting(TalkFragment.this.context, true);
									WooriPrefs.putPushVibrationSetting(TalkFragment.this.context, true);
									TalkFragment.this.beginTalk(SessionManager.getInstance().getTalkParam());
								} else if ("F".equals(result)) {
									SessionManager.getInstance().setPshSvcAgrYn(TalkFragment.this.context, "F");
								}
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					} else {
						CommonAlertDialog.showOkDialog(TalkFragment.this.mainActivity, R.string.talk_push_error);
					}
				}
			});
		}
	}

	/**
	 * Disabling also clears any typed text. Enabled state, clickability and both focusable flags
	 * are switched together, so a disabled field cannot take focus or open the keyboard.
	 */
	private void setInputEnabled(boolean value) {
		if (!value) {
			this.inputEditText.setText("");
		}
		this.inputEditText.setClickable(value);
		this.inputEditText.setEnabled(value);
		this.inputEditText.setFocusable(value);
		this.inputEditText.setFocusableInTouchMode(value);
	}

	/**
	 * These six type codes all end the talk in `appendMessages`, and "RWC" additionally draws the
	 * reservation buttons in the adapter.
	 */
	private boolean isTalkEndCode(String v) {
		return "CEN".equals(v) || "AEN".equals(v) || "WEN".equals(v) || "TEN".equals(v) || "RWC".equals(v) || "RWM".equals(v);
	}

	private boolean isBlankText(String text) {
		// True for null, empty or whitespace-only text. The length check is already covered by the
		// trim test.
		return text == null || "".equals(text.trim()) || text.length() <= 0;
	}

	/**
	 * Requires both states: a fragment hidden through `hideTalkFragment` is not visible even while
	 * resumed.
	 */
	private boolean isTalkVisible() {
		return isVisible() && isResumed();
	}

	/**
	 * Asks the gateway page to disconnect only when a connection is open, then clears the flag so
	 * polling can resume on the next talk.
	 */
	private void disconnectTalk() {
		if (this.connected) {
			callJavascript("_disconnect()");
			this.connected = false;
		}
	}

	/**
	 * First server step after `beginTalk`. On "0000", any previous talk state is cleared and the
	 * config is requested. Any other result stops the chain with no further action here.
	 */
	private void checkWorkTime() {
		JSONObject data = new JSONObject();
		try {
			data.put("command", "TalkAvailable");
			data.put("subcommands", "isWorkTime");
			data.put("domainId", this.domainId);
			data.put("serviceType", this.serviceType);
			data.put("inChannelId", "CHANNEL_ROBO");
		} catch (JSONException ex) {
			Logger.e(this.simpleName, ex.getMessage(), ex);
		}
		new NetworkRequest(this.mainActivity).requestJson("STCNT0033", data, true, new JSONResponseHandler(this) {
			public void onReceive(String requestId, String resultCd, int httpStatus, String strMsg, JSONObject jsonObj) {
				if ("0000".equals(resultCd)) {
					TalkFragment.this.resetTalk();
					TalkFragment.this.requestTalkConfig();
				}
			}
		});
	}

	/**
	 * Reads the poll interval and the read-marker setting, writes today's date into the list
	 * header, and then opens the talk read-only (`requestTalkContents`) or live (`startTalk`)
	 * based on `talkStatus`. A non-numeric "messageInterval" throws and lands in the catch, which
	 * shows the error dialog.
	 */
	private void requestTalkConfig() {
		JSONObject data = new JSONObject();
		try {
			data.put("command", "TalkConfig");
			data.put("domainId", this.domainId);
			data.put("version", "0");
		} catch (JSONException ex) {
			Logger.e(this.simpleName, ex.getMessage(), ex);
		}
		new NetworkRequest(this.mainActivity).requestJson("STCNT0033", data, true, new JSONResponseHandler(this) {
			public void onReceive(String requestId, String resultCd, int httpStatus, String strMsg, JSONObject jsonObj) {
				if ("0000".equals(resultCd)) {
					try {
						JSONObject data = jsonObj.getJSONObject("data");
						TalkFragment.this.pollIntervalSec = Integer.parseInt(data.getString("messageInterval"));
						TalkFragment.this.showReadStatus = "Y".equals(data.getString("readImgFlag"));
						((TextView) TalkFragment.this.listView.findViewById(R.id.tv_talk_list_day)).setText(TalkFragment.this.getFormattedDate());
						if (TalkFragment.this.isTalkEnded()) {
							TalkFragment.this.hiddenButton.setVisibility(8);
							TalkFragment.this.requestTalkContents();
						} else {
							TalkFragment.this.hiddenButton.setVisibility(0);
							TalkFragment.this.startTalk();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						CommonAlertDialog.showOkDialog(TalkFragment.this.context, R.string.talk_default_error);
					}
				}
			}
		});
	}

	/**
	 * Builds the start request from fixed fields plus the stored talk parameters. `mergeJson`
	 * means the parameters can add keys but cannot replace the fixed ones. If the stored
	 * parameters are not valid JSON, the exception is logged and the request is sent with the
	 * fixed fields only.
	 */
	private void startTalk() {
		JSONObject data = new JSONObject();
		try {
			data.put("command", "TalkStart");
			data.put("domainId", this.domainId);
			data.put("serviceType", this.serviceType);
			data.put("customerId", this.customerId);
			data.put("inChannelId", "CHANNEL_ROBO");
			data.put("nodeId", this.nodeId);
			data.put("option20", "APP_ONETOUCH");
			data.put("message", ".");
			mergeJson(data, new JSONObject(SessionManager.getInstance().getTalkParam()));
		} catch (Exception ex) {
			Logger.e(this.simpleName, ex.getMessage(), ex);
		}
		new NetworkRequest(this.mainActivity).requestJson("STCNT0033", data, true, new JSONResponseHandler(this) {
			public void onReceive(String requestId, String resultCd, int httpStatus, String strMsg, JSONObject jsonObj) {
				// On success, the server's talk id becomes the session talk id, the fragment is
				// shown with polling, and the gateway is opened only when the response names a
				// gateway customer.
				if ("0000".equals(resultCd)) {
					try {
						JSONObject data = jsonObj.getJSONObject("data");
						SessionManager.getInstance().setTalkID(data.getString("talkId"));
						SessionManager.getInstance().setIsTalkIng(true);
						TalkFragment.this.showTalkFragment(true);
						TalkFragment.this.hiddenButton.setVisibility(0);
						String gatewayCustomerId = data.optString("gatewayCustomerId");
						if (!TextUtils.isEmpty(gatewayCustomerId)) {
							TalkFragment.this.openTalkGateway(gatewayCustomerId);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						CommonAlertDialog.showOkDialog(TalkFragment.this.context, R.string.talk_default_error);
					}
				}
			}
		});
	}

	/**
	 * Loads a finished talk in one request and shows it without polling. The survey button appears
	 * only when an after-survey exists and the response does not report "registAfterSurvey" = "Y".
	 */
	private void requestTalkContents() {
		SessionManager.getInstance().setIsTalkIng(false);
		JSONObject data = new JSONObject();
		try {
			data.put("command", "TalkContents");
			data.put("domainId", this.domainId);
			data.put("customerId", this.customerId);
			data.put("talkId", SessionManager.getInstance().getTalkID());
			data.put("checkAfterSurvey", "Y");
			data.put("checkAfterSurveyRegist", "Y");
		} catch (JSONException ex) {
			Logger.e(this.simpleName, ex.getMessage(), ex);
		}
		new NetworkRequest(this.mainActivity).requestJson("STCNT0033", data, new JSONResponseHandler(this) {
			public void onReceive(String requestId, String resultCd, int httpStatus, String strMsg, JSONObject jsonObj) {
				if ("0000".equals(resultCd)) {
					try {
						JSONObject data = jsonObj.getJSONObject("data");
						TalkFragment.this.lastAgentReadSeq = data.optInt("agentLastReadSeq");
						TalkFragment.this.appendMessages(data.getJSONArray("messages"));
						String registAfterSurvey = data.optString("registAfterSurvey");
						// `hasAfterSurvey` is filled by `appendMessages` just above, so this check
						// must come after the append.
						if (!TalkFragment.this.hasAfterSurvey || "Y".equals(registAfterSurvey)) {
							TalkFragment.this.researchButton.setVisibility(8);
						} else {
							TalkFragment.this.researchButton.setVisibility(0);
						}
						TalkFragment.this.showTalkFragment(false);
					} catch (JSONException ex) {
						ex.printStackTrace();
						CommonAlertDialog.showOkDialog(TalkFragment.this.context, R.string.talk_default_error);
					}
				}
			}
		});
	}

	/**
	 * Sends the typed text and clears the field at once. An empty field sends nothing. The reply's
	 * messages are appended, and polling is rescheduled so the next poll waits a full interval
	 * from now.
	 */
	private void sendMessage() {
		String message = this.inputEditText.getText().toString();
		Logger.d(this.simpleName, "requestTalkSend, message:" + message);
		if (!TextUtils.isEmpty(message)) {
			this.inputEditText.setText("");
			// the results are not assigned, so the message is sent as typed
			message.replaceAll("\n", "\\\n");
			message.replaceAll("\"", "\\\"");
			message.replaceAll(";", "；");
			JSONObject data = new JSONObject();
			try {
				data.put("command", "TalkSend");
				data.put("domainId", this.domainId);
				data.put("serviceType", this.serviceType);
				data.put("customerId", this.customerId);
				data.put("talkId", SessionManager.getInstance().getTalkID());
				data.put("seq", this.lastSeq);
				data.put("message", message);
			} catch (Exception ex) {
				Logger.e(this.simpleName, ex.getMessage(), ex);
			}
			this.mainActivity.showLoading();
			new NetworkRequest(this.mainActivity).requestJson("STCNT0033", data, false, new JSONResponseHandler(this) {
				public void onReceive(String requestId, String resultCd, int httpStatus, String strMsg, JSONObject jsonObj) {
					TalkFragment.this.mainActivity.hideLoading();
					if ("0000".equals(resultCd)) {
						try {
							JSONObject data = jsonObj.getJSONObject("data");
							TalkFragment.this.lastAgentReadSeq = data.optInt("agentLastReadSeq");
							TalkFragment.this.appendMessages(data.getJSONArray("messages"));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					TalkFragment.this.schedulePolling();
				}
			});
		}
	}

	/**
	 * Asks the server to switch the talk to a call. On success, the talk is cleared and hidden
	 * before the reservation web page opens; any other result leaves the screen unchanged.
	 */
	private void requestCallIn() {
		Logger.d(this.simpleName, "requestCallIn");
		JSONObject data = new JSONObject();
		try {
			data.put("command", "CallIn");
			data.put("domainId", this.domainId);
			data.put("serviceType", this.serviceType);
			data.put("talkId", SessionManager.getInstance().getTalkID());
			data.put("ignore_error", "Y");
		} catch (JSONException ex) {
			Logger.e(this.simpleName, ex.getMessage(), ex);
		}
		new NetworkRequest(this.mainActivity).requestJson("STCNT0033", data, false, new JSONResponseHandler(this) {
			public void onReceive(String requestId, String resultCd, int httpStatus, String strMsg, JSONObject jsonObj) {
				if ("0000".equals(resultCd)) {
					TalkFragment.this.resetTalk();
					TalkFragment.this.hideTalkFragment(0);
					TalkFragment.this.goReserveCall();
				}
			}
		});
	}

	/**
	 * Returns every talk field to its starting value and empties the list. `adapter.clear()`
	 * empties the shared `messages` list as well. Dropping the handler stops the poll loop,
	 * because `schedulePolling` then needs a new one.
	 */
	private void resetTalk() {
		SessionManager.getInstance().setIsTalkIng(false);
		setInputEnabled(false);
		this.inputEditText.setText("");
		this.adapter.clear();
		this.polling = false;
		this.pollHandler = null;
		this.pollRunnable = null;
		this.initialLoad = true;
		this.lastSeq = 0;
		this.lastAgentReadSeq = 0;
		this.hasReceivedAssMsg = false;
		this.showReadStatus = false;
		this.researchButton.setVisibility(8);
		this.hasAfterSurvey = false;
		disconnectTalk();
	}

	/**
	 * The list has one header row, so message i sits at list position i+1. Selecting
	 * `messages.size()` therefore lands on the last message. For example, with 3 messages the
	 * header is at 0, the messages at 1–3, and the selection is 3.
	 */
	private void scrollToBottom() {
		this.listView.post(new Runnable() {
			public void run() {
				if (!TalkFragment.this.messages.isEmpty()) {
					TalkFragment.this.listView.setSelection(TalkFragment.this.messages.size());
				}
			}
		});
	}

	private boolean isInputEnabled() {
		return this.inputEditText.isEnabled();
	}

	/**
	 * Hides the fragment, stops polling and removes any queued poll. `barState` is passed on to
	 * the activity unchanged: callers pass 0, and the hide button passes 2.
	 */
	public void hideTalkFragment(int barState) {
		Logger.d(this.simpleName, "hideTalkFragment");
		SessionManager.getInstance().setIsTalkShow(false);
		FragmentTransaction ft = this.mainActivity.getSupportFragmentManager().beginTransaction();
		this.polling = false;
		ft.hide(this);
		ft.commitAllowingStateLoss();
		this.mainActivity.hideLoading();
		if (this.pollHandler != null) {
			this.pollHandler.removeCallbacks(this.pollRunnable);
		}
		toggleKeyboard(false);
		this.mainActivity.setTalkBarState(barState);
	}

	/**
	 * Sends an end request that ignores errors, then hides and resets right away without waiting
	 * for the reply. The callback runs on any response.
	 */
	public void endTalkWithCallback(final TalkEndCallback callback) {
		JSONObject data = new JSONObject();
		try {
			data.put("command", "TalkEnd");
			data.put("domainId", this.domainId);
			data.put("serviceType", this.serviceType);
			data.put("customerId", this.customerId);
			data.put("talkId", SessionManager.getInstance().getTalkID());
			data.put("seq", this.lastSeq);
			data.put("ignore_error", "Y");
		} catch (JSONException ex) {
			Logger.e(this.simpleName, ex.getMessage(), ex);
		}
		new NetworkRequest(this.mainActivity).requestJson("STCNT0033", data, true, new JSONResponseHandler(this) {
			public void onReceive(String requestId, String resultCd, int httpStatus, String strMsg, JSONObject jsonObj) {
				if (callback != null) {
					callback.onTalkEnded();
				}
			}
		});
		hideTalkFragment(0);
		resetTalk();
	}

	/**
	 * With `poll` true, the first open waits 1 second through `schedulePolling`, and a reopen
	 * fetches at once so missed messages appear immediately. Showing the talk also clears the
	 * session's new-message mark.
	 */
	public void showTalkFragment(boolean poll) {
		Logger.d(this.simpleName, "showTalkFragment");
		SessionManager.getInstance().setIsTalkShow(true);
		FragmentTransaction ft = this.mainActivity.getSupportFragmentManager().beginTransaction();
		ft.show(this);
		ft.commitAllowingStateLoss();
		this.polling = poll;
		if (poll) {
			if (this.initialLoad) {
				schedulePolling();
			} else {
				receiveMessages(true);
			}
		}
		this.mainActivity.hideLoading();
		this.mainActivity.setTalkBarState(0);
		this.inputEditText.requestFocus();
		SessionManager.getInstance().setIsNewTalkMessage(false);
	}

	/**
	 * Uses flag 1 (`SHOW_IMPLICIT`) to show and flag 2 (`HIDE_NOT_ALWAYS`) to hide. Nothing
	 * happens before the input view exists.
	 */
	public void toggleKeyboard(boolean isShow) {
		InputMethodManager im = (InputMethodManager) this.mainActivity.getSystemService("input_method");
		if (im != null && this.inputEditText != null) {
			if (isShow) {
				im.showSoftInput(this.inputEditText, 1);
			} else {
				im.hideSoftInputFromWindow(this.inputEditText.getWindowToken(), 2);
			}
		}
	}

	@Override
	public boolean handleUrl(WebView wv, String url) {
		Logger.d(this.simpleName, "shouldOverrideUrlLoading, url=" + url);
		if (!url.startsWith("iwebaction:")) {
			return super.handleUrl(wv, url);
		}
		handleIWebAction(url.substring("iwebaction:".length()));
		return true;
	}

	/**
	 * Entry point for opening a talk from a JSON parameter string. It stores the talk id, status,
	 * node and domain, using defaults for an empty domain or service type. A logged-out user is
	 * sent to the login screen with a target extra instead. An ongoing talk needs push agreement
	 * first; otherwise the agreement dialog is shown and the chain stops there until
	 * `registerPush` calls back in.
	 */
	public void beginTalk(String talkInfo) {
		if (isBlankText(talkInfo)) {
			CommonAlertDialog.showOkDialog(this.mainActivity, R.string.talk_default_error);
			return;
		}
		try {
			Logger.d(this.simpleName, "beginTalk : TALK param - " + talkInfo);
			JSONObject obj = new JSONObject(talkInfo);
			SessionManager.getInstance().setTalkID(obj.optString("talk_id"));
			this.talkStatus = obj.optString("status");
			this.nodeId = obj.optString("node_id");
			this.domainId = obj.optString("domainId");
			this.serviceType = obj.optString("serviceType");
			if (TextUtils.isEmpty(this.domainId)) {
				this.domainId = "CYRITRO_DOMAIN";
			}
			if (TextUtils.isEmpty(this.serviceType)) {
				this.serviceType = "SVTLK";
			}
			if (SessionManager.getInstance().isLogin()) {
				this.customerId = SessionManager.getInstance().getUserId();
				if ("END".equals(this.talkStatus)) {
					SessionManager.getInstance().setIsTalkIng(false);
				} else if (!"T".equals(SessionManager.getInstance().getPshSvcAgrYn())) {
					showPushAgreeDialog();
					return;
				}
				checkWorkTime();
				return;
			}
			Intent intent = new Intent(this.context, LoginSelect.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("extra_target_native_page", "ACTION_TALK");
			startActivity(intent);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the reservation page with the current talk id and node id. A missing link entry throws
	 * inside the try and is only printed.
	 */
	public void goReserveCall() {
		JSONObject reserveCall = StartingInfo.getInstance().getIWebAction("LINK_RESERVE_TEL_V2");
		try {
			this.mainActivity.goWeb(Constants.SITE_DOMAIN_URL + reserveCall.getString("ACTION_URL") + "&talk_id=" + SessionManager.getInstance().getTalkID() + "&node_id=" + this.nodeId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the survey page for the current talk, but only while logged in.
	 */
	public void goResearch() {
		if (SessionManager.getInstance().isLogin()) {
			JSONObject talkResearch = StartingInfo.getInstance().getIWebAction("LINK_TALK_RESEARCH_V2");
			try {
				this.mainActivity.goWeb(Constants.SITE_DOMAIN_URL + talkResearch.getString("ACTION_URL") + "&talk_id=" + SessionManager.getInstance().getTalkID() + "&node_id=" + this.nodeId);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Acts only when the top of the page stack is a web page whose URL contains the talk main page
	 * id at an index above 0. A match at index 0 is ignored. That entry is popped and then loaded
	 * again through `goWeb`.
	 */
	public void returnToMainPage() {
		if (SessionManager.getInstance().isLogin() && !this.mainActivity.mPageStack.empty()) {
			LinkInfo talkInfo = StartingInfo.getInstance().getLinkInfo("LINK_TALK_MAIN_V2");
			PageInfo pageInfo = this.mainActivity.mPageStack.peek();
			if (pageInfo.isWebPage() && pageInfo.mActionURL.indexOf(talkInfo.mPageId) > 0) {
				this.mainActivity.mPageStack.pop();
				this.mainActivity.goWeb(Constants.SITE_DOMAIN_URL + pageInfo.mActionURL);
			}
		}
	}

	/**
	 * During an ongoing talk, the customer must confirm with the positive button (-1) before the
	 * end request is sent. Otherwise the talk is already over: the survey opens if one exists for
	 * a talk that was live and received "ASS", else the main page. In both paths the fragment is
	 * then hidden and reset.
	 */
	public void finishTalk() {
		if (SessionManager.getInstance().isTalkIng()) {
			CommonAlertDialog.showOkCancelDialog(this.mainActivity, R.string.talk_exit_yn, new CommonAlertDialog.Callback() {
				public void onClick(int which) {
					if (which == -1) {
						Logger.d(TalkFragment.this.simpleName, "finishTalk, isTalkingShow():" + TalkFragment.this.isTalkVisible() + ", mHasReceivedAssMsg:" + TalkFragment.this.hasReceivedAssMsg);
						TalkFragment.this.endTalk(false);
						TalkFragment.this.hideTalkFragment(0);
						TalkFragment.this.resetTalk();
					}
				}
			});
			return;
		}
		if (isTalkVisible() && !isTalkEnded() && this.hasReceivedAssMsg && this.hasAfterSurvey) {
			goResearch();
		} else {
			returnToMainPage();
		}
		hideTalkFragment(0);
		resetTalk();
	}

	/**
	 * The dialog cannot be cancelled, so the customer must choose. Yes (-1) calls
	 * `registerPush(true)`, which can restart the talk. No (-2) calls `registerPush(false)`, which
	 * does nothing, so the talk does not start.
	 */
	public void showPushAgreeDialog() {
		DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				boolean agreed = false;
				switch (which) {
					case -2:
						agreed = false;
						break;
					case -1:
						agreed = true;
						break;
					default:
						return;
				}
				TalkFragment.this.registerPush(agreed);
			}
		};
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.mainActivity);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(R.string.talk_alert_push_agree_title);
		alertDialogBuilder.setMessage(R.string.talk_alert_push_agree_msg);
		alertDialogBuilder.setPositiveButton(R.string.yes, neutralListener);
		alertDialogBuilder.setNegativeButton(R.string.no, neutralListener);
		alertDialogBuilder.create().show();
	}

	/**
	 * Creates the handler and runnable lazily, so after a reset the next call builds fresh ones.
	 * Any queued run is removed first, so at most one poll is pending. The delay is 1000 ms during
	 * the initial load and `pollIntervalSec` × 1000 afterwards; for example, 5 gives 5000 ms. When
	 * it runs, the runnable fetches only if `polling` is set and no gateway connection is open.
	 */
	public void schedulePolling() {
		Logger.d(this.simpleName, "messagePolling");
		if (this.pollHandler == null) {
			this.pollHandler = new Handler();
			this.pollRunnable = new Runnable() {
				public void run() {
					if (TalkFragment.this.polling && !TalkFragment.this.connected) {
						TalkFragment.this.receiveMessages(!TalkFragment.this.initialLoad);
					}
				}
			};
		}
		if (this.pollHandler != null) {
			this.pollHandler.removeCallbacks(this.pollRunnable);
		}
		if (this.initialLoad) {
			if (this.pollHandler != null) {
				this.pollHandler.postDelayed(this.pollRunnable, 1000);
			}
		} else if (this.pollHandler != null) {
			this.pollHandler.postDelayed(this.pollRunnable, toMillis(this.pollIntervalSec));
		}
	}

	/**
	 * Reads year, month and day from the first eight characters of the current date-time.
	 * `Integer.valueOf` drops leading zeros, so month "03" prints as 3.
	 */
	public String getFormattedDate() {
		String currentDate = Convert.ComDate.currDateTime().trim();
		String year = currentDate.substring(0, 4);
		String month = currentDate.substring(4, 6);
		String day = currentDate.substring(6, 8);
		String dayOfWeek = Convert.ComDate.dayOfWeek(year + month + day) + "요일";
		return year + "년 " + Integer.valueOf(month) + "월 " + Integer.valueOf(day) + "일 " + dayOfWeek;
	}

	public boolean isTalkEnded() {
		return "END".equals(this.talkStatus);
	}

	/**
	 * The survey button resets and hides the talk before opening the survey page. The hide button
	 * keeps the talk state and passes bar state 2.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_talk_send:
				sendMessage();
				toggleKeyboard(false);
				return;
			case R.id.bt_talk_hidden:
				hideTalkFragment(2);
				return;
			case R.id.bt_talk_reserch:
				resetTalk();
				hideTalkFragment(0);
				goResearch();
				return;
			case R.id.bt_talk_end:
				finishTalk();
				return;
			default:
				return;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		Logger.d(this.simpleName, "TALK onCreate");
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d(this.simpleName, "TALK onCreateView");
		// On "action_talk_finish", an ongoing talk is ended with errors ignored, so no navigation
		// follows. The talk is then always reset and hidden, whether or not it was ongoing.
		this.talkReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Logger.d(TalkFragment.this.simpleName, "talk broadcast action - " + action);
				if (action.equals("action_talk_finish")) {
					if (SessionManager.getInstance().isTalkIng()) {
						ToastManager.show(TalkFragment.this.context, R.string.talk_exit_msg);
						TalkFragment.this.endTalk(true);
					}
					TalkFragment.this.resetTalk();
					TalkFragment.this.hideTalkFragment(0);
				}
			}
		};
		IntentFilter intf = new IntentFilter();
		intf.addAction("action_talk_finish");
		// Only senders holding the named permission can deliver this broadcast. The receiver is
		// unregistered in `onDestroyView`.
		this.mainActivity.registerReceiver(this.talkReceiver, intf, "com.cyritro.pot.smart.permission.INNER_MESSAGE", null);
		View popupTalk = inflater.inflate(R.layout.popup_talk, null);
		popupTalk.setOnClickListener(null);
		// An alpha of 230 out of 255 makes the header slightly translucent.
		popupTalk.findViewById(R.id.ll_talk_header).getBackground().setAlpha(230);
		this.listView = (ListView) popupTalk.findViewById(R.id.lv_talk_list);
		this.listView.setDivider(null);
		this.messages = new ArrayList<TalkData>();
		// Header and footer views shift message positions by one, which `scrollToBottom` relies
		// on.
		this.listView.addHeaderView(inflater.inflate(R.layout.inc_talk_list_header, null));
		this.listView.addFooterView(inflater.inflate(R.layout.inc_talk_list_footer, null));
		this.adapter = new TalkAdapter(this.mainActivity, this.messages);
		this.listView.setAdapter(this.adapter);
		this.sendButton = (TextView) popupTalk.findViewById(R.id.bt_talk_send);
		this.hiddenButton = popupTalk.findViewById(R.id.bt_talk_hidden);
		this.hiddenButton.setVisibility(8);
		this.researchButton = popupTalk.findViewById(R.id.bt_talk_reserch);
		this.researchButton.setVisibility(8);
		this.inputEditText = (EditText) popupTalk.findViewById(R.id.et_talk_send);
		this.inputEditText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The scroll waits 300 ms so it runs after the touch has been handled; returning
				// false lets the field still process the touch normally.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						TalkFragment.this.scrollToBottom();
					}
				}, 300);
				return false;
			}
		});
		this.inputEditText.addTextChangedListener(new TextWatcher() {
			// Remembers the last typing state this watcher sent. It flips on each blank/non-blank
			// change even when nothing is sent, so a status is sent only on a transition while
			// connected with input enabled.
			boolean writingSent;

			public void afterTextChanged(Editable s) {
				String text = TalkFragment.this.inputEditText.getText().toString();
				if (text == null || "".equals(text.trim())) {
					TalkFragment.this.sendButton.setTextAppearance(TalkFragment.this.mainActivity, R.style.font_15_c1e6ff);
					if (this.writingSent) {
						this.writingSent = false;
						if (TalkFragment.this.connected && TalkFragment.this.isInputEnabled()) {
							TalkFragment.this.sendWritingStatus(this.writingSent);
							return;
						}
						return;
					}
					return;
				}
				TalkFragment.this.sendButton.setTextAppearance(TalkFragment.this.mainActivity, R.style.font_15_ffffff_to_c1e6ff);
				if (!this.writingSent) {
					this.writingSent = true;
					if (TalkFragment.this.connected && TalkFragment.this.isInputEnabled()) {
						TalkFragment.this.sendWritingStatus(this.writingSent);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// The gateway web view's URLs reach `handleUrl`, which is how gateway events arrive.
		initWebView((WebView) popupTalk.findViewById(R.id.wv_gateway));
		this.researchButton.setOnClickListener(this);
		this.sendButton.setOnClickListener(this);
		this.hiddenButton.setOnClickListener(this);
		popupTalk.findViewById(R.id.bt_talk_end).setOnClickListener(this);
		return popupTalk;
	}

	public void onDestroyView() {
		super.onDestroyView();
		if (this.talkReceiver != null) {
			this.mainActivity.unregisterReceiver(this.talkReceiver);
		}
	}

	public void onPause() {
		Logger.d(this.simpleName, "TALK onPause");
		super.onPause();
	}

	public void onResume() {
		Logger.d(this.simpleName, "TALK onResume");
		super.onResume();
	}

	/**
	 * Runs when the screen returns. If the talk is shown and ongoing, polling resumes and one
	 * fetch runs, unless the gateway is connected and has no pending change.
	 */
	public void onStart() {
		Logger.d(this.simpleName, "TALK onStart");
		SessionManager.getInstance().setIsTalkActive(true);
		if (SessionManager.getInstance().isTalkShow() && SessionManager.getInstance().isTalkIng()) {
			this.polling = true;
			if (!this.connected || (this.connected && this.pendingRefresh)) {
				receiveMessages(true);
			}
		}
		super.onStart();
	}

	/**
	 * Only clears the polling flag. A queued poll still fires but does nothing until `onStart`
	 * sets the flag again.
	 */
	public void onStop() {
		Logger.d(this.simpleName, "TALK onStop");
		SessionManager.getInstance().setIsTalkActive(false);
		this.polling = false;
		super.onStop();
	}
}
