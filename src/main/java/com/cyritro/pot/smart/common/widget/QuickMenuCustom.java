package com.cyritro.pot.smart.common.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.LinkInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.ToastManager;
import com.cyritro.pot.smart.ui.SmartPageActivity;

import java.util.ArrayList;

/**
 * DESC : 퀵메뉴 custom class
 */
public class QuickMenuCustom extends LinearLayout implements View.OnClickListener {

	/**
	 * Used as the log tag for the stored menu-id string.
	 */
	private static final String TAG = QuickMenuCustom.class.getSimpleName();

	private Context mContext;
	private ImageView mHideMenuBtn;
	private ImageButton mEditButton; // 수정버튼
	private TextView mSaveButton; // 저장버튼
	private LinearLayout mMenuListView;
	private boolean mIsEditMode = false;
	public ArrayList<LinkInfo> mQuickMenuList;
	private ArrayList<String> mQuickMenuTitles = new ArrayList<String>();
	private ArrayList<String> mQuickMenuUrls = new ArrayList<String>();
	private ArrayList<Integer> mQuickMenuIcons = new ArrayList<Integer>();
	private ArrayList<String> mMenuLinkIDs = new ArrayList<String>();
	public boolean mIsMain = true;
	public boolean mIsQuickMenu = false;
	public QuickMenuCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The root is inflated with attachToRoot false and added explicitly with addView, so this
		// layout becomes the single child holding the header buttons and the item list.
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View quickMenuView = inflater.inflate(R.layout.component_quick_menu, this, false);

		mMenuListView = (LinearLayout)quickMenuView.findViewById(R.id.ll_list_view);
		mEditButton = (ImageButton)quickMenuView.findViewById(R.id.iv_quick_menu_add);
		mSaveButton = (TextView)quickMenuView.findViewById(R.id.iv_quick_menu_save);
		mHideMenuBtn = (ImageView)quickMenuView.findViewById(R.id.ib_quick_menu_close);

