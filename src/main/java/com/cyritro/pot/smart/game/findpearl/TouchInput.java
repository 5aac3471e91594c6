/*
 * Collects touches from a View into a pending list and hands them to the game loop in batches
 * through drainEvents, with both sides locking on this object. TouchEvent objects come from a pool
 * holding up to 100 idle events, and each batch returns to the pool on the drain after the one
 * that delivered it.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TouchInput implements TouchSource {
	float scaleX;
	float scaleY;

	int x;
	int y;

	boolean pressed;

	List<TouchEvent> events = new ArrayList<TouchEvent>();
	List<TouchEvent> pending = new ArrayList<TouchEvent>();
	BoundedPool<TouchEvent> eventPool;

	public TouchInput(View source, float scaleX, float scaleY) {

		BoundedPool.Factory<TouchEvent> factory = new BoundedPool.Factory<TouchEvent>() {
			@Override
			public TouchEvent create() {
				return createEvent();
			}

			public TouchEvent createEvent() {
				return new TouchEvent();

			}

		};

		eventPool = new BoundedPool<TouchEvent>(factory, 100);


		source.setOnTouchListener(this);
		this.scaleX = 1.0F;
		this.scaleY = 1.0F;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		synchronized (this) {
			TouchEvent touchEvent = eventPool.obtain();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// touch down
					touchEvent.action = 0;
					pressed = true;
					break;
				case MotionEvent.ACTION_MOVE:
					// touch dragged
					touchEvent.action = 2;
					pressed = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// touch up
					touchEvent.action = 1;
					pressed = false;
					break;
			}

			// The latest position is also kept in x and y alongside the queued event.
			this.x = touchEvent.x = (int) (event.getX() * scaleX);
			this.y = touchEvent.y = (int) (event.getY() * scaleY);
			pending.add(touchEvent);
		}

		// Returning true consumes the touch, so the View keeps delivering the rest of the gesture.
		return true;
	}

	@Override
	public List<TouchEvent> drainEvents() {
		synchronized (this) {
			// The returned list is reused and its events are recycled on the next call, so callers
			// must finish with them before draining again.
			int len = events.size();
			for (int i = 0; i < len; i++) {
				eventPool.recycle(events.get(i));
			}
			events.clear();
			events.addAll(pending);
			pending.clear();
			return events;
		}
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}
}
