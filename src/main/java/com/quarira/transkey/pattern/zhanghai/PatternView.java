/*
 * Turns touches on a 3 x 3 grid into an ordered list of cells and draws it. onTouchEvent feeds
 * every touch point to touchAt, which hit-tests with cellAt and appends new cells. The list
 * pattern and the flag array inPattern record the same cells, are changed together and are both
 * read by onDraw. A press clears the old pattern, a lift reports the finished one, and a cancel
 * clears it and says so.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of dots on which a pattern is drawn by touch. Each dot touched is added with addCellToPattern (a dot
 * passed over between two others comes first); lifting the finger ends the pattern and hands it to the listener.
 */
public class PatternView extends View {
    public static final int SIZE = 3;
    /**
     * Hit radius as a share of the smaller cell side: in a 300 x 300 view the cells are 100 wide
     * and a touch counts within 35 px of a dot's centre.
     */
    private static final float HIT_RATIO = 0.35f;

    /** Set when the screen reader is used. */
    protected boolean talkBack;
    /** Colour of the dots, and of the dots in the pattern. */
    protected int color1 = Color.DKGRAY;
    protected int color2 = Color.GRAY;
    protected int defaultActiveColor = Color.BLUE;
    protected int activeLineColor = Color.BLUE;

    /**
     * Built once in the constructor and reused, so the pattern holds these same objects; entry i
     * is row i / 3, column i % 3.
     */
    private final StringDecoder[] cells = new StringDecoder[SIZE * SIZE];
    private final List<StringDecoder> pattern = new ArrayList<>();
    /**
     * Mirrors pattern by cell index so touchAt can skip a taken cell without searching the list.
     */
    private final boolean[] inPattern = new boolean[SIZE * SIZE];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float dotSizeRatio = 0.1f;
    private float lineSizeRatio = 0.04f;
    private boolean inStealthMode;
    private DisplayMode displayMode = DisplayMode.NORMAL;
    private PatternListener listener;
    private float touchX;
    private float touchY;

