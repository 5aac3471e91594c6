/*
 * Runs the game loop while its surface exists: creation initializes the engine with this view and
 * starts a new loop thread, and destruction pauses the scene and stops the loop.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	private GameLoop loop;
	private GameContext engine;

	public GameView(GameContext engine, Context context) {
		super(context);
		
		this.engine = engine;
	
		getHolder().addCallback(this);
	}
	
	private void startLoop() {

		engine.initialize(this);

		loop = new GameLoop(this.engine, getHolder());
		loop.running = true;
		loop.start();
	}

	private void stopLoop() {
		
		if(engine!=null) engine.pauseScene();
		
		if (loop != null) {
			loop.running = false;
			
			boolean retry = true;

			// join is retried after an interruption, so the loop has stopped using the holder
			// before this returns.
			while (retry) {
				try {
					loop.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			loop = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startLoop();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopLoop();
	}
}
