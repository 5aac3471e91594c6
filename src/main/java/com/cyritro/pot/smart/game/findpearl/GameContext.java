/*
 * Holds the screen size, the scale from a 720x1280 design space, the touch input and the current
 * scene, and drives that scene each frame. initialize must run once the view has its size; it
 * builds the scaled touch source and then starts the current scene. Each update advances the
 * shared TweenManager before the scene, so tweens are current when scene logic runs.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class GameContext{

	protected Scene currentScene;
	
	private int screenWidth, screenHeight;
	private boolean initialized = false;
	private Paint debugPaint;
		
	private float scaleX, scaleY;
	private TouchSource scaler;
	
	private Activity activity;
	private Resources resources;
	private AssetManager assets;
	
	public GameContext(Activity activity){
		this.activity = activity;
		this.resources = activity.getResources();
		this.assets = activity.getAssets();
		
		debugPaint = new Paint();
		debugPaint.setColor( Color.GREEN );
		debugPaint.setTextSize( 60f );
	}
	
	private void tickTimer(long elapsedTime){
		
		TweenManager.getInstance().update(elapsedTime);
	}
	
	public AssetManager getAssets(){
		return assets;
	}
	
	public void update(long elapsedTime) {
			
		tickTimer( elapsedTime );

		if (currentScene != null) {
			currentScene.update(elapsedTime);
		}
		
	}
	 
	public void draw(Canvas canvas) {
		
		// lockCanvas can return null, so drawing is skipped in that case.
		if( canvas == null ) return;
		
		if (currentScene != null) {
			currentScene.draw(canvas);
		}
	}

	public void initialize(View touchSource) {

		if (!initialized) {
	
			this.screenWidth = touchSource.getWidth();
			this.screenHeight = touchSource.getHeight();
			// Scale factors from the 720x1280 layout: a 1080x1920 view gives 1.5 on both axes.
			scaleX = screenWidth  / 720f;
			scaleY = screenHeight / 1280f;
			
			scaler = new TouchInput(touchSource, scaleX, scaleY);
			
			initialized = true;

			startScene();
			
		}

	}
	
	public void setScene(Scene scene) {
		
		// The previous scene's actors are cleared before the switch, and the new scene is given
		// this context.
		if (currentScene != null) {
			currentScene.clearActors();
		}
		
		currentScene = scene;
		
		currentScene.setGame(this);
	}

	public void startScene(){
			
		if(currentScene!=null){
			currentScene.start();
		}
	}
	
	public void pauseScene(){
		
		if(currentScene!=null){
			currentScene.onEnter();
		}
	}
	
	public TouchSource getScaler() {
		return scaler;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	// Getters

	public int getWidth() {
		return screenWidth;
	}

	public int getHeight() {
		return screenHeight;
	}
}
