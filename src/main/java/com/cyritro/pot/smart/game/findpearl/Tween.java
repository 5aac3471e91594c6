/*
 * Serves as the base tween that TweenManager drives: setTarget binds an actor and update advances
 * it. Once isFinished returns true, the manager calls finish, which runs the callback. Here update
 * does nothing and isFinished is always true, so a plain Tween fires its callback on its first
 * update.
 */
package com.cyritro.pot.smart.game.findpearl;

public class Tween {

    protected float duration;
    protected Actor target;
    private Actor boundTarget;
    protected Callback callback;

    public Tween(float duration, Callback callback) {
        this.duration = duration;
        this.callback = callback;
    }

    public float getDuration() {
        return duration;
    }

    public void setTarget(Actor target) {
        this.target = target;
        this.boundTarget = target;
    }

    public void update(float timeDelta) {
    }

    public void onProgress(float progress) {
    }

    public boolean isFinished() {
        return true;
    }

    public void finish() {
        if (callback != null) {
            callback.run();
        }
    }

    public static interface Callback {
        public void run();
    }
}
