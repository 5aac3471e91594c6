/*
 * GameContext subclass that gates updating and drawing on a GameState and owns a SoundManager.
 * Nothing runs while the state is NONE. startScene moves it to READY. Pause and resume switch only
 * between RUNNING and PAUSED.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.app.Activity;
import android.graphics.Canvas;

public class PearlGameView extends GameContext {
	
	enum GameState {
		NONE,
		READY,
		RUNNING,
		PAUSED,
		GAMEOVER
	}
	
	private FrameTimer board = new FrameTimer();
	GameState state = GameState.NONE;
	SoundManager assets2;
	
	public PearlGameView(Activity context) {
		super(context);
		this.assets2 = new SoundManager(context);
	}
	
	// 게임 상태가 NONE 이 아닐 때만 업데이트 한다
	@Override
	public void update(long elapsedTime) {
		// Until startScene runs, the state is NONE and each frame skips the superclass update
		// entirely.
		if (this.state == GameState.NONE) {
			return;
		}
		
		super.update(elapsedTime);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (this.state == GameState.NONE) {
			return;
		}
		super.draw(canvas);
	}
	
	@Override
	public void startScene() {
		// The state is set before super.startScene, so work started there already sees READY.
		this.state = GameState.READY;
		super.startScene();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Only RUNNING becomes PAUSED, so READY or GAMEOVER stay unchanged across a pause and
		// resume.
		if (this.state == GameState.RUNNING) {
			this.state = GameState.PAUSED;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (this.state == GameState.PAUSED) {
			this.state = GameState.RUNNING;
		}
	}
}
