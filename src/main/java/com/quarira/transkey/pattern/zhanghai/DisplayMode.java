/*
 * The one display mode; PatternView goes back to it whenever the pattern is cleared.
 */
package com.quarira.transkey.pattern.zhanghai;

/** How a {@link PatternView} shows the pattern drawn. */
public enum DisplayMode {
    NORMAL
}
