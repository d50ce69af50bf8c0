/*
 * Keeps key-value pairs in insertion order by pairing a HashMap for lookup with a Vector that
 * lists each key once. put appends a new key, and when it replaces a value the existing key keeps
 * its position. remove drops the key from both structures. valueAt and keyAt read by position and
 * return null for an out-of-range index.
 */
package cn.syvilor.messenger.support;

import java.util.HashMap;
import java.util.Vector;

/**
 * An ordered Map.
* 有序对Map的封装
 */
public final class OrderedMap {
  private HashMap values = new HashMap();
  private Vector keys = new Vector();

  /**
   * Returns the number of keys.
   */
  public int size() {
    return keys.size();
  }

  /**
   * 取值
   */
  public synchronized Object valueAt(int i) {
    Object value = null;
    if (i < keys.size() && i >= 0) {
      value = values.get(keys.get(i));
    }
    return value;
  }

  /**
   * 删除key并返回其对应的value
   */
  public synchronized Object remove(Object key) {
    Object value = null;
    // keys.contains scans the Vector, so remove and put take time proportional to the number of
    // keys.
    if (keys.contains(key)) {
      keys.remove(key);
      value = values.remove(key);
    }
    return value;
  }

  /**
   * 存值
   */
  public synchronized void put(Object key, Object data) {
    if (keys.contains(key)) {
      values.put(key, data);
    } else {
      keys.add(key);
      values.put(key, data);
    }
  }

  /**
   * 取key
   */
  public Object keyAt(int i) {
    Object key = null;
    if (i >= 0 && i <= keys.size() - 1) {
      key = keys.get(i);
    }
    return key;
  }

  /**
   * Direct lookup by key.
   */
  public Object get(Object key) {
    return values.get(key);
  }

  /**
   * Completely clears the mapping.
   */
  public synchronized void clear() {
    keys.clear();
    values.clear();
  }
}
