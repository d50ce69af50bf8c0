/*
 * Mutable public row and column integers, unchecked.
 */
package cn.syvilor.messenger.model;

/**
 * A row and column pair.
 */
public final class Position {
	public int row;
	public int column;
}
