/*
 * Plain holder for a contact's nickname, signature, avatar bitmap, avatar URL and size.
 */
package cn.syvilor.messenger.model;

import android.graphics.Bitmap;

public final class AvatarInfo {
	public String nickname;

	public String signature;

	public Bitmap avatar = null;

	public String avatarUrl;

	public int avatarSize;
}
