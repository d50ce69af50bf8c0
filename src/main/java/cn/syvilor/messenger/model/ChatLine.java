/*
 * Serializable record of one chat line: its text, its time, an int level that callers treat as its
 * type, an optional file size, an optional tag and a read flag. The constructors differ in which
 * fields they fill and whether they mark the line read. getText and getMessage, getTime and
 * getTimestamp, and getLevel and getType are paired aliases over the same fields.
 */
package cn.syvilor.messenger.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One line of a chat (a member of ContactGroup). The level is the stored type: 0 own, 1 incoming,
 * 5/7/32 file offers, 25 resend, 42-73 transfer states.
 */
public final class ChatLine implements Serializable {
	private String text;
	private Date time;
	private int level;
	private int fileSize;
	/** The link of a system notice. */
	private String tag;
	/** True for lines loaded from the history store. */
	private boolean read;

	/**
	 * Leaves the text null, the level 0 and read false.
	 */
	public ChatLine() {
		time = new Date();
	}

	/**
	 * Level stays 0; the line counts as read.
	 */
	public ChatLine(Date time, String text) {
		this.time = time;
		this.text = text;
		read = true;
	}

	/**
	 * read stays false, unlike the two-argument and four-argument forms.
	 */
	public ChatLine(Date time, String text, int level) {
		this.time = time;
		this.text = text;
		this.level = level;
	}

	/**
	 * Sets read to true after delegating, so a line with a size is always marked read.
	 */
	public ChatLine(Date time, String text, int level, int fileSize) {
		this(time, text, level);
		this.fileSize = fileSize;
		read = true;
	}

	public ChatLine(String text, int level) {
		this(new Date(), text, level);
	}

	/**
	 * A file or voice line; size is the announced length, stored in the filesize column.
	 */
	public ChatLine(String text, int level, long size) {
		// The cast keeps the low 32 bits of size, so any size up to 2147483647 is stored
		// unchanged.
		this(new Date(), text, level);
		fileSize = (int) size;
	}

	public ChatLine(String text, String tag) {
		// A tagged line always has level 0 and the current time.
		this(new Date(), text, 0);
		this.tag = tag;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final String getMessage() {
		return text;
	}

	public final void setMessage(String message) {
		text = message;
	}

	public final Date getTimestamp() {
		return time;
	}

	public final Date getTime() {
		return time;
	}

	public final void setTime(Date time) {
		this.time = time;
	}

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final int getType() {
		return level;
	}

	public final void setType(int type) {
		level = type;
	}

	public final int getFileSize() {
		return fileSize;
	}

	public final String getTag() {
		return tag;
	}

	public final boolean isRead() {
		return read;
	}
}
