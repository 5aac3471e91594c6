package com.ellazo.android.exp.fido.asm;

import android.os.Handler;
import android.os.Message;

/**
 * 다이얼로그 화면을 업데이트 처리하는 클래스<br>
 * <br>
 * 다이얼로그 화면에 텍스트 정보를 업데이트 하기 위한 Message를 받아서 처리한다.
 */
final class TextUpdateHandler extends Handler {

	private FingerprintDialogFragment host = null;
	private String text = null;

	/**
	 * 다이얼로그 텍스트 업데이트 핸들러 생성자
	 * @param host 다이얼로그 화면의 Dialog Fragment 객체
	 * @param text 표시할 텍스트 정보
	 */
	TextUpdateHandler(FingerprintDialogFragment host, String text) {
		this.host = host;
		this.text = text;
	}

	/**
	 * Handler 에서 업데이트 메시지를 받았을 경우에 처리하는 메소드<br>
	 * <br>
	 * 업데이트 메시지를 받은 경우에 다이얼로그 화면의 텍스트 정보를 업데이트한다.
	 */
	@Override
	public final void dispatchMessage(Message msg) {
		// The base Handler dispatch runs first, so any callback or handleMessage work finishes
		// before the fixed text is written; every message sets the same text given at
		// construction.
		super.dispatchMessage(msg);
		host.statusView.setText(text);
	}
	
}