    public PatternView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                cells[row * SIZE + column] = new StringDecoder(row, column);
            }
        }
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /** Dot diameter as a share of a cell's width; 0 keeps the default. */
    public void setDotSizeRatio(float ratio) {
        // Negative values are ignored too; the current ratio stays.
        if (ratio > 0) {
            dotSizeRatio = ratio;
        }
        invalidate();
    }

    /** Line width as a share of a cell's width; 0 keeps the default. */
    public void setLineSizeRatio(float ratio) {
        if (ratio > 0) {
            lineSizeRatio = ratio;
        }
        invalidate();
    }

    /**
     * Sends no callback; onTouchEvent sends onPatternStart or onPatternCleared itself after
     * calling this.
     */
    public void clearPattern() {
        pattern.clear();
        java.util.Arrays.fill(inPattern, false);
        displayMode = DisplayMode.NORMAL;
        invalidate();
    }

    public void addCellToPattern(StringDecoder cell) {
        // Nothing here checks for duplicates, so the cell passed must be one of this view's cells
        // not yet taken; an index outside 0 to 8 throws. The listener gets a copy, which later
        // additions leave unchanged. No redraw is requested; touchAt does that.
        inPattern[cell.index] = true;
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    public void handleActionUp() {
        // An empty pattern is not reported; a finished one stays drawn until the next press, a
        // cancel or clearPattern.
        if (!pattern.isEmpty() && listener != null) {
            listener.onPatternDetected(new ArrayList<>(pattern));
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touches unconsumed, and no pattern is recorded.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            clearPattern();
            if (listener != null) {
                listener.onPatternStart();
            }
            touchAt(event.getX(), event.getY());
            return true;
        case MotionEvent.ACTION_MOVE:
            // Points batched since the last event are replayed in order first, so a fast swipe
            // still takes every dot it crossed.
            for (int i = 0; i < event.getHistorySize(); i++) {
                touchAt(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            touchAt(event.getX(), event.getY());
            return true;
        case MotionEvent.ACTION_UP:
            // The lift point is hit-tested before finishing, so a dot reached only by the last
            // point still counts.
            touchAt(event.getX(), event.getY());
            handleActionUp();
            return true;
        case MotionEvent.ACTION_CANCEL:
            clearPattern();
            if (listener != null) {
                listener.onPatternCleared();
            }
            return true;
        default:
            return false;
        }
    }

    private void touchAt(float x, float y) {
        touchX = x;
        touchY = y;
        StringDecoder cell = cellAt(x, y);
        // A touch off the dots or on a taken dot changes only the trailing line.
        if (cell != null && !inPattern[cell.index]) {
            if (!pattern.isEmpty()) {
                StringDecoder last = pattern.get(pattern.size() - 1);
                int rowSum = last.row + cell.row;
                int columnSum = last.column + cell.column;
                // Both sums even means the midpoint is itself a cell, added first if free: (0,0)
                // to (2,2) gives sums 4 and 4, so (1,1); (0,0) to (0,2) gives (0,1); (0,0) to
                // (1,2) has row sum 1, so nothing is inserted.
                if (rowSum % 2 == 0 && columnSum % 2 == 0) {
                    StringDecoder between = cells[rowSum / 2 * SIZE + columnSum / 2];
                    if (!inPattern[between.index]) {
                        addCellToPattern(between);
                    }
                }
            }
            addCellToPattern(cell);
        }
        invalidate();
    }

    private StringDecoder cellAt(float x, float y) {
        float cellWidth = getWidth() / (float) SIZE;
        float cellHeight = getHeight() / (float) SIZE;
        if (cellWidth <= 0 || cellHeight <= 0) {
            return null;
        }
        // The cast truncates toward zero, so x = -5 gives column 0; the distance test below
        // rejects such a point.
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (column < 0 || column >= SIZE || row < 0 || row >= SIZE) {
            return null;
        }
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        float radius = Math.min(cellWidth, cellHeight) * HIT_RATIO;
        // Squared distances avoid a square root. In a 300 x 300 view, (140, 60) falls in cell
        // (0,1) with centre (150, 50): 100 + 100 = 200, within 35² = 1225, a hit; (190, 10) gives
        // 1600 + 1600 = 3200, a miss.
        return dx * dx + dy * dy <= radius * radius ? cells[row * SIZE + column] : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / (float) SIZE;
        float cellHeight = getHeight() / (float) SIZE;
        float size = Math.min(cellWidth, cellHeight);
        // Stealth mode only hides lines and the active dot colour; the pattern is still recorded
        // and reported.
        if (!inStealthMode && !pattern.isEmpty()) {
            paint.setColor(activeLineColor);
            paint.setStrokeWidth(size * lineSizeRatio);
            for (int i = 1; i < pattern.size(); i++) {
                StringDecoder a = pattern.get(i - 1);
                StringDecoder b = pattern.get(i);
                canvas.drawLine((a.column + 0.5f) * cellWidth, (a.row + 0.5f) * cellHeight,
                        (b.column + 0.5f) * cellWidth, (b.row + 0.5f) * cellHeight, paint);
            }
            StringDecoder last = pattern.get(pattern.size() - 1);
            // touchX and touchY keep the lift point, so this trailing segment stays until the
            // pattern is cleared.
            canvas.drawLine((last.column + 0.5f) * cellWidth, (last.row + 0.5f) * cellHeight, touchX, touchY, paint);
        }
        for (StringDecoder cell : cells) {
            paint.setColor(inPattern[cell.index] && !inStealthMode ? color2 : color1);
            canvas.drawCircle((cell.column + 0.5f) * cellWidth, (cell.row + 0.5f) * cellHeight,
                    size * dotSizeRatio / 2, paint);
        }
    }
}
