/*
 * Reuses objects last-in first-out: obtain pops the most recently recycled object or asks the
 * factory for a new one, and recycle keeps at most capacity idle objects, dropping any beyond
 * that.
 */
package com.cyritro.pot.smart.game.findpearl;

import java.util.ArrayList;
import java.util.List;

public class BoundedPool<T> {
    private final List<T> free;
    private final int capacity;
    private final Factory<T> factory;

    public BoundedPool(Factory<T> factory, int capacity) {
        this.factory = factory;
        this.capacity = capacity;
        free = new ArrayList<T>(capacity);
    }

    public T obtain() {
        return (free.size() == 0 ? factory.create() : free.remove(free.size() - 1));
    }

    public void recycle(T object) {
        if (free.size() < capacity) {
            free.add(object);
        }
    }

    public interface Factory<T> {
        public T create();
    }
}
