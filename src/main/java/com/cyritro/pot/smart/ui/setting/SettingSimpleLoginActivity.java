/*
 * Lets the user pick one simple-login method from six checkboxes that behave like a radio group,
 * and saves the choice as a type string in WooriPrefs. onCreate restores the saved type, onClick
 * maps a checkbox to its type and runs precondition checks, and selectLoginType clears every box,
 * checks the matching one and saves the type. PIN needs a stored PIN date, and BLOCK_CHAIN needs
 * OS support and an installed bank-sign service; when a check fails, a dialog appears and the
 * earlier selection is kept. The bank-sign menu and its description are shown only when
 * StartingInfo reports the service as available.
 */
package com.cyritro.pot.smart.ui.setting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.banksign.BankSignServiceManager;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.LinkInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;

public class SettingSimpleLoginActivity extends SmartPageActivity implements View.OnClickListener {

	private CheckBox certCheckBox;
	private CheckBox idCheckBox;
	private CheckBox pinCheckBox;
	private CheckBox bioCheckBox;
	private CheckBox icCheckBox;
	private CheckBox blockChainCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting_simple_login);
		
		TopNavigationBar bar = (TopNavigationBar)findViewById(R.id.ll_top_navigation_bar);
		if( bar != null ) {
			bar.setBarType( -1 );
			bar.setTitle( R.string.setting_menu_simple_login );
		}
		
		certCheckBox = (CheckBox) findViewById(R.id.chk_simple_login_1);
		idCheckBox = (CheckBox) findViewById(R.id.chk_simple_login_2);
		pinCheckBox = (CheckBox) findViewById(R.id.chk_simple_login_3);
		bioCheckBox = (CheckBox) findViewById(R.id.chk_simple_bio_login);
		icCheckBox = (CheckBox) findViewById(R.id.chk_simple_login_4);
		blockChainCheckBox = (CheckBox) findViewById(R.id.chk_simple_login_6);


		certCheckBox.setOnClickListener(this);
		idCheckBox.setOnClickListener(this);
		pinCheckBox.setOnClickListener(this);
		bioCheckBox.setOnClickListener(this);
		icCheckBox.setOnClickListener(this);
		blockChainCheckBox.setOnClickListener(this);
		
		String type = WooriPrefs.getSettingSimpleLogin(mContext);
		String date = WooriPrefs.getPinNumberDate(this);
		// A saved PIN choice without a stored PIN date is turned into an empty type, so no box is
		// checked and selectLoginType then saves the empty string.
		if((date == null || "".equals(date)) && "PIN".equals(type)){
			type = "";
		}
		selectLoginType(type);

		// 전자 서명 서비스 제공 여부에 따라 전자 서명 서비스 메뉴의 노출 여부를 판단 한다
		if(StartingInfo.getInstance().isBankSignAvailable()) {
			findViewById(R.id.ll_block_chain_login_menu1).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_bank_sign_desc).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ll_block_chain_login_menu1).setVisibility(View.GONE);
			findViewById(R.id.tv_bank_sign_desc).setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the PIN page address from the site domain plus the action URL of the LINK_PIN_MAIN
	 * link entry, and opens it with goWeb.
	 */
	private void openPinMainWeb() {
		
		LinkInfo linkInfo = StartingInfo.getInstance().getLinkInfo("LINK_PIN_MAIN");
		String url	= linkInfo.getActionURL();
			
		goWeb(Constants.SITE_DOMAIN_URL + url);
	}
	@Override
	public void onClick (View v) {
		
		
		// By the time onClick runs, Android has already toggled the clicked box, and
		// selectLoginType then resets all the boxes. As a result, tapping the checked box again
		// keeps it checked: with ID saved, a tap unchecks ID, type becomes "ID", and ID is checked
		// and saved again.
		String type = null;
		switch (v.getId()) {
			case R.id.chk_simple_login_1:
				type = "CER";
			break;
			case R.id.chk_simple_login_2:
				type = "ID";
			break;
			case R.id.chk_simple_login_3:
				String date = WooriPrefs.getPinNumberDate(this);
				if(date == null || "".equals(date)){
					// Undoes the toggle and returns without touching the other boxes, so the saved
					// type stays as it was; only the dialog's OK button leads to the PIN page.
					pinCheckBox.setChecked(false);
					CommonAlertDialog.showOkDialog(mActivity, R.string.pin_login_no_alert, new CommonAlertDialog.Callback() {
						@Override
						public void onClick(int which) {
							// 확인
							if (which == AlertDialog.BUTTON_POSITIVE) {
								openPinMainWeb();
							}

						}
					});
					return;
				} else {
					type = "PIN";
				}
			break;
			case R.id.chk_simple_login_4:
				type = "IC";
			break;
			case R.id.chk_simple_bio_login:
				type = "BIO";
				break;
			case R.id.chk_simple_login_6:
				type = "BLOCK_CHAIN";
				// The box is unchecked first, so if a check below fails it stays off while the
				// earlier choice remains checked and saved.
				blockChainCheckBox.setChecked(false);
				if(!BankSignServiceManager.getInstance().isSupportOS()) {
					BankSignServiceManager.getInstance().showOSSupportDialog(this, false);
					return;
				} else if(!BankSignServiceManager.getInstance().isBCServiceInstalled(this)) {
					BankSignServiceManager.getInstance().showInstallBankSignDialog(this, false);
					return;
				}
			break;
			default:
				// Clicks from any other view change nothing and save nothing.
				return;
		}
		
		selectLoginType(type);
	}
	
	/**
	 * A known type ends with exactly one box checked. A null, empty or unrecognised type leaves
	 * all six unchecked but is still written to prefs.
	 */
	private void selectLoginType(String type) {
		certCheckBox.setChecked(false);		
		idCheckBox.setChecked(false);		
		pinCheckBox.setChecked(false);		
		icCheckBox.setChecked(false);
		bioCheckBox.setChecked(false);
		blockChainCheckBox.setChecked(false);
		
		if ("CER".equals(type)) {
			certCheckBox.setChecked(true);
		} else if ("ID".equals(type)) {
			idCheckBox.setChecked(true);
		} else if ("PIN".equals(type)) {
			pinCheckBox.setChecked(true);
		} else if ("IC".equals(type)) {
			icCheckBox.setChecked(true);
		} else if ("BIO".equals(type)) {
			bioCheckBox.setChecked(true);
		} else if ("BLOCK_CHAIN".equals(type)) {
			blockChainCheckBox.setChecked(true);
		}
		
		WooriPrefs.putSettingSimpleLogin(mContext, type);
	}
}
