/*
 * Base class for popups that owns an Android PopupWindow plus the content view and optional
 * background. showPopup runs the prepareView hook, then sets size, touch behaviour and content. A
 * content view must be set, by resource id or View, before showPopup. decodeString is a static
 * helper that XORs characters with two alternating constants.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.quarira.transkey.crypto.KeyedCipherBase;
import com.quarira.transkey.pattern.zhanghai.StringDecoder;

public class PopupWindows {

	protected Context        context;
	protected PopupWindow    popup;
	protected View           contentView;
	protected WindowManager  windowManager;
	protected Drawable background = null;
	
	public PopupWindows(Context context) {
		this.context        = context;
		this.popup          = new PopupWindow(context);
		this.windowManager  = (WindowManager) context.getSystemService(KeyedCipherBase.xorDecode(""));      		
	}

	public static String decodeString(String string) {
		char[] msg = string.toCharArray(); 
		int i = msg.length;
		char output[] = new char[i]; 
		// The walk starts at the last index. For a length 3 input, index 2 is XOR-ed with 0x23,
		// index 1 with 0x3D and index 0 with 0x23 again, so the pattern is anchored at the end.
		i--; 
		char ch; 

		// from the end, characters alternate between xor 0x23 and xor 0x3D
		while(i >= 0) { 
			ch = string.charAt(i); 
			i--; 
			output[i+1] = (char) (ch ^ 0x23); 
			if(i < 0) 
				break; 
				
			ch = string.charAt(i); 
			i--; 
			output[i+1] = (char) (ch ^ 0x3D);
			if(i < 0) 
				break;  
		}	
		
		return new String(output); 
	}
	
	protected void prepareView() { }
	/**
	 * 팝업 윈도우를 설정하는 함수
	 * @param width
	 */	
	protected void showPopup(int width) {
		// Without content there is nothing to configure, so this throws before any popup setting
		// changes.
		if (contentView == null)
			throw new IllegalStateException(StringDecoder.decode(""));
		
		prepareView();
		
		// fix content view to popup view
		if (this.background == null)
			this.popup.setBackgroundDrawable(new BitmapDrawable());
		else
			this.popup.setBackgroundDrawable(this.background);
		
		// A width of zero or less means wrap the content instead of a fixed pixel width.
		if (width > 0)
			this.popup.setWidth(width);
		else
			this.popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		this.popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);		
		this.popup.setTouchable(true);
		this.popup.setFocusable(true);
		this.popup.setOutsideTouchable(true);
		this.popup.setContentView(contentView);
       
	}

	public void dismiss() {
		popup.dismiss();
	}
	
	protected void initViews() {};
	
	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
	}
		
	public void setContentView(int rootViewId) {
		LayoutInflater inflator =
				(LayoutInflater) context.getSystemService(KeyedCipherBase.xorDecode(""));
		// The view is inflated without a parent, then passed to setContentView(View), so both the
		// field and the PopupWindow get the root.
		View root = inflator.inflate(rootViewId, null);

		setContentView(root);
	}

	/**
	 * 루트 뷰 설정
	 * @param root
	 */
	public void setContentView(View root) {
		this.contentView = root;
		popup.setContentView(root);
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popup.setOnDismissListener(listener);
	}
}
