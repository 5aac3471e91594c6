package com.cyritro.pot.smart.game.findpearl;

import java.util.ArrayList;
import java.util.HashMap;

// Map에서 Array indexing이 가능하도록  key와 Entry로 참조하도록 한다
public class IndexedMap<K, V> {

	/**
	 * Entries are recycled through the pool; remove gives the removed entry back to it.
	 */
	Pool<Entry> pool = new Pool<IndexedMap<K, V>.Entry>() {

		protected Entry newEntry(){ return new Entry(); }

		@Override
		protected Entry create(){ return newEntry(); } 
	}; 

	private ArrayList<Entry> entries = new ArrayList<IndexedMap<K, V>.Entry>();
	private HashMap<K, Integer> indexByKey = new HashMap<K, Integer>();

	public synchronized Entry first(){
		Entry entry = null;
		
		if(entries.isEmpty()) return entry;
		entry= entries.get(0);
		
		return entry;
	}
	
	public synchronized Entry nextOf(Entry entry ){		
		// The next links follow list order, and the last entry's next is null.
		return entry.next;
	}
	
	public synchronized V get(K key ){
		Integer index = null;
		V value = null;
		
		if( (index = indexByKey.get(key)) == null ) return value;

		value = entries.get((int) index).value;		
		return  value;
	}

	public synchronized void put(K key, V value){
		Integer pre_idx = indexByKey.get(key);
		Entry pre_entry = null;
		
		if( pre_idx == null ){
			// put a new value under a new key
			int idx = entries.size();
			Entry entry = pool.acquire(); 
			entry.key = key;
			entry.value = value;
			entries.add(entry);
			// Links the old tail to the new entry, so iterating from first() reaches it.
			if(idx>0) entries.get(idx-1).next = entry;
			indexByKey.put(key, idx);

		}else{
			// put a new value under an existing key
			pre_entry = entries.get(pre_idx);
			pre_entry.value = value;
		}
	}

	public synchronized V remove(K key){
		Integer idx = null;
		Integer last_idx = null;
		V v = null;

		if( (idx = indexByKey.get(key)) == null ) return v;
		
		indexByKey.remove(key);
		last_idx = entries.size() -1;
		v = entries.get(idx).value;
		
		// Swap-remove: the last entry's key and value are copied into the removed slot, and its
		// index is updated. This keeps removal O(1) but changes the iteration order.
		if( idx.intValue() != last_idx ){
			K last_key = entries.get(last_idx).key; // save lat entry key	
			entries.get(idx).value = entries.get(last_idx).value;  // move last entry - + value cloning
			entries.get(idx).key = last_key; // move last entry - key cloning
			indexByKey.put(last_key, idx);

			
			
		}
		
		// The new tail's next link is cleared before the old last entry is dropped.
		if( last_idx != 0 ){
			entries.get(last_idx-1).next = null;			
		}
		
		Entry entry = entries.remove(last_idx.intValue());  // remove last entry
		
		// reset entry refer value
		pool.release(entry);

		return v;
	}

	public final class Entry {

		K key;
		V value;
		Entry next;

		public V getValue(){
			return value;
		}
	}
}
