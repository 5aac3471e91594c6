/*
 * Holds the look and behaviour of the push popup as a map from fixed string keys to values. Each
 * setter stores one entry, and its getter returns that entry or a built-in default. Colors are
 * stored as hex strings, and images and layouts as resource ids resolved when they are set, so
 * setParmSetting must supply a context first. saveMapData writes the whole map to a private file
 * and getSaveMapData reads it back. A write failure is only logged.
 */
package com.tms.sdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Settings of the push popup. TMSPopup sets them and commits them (serialized to a file);
 * PushPopupActivity reads them back into mResData. Resource names are looked up in the package
 * given by setPackageName. The shown activity, message id and tapped link are shared by all
 * instances.
 */
public class TMSPopupUtil implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * File name under the app's files directory; each save replaces the previous file.
	 */
	private static final String SAVE_FILE = "tms_popup_setting";

	/**
	 * Click callbacks are stored in the serialized map, which is why they extend Serializable.
	 */
	public interface btnEventListener extends Serializable {
		void onClick();
	}

	public interface touchEventListener extends Serializable {
		void onTouch();
	}

	/**
	 * These three fields are static, so a value set through one instance is seen by every other
	 * instance, including one rebuilt from the saved file.
	 */
	private static Activity sActivity;
	private static String sMsgId;
	private static String sWebLinkUrl;

	/**
	 * Transient, so it is not restored when the object is read back. setParmSetting must run
	 * before saving, loading or resolving resources; saveMapData and getSaveMapData catch the
	 * null-context failure, but resId does not.
	 */
	private transient Context mContext;
	/**
	 * Empty means resource names resolve in the context's own package.
	 */
	private String mPackageName = "";
	/**
	 * Public so the reading side can replace it with the map that getSaveMapData returns.
	 */
	public HashMap<String, Object> mResData = new HashMap<String, Object>();

	public void setParmSetting(Context context) {
		// Keeps the application context when there is one, so no activity is held; otherwise keeps
		// the context it was given.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public void setActivity(Activity activity) {
		sActivity = activity;
	}

	public Activity getActivity() {
		return sActivity;
	}

	public void setMsgId(String msgId) {
		sMsgId = msgId;
	}

	public String getMsgId() {
		return sMsgId;
	}

	public void setWebLinkUrl(String url) {
		sWebLinkUrl = url;
	}

	public String getWebLinkUrl() {
		return sWebLinkUrl;
	}

	public void saveMapData() {
		try {
			// FileOutputStream truncates any earlier file before the map is written.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mContext.getFilesDir(), SAVE_FILE)));
			out.writeObject(new SerializableClass(mResData));
			out.close();
		} catch (Exception e) {
			CLog.e(e.getMessage());
		}
	}

	/** The committed settings, or an empty map when none were committed. */
	public HashMap<String, Object> getSaveMapData() {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(mContext.getFilesDir(), SAVE_FILE)));
			// A missing file, an unreadable one, or an object of another class all fall to the
			// catch below and yield an empty map.
			HashMap<String, Object> data = ((SerializableClass) in.readObject()).mResData;
			in.close();
			return data;
		} catch (Exception e) {
			return new HashMap<String, Object>();
		}
	}

	private int resId(String name, String type) {
		// getIdentifier returns 0 when no resource has that name, and that 0 is stored like any
		// other id.
		String pkg = StringUtil.isEmpty(mPackageName) ? mContext.getPackageName() : mPackageName;
		return mContext.getResources().getIdentifier(name, type, pkg);
	}

	private static String argb(int a, int r, int g, int b) {
		// Each component prints as two hex digits: argb(255, 0, 128, 255) gives "#FF0080FF". No
		// range check is made, so 256 prints as "100". Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "#%02X%02X%02X%02X", a, r, g, b);
	}

	private static String rgb(int r, int g, int b) {
		// Has no alpha part: rgb(0, 0, 0) gives "#000000", the same as the text-color defaults.
		return String.format(Locale.US, "#%02X%02X%02X", r, g, b);
	}

	private Object get(String key, Object def) {
		// Uses containsKey instead of a null check, so a key stored with a null value returns null
		// rather than the default.
		return mResData.containsKey(key) ? mResData.get(key) : def;
	}

	// popup
	public void setPopUpBackColor(int a, int r, int g, int b) { mResData.put("popup_background_color", argb(a, r, g, b)); }
	/**
	 * Colors default to opaque white; resource ids default to 0, meaning no resource.
	 */
	public String getPopUpBackColor() { return (String) get("popup_background_color", "#FFFFFFFF"); }
	public void setPopupBackImgResource(String img) { mResData.put("popup_background_res_id", resId(img, "drawable")); }
	public int getPopupBackImgResource() { return (Integer) get("popup_background_res_id", 0); }
	public void setXmlAndDefaultFlag(Boolean state) { mResData.put("xml_default_flag", state); }
	/**
	 * These boolean and int getters unbox, so they throw NullPointerException if null was stored
	 * for the key.
	 */
	public boolean getXmlAndDefaultFlag() { return (Boolean) get("xml_default_flag", false); }
	public void setLayoutXMLRichResId(String name) { mResData.put("layout_xml_rich_res_id", resId(name, "layout")); }
	public int getLayoutXMLRichResId() { return (Integer) get("layout_xml_rich_res_id", 0); }
	public void setLayoutXMLTextResId(String name) { mResData.put("layout_xml_text_res_id", resId(name, "layout")); }
	public int getLayoutXMLTextResId() { return (Integer) get("layout_xml_text_res_id", 0); }

	// top
	public void setTopLayoutFlag(Boolean flag) { mResData.put("top_layout_flag", flag); }
	public boolean getTopLayoutFlag() { return (Boolean) get("top_layout_flag", false); }
	public void setTopBackColor(int a, int r, int g, int b) { mResData.put("top_background_color", argb(a, r, g, b)); }
	public String getTopBackColor() { return (String) get("top_background_color", "#FFFFFFFF"); }
	public void setTopBackImgResource(String img) { mResData.put("top_background_res_id", resId(img, "drawable")); }
	public int getTopBackImgResource() { return (Integer) get("top_background_res_id", 0); }
	public void setTopTitleType(String type) { mResData.put("top_title_type", type); }
	public String getTopTitleType() { return (String) get("top_title_type", ""); }
	public void setTopTitleName(String name) { mResData.put("top_title_name", name); }
	public String getTopTitleName() { return (String) get("top_title_name", ""); }
	public void setTopTitleTextColor(int r, int g, int b) { mResData.put("top_title_text_color", rgb(r, g, b)); }
	/**
	 * Text colors default to black.
	 */
	public String getTopTitleTextColor() { return (String) get("top_title_text_color", "#000000"); }
	public void setTopTitleTextSize(int pixel) { mResData.put("top_title_text_size", pixel); }
	/**
	 * Sizes are plain ints in whatever unit the caller uses; the defaults are 18 for the title and
	 * 15 for content and buttons.
	 */
	public int getTopTitleTextSize() { return (Integer) get("top_title_text_size", 18); }
	public void setTopTitleImgResource(String img) { mResData.put("top_title_res_id", resId(img, "drawable")); }
	public int getTopTitleImgResource() { return (Integer) get("top_title_res_id", 0); }

	// content
	public void setContentBackColor(int a, int r, int g, int b) { mResData.put("content_background_color", argb(a, r, g, b)); }
	public String getContentBackColor() { return (String) get("content_background_color", "#FFFFFFFF"); }
	public void setContentBackImgResource(String img) { mResData.put("content_background_res_id", resId(img, "drawable")); }
	public int getContentBackImgResource() { return (Integer) get("content_background_res_id", 0); }
	public void setContentTextColor(int r, int g, int b) { mResData.put("content_text_color", rgb(r, g, b)); }
	public String getContentTextColor() { return (String) get("content_text_color", "#000000"); }
	public void setContentTextSize(int pixel) { mResData.put("content_text_size", pixel); }
	public int getContentTextSize() { return (Integer) get("content_text_size", 15); }

	// bottom
	public void setBottomBackColor(int a, int r, int g, int b) { mResData.put("bottom_Background_color", argb(a, r, g, b)); }
	public String getBottomBackColor() { return (String) get("bottom_Background_color", "#FFFFFFFF"); }
	public void setBottomBackImgResource(String img) { mResData.put("bottom_Background_res_id", resId(img, "drawable")); }
	public int getBottomBackImgResource() { return (Integer) get("bottom_Background_res_id", 0); }
	public void setBottomBtnImageResource(String... imgs) {
		// One id per name, in the same order, with 0 for any name that has no such drawable.
		int[] ids = new int[imgs.length];
		for (int i = 0; i < imgs.length; i++) ids[i] = resId(imgs[i], "drawable");
		mResData.put("bottom_btn_res_id", ids);
	}
	public int[] getBottomBtnImageResource() { return (int[]) get("bottom_btn_res_id", new int[0]); }
	/**
	 * The varargs array itself is stored, so later changes the caller makes to a passed array show
	 * through.
	 */
	public void setBottomBtnTextName(String... names) { mResData.put("bottom_btn_text_name", names); }
	public String[] getBottomBtnTextName() { return (String[]) get("bottom_btn_text_name", new String[0]); }
	public void setBottomBtnTextColor(int r, int g, int b) { mResData.put("bottom_btn_text_color", rgb(r, g, b)); }
	public String getBottomBtnTextColor() { return (String) get("bottom_btn_text_color", "#000000"); }
	public void setBottomBtnTextSize(int pixel) { mResData.put("bottom_btn_text_size", pixel); }
	public int getBottomBtnTextSize() { return (Integer) get("bottom_btn_text_size", 15); }
	public void setBottomTextBtnCount(int size) { mResData.put("bottom_text_btn_count", size); }
	public int getBottomTextBtnCount() { return (Integer) get("bottom_text_btn_count", 0); }
	public void setBottomRichBtnCount(int size) { mResData.put("bottom_rich_btn_count", size); }
	public int getBottomRichBtnCount() { return (Integer) get("bottom_rich_btn_count", 0); }
	public void setBottomTextViewFlag(Boolean flag) { mResData.put("bottom_text_view_flag", flag); }
	public boolean getBottomTextViewFlag() { return (Boolean) get("bottom_text_view_flag", false); }

	// listeners
	public void setTextBottomBtnClickListener(Object... listeners) { mResData.put("text_btn_listener", listeners); }
	public btnEventListener getTextBottomBtnClickListener(int position) {
		// The stored array is indexed directly. With no listeners set, the default array is empty,
		// so any position throws ArrayIndexOutOfBoundsException. An element that is not a
		// btnEventListener throws ClassCastException.
		return (btnEventListener) ((Object[]) get("text_btn_listener", new Object[0]))[position];
	}
	public void setRichBottomBtnClickListener(Object... listeners) { mResData.put("rich_btn_listener", listeners); }
	public btnEventListener getRichBottomBtnClickListener(int position) {
		// Follows the same indexing and cast rules as the text-button listeners.
		return (btnEventListener) ((Object[]) get("rich_btn_listener", new Object[0]))[position];
	}
	public void setRichLinkTouchListener(touchEventListener listener) { mResData.put("rich_link_listener", listener); }
	/**
	 * Returns null when no listener has been set.
	 */
	public touchEventListener getRichLinkTouchListener() { return (touchEventListener) get("rich_link_listener", null); }

	// XML layouts: buttons are found by their android:tag
	public void setXMLTextButtonType(String... types) { mResData.put("xml_text_btn_type", types); }
	/**
	 * Defaults to an empty array, so a caller can loop over the result without a null check unless
	 * null was stored.
	 */
	public String[] getXMLTextButtonType() { return (String[]) get("xml_text_btn_type", new String[0]); }
	public void setXMLTextButtonTagName(String... tags) { mResData.put("xml_text_btn_tag", tags); }
	public String[] getXMLTextButtonTagName() { return (String[]) get("xml_text_btn_tag", new String[0]); }
	public void setXMLRichButtonType(String... types) { mResData.put("xml_rich_btn_type", types); }
	public String[] getXMLRichButtonType() { return (String[]) get("xml_rich_btn_type", new String[0]); }
	public void setXMLRichButtonTagName(String... tags) { mResData.put("xml_rich_btn_tag", tags); }
	public String[] getXMLRichButtonTagName() { return (String[]) get("xml_rich_btn_tag", new String[0]); }

	/** 1 TextView, 2 Button, 3 WebView, 4 ProgressBar, 5 ImageView, 0 anything else. */
	public int getViewType(String type) {
		// Matching ignores case: "button" gives 2, while a null type matches nothing and gives 0.
		String[] names = { "TextView", "Button", "WebView", "ProgressBar", "ImageView" };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(type)) return i + 1;
		}
		return 0;
	}

	/** The view of the given kind (see getViewType) whose tag is tagName. */
	public View getSerachView(View view, int type, String tagName) {
		// findViewWithTag searches the view and its descendants, and returns null when no view has
		// that tag.
		return view.findViewWithTag(tagName);
	}
}
