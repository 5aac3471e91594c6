package com.quarira.transkey;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.quarira.transkey.crypto2.Sha1Digest;

public class Global {
	public static final String majorVersion = "";
	public static final String minorVersion = "";
	public static final String patchVersion = "";
	public static boolean debug = false;
 
	// 보안모듈 지원 모드
	public static int CMVP_MODULE_SUPPORT_MODE = 0;
	
	// HMAC 알고리즘 구분
	public static int HMAC_ALGORITHM = 0;

	// 사용할 암호 모듈 구분
	public static int  useModule = 0;

	public static void memoryStatusPrint(Context context) {
		if (Global.debug) {	
			// Java heap의 가용 메모리
			Log.d(Sha1Digest.xorChars(""), PopupWindows.decodeString("")+Runtime.getRuntime().freeMemory());
			
			// Java heap의 최대 메모리
			Log.d(Sha1Digest.xorChars(""), PopupWindows.decodeString("")+Runtime.getRuntime().maxMemory());
			
			// Java heap에 할당된 메모리 총량
			Log.d(Sha1Digest.xorChars(""), PopupWindows.decodeString("")+Runtime.getRuntime().totalMemory());
			
			// native heap의 가용 메모리 조사
			Log.d(Sha1Digest.xorChars(""), PopupWindows.decodeString("")+Debug.getNativeHeapFreeSize());
			
			// native heap의 할당 메모리 조사 (MB)
			Log.d(Sha1Digest.xorChars(""), PopupWindows.decodeString("")+Debug.getNativeHeapAllocatedSize()/(1024*1024));
			
			// native heap의 전체 메모리 조사 (MB)
			Log.d(Sha1Digest.xorChars(""), PopupWindows.decodeString("")+Debug.getNativeHeapSize()/(1024*1024));
			
			// java heap의 사용량과 한도 조사
			long useJavaHeap  = Debug.getNativeHeapAllocatedSize();
			long maxJavaHeap  = 0L;
			
			if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.HONEYCOMB) {
				// api level < 11: 앱의 메모리 클래스 사용
				ActivityManager am = (ActivityManager)context.getSystemService(Sha1Digest.xorChars(""));
				maxJavaHeap  = am.getMemoryClass();
			} else {
				maxJavaHeap  = Runtime.getRuntime().totalMemory();
				useJavaHeap  = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			}
			Log.d(PopupWindows.decodeString(""), Sha1Digest.xorChars("")+useJavaHeap+PopupWindows.decodeString("")+maxJavaHeap);
			Log.d(Sha1Digest.xorChars(""), PopupWindows.decodeString(""));
		}
	}
}
