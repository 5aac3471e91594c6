/*
 * Immutable grid cell whose index is fixed at construction: row 2, column 1 gives 2 * 3 + 1 = 7.
 */
package com.quarira.transkey.pattern.zhanghai;

/**
 * A cell of the 3 x 3 pattern grid: index = row * 3 + column.
 * The static decode methods stand in for the hidden-string decoder: they decode nothing and hand back what they are given.
 */
public class StringDecoder {
    public final int row;
    public final int column;
    public final int index;

    /**
     * Package-private, so only this package creates cells; with no equals of its own, cells
     * compare by identity.
     */
    StringDecoder(int row, int column) {
        this.row = row;
        this.column = column;
        this.index = row * PatternView.SIZE + column;
    }

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }
}
