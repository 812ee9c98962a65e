/*
 * A mutable map entry that carries a cached hash and a next link, so entries can be chained and
 * reused. Equality and hashCode follow the Map.Entry contract on key and value only; hash and next
 * play no part in either.
 */
package com.fenvetra.ee.util.collections;

import java.util.HashMap;
import java.util.Map;

class HashEntry<K, V> implements Map.Entry<K, V> {

	HashEntry() {
		reset();
	}

	/**
	 * reset and assign let one instance be recycled, and reset marks a cleared hash with -1.
	 */
	public void reset() {
		this.key = null;
		this.value = null;
		this.next = null;
		this.hash = -1;
	}

	K key;
	V value;
	HashEntry<K, V> next;
	int hash;

	HashEntry(int hash, K key, V value, HashEntry<K, V> next) {
		this.value = value;
		this.next = next;
		this.key = key;
		this.hash = hash;
	}

	void assign(int hash, K key, V value, HashEntry<K, V> next) {
		this.value = value;
		this.next = next;
		this.key = key;
		this.hash = hash;
	}

	public final K getKey() {
		return key;
	}

	public final V getValue() {
		return value;
	}

	public final V setValue(V newValue) {
		V oldValue = value;
		value = newValue;
		return oldValue;
	}

	public final boolean equals(Object o) {
		if (!(o instanceof Map.Entry))
			return false;
		Map.Entry e = (Map.Entry) o;
		Object k1 = getKey();
		Object k2 = e.getKey();
		if (k1 == k2 || (k1 != null && k1.equals(k2))) {
			Object v1 = getValue();
			Object v2 = e.getValue();
			if (v1 == v2 || (v1 != null && v1.equals(v2)))
				return true;
		}
		return false;
	}

	public final int hashCode() {
		return (key == null ? 0 : key.hashCode()) ^
				(value == null ? 0 : value.hashCode());
	}

	public final String toString() {
		return getKey() + "=" + getValue();
	}

	/**
	 * Both hooks have empty bodies, so calling them has no effect.
	 */
	void recordAccess(HashMap<K, V> m) {
	}

	void recordRemoval(HashMap<K, V> m) {
	}
}
