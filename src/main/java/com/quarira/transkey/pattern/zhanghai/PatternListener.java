/*
 * Callbacks PatternView makes as a pattern starts, grows, is cancelled or finishes; the lists it
 * passes are copies.
 */
package com.quarira.transkey.pattern.zhanghai;

import java.util.List;

/** Told of a pattern being drawn on a {@link PatternView}. */
public interface PatternListener {
    void onPatternStart();

    void onPatternCleared();

    void onPatternCellAdded(List<StringDecoder> pattern);

    void onPatternDetected(List<StringDecoder> pattern);
}
