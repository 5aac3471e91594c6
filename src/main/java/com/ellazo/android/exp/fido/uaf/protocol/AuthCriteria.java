/*
 * Keeps an ordered list of MatchCriteria whose JSON form is a bare array. fromJSON parses such an
 * array through the array constructor, and toJSON writes the result of toArray back in the same
 * shape.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;

import java.util.ArrayList;

public class AuthCriteria {

	private ArrayList<MatchCriteria> criteria;
	
	public AuthCriteria() {
		this.criteria = new ArrayList<MatchCriteria>();
	}
	
	/**
	 * Keeps the given list itself, so changes the caller makes to it later show up here, and
	 * getAuthCriteria returns that same list.
	 */
	public AuthCriteria(ArrayList<MatchCriteria> criteria) {
		this.criteria = criteria;
	}
	
	public AuthCriteria(MatchCriteria[] criterias) {
		this();
		int len = criterias.length;
		for (int i=0;i<len;++i) {
			this.criteria.add(criterias [i]);
		}
	}
	
	public static AuthCriteria fromJSON(String json) {
		MatchCriteria [] arr = GJson.gson.fromJson(json, MatchCriteria[].class);
		AuthCriteria instance = new AuthCriteria(arr);
		return instance;
	}

	public void addMatchCriteria(MatchCriteria matchCriteria) {
		this.criteria.add(matchCriteria);
	}
	
	public ArrayList<MatchCriteria> getAuthCriteria() {
		return this.criteria;
	}
	
	public MatchCriteria getMatchCriteria(int idx) {
		return this.criteria.get(idx);
	}
	
	public boolean isEmpty() {
		return this.criteria.isEmpty();
	}
	
	/**
	 * ArrayList.remove(Object) removes only the first element equal to the argument, and nothing
	 * changes when none matches.
	 */
	public void removeAuthPolicy(MatchCriteria criteria) {
		this.criteria.remove(criteria);
	}
	
	public int size() {
		return this.criteria.size();
	}
	
	public MatchCriteria[ ] toArray() {
		return this.criteria.toArray(new MatchCriteria[this.criteria.size()]);
	}
	
	public String toJSON() {
		MatchCriteria[] criterias = this.toArray();
		return GJson.gson.toJson(criterias); 
	}
}
