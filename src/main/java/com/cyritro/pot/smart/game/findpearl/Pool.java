package com.cyritro.pot.smart.game.findpearl;

import java.util.ArrayList;

/**
 * An abstract Pool class that handles recycling and instance creation of
 * objects
 */
public abstract class Pool<T> {

	/**
	 * Free instances waiting for reuse; the list has no size limit, so everything released stays
	 * referenced.
	 */
	private ArrayList<T> items = new ArrayList<>();

	/**
	 * Recycles an object. Simply adds the instance to the internal list of
	 * objects, holding a reference to it
	 */
	public void release(T released) {
		items.add(released);
	}

	/**
	 * Implements a simple method used to create an instance of the type parameter T.
	 *
	 * This needs to be implemented in all deriving classes. We use this as we can't
	 * use {@code new T()}
	 */
	protected abstract T create();

	/**
	 * Aquires an object from the pool. If there are any items in {@link #items}, the last
	 * item is then returned. Otherwise {@link #create()} is called.
	 */
	public T acquire() {
		if(items.size() != 0) {
			// Takes from the end so removal never shifts the remaining elements.
			return items.remove(items.size() - 1);
		} else {
			return create();
		}
	}


}
