/*
 * Cuts a sprite sheet into a grid of source rectangles scaled by the game's scale factors, stored
 * row by row from left to right.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

public class RectSprite extends Actor {

    protected int cellCount;
    ArrayList<Rect> cells;

    public RectSprite(GameContext game, Bitmap bmp, Vector2 pos, float x, float y, float cellWidth, float cellHeight, int rows, int columns) {
        super(game, bmp, pos);

        this.cellCount = rows * columns;
        cells = new ArrayList<Rect>(this.cellCount);

        float dCellWidth = game.getScaleX() * cellWidth;
        float dCellHeight = game.getScaleY() * cellHeight;

        for (int j = 0; j < rows; j++) {
            float frame_x = game.getScaleX() * x;
            float frame_y = game.getScaleY() * y + j * dCellHeight;
            for (int i = 0; i < columns; i++) {
                Rect cell = new Rect();
                // frame_x is advanced inside the call, so each cell's right edge becomes the next
                // cell's left edge. With scale 1, x 0 and cell width 50, the first row gives 0–50,
                // 50–100 and 100–150.
                cell.set((int) frame_x, (int) frame_y, (int) (frame_x += dCellWidth), (int) (frame_y + dCellHeight));

                addCell(cell);
            }
        }

    }

    public void addCell(Rect cell) {
        this.cells.add(cell);
    }

    // Appends the cells in reverse order so the animation plays forward and back
    public void reset() {
        // Doubling cellCount keeps it equal to the list size, since each cell is now held twice: 5
        // cells become 10, ordered 0 to 4 and then 4 back to 0.
        cellCount += cellCount;

        for (int i = cells.size() - 1; i >= 0; i--) {
            addCell(cells.get(i));
        }
    }

    public int getCellCount() {
        return this.cellCount;
    }

}
