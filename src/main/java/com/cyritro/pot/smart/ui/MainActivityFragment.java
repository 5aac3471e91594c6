package com.cyritro.pot.smart.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * MainActivity에 매핑되는 Fragment의 기본 Fragment
 */

public class MainActivityFragment extends Fragment {

	protected MainActivity mainActivity;
	protected Context context;
	protected String simpleName;
	
	/**
	 * Back-key hook: MainActivity calls it when back is pressed on this fragment. A subclass returns
	 * true when it has handled the key; the default is false.
	 */
	public boolean isSecureScreen() {
		return false;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The check runs before super.onAttach, so attaching to any other activity fails at once
		// and mainActivity is never left unset.
		if (!(activity instanceof MainActivity)) {
			throw new IllegalArgumentException("the parent activity must be MainActivity");
		}
		super.onAttach(activity);
		this.mainActivity = (MainActivity) activity;
		this.context = mainActivity;
		this.simpleName = getClass().getSimpleName();
	}
}
