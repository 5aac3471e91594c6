/*
 * Jitters its target sideways around the position recorded in setTarget, then puts the target back
 * at that position when finished.
 */
package com.cyritro.pot.smart.game.findpearl;

import java.util.Random;

public class ShakeAction extends ProgressTween {

  private Vector2 origin;
  
  private float amplitude;
  private float baseline;
  
  protected ShakeAction(float duration, float amplitude, Tween.Callback oncomplete) {
    super(duration, oncomplete);
    this.amplitude = baseline = amplitude;
  }
  
  private float randomOffset(float min, float max){
    Random r = new Random();
    // nextFloat() returns 0..1, so the result is a continuous value between min and max.
    return min + (max - min) * r.nextFloat();
  }
  
  public static ShakeAction of(float duration, float amplitude, Tween.Callback oncomplete){
    return new ShakeAction(duration, amplitude, oncomplete);
  }
  
  @Override
  public void setTarget(Actor target) {
    super.setTarget(target);
    origin = target.getPosition();
  }
  
  @Override
  public void onProgress(float dt) {
    // The random offset in [-amplitude, amplitude] is scaled by progress, so the shake widens as
    // it runs while y stays fixed.
    float offsetx = origin.x + randomOffset(-amplitude, amplitude) * dt;
    target.setPosition(offsetx, origin.y);
  }
  
  @Override
  public void finish() {
    super.finish();
    target.setPosition(origin);
  }

}
