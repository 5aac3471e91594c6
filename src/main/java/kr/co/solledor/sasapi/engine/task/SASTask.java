/*
 * Runs request text on a SASManager at index 0, looked up by id in a static map or taken from the
 * default instance, and returns the result, or an empty string on failure. The first call also
 * starts a background thread that wakes every second and walks the map between two separator
 * lines.
 */
package kr.co.solledor.sasapi.engine.task;

import java.util.HashMap;
import java.util.Iterator;

import kr.co.solledor.sasapi.SASManager;

public class SASTask implements Runnable {
	private static HashMap instances = new HashMap();
	private static SASTask instance = null;
	
	static public String run(String id, String s) {
		if (instance == null) {
			instance = new SASTask();
			instance.start();
		}
		
		try {
			SASManager sm = instances.containsKey(id) ? (SASManager)instances.get(id) : SASManager.getInstance();
			return sm.run(0, s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (Exception ignore) {
			}
			
			Iterator iter = instances.values().iterator();
			
			System.out.println("--------------------------------------");
			
			while (iter.hasNext()) {
				iter.next();
			}
			
			System.out.println("--------------------------------------");
		}
	}
	
	public void start() {
		(new Thread(this)).start();
	}
}
