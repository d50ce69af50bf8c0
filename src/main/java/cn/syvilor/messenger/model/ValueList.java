/*
 * Append-only list that wraps each label and value pair in a RangeValue and keeps them in
 * insertion order.
 */
package cn.syvilor.messenger.model;

import java.util.ArrayList;

/**
 * An ordered list of RangeValue entries.
 */
public final class ValueList {
	private final ArrayList values = new ArrayList();

	public final void addValue(String label, int value) {
		// Duplicate labels or values are kept as separate entries.
		values.add(new RangeValue(label, value));
	}

	/**
	 * Returns the live list.
	 */
	public final ArrayList getValues() {
		return values;
	}
}
