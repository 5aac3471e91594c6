/*
 * A shared, unmodifiable empty cell list for when no pattern exists.
 */
package com.quarira.transkey.pattern.zhanghai;

import java.util.Collections;
import java.util.List;

public class PatternUtils {
    public static final List<StringDecoder> EMPTY_LIST = Collections.emptyList();
}
