/*
 * Lets the user pick one of the authenticator sets that UAFProcessor offers, then passes each
 * authenticator of the picked set to AsmRequester for registration or authentication. onCreate
 * calls buildChoices to key the sets as "Choice n". A lone set runs at once through
 * startDirectShot; otherwise one clickable row per set is drawn, and onClick hands on the picked
 * key. onActivityResult handles results that return here. The cancel paths all clear AsmManager
 * and UAFProcessor and return RESULT_CANCELED with an error code through UAFClient.procAct.
 */
package com.ellazo.android.exp.fido.client.asmui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellazo.android.exp.fido.client.AsmManager;
import com.ellazo.android.exp.fido.client.AsmRequester;
import com.ellazo.android.exp.fido.client.Logger2;
import com.ellazo.android.exp.fido.client.RegistrationClient;
import com.ellazo.android.exp.fido.client.asmobj.ASMResponse;
import com.ellazo.android.exp.fido.client.uafprocess.UAFClient;
import com.ellazo.android.exp.fido.client.uafprocess.UAFProcessor;
import com.ellazo.android.exp.fido.uaf.exception.UAFException;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ASMListActivity extends Activity implements OnClickListener {
	/**
	 * Keys of the extras read from the starting intent: the type ("Reg" or "Auth"), the appID and
	 * the uafKExclu string.
	 */
	public static final String uiUAFKExclu = "uiUAFKExclu";
	public static final String uiUAFAppID = "uiUAFAppID";
	public static final String uiUAFType = "uiUAFType";
	public static final String uiUAFkExts = "uiUAFExts";
	
	private String uafType = null;
	/**
	 * Static, so it is shared by every instance; onCreate sets it to the container found in the
	 * inflated layout.
	 */
	private static LinearLayout authenticatorListView = null;
	
	/**
	 * Holds "Choice 1" to "Choice n" in the order the sets arrive, each mapped in choiceInfos to
	 * its AuthenticatorInfo set.
	 */
	private ArrayList<String> choiceKeys = null;	
	private HashMap<String, AuthenticatorInfo[]> choiceInfos = null;
	
	/**
	 * Reset to 0 at each buildChoices run, so key numbering always starts at 1.
	 */
	private static int choiceIndex = 0;

	static {
		ASMListActivity.class.getSimpleName();
	}

	/**
	 * Adds to layout a horizontal strip with one 250 by 250 pixel icon per authenticator, then one
	 * text line of their labels joined with " + ". For example, entries with userVerification 0x01
	 * and 0x20 give "Presence + Location". The same layout object is returned.
	 */
	private LinearLayout appendInfoRows(LinearLayout layout, AuthenticatorInfo[] ainfos) {
		int userVerification;
		String uf = "";
		int len = 0;
		
		len = ainfos.length;

		// User Infomation
		LinearLayout  userPresence;
		LinearLayout.LayoutParams logoParams,descParams;
		ImageView img;
		
		userPresence = new LinearLayout(this);
		userPresence.setOrientation(LinearLayout.HORIZONTAL);
		userPresence.setGravity(Gravity.CENTER_VERTICAL);
		userPresence.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		for(int i = 0; i < len; i++) {
			logoParams = new LinearLayout.LayoutParams(250, 250);
			logoParams.setMargins(60, 73, 0, 73);
			img = new ImageView(this);
			
			userVerification = ainfos[i].getUserVerification();
			img.setBackgroundResource(getIconResource());
			img.setLayoutParams(logoParams);
			userPresence.addView(img);
			uf += userVerificationLabel(ainfos[i].getUserVerification());
			// No separator follows the last label, so a single entry yields just its label.
			if (i != len - 1) {
				uf += " + ";
			}
		}
		
		// description
		descParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		descParams.setMargins(60, 0, 0, 0);
		TextView desc = new TextView(this);
		desc.setText(uf);															
		desc.setTypeface(null, Typeface.BOLD_ITALIC);
		desc.setLayoutParams(descParams);
		desc.setTextSize(20);															
		desc.setTextColor(Color.rgb(74, 74, 74));

		// 해당 layout에 userPresence와 desc를 addView
		layout.addView(userPresence);
		layout.addView(desc);

		return layout;
	}
	
	/**
	 * Builds the clickable row for one choice. Its view id is the zero-based choice index, which
	 * onClick turns back into the key "Choice index+1". conditionLen 1 lays out a single icon
	 * beside its label; any other value stacks the icon strip and joined labels through
	 * appendInfoRows.
	 */
	private LinearLayout createChoiceLayout(AuthenticatorInfo[] ainfos, int conditionLen, int index) {
		
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundResource(RegistrationClient.getDrawableResource(this, "kica_con_bg"));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(60, 60, 60, 0);
		layout.setLayoutParams(layoutParams);
		
		layout.setId(index);
		layout.setOnClickListener(this);
		
		// Only ainfos[0] is shown in this branch, which is why onCreate passes 1 only for
		// one-entry sets.
		if(conditionLen == 1) {
			layout.setOrientation(LinearLayout.HORIZONTAL);

			int userVerification;
			LinearLayout.LayoutParams logoParams,descParams;
			ImageView img;
			AuthenticatorInfo ainfo = ainfos[0];
			
			logoParams = new LinearLayout.LayoutParams(250, 250);
			logoParams.setMargins(60, 73, 0, 73);
			img = new ImageView(this);
			userVerification = ainfo.getUserVerification();
			img.setBackgroundResource(getIconResource());
			img.setLayoutParams(logoParams);
			descParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			descParams.setMargins(200, 0, 0, 0);
			TextView desc = new TextView(this);
			desc.setText(userVerificationLabel(ainfo.getUserVerification()));															
			desc.setTypeface(null, Typeface.BOLD_ITALIC);
			desc.setLayoutParams(descParams);
			desc.setTextSize(20);															
			desc.setTextColor(Color.rgb(74, 74, 74));

			layout.addView(img);
			layout.addView(desc);
			
		}else {
			layout.setOrientation(LinearLayout.VERTICAL);
			layout = appendInfoRows(layout,ainfos);
		}
		
		return layout;
	}

	private int getIconResource() {
		return RegistrationClient.getDrawableResource(this, "ic_launcher");
	}

	/**
	 * Maps one user verification value to a display label. Only the single values listed match; a
	 * combined value such as 0x03 falls to the default and yields "UserVerification [3]".
	 */
	private static String userVerificationLabel(int userVerification) {
		String uvResult = "UserVerification [" + userVerification +"]";
		switch (userVerification) {
		case 0x01:
			uvResult = "Presence";
			break;
		case 0x02:
			uvResult = "지문";
			break;
		case 0x04:
			uvResult = "패스워드";
			break;
		case 0x8:
			uvResult = "음성";
			break;
		case 0x10:
			uvResult = "얼굴";
			break;
		case 0x20:
			uvResult = "Location";
			break;
		case 0x40:
			uvResult = "홍채";
			break;
		case 0x80:
			uvResult = "Patten";
			break;
		case 0x100:
			uvResult = "Handprint";
			break;
		case 0x200:
			uvResult = "None";
			break;
		case 0x0400:
			uvResult = "All";
			break;
		default:
			break;
		}

		return uvResult;
	}
	
	/**
	 * Ends the whole flow. It clears AsmManager and UAFProcessor state, sets
	 * UAFClient.ACCESS_FIDOClient_STATE to 164, and gives UAFClient.procAct a RESULT_CANCELED
	 * intent carrying uafType, procAct's component name and errorCode. It then finishes procAct
	 * and this activity.
	 */
	private void cancelOperation(short errorCode) {
		Intent returnIntent;
		ComponentName component;
		
		UAFClient.ACCESS_FIDOClient_STATE = 164;
		Logger2.log("KICA_Client", "cancleOperation called");
		AsmManager.clearState();
		UAFProcessor.clear();
		UAFClient.ACCESS_FIDOClient_STATE = 164;
		returnIntent = new Intent();
		// UAFIntentType에는 UAF를 실행시킨 Intent의 값이 들어가야한다.(Reg or Auth)
		returnIntent.putExtra("UAFIntentType", uafType);
		component = UAFClient.procAct.getComponentName();
		returnIntent.putExtra("componentName", component.flattenToString());
		returnIntent.putExtra("errorCode", errorCode);
		// The result is set on procAct rather than on this activity, so it goes to the caller of
		// procAct when procAct finishes.
		UAFClient.procAct.setResult(Activity.RESULT_CANCELED, returnIntent);
		UAFClient.procAct.finish();
		// Passing 0, 0 right after finish suppresses the exit animation.
		UAFClient.procAct.overridePendingTransition(0, 0);
		this.finish();
		this.overridePendingTransition(0, 0);
	}

	// Groups the selected authenticator sets under "Choice n" keys.
	private void buildChoices() {
		AuthenticatorInfo[] ainfos = null;

		// Both collections are created before the null check, so onCreate can read their sizes
		// even when no sets exist.
		choiceKeys = new ArrayList<String>();
		choiceInfos = new HashMap<String, AuthenticatorInfo[]>();
		
		if(UAFProcessor.getAuthenticatorInfos() != null) {
			choiceIndex = 0;
			Logger2.log("KICA_Client", "UAFProcessor.getSelected().length = " + UAFProcessor.getAuthenticatorInfos().length);
			// For example, three sets give Choice 1, Choice 2 and Choice 3 in that order; a null
			// set is still stored under its key.
			for (final AuthenticatorInfo[] tempainfos : UAFProcessor.getAuthenticatorInfos()) {
				ainfos = tempainfos;
				String key = "Choice " + (choiceIndex + 1);
				Logger2.log("KICA_Client", "key = " + key);
				if(ainfos != null) {
					int len = ainfos.length;
					for(int i = 0; i < len; i++) {
						Logger2.log("KICA_Client", "aaid = " + ainfos[i].getAAID());
					}
				}else {
					Logger2.log("KICA_Client", "ainfos is null");
				}
				choiceKeys.add(key);
				choiceInfos.put(key, ainfos);
				choiceIndex += 1;
			}			
		} else {
			Logger2.log("KICA_Client", "no authenticator mateching policy..");
			// Code 5 is returned when UAFProcessor has no sets at all.
			cancelOperation((short) 5);
			return;
		}
	}
	
	/**
	 * On RESULT_OK, request code 4112 only parses and logs the ASMResponse from the "message"
	 * extra and leaves this activity open, while any other request code goes to
	 * UAFProcessor.processResponse. Any other result code cancels the flow with the errorCode
	 * extra of data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		Logger2.log("KICA_Client", "onActivityResult... requestCode : " + requestCode + " resultCode : " + resultCode);
		
		Intent returnIntent;
		ComponentName component;
		Bundle b;
    	short errorCode;
		
		
		if(resultCode == Activity.RESULT_OK) {
			try {		
				if (requestCode == 4112) {
					Logger2.log("KICA_Client", "onActResult-RequestCode: ASMOpenSettingReqCode");

					Bundle extra = data.getExtras();
					String responseText = extra.getString("message");
					// Built with null, then filled by fromJSON from the message text.
					ASMResponse asmRes = new ASMResponse(null);
					asmRes.fromJSON(responseText);
					Logger2.log("KICA_Client", "Opensetting response is " + asmRes.getStatusCode());
					return;
				} else {
					Logger2.log("KICA_Client", "Register and Authenticate from ASM");
					UAFProcessor.processResponse(this, requestCode, data);
					return;
				}

			}
			/*
			UAFException이 발생하면 ASM에 에러메세지가 전달되는 것과는 무관하게 기기에 앱에게 전달되어야 하는
			에러 메세지가 전달됨
			 */
			catch(UAFException e) {
				e.printStackTrace();
				AsmManager.clearState();
				UAFProcessor.clear();
				UAFClient.ACCESS_FIDOClient_STATE = 164;
				returnIntent = new Intent();
				// UAFIntentType에는 UAF를 실행시킨 Intent의 값이 들어가야한다.(Reg or Auth)
				returnIntent.putExtra("UAFIntentType", uafType);
				component = this.getComponentName();
				returnIntent.putExtra("componentName", component.flattenToString());
				// The exception's status code is narrowed to short and returned as the error code.
				returnIntent.putExtra("errorCode", (short) e.getStatusCode());
				UAFClient.procAct.setResult(Activity.RESULT_CANCELED, returnIntent);
			}
			catch(Exception e){
				e.printStackTrace();
				AsmManager.clearState();
				UAFProcessor.clear();
				UAFClient.ACCESS_FIDOClient_STATE = 164;
				returnIntent = new Intent();
				// UAFIntentType에는 UAF를 실행시킨 Intent의 값이 들어가야한다.(Reg or Auth)
				returnIntent.putExtra("UAFIntentType", uafType);
				component = this.getComponentName();
				returnIntent.putExtra("componentName", component.flattenToString());
				// Any other exception is reported as error code 255.
				returnIntent.putExtra("errorCode", (short) 255);
				UAFClient.procAct.setResult(Activity.RESULT_CANCELED, returnIntent);				
			}
			// Both branches of the try return, so these finish calls run only after a catch block
			// has set the cancel result.
			UAFClient.procAct.finish();
			UAFClient.procAct.overridePendingTransition(0, 0);
			this.finish();
			this.overridePendingTransition(0, 0);
		}else {
			AsmManager.clearState();
			UAFProcessor.clear();
			UAFClient.ACCESS_FIDOClient_STATE = 164;
			returnIntent = new Intent();
			// UAFIntentType에는 UAF를 실행시킨 Intent의 값이 들어가야한다.(Reg or Auth)
			returnIntent.putExtra("UAFIntentType", uafType);
			component = this.getComponentName();
			returnIntent.putExtra("componentName", component.flattenToString());
			// A missing errorCode extra reads as 0 from Bundle.getShort; a null data falls back to
			// 255.
			if(data != null){
				b = data.getExtras();
				errorCode = b.getShort("errorCode");
			}else {
				errorCode = (short) 255;			
			}
			returnIntent.putExtra("errorCode", errorCode);
			UAFClient.procAct.setResult(Activity.RESULT_CANCELED, returnIntent);
			UAFClient.procAct.finish();
			UAFClient.procAct.overridePendingTransition(0, 0);
			this.finish();
			this.overridePendingTransition(0, 0);				
		}
	}
	
	/**
	 * Turns the clicked row's view id back into its key (id 2 gives "Choice 3") and starts the
	 * operation for that one group.
	 */
	@Override
	public void onClick(View v) {
		ArrayList<String> keys = new ArrayList<String>();
		String[] vals;
		Logger2.log("KICA_Client", "Choice " + (v.getId() + 1));
		keys.add("Choice " + (v.getId() + 1));
		vals = new String[keys.size()];
	    keys.toArray(vals);
		Logger2.log("KICA_Client", "getCheckedGroups return .. = " + vals.length);
		startDirectShot(vals);
	}


	/**
	 * Reads uafType and builds the choices, then either runs the only choice directly or shows one
	 * row per choice and waits for a click.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		uafType =  getIntent().getExtras().getString(uiUAFType);
		Logger2.log("KICA_Client", "uafType : " + uafType);
		// 등록/인증 정보를 처리할 조건블럭과 영역 구성
		buildChoices();			
		int size = choiceKeys.size();
		int infosSize = choiceInfos.size();
		if (size == 1 && infosSize == 1) {
			// 서버 정책에서 등록/인증 조건을 하나의 블럭(Choice 1) 밖에 받지 않았을 때는 사용자에게 레이어를 통해 보여주지 않고
			// 곧 바로 등록/인증 절차를 진행시킨다.
			Logger2.log("KICA_Client", "Direct One Shot");
			String[] keys = new String[]{"Choice 1"};
			startDirectShot(keys);
			return;
		}
		// 서버 정책에서 등록/인증 조건을 두개 이상의 블럭(Choice 1..2..3...n) 받아 있을 때는 정책별 인증관을 보여주고
		// 사용자가 유연하게 선택토록 한다.
		setContentView(RegistrationClient.getLayoutResource(this, "kica_fc_activity_asmlist"));
		authenticatorListView = (LinearLayout) findViewById(RegistrationClient.getIdResource(this, "asm_List"));

		int authListSize = choiceKeys.size();
		Logger2.log("KICA_Client", "Authenticator size : " + authListSize);
		for(int i=0; i<authListSize; i++) {
			AuthenticatorInfo[] ainfosArr = choiceInfos.get(choiceKeys.get(i));
		
			LinearLayout createChoiceLayout;
			// A one-entry set gets the single-item row, and larger sets get the stacked row.
			if(ainfosArr.length == 1) {
				createChoiceLayout = createChoiceLayout(ainfosArr, 1, i);
				authenticatorListView.addView(createChoiceLayout);
			}else {
				createChoiceLayout = createChoiceLayout(ainfosArr, 2, i);
				authenticatorListView.addView(createChoiceLayout);
			}	
		}
		
		// With no choices, the list stays empty and the flow is cancelled with code 5.
		if(authListSize == 0) {
			Logger2.log("KICA_Client", "no authenticator matching policy..");
			cancelOperation((short) 5);
			return;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger2.log("KICA_Client", "onDestroy");
	}

	/**
	 * Every key press, not just Back, cancels with code 3 (the value of
	 * StatusCode.UAF_STATUS_USER_CANCELLED), and the event is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		cancelOperation((short) 3);
		return true;
	}
	
	/**
	 * Sends one ASM request per authenticator in each named group. When uafType is "Reg" these are
	 * register requests carrying the uafKExclu extra; when it is "Auth" they are authenticate
	 * requests. For example, keys {"Choice 2"} whose set holds two authenticators send two
	 * requests, in array order. Any other uafType throws UAFException(255), which the catch below
	 * turns into a cancel with 255.
	 */
	public void startDirectShot(String[] keys) {
		AuthenticatorInfo[] cAinfos = null;
		String appID = null;
		String uafKExclu = null;
		
		if(keys == null) {
			Logger2.log("KICA_Client", "AsmListAdapter.getCheckedGroups(keys) is null");
			cancelOperation((short) 3);
			return;
		}

		try {
			appID = getIntent().getExtras().getString(uiUAFAppID);
			
			Logger2.log("KICA_Client", "uafType = " + uafType);
			Logger2.log("KICA_Client", "getIntent().getExtras().getString(uiUAFAppID) = " + appID);
			Logger2.log("KICA_Client", "groups size = " + keys.length);
			
			// 두개 이상의 인증관을 사용자가 선택했을 때에는 각 각의 인증관마다 명령을 보낸다. 
			if (uafType.equals("Reg")) {
				Logger2.log("KICA_Client", "uafType.equals(\"Reg\")");
				int size = keys.length;
				for (int i = 0; i < size; ++i) {				
					String group = keys[i];
					Logger2.log("KICA_Client", "sendIndentToASM group = " + group);
					cAinfos = choiceInfos.get(group);
					
					for(AuthenticatorInfo ainfo : cAinfos) {
						Logger2.log("KICA_Client", "sendIndentToASM ainfo = " + ainfo.getAAID());
						uafKExclu = getIntent().getExtras().getString(uiUAFKExclu);
						AsmRequester.sendRegisterToAsm(this, appID,
								ainfo, uafKExclu);								
					}
				}
			}else if (uafType.equals("Auth")) {
				int groupSize = keys.length;
				for (int i = 0; i < groupSize; ++i) {
					String group = keys[i];
					Logger2.log("KICA_Client", "sendIndentToASM group = " + group);
					cAinfos = choiceInfos.get(group);
					
					for(AuthenticatorInfo ainfo : cAinfos) {
						Logger2.log("KICA_Client", "sendIndentToASM ainfo = " + ainfo.getAAID());
						uafKExclu = getIntent().getExtras().getString(uiUAFKExclu);
						AsmRequester.sendAuthenticateToAsm(this, appID, ainfo);								
					}
				}				
			}else {
				throw new UAFException(255);
			}	
		} catch(UAFException e) {
			cancelOperation((short) 255);
			e.printStackTrace();
		}
	}
}
