/*
 * Groups static text helpers. encodeText and unescapeField are a matched pair for protocol fields.
 * toSpannable walks a text once and attaches an ImageSpan to each emoticon code it finds. The
 * state arrays are parallel tables read by index.
 */
package cn.syvilor.messenger.support;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import cn.syvilor.messenger.activity.ConversationActivity;

/**
 * String helpers: emptiness tests, the escaping of protocol fields and the emoticon pictures.
 */
public final class StringUtils {
	/** Contact states (Contact.getState), their display names and their status names. */
	public static String[] keys = { "0", "1", "2", "3", "4", "5" };
	/**
	 * The three arrays are read at the same index, so state "2" is shown as "Busy" with the status
	 * name "BUSY", and their order must match.
	 */
	public static String[] displayValues = { "Offline", "Online", "Busy", "Be right back", "Away", "On the phone" };
	public static String[] statusValues = { "OFFLINE", "FREE", "BUSY", "BACK", "AWAY", "ON_PHONE" };

	/** Characters a protocol field may not carry as such: the escape itself, the field and line separators. */
	private static final String ESCAPED = "% \r\n";

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean hasText(String s) {
		return isNotEmpty(s);
	}

	public static boolean isNotBlank(String s) {
		return isNotEmpty(s);
	}

	/**
	 * Escapes a text field for a protocol line: '%', space, CR and LF become %25, %20, %0D and %0A,
	 * so the field holds no separator. unescapeField reverses it.
	 */
	public static String encodeText(String s) {
		if (s == null)
			return "";
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (ESCAPED.indexOf(c) >= 0) {
				// c >> 4 and c & 0xF give the two hex digits: a space, 0x20, becomes %20, and CR,
				// 0x0D, becomes %0D.
				out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	public static String encode(String s) {
		return encodeText(s);
	}

	/**
	 * Turns every "%" followed by two hex digits back into its character; anything else is kept.
	 */
	public static String unescapeField(String s) {
		// When the text has no '%', the same string comes back without being copied.
		if (s == null || s.indexOf('%') < 0)
			return s;
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// For "a%20b", the '%' at index 1 is followed by two hex digits, so a space is
			// appended and i skips past them. In "50%z" the '%' is kept as it is.
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.append((char) (Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16)));
				i += 2;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * A reply body as one trimmed line: line breaks become spaces.
	 */
	public static String normalize(String s) {
		if (s == null)
			return "";
		return s.replace('\r', ' ').replace('\n', ' ').trim();
	}

	/**
	 * Splits "number" + separator + "text" (e.g. "10086:hello") into {number, text}: the number is
	 * the leading run of digits and '+', the separator the one character after it. Missing parts
	 * are "".
	 */
	public static String[] splitPair(String s) {
		if (s == null)
			return new String[] { "", "" };
		s = s.trim();
		int end = 0;
		// The number part is the leading run of digits and '+'. For "10086:hello" the loop stops
		// at index 5 on ':', the number is "10086", and the text starts at index 6.
		while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '+'))
			end++;
		// When nothing follows the number, as in "123", the text is "". When the text does not
		// start with a digit or '+', as in "hi", the number is "" and the first character is taken
		// as the separator, giving "i".
		String text = end < s.length() ? s.substring(end + 1) : "";
		return new String[] { s.substring(0, end), text };
	}

	public static boolean isEmail(String s) {
		// Requires exactly one '@' with at least one character on each side that is neither a
		// space nor '@'. No dot is required in the domain.
		return s != null && s.matches("[^@\\s]+@[^@\\s]+");
	}

	public static boolean isValidUrl(String url) {
		// Needs http or https in any letter case and a host with no space, slash or colon right
		// after the slashes. A port or a path may follow.
		return url != null && url.matches("(?i)https?://[^\\s/:]+.*");
	}

	/**
	 * The text with each emoticon code of ConversationActivity's table drawn as its picture; null
	 * gives an empty text. Codes are matched left to right, the longest first.
	 */
	public static SpannableString toSpannable(Context context, String text) {
		if (text == null)
			text = "";
		SpannableString result = new SpannableString(text);
		String[] codes = ConversationActivity.emojiCodes;
		int i = 0;
		while (i < text.length()) {
			int found = -1;
			for (int k = 0; k < codes.length; k++) {
				// Among the codes starting at i, the longest one wins, so a code that is a prefix
				// of another does not cut it short. On a tie, the earlier entry is kept.
				if (text.startsWith(codes[k], i) && (found < 0 || codes[k].length() > codes[found].length()))
					found = k;
			}
			if (found < 0) {
				i++;
				continue;
			}
			// emojiIcons must be indexed like emojiCodes, because the found index picks the
			// picture.
			result.setSpan(new ImageSpan(context, ConversationActivity.emojiIcons[found], ImageSpan.ALIGN_BOTTOM), i,
					i + codes[found].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Jumping over the whole code keeps the spans from overlapping.
			i += codes[found].length();
		}
		return result;
	}

	public static SpannableString formatText(Context context, String text) {
		return toSpannable(context, text);
	}

	public static SpannableString parseEmoji(Context context, String text) {
		return toSpannable(context, text);
	}
}
