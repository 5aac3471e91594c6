/*
 * Keeps actors in insertion order and updates and draws them each frame in that order, so later
 * actors are painted over earlier ones. Also loads asset bitmaps scaled by the game's scale
 * factors. start() sets state to READY; no other transition happens here.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;

public class Scene {
    protected enum State {
        NONE, READY, RUNNING, FINISH
    }

    protected Scene.State state = State.NONE;
    protected GameContext game;
    protected ArrayList<Actor> actors = new ArrayList<Actor>();

    protected Bitmap loadBitmap(GameContext game, String filename) {
        Bitmap bitmap = null;
        try {

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeStream(game.getAssets().open(filename), new Rect(), opt);


            // A 200x100 asset with scale factors 1.5 and 2 becomes 300x200.
            int dw = (int) (bitmap.getWidth() * game.getScaleX());
            int dh = (int) (bitmap.getHeight() * game.getScaleY());

            Bitmap result = Bitmap.createScaledBitmap(bitmap, dw, dh, true);
            // createScaledBitmap may return the source itself when the size is unchanged; clearing
            // the local stops the finally block from recycling the bitmap being returned.
            if (result == bitmap) {
                bitmap = null;
            }

            return result;
        }
        catch (Exception e) {
        }
        finally {
            // Runs on every exit, including after the scaled copy has been returned, so the
            // unscaled source bitmap is recycled unless it is itself the returned bitmap.
            if(bitmap != null) {
                bitmap.recycle();
            }
        }

        return bitmap;
    }

    public void update(long elapsedTime) {
        // Actors must not be added or cleared during this loop, or the ArrayList iterator throws
        // ConcurrentModificationException.
        for (Actor actor : actors) {
            actor.update(elapsedTime);
        }
    }

    public void draw(Canvas canvas) {
        for (Actor actor : actors) {
            actor.draw(canvas);
        }

    }

    public void addActor(Actor actor) {
        this.actors.add(actor);
    }

    public void setGame(GameContext game) {
        this.game = game;
    }


    public void start() {
        this.state = State.READY;
    }


    public void onEnter() {
    }

    public void clearActors() {
        this.actors.clear();
    }


}
