/*
 * Process-wide map that lets unrelated classes share values, for example the WAS URL that
 * I3GServiceProc writes and later reads. It lives in a single lazily created instance.
 */
package com.bradevan.mobile.android;

import java.util.HashMap;

public class SharableStorage {
	private static volatile SharableStorage instance = null;
	
	private HashMap<String, Object> entries = new HashMap<String, Object>();
	
	private SharableStorage() {}
	
	/**
	 * Double-checked locking: volatile makes the second null check under the lock see a fully
	 * built instance.
	 */
	public static SharableStorage getInstance() {
		if (instance == null) {
			synchronized (SharableStorage.class) {
				if (instance == null) {
					instance = new SharableStorage();
				}
			}
		}
		
		return instance;
	}
	
	public Object get(String key) {
		return entries.get(key);
	}
	
	public void put(String key, Object value) {
		entries.put(key, value);
	}
	
	public void remove(String key) {
		entries.remove(key);
	}
	
	public Boolean containsKey(String key) {
		return entries.containsKey(key);
	}

	public String toString() {
		return entries.toString();
	}
}
