package com.cyritro.pot.smart.common.util;

import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PageInfo;

import java.util.Stack;

/**
 * 네이티브 페이지 stack 관리 유틸리티 (Singleton)
 */
public class PageStack {

	private static final String TAG = PageStack.class.getSimpleName();

	private static final PageStack sInstance = new PageStack();

	private Stack<PageInfo> mStack;

	private PageStack() {
		mStack = new Stack<>();
	}

	public static PageStack getInstance() {
		return sInstance;
	}

	public void clear() {
		mStack.clear();
	}
	
	public boolean empty() {
		return mStack.empty();
	}

	public PageInfo get(int index) {
		return mStack.get(index);
	}

	public PageInfo peek() {
		return mStack.peek();
	}
	
	public PageInfo pop() {
		return mStack.pop();
	}
	
	/**
	 * 현재 네이티브 페이지 스택 내용 로그로 즉시 출력
	 */
	public void printStack() {
		// In REAL connect mode nothing is built or logged.
		if (Constants.getCurrentConnectMode() == Constants.ConnectMode.REAL) {
			return;
		}

		StringBuilder buff = new StringBuilder();
		buff.append("PageStack:\n");
		// Entries are listed from top to bottom, with the most recent first.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			PageInfo pageInfo = mStack.get(i);
			buff.append("   ").append("action_url=").append(pageInfo.mActionURL)
					.append(", app_url=").append(pageInfo.mAppURL)
					.append("\n");
		}
		Logger.d(TAG, buff.toString());
	}

	/**
	 * 네이티브 페이지 스택 저장
	 * 단, 직전 페이지 정보와 다른 경우만 저장하도록 처리함.
	 */
	public PageInfo push(PageInfo page) {
		if (!empty()) {
			PageInfo old = peek();

			// Equality depends on PageInfo.equals, so pushing the same page twice in a row keeps
			// one entry and returns the existing one.
			if (old.equals(page)) {
				return old;
			}
		}

		return mStack.push(page);
	}
	
	/**
	 * 특정 네이티브 페이지로 돌아가는 경우 직전 해당 네이티브 페이지 정보 삭제
	 * @param nativePageId 특정 네이티브 페이지 id
	 * @return 삭제한 스택 항목 (삭제할 항목이 없었다면 null)
	 */
	public PageInfo removeRecentNativePageInfo(int nativePageId) {
		// The scan runs from the top, so only the most recent matching native entry is removed and
		// older duplicates stay.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			PageInfo item = mStack.get(i);

			if (item.mIsNativePage && (item.mNativePageId == nativePageId)) {
				return mStack.remove(i);
			}
		}
		return null;
	}

	/**
	 * 현재 네이티브 페이지 스택 항목 개수 반환
	 * @return 현재 네이티브 페이지 스택 항목 개수
	 */
	public int size() {
		return mStack.size();
	}
}
