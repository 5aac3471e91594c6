package com.quarira.transkey.option;

/** Marks the keypad views that take the keypad options. */
public interface ITransKeyOption {
}
