/*
 * Holds a single compile-time boolean constant that is set to true.
 */
package kr.or.ixrirel.bankey.messenger;

public final class FeatureFlags {
    public static final boolean ENABLED = true;
}
