package com.ellazo.android.exp.fido.uaf.protocol;

import java.util.ArrayList;

/**
 * AAID 목록을 관리하기 위한 클래스
 *
 */
public class AAIDList {
	private ArrayList<String> aaidList;
	
	/**
	 * AAIDList 객체를 생성한다.
	 *
	 */
	public AAIDList() {
		aaidList= new ArrayList<String>();
	}
	
	/**
	 * AAIDList 객체를 생성한다.
	 * AAID 리스트를 파라메터로 받으며 이 파라메터로 받은 AAID들을 초기화 하여 저장한다.
	 * 
	 * @param aaids AAID 리스트
	 */
	public AAIDList(String[] aaids) {
		aaidList= new ArrayList<String>();
		
		// A null array throws NullPointerException; entries are stored as given, including null
		// and duplicate values.
		for(int i=0; i<aaids.length; i++)
			this.aaidList.add(aaids[i]);
	}
	
	/**
	 * AAID를 리스트에 추가한다.
	 * 
	 * @param aaid 리스트에 추가할 AAID
	 */
	public void addAAID(String aaid) {
		this.aaidList.add(aaid);
	}
	
	/**
	 * AAID 리스트를 AAIDList 객체에 추가한다.
	 * 
	 * @param aaids 리스트에 추가할 AAID 리스트
	 */
	public void addAAIDs(String[] aaids) {
		for(int i=0; i<aaids.length; i++)
			this.addAAID(aaids[i]);
	}
	
	/**
	 * AAID를 가져온다.
	 * 
	 * @param idx 해당 index
	 * @return idx에 해당하는 AAID
	 */
	public String getAAID(int idx) {
		// Throws IndexOutOfBoundsException when idx is negative or not less than size().
		return this.aaidList.get(idx);
	}
	
	/**
	 * 객체 비었나 확인.
	 * 
	 * @return 객체가 비었으면 true 아니면 false 반환 
	 */
	public boolean isEmpty() {
		return this.aaidList.isEmpty();
	}
	
	/**
	 * AAIDList 객체에서 AAID를 삭제하는 역할을 한다.
	 * 
	 * @param aaid 삭제 할 aaid
	 */
	public void removeAAID(String aaid) {
		// Removes only the first entry equal to aaid; if it is absent the list is unchanged.
		this.aaidList.remove(aaid);
	}
	
	/**
	 * AAIDList 객체에 AAID가 몇개 저장되었나 반환.
	 * 
	 * @return AAIDList 객체에 저장된 AAID 갯수
	 */
	public int size() {
		return this.aaidList.size();
	}
	
	/**
	 * AAID를 목록을 String 배열로 리턴
	 * 
	 * @return String 배열로 리턴한 AAID 목록
	 */
	public String[] toArray() {
		// The array is a separate copy, so changing it does not alter this list.
		return this.aaidList.toArray(new String[this.aaidList.size()]);
	}
}
