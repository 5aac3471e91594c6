/*
 * Acts as a sprite button: enabled shows frame 0, disabled shows frame 2 and ignores touches, and
 * a press shows frame 1 for a 100-unit WaitTween before restoring frame 0 and notifying the
 * listener. The click therefore arrives when TweenManager.update finishes that tween, not when the
 * touch happens.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.graphics.Bitmap;

public class ClickableSprite extends AnimatedSprite {

    private int stage;
    private ClickListener listener;
    private boolean enabled = true;

    private boolean pressing = false;

    public ClickableSprite(GameContext game, Bitmap bmp, Vector2 position, float x, float y, float width, float height,
                           int columns, int rows) {
        super(game, bmp, position, x, y, width, height, columns, rows);
    }

    public static ClickableSprite create(GameContext game, Bitmap bmp, Vector2 position, float x, float y,
                                         float cellWidth, float cellHeight, int columns, int rows) {
        return new ClickableSprite(game, bmp, position, x, y, cellWidth, cellHeight, columns, rows);
    }

    public int getStage() {
        return this.stage;
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
        setFrame(this.enabled ? 0 : 2);
    }

    @Override
    public boolean hitTest(TouchSource.TouchEvent event) {
        if (!enabled) {
            return false;
        }

        return super.hitTest(event);
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * Returns true when a press is already under way, so a repeated touch during the wait neither
     * adds another tween nor fires a second click; returns false when a new press starts.
     */
    public boolean press() {
        if (pressing) {
            return true;
        }

        pressing = true;
        setFrame(1);

        addTween(WaitTween.create(100, new Tween.Callback() {
            @Override
            public void run() {
                pressing = false;
                setFrame(0);
                if (listener != null) {
                    listener.onClick(ClickableSprite.this);
                }
            }
        }));

        return false;
    }

    public static interface ClickListener {
        public void onClick(ClickableSprite sprite);
    }
}
