/*
 * Defines the touch event record, where action 0 means down, 2 means drag and 1 means up, and a
 * View touch listener that yields queued events through drainEvents.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.view.View;

import java.util.List;

public interface TouchSource extends View.OnTouchListener {
	
	public static class TouchEvent {
		public int time;
		public int x;
		public int y;
		public int action;
				
		public String toString() {
			String result = "";
			if(action == 0) result += "touch down, ";
			else if(action == 2)result += "touch dragged, ";
			else result += "touch up, ";
			result += time + "," + x + "," + y;			
			return result;
		}
	}
	

	public List<TouchEvent> drainEvents();
}
