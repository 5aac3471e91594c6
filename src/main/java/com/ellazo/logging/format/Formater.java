package com.ellazo.logging.format;

/**
 * One field of a log line pattern; the sub-interfaces tell what the field is made from.
 */
public interface Formater {
}