		mEditButton.setOnClickListener(this);
		mSaveButton.setOnClickListener(this);
		// The whole overlay is its own listener; its id matches neither case in onClick, so taps
		// on the dimmed background are consumed without effect.
		setOnClickListener(this);
		addView(quickMenuView);
	}

	/**
	 * DESC :
	 * @param menuID 메뉴의 고유 ID(shared preference)
	 * @param index 메뉴의 순서값(리스트 뷰에 보일 순서)
	 * @param title 메뉴 제목
	 * @param url 메뉴 링크 url
	 */
	private void addQuickMenuItem(final int menuID, final int index, String title, final String url, final String linkId) {
		// menuID is stored as the checkbox tag and is what saveQuickMenuList writes back; index is
		// only the row position and picks the first-row divider.
		View ll_quick_menu_item = View.inflate(mContext, R.layout.popup_quick_menu_item, null);
		// The first row hides its divider so the list starts without a leading line.
		if (index == 0) {
			ll_quick_menu_item.findViewById(R.id.view_divider).setVisibility(View.GONE);
		}
		CheckBox checkBox = (CheckBox)ll_quick_menu_item.findViewById(R.id.cb_menu_checkbox);
		checkBox.setTag(menuID);
		if (mIsEditMode) {
			checkBox.setVisibility(View.VISIBLE);
			String[] menuInfo = getPreferenceQuickMenuInfo();
			for (int i = 0; i < menuInfo.length; i++) {
				// Stored ids are compared as strings, so "3" matches menuID 3 but " 3" would not.
				if (menuInfo[i].equals("" + menuID)) {
					checkBox.setChecked(true);
					break;
				}
			}
		} else {
			checkBox.setVisibility(View.GONE);
		}
		TextView textView = (TextView)ll_quick_menu_item.findViewById(R.id.txt_title_name);
		textView.setText(title);
		ImageView imageView = (ImageView)ll_quick_menu_item.findViewById(R.id.iv_menu_icon);
		// Icons are looked up by menuID, the same position used for the title and url, so a saved
		// order like "2,0" gives row 0 the icon of entry 2.
		imageView.setImageResource(mQuickMenuIcons.get(menuID));
		final CheckBox checkBox2 = checkBox;
		ll_quick_menu_item.findViewById(R.id.rl_quick_menu_item).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsEditMode) {
					// Hiding also forces edit mode off before navigating away.
					showQuickMenu(false);
					// 퀵메뉴 클릭시 해당화면으로 이동
					((SmartPageActivity)mContext).goPage(StartingInfo.getInstance().getIWebAction(linkId));
				} else {
					if (checkBox2.isChecked()) {
						checkBox2.setChecked(false);
					} else {
						checkBox2.setChecked(true);
					}
				}
			}
		});
		mMenuListView.addView(ll_quick_menu_item);
	}

	/**
	 * DESC : SharedPreference 에 저장된 퀵메뉴 정보를 가져와서 배열로 리턴 (String[]{menu_id_1, menu_id_2})
	 */
	private String[] getPreferenceQuickMenuInfo() {
		// Returned unchanged only if the split below throws.
		String[] infoArray = new String[0];
		String menuListS = WooriPrefs.getPibQuickMenuList(mContext);

		// With nothing stored, every menu is selected by default in list order; for three entries
		// this stores "0,1,2" and reads it back.
		if (TextUtils.isEmpty(menuListS)) {
			String tempS = "";
			// The default is sized from the filtered title list, so it holds only entries that
			// setQuickMenuInfo kept.
			for (int i = 0; i < mQuickMenuTitles.size(); i++) {
				if (i == 0) {
					tempS = "" + i;
				} else {
					tempS += ("," + i);
				}
			}
			WooriPrefs.putPibQuickMenuList(mContext, tempS);
			menuListS = WooriPrefs.getPibQuickMenuList(mContext); // shared preference 저장후 재 조회
		}
		Logger.d(TAG, "MENU_ID = " + menuListS);
		try {
			infoArray = menuListS.split(",");
		} catch (NumberFormatException e) {

		}
		return infoArray;
	}

	/**
	 * DESC : 화면에 나와있는 메뉴 full clear
	 */
	private void removeAllQuickMenuItem() {
		mMenuListView.removeAllViews();
	}

	/**
	 * DESC : 퀵메뉴 저장
	 */
	private void saveQuickMenuList() {
		// Builds a comma list of the checked rows' tags in display order, for example rows 0 and 2
		// checked gives "0,2".
		String menuStr = "";
		int count = 0;
		for (int i = 0; i < mMenuListView.getChildCount(); i++) {
			View content = mMenuListView.getChildAt(i);
			CheckBox checkBox = (CheckBox)content.findViewById(R.id.cb_menu_checkbox);
			if (checkBox != null && checkBox.isChecked()) {
				if (count == 0) {
					menuStr = checkBox.getTag() + "";
				} else {
					menuStr += ("," + checkBox.getTag());
				}
				count++;
			}
		}
		// At least one menu must stay selected; an empty selection only shows a toast and keeps
		// edit mode.
		if (TextUtils.isEmpty(menuStr)) {
			ToastManager.show(mContext, R.string.quick_menu_no_select);
		} else {
			// Disabled before saving so a second tap cannot save twice; changeEditMode(true)
			// re-registers the listener when edit mode is entered again.
			mSaveButton.setClickable(false);
			WooriPrefs.putPibQuickMenuList(mContext, menuStr);
			changeEditMode(false);
		}
	}

	/**
	 * Rebuilds the list from scratch in either mode: edit mode lists every known menu, normal mode
	 * only the saved ones.
	 */
	public void changeEditMode(boolean state) {
		mIsEditMode = state;
		removeAllQuickMenuItem();
		if (state) {
			mEditButton.setVisibility(View.GONE);
			mSaveButton.setVisibility(View.VISIBLE);
			mSaveButton.setOnClickListener(this);
			for (int i = 0; i < mQuickMenuTitles.size(); i++) {
				// In edit mode menuID and index are the same, so tags written on save are
				// positions in the filtered title/url lists.
				addQuickMenuItem(i, i, mQuickMenuTitles.get(i), mQuickMenuUrls.get(i), mMenuLinkIDs.get(i));
			}
		} else {
			mEditButton.setVisibility(View.VISIBLE);
			mSaveButton.setVisibility(View.GONE);
			setQuickMenuInfo();
		}
	}

	/**
	 * 추가/저장 버튼 클릭 이벤트
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_quick_menu_add:
				changeEditMode(true);
				break;
			case R.id.iv_quick_menu_save:
				saveQuickMenuList();
				break;
		}
	}

	/**
	 * DESC : StartingInfo 로부터 퀵메뉴의 정보를 가져와서 mQuickMenuList를 구성, 즉 퀵메뉴 팝업의 메뉴를 설정
	 */
	public void setQuickMenuInfo() {
		// The four parallel lists must stay index-aligned; they are cleared together and appended
		// together below.
		mQuickMenuUrls.clear();
		mQuickMenuTitles.clear();
		mQuickMenuIcons.clear();
		mMenuLinkIDs.clear();

		mQuickMenuList = StartingInfo.getInstance().getQuickMenuList();
		// Counted before filtering, so it can exceed the number of entries actually kept.
		int availableLinksCount = mQuickMenuList.size();

		/* 전체 메뉴 설정 */
		for (int i = 0; i < mQuickMenuList.size(); i++) {
			LinkInfo info = mQuickMenuList.get(i);
			String title = info.mPageTitle;
			String url = info.getWebPageURL();
			// 아이콘 리소스 설정
			int iconResource = getResources().getIdentifier(info.mPageId.toLowerCase(), "drawable", mContext.getPackageName());
			if (iconResource == 0) {
				iconResource = R.drawable.default_icon;
			}
			// Entries without a title or url are dropped, which shifts the indexes of all later
			// entries.
			if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
				continue;
			}
			mQuickMenuTitles.add(title);
			mQuickMenuUrls.add(url);
			mQuickMenuIcons.add(iconResource);
			mMenuLinkIDs.add(info.mLinkId);
		}

		/* 사용자가 선택한 메뉴를 순서대로 보여줌 */
		String[] availableLinks = getPreferenceQuickMenuInfo();
		// Shows at most as many saved ids as there are menus; a saved id that is not a number
		// throws NumberFormatException, and one past the kept entries throws
		// IndexOutOfBoundsException.
		int count = availableLinks.length < availableLinksCount ? availableLinks.length : availableLinksCount;
		for (int i = 0; i < count; i++) {
			int linkIndex = Integer.parseInt(availableLinks[i]);
			addQuickMenuItem(linkIndex, i, mQuickMenuTitles.get(linkIndex), mQuickMenuUrls.get(linkIndex),
				mMenuLinkIDs.get(linkIndex));
		}
	}

	/**
	 * DESC : 퀵 메뉴 visible/gone
	 * @param show true이면 화면 visible, false면 gone
	 */
	public void showQuickMenu(boolean show) {
		// Any show or hide leaves edit mode; the rows already built are not rebuilt here.
		mIsEditMode = false;
		mIsQuickMenu = show;
		if (show) {
			mHideMenuBtn.setVisibility(View.VISIBLE);
			// A translucent black background dims the page while the menu is open and is made
			// fully transparent when hidden.
			setBackgroundResource(R.color.color_99000000);
			setVisibility(View.VISIBLE);
		} else {
			mHideMenuBtn.setVisibility(View.GONE);
			setVisibility(View.GONE);
			setBackgroundResource(R.color.color_00000000);
		}
	}
}
