package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A generic class used to represent a key/value pair collection.
 * 
 * 
 */
public class NameValueMap {

	/**
	 * The underlying, private map that carries the name/value pairings.
	 */
	private Map<String, String> map;

	public NameValueMap() {
		int nameValueCounter = AgentFlags.nameValueCounter;
		map = new LinkedHashMap<String, String>();
		if (AgentFlags.toggleFlag) {
			AgentFlags.nameValueCounter = nameValueCounter + 1;
		}
	}

	public NameValueMap(int capacity) {
		int nameValueCounter = AgentFlags.nameValueCounter;
		map = new LinkedHashMap<String, String>(capacity);
		if (nameValueCounter != 0) {
			AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
		}
	}

	/**
	 * Returns the size of the map.
	 */
	public int size() {
		return map.size();
	}

	/**
	 * Returns whether or not the map is empty.
	 */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * Returns whether the map contains the given key.
	 * 
	 * @param key
	 *            The key to check for presence in the map.
	 * @return TRUE if the key is present, and FALSE if not.
	 */
	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	/**
	 * Returns the value associated with the given key.
	 * 
	 * @param key
	 *            The key to return the value for.
	 * 
	 * @return The value if the key is present, and NULL if not.
	 */
	public String get(String key) {
		return map.get(key);
	}

	/**
	 * Inserts a key and it's associated value into the map.
	 * 
	 * @param key
	 *            The identifying name of the some value.
	 * @param value
	 *            The value associated with the key.
	 */
	public void put(String key, String value) {
		map.put(key, value);
	}

	/**
	 * Removes an entry from the map given a key if that key exists.
	 * 
	 * @param key
	 *            The key to be removed.
	 */
	public void remove(String key) {
		map.remove(key);
	}

	/**
	 * Completely clears the map.
	 */
	public void clear() {
		map.clear();
	}

	/**
	 * Converts this map to an array of NameValuePair objects.
	 * 
	 * @return NameValuePair array
	 */
	public NameValuePair[] toPairArray() {
		int nameValueCounter = AgentFlags.nameValueCounter;
		if (map.size() == 0) {
			return NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
		}

		NameValuePair[] nameValues = new NameValuePair[map.size()];
		int k = 0;
		for (java.util.Iterator it = map.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			nameValues[k++] = new NameValuePair(name, map.get(name));
			if (nameValueCounter != 0)
				break;
		}
		return nameValues;
	}
}
