/*
 * Wraps one '$'-separated text record as an array of values and pairs each position with a display
 * label from a fixed list chosen by the record type. Labels and values match only by index, and
 * both getters return an empty string for an index outside their array.
 */
package com.nortevia.xecure.util;

public class CertRecord {
	private String[] labels;
	private String[] values;
	private int type;

	/**
	 * String.split drops trailing empty fields, so "a$b$$" yields two values, not four; the
	 * missing positions then read as "" through getValue.
	 */
	public CertRecord(String record, int type) {
		this.values = record.split("\\$");
		
		this.type = type;
		
		loadLabels(type);
	}

	/**
	 * Types 0 to 4 each select a label list; any other type leaves labels null, and getLabel
	 * catches only index errors.
	 */
	private void loadLabels(int type) {
		switch (type) {
			case 0:
				this.labels = new String[] {
					"상태",
					"버전",
					"일련번호",
					"서명 알고리즘",
					"발급자",
					"발급일",
					"만료일",
					"주체",
					"공개키 알고리즘",
					"공개키",
					"서명",
					"주체 키 식별자",
					"인증서 정책",
					"키사용",
					"기본 규제",
					"주체 대체 이름",
					"CRL 분배점",
					"사용자 알림",
					"CPS",
					"기관정보 액세스",
					"발급자 이름",
					"인증서정책 이름"
				};
				break;
			case 1:
				this.labels = new String[] {
					"상태",
					"DN",
					"CN"
				};
				break;
			case 2:
				this.labels = new String[] {
					"세션 상태",
					"연결 시간",
					"서버 인증서",
					"사용자 인증서"
				};
				break;
			case 3:
				this.labels = new String[] {
					"상태",
					"인증서 정책",
					"발급자",
					"주체",
					"만료일",
					"발급자 전체이름",
					"일련번호"
				};
				break;
			case 4:			
				this.labels = new String[] {
					"상태",
					"인증서 정책",
					"주체",
					"발급기관",
					"발급일",
					"만료일",
					"발급자",
					"일련번호"
				};
				break;
		}
	}
	
	public String getLabel(int idx) {
		String label = "";
		try {
			label = this.labels[idx]; 
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// nothing to do
		}

		return label;
	}
	
	/**
	 * Returns a copy, so changing the returned array leaves this record's values untouched.
	 */
	public String[] getValues() {
		String[] values = new String[this.values.length];
		for (int i = 0, max = this.values.length; i < max; i++) {
			values[i] = this.values[i]; 
		}
		
		return values;
	}
	
	public String getValue(int idx) {
		String value = "";
		try {
			value = this.values[idx]; 
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// nothing to do
		}
		
		return value;
	}
}
