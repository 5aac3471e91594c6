/*
 * Builds an animated sprite for stage 3, 4 or 5 from one sheet in which each stage has its own
 * strip of five cells. The strips are stacked: stage 4 starts at y 194, the height of stage 3's
 * cells, and stage 5 starts at 336, which is 194 plus 142.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.graphics.Bitmap;

public class StageSprite extends AnimatedSprite {

    private int stage;

    public StageSprite(GameContext game, Bitmap bmp, Vector2 position, float x, float y, float width, float height,
                       int columns, int rows) {
        super(game, bmp, position, x, y, width, height, columns, rows);
    }

    public static StageSprite createForStage(GameContext game, Bitmap bmp, int stage) {
        StageSprite sprite = null;

        switch (stage) {
            case 3: {
                sprite = create(game, bmp, Vector2.zero(), 0, 0, 202, 194, 5);
                break;
            }
            case 4: {
                sprite = create(game, bmp, Vector2.zero(), 0, 194, 150, 142, 5);
                break;
            }
            case 5: {
                sprite = create(game, bmp, Vector2.zero(), 0, 336, 135, 128, 5);
                break;
            }

        }

        // reset() runs on each built sprite before it is returned.
        sprite.reset();

        return sprite;
    }

    public static StageSprite create(GameContext game, Bitmap bmp, Vector2 position, float x, float y,
                                     float cellWidth, float cellHeight, int cellCount) {
        // Passes 1 as columns and cellCount as rows to the parent constructor.
        return new StageSprite(game, bmp, position, x, y, cellWidth, cellHeight, 1, cellCount);
    }

    public int getStage() {
        return this.stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

}
