/*
 * Records a start time in nanoseconds and a frame count that starts at zero.
 */
package com.cyritro.pot.smart.game.findpearl;

public class FrameTimer {

	long startNanos;
	
	int frameCount;
	
	public FrameTimer(){	
		startNanos = System.nanoTime();
		frameCount = 0;
	}
}
