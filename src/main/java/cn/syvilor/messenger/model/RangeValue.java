/*
 * Immutable pairing of a label with an int value.
 */
package cn.syvilor.messenger.model;

/**
 * One labelled entry of a ValueList. Entries valued minValue are the user's own.
 */
public final class RangeValue {
	/**
	 * Public, static and not final, so reassigning it changes which value marks own entries for
	 * every check.
	 */
	public static int minValue = Integer.MIN_VALUE;
	private final String label;
	private final int value;

	public RangeValue(String label, int value) {
		this.label = label;
		this.value = value;
	}

	public final String getLabel() {
		return label;
	}

	public final int getValue() {
		return value;
	}
}
