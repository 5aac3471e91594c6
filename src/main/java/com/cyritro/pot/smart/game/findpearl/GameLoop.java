/*
 * Runs as a thread that locks the surface canvas, updates and draws the engine, posts the canvas,
 * and sleeps to hold about 60 frames per second until running is cleared.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class GameLoop extends Thread {

	public boolean running = false;

	private GameContext engine;
	private SurfaceHolder holder;

	long fps = 60;
	long framePeriodNanos = 1000000000 / fps; // 60 FPS

	public GameLoop(GameContext engine, SurfaceHolder holder) {
		this.engine = engine;
		this.holder = holder;
	}

	@Override
	public void run(){
		Canvas canvas;

		long prev_nanos = System.nanoTime();
		long elapsedTime;
		long engineStart, engineEnd, engineElapsed;

		while (running) {

			canvas = null;

			try {
			
				canvas = holder.lockCanvas();
				
				synchronized (holder) {

					engineStart = System.nanoTime();
					long now = System.nanoTime();
					// Time since the previous frame, passed to the engine in milliseconds.
					elapsedTime = (now - prev_nanos) / 1000000;
				    this.engine.update( elapsedTime );
					this.engine.draw( canvas );
					prev_nanos = now;
					
					// control FPS
					engineEnd = System.nanoTime();
					engineElapsed = engineEnd - engineStart;

					if (engineElapsed <= framePeriodNanos) {
						try {
							// Sleeps off the rest of the 16,666,666 ns frame: a 6 ms frame sleeps
							// 10 ms, and longer frames skip sleeping.
							Thread.sleep((framePeriodNanos - engineElapsed) / 1000000);
						} catch (InterruptedException e) {
						}
					}
				}

			} finally {

				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
