/*
 * Reuses objects through a lock-free stack: obtain pops a freed object, or calls create when none
 * is left.
 */
package com.cyritro.pot.smart.game.findpearl;

public abstract class ObjectPool<T> {

	private LockFreeStack<T> store = new LockFreeStack<T>();

	public void free(T obj){
		store.push(obj);
	}

	protected abstract T create();

	public T obtain(){
		T t = store.pop();
		return t != null ? t : create();
	}
}
