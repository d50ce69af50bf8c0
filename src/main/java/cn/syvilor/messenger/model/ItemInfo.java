/*
 * Plain mutable holder of three public strings with no behaviour.
 */
package cn.syvilor.messenger.model;

/**
 * A contact's avatar request: account (label), name (detail) and announced avatar id (icon).
 */
public final class ItemInfo {
	public String label;
	public String detail;
	public String icon;
}
