/*
 * Tweens its target's scale, not its position, from the values read in setTarget to endX and endY;
 * the single-value factories use one value for both axes.
 */
package com.cyritro.pot.smart.game.findpearl;

public class MoveToAction extends ProgressTween {

   protected float startX;
   protected float startY;

   protected float deltaX, deltaY;
   protected float endX, endY;

   protected MoveToAction(float duration, float t){
      this(duration, t, t);
   }

   protected MoveToAction(float duration, float endX, float endY){
      this(duration, endX, endY, null);
   }

   public static MoveToAction of(float duration, float t){
      return new MoveToAction(duration, t);
   }

   protected MoveToAction(float duration, float endX, float endY, Tween.Callback oncomplete){    
      super(duration, oncomplete);
      this.endX = endX;
      this.endY = endY;
   }

   public static MoveToAction of(float duration, float endX, float endY){
      return new MoveToAction(duration, endX, endY);
   }

   protected MoveToAction(float duration, float t, Tween.Callback oncomplete){
      this(duration, t, t, oncomplete);
   }

   public static MoveToAction of(float duration, float t, Tween.Callback oncomplete){
      return new MoveToAction(duration, t, oncomplete);
   }

   @Override
   public void setTarget(Actor target) {
      super.setTarget(target);

      // Start values are taken when the target is set, so setTarget must come before onProgress.
      startX = this.target.getScaleX();
      startY = this.target.getScaleY();

      deltaX = endX - startX;
      deltaY = endY - startY;
   }

   @Override
   public void onProgress(float delta){
      // Linear interpolation: scaling from 1 to 2 at progress 0.25 gives 1 + 1 * 0.25 = 1.25.
      target.setScaleX( startX + (deltaX * delta) );
      target.setScaleY( startY + (deltaY * delta) );
   }
}
