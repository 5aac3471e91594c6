/*
 * Turns accumulated update deltas into a progress value from 0 to 1, capped at 1, and passes it to
 * onProgress, which subclasses override.
 */
package com.cyritro.pot.smart.game.findpearl;

public class ProgressTween extends Tween {

    protected float elapsed;
    private boolean first;

    protected ProgressTween(float duration) {
        this(duration, null);
    }

    protected ProgressTween(float duration, Callback callback) {
        super(duration, callback);
        // A zero duration would make elapsed divided by duration undefined, so a tiny positive
        // value is used, and the tween finishes on its first later update with a positive delta.
        if (this.duration == 0) {
            this.duration = 0.000001f;
        }
        this.elapsed = 0;
        this.first = true;
    }

    public static ProgressTween create(float duration) {
        return new ProgressTween(duration);
    }

    @Override
    public void update(float timeDelta) {
        // The first update after binding reports progress 0 whatever the delta. With duration 100
        // and deltas of 16, progress goes 0, 0.16, 0.32 and so on, finishing at elapsed 112.
        if (this.first) {
            this.first = false;
            this.elapsed = 0;
        } else {
            this.elapsed += timeDelta;
        }

        onProgress(Math.min(1, this.elapsed / this.duration));
    }

    @Override
    public void setTarget(Actor target) {
        super.setTarget(target);
        this.elapsed = 0;
        this.first = true;
    }

    @Override
    public boolean isFinished() {
        return this.elapsed >= this.duration;
    }

}
