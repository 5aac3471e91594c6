/*
 * TransKeyCtrl's clear button reports type 2 through this after emptying the input.
 */
package com.quarira.transkey;

/** Told of every change of the input: 0 a key was added, 1 one was deleted, 2 all were cleared. */
public interface ITransKeyActionListenerEx {
	public void input(int type);
}
