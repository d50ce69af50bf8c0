/*
 * Wraps an OrderedMap as a map of strings. Every method passes straight through to it and casts
 * the result, so the insertion order and the index access both come from OrderedMap.
 */
package cn.syvilor.messenger.net;

import cn.syvilor.messenger.support.OrderedMap;

/**
 * String keys and values kept in the order they were put.
 */
public final class ParamMap {
	private final OrderedMap map = new OrderedMap();

	public int size() {
		return map.size();
	}

	public void put(String key, String value) {
		map.put(key, value);
	}

	public String get(String key) {
		return (String) map.get(key);
	}

	public String remove(String key) {
		return (String) map.remove(key);
	}

	/**
	 * Gives the same result as get, because both names reach the same lookup.
	 */
	public String find(String key) {
		return get(key);
	}

	public String keyAt(int i) {
		return (String) map.keyAt(i);
	}

	public String valueAt(int i) {
		return (String) map.valueAt(i);
	}

	public void clear() {
		map.clear();
	}
}
