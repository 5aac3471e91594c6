/*
 * Keeps one tween list per actor in a single shared instance and advances every list on each
 * update call. Tweens on one actor run together in insertion order. A finished tween runs its
 * callback and is removed, and when an actor's list empties, its holder leaves the map and returns
 * to the pool.
 */
package com.cyritro.pot.smart.game.findpearl;

import java.util.ArrayList;

public class TweenManager {

	private static TweenManager instance = new TweenManager();

	private static class TweenTarget {
		Actor target;
		boolean paused;
		final ArrayList<Tween> tweens = new ArrayList<Tween>(4);
		int index = -1;
	}
	
	private ObjectPool<TweenTarget> targetPool = new ObjectPool<TweenTarget>() {
		protected TweenTarget createTarget() {
			return new TweenTarget();
		}

		@Override
		protected TweenTarget create() {
			return createTarget();
		}
	};
	
	private final IndexedMap<Actor, TweenTarget> targetMap = new IndexedMap<Actor, TweenTarget>();	
	
	private TweenManager() {
		
	}
	
	public static TweenManager getInstance() {
		return instance;
	}

	private void removeTween(int index, TweenTarget targetObj) {
		synchronized (targetObj.tweens) {
			targetObj.tweens.remove(index);
			// Moving index back keeps the update loop aligned: after removing the tween at index
			// 2, index becomes 1, and the loop's increment lands on 2 again, where the next tween
			// now sits.
			if (targetObj.index >= index) {
				targetObj.index--;
			}
			if (targetObj.tweens.isEmpty()) {
				recycleTarget(targetObj);
			}
		}
	}
	
	private void recycleTarget(TweenTarget targetObj) {
		synchronized (targetObj.tweens) {
			targetObj.tweens.clear();
		}
		targetObj.index = -1;
		// The holder goes back to the pool only when the map remove returns it, so a holder
		// recycled by an earlier call is not pooled twice.
		TweenTarget removed = targetMap.remove(targetObj.target);
		if (removed != null) {
			targetPool.free(removed);
		}

	}	
	
	public void update(float timeDelta) {	
		for (IndexedMap<Actor, TweenTarget>.Entry entry = targetMap.first(); entry != null; entry = targetMap.nextOf(entry)) {
			final TweenTarget targetObj = entry.getValue();
			if (targetObj == null) continue;
			if (!targetObj.paused) {
				synchronized (targetObj.tweens) {
					targetObj.index = 0;
					while (targetObj.index < targetObj.tweens.size()) {
						Tween tween = targetObj.tweens.get(targetObj.index);
						tween.update(timeDelta);
						if (tween.isFinished()) {
							// The callback runs before removal, so a callback that adds a tween to
							// the same actor appends to this list and that tween starts in this
							// same pass.
							tween.finish();
							TweenTarget tworker = targetMap.get(targetObj.target);
							if (tworker != null && targetObj.index >= 0) {
								removeTween(targetObj.index, targetObj);
							}
						}
						targetObj.index++;
					}
					targetObj.index = -1;
				}
			}				
			if (targetObj.tweens.isEmpty()) {
				recycleTarget(targetObj);
			}
		}		
	}		
	
	public void addTween(Tween tween, Actor target, boolean paused) {	
		TweenTarget targetWorker = targetMap.get(target);
		// A pooled holder is taken only for an actor without tweens, and paused is set only then,
		// so later calls for the same actor do not change it.
		if (targetWorker == null) {
			targetWorker = targetPool.obtain();
			targetWorker.target = target;
			targetWorker.paused = paused;
			targetMap.put(target, targetWorker);
		}
		synchronized (targetWorker.tweens) {
			targetWorker.tweens.add(tween);
		}
		tween.setTarget(target);
	}
}
