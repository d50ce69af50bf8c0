/*
 * Turns an alias into a block of text art. render looks the alias up in the aliases table, which
 * the static initializer fills, and returns the art entry at that index, or the alias prefixed
 * with "#" when it is unknown.
 */
package cn.syvilor.messenger.commands;

import java.util.Hashtable;

public final class EmoticonCommand extends TextMarkerParser {

	static String art[] = {
			" \n \n \n \n \n._______________.",
			"\t    @@@\n       @@@@@\n  @@@@@@@@\n  @\ufffd\ufffd    \ufffd\ufffd.         @\n  @.     \ufffd\ufffd  \ufffd\ufffd.     @\n  @\ufffd\ufffd     \ufffd\ufffd         @\n  @\ufffd\ufffd     \ufffd\ufffd     @\n              == " };
	static Hashtable aliases;

	@Override
	public final int getType() {
		return 1;
	}

	@Override
	public final int getMode() {
		return getType();
	}

	@Override
	public final String render(String name) {
		String result = null;
		// The lookup uses the name exactly as given, without trimming or lowercasing.
		Integer index = (Integer) aliases.get(name);
		active = true;
		if (index == null) {
			result = (new StringBuilder("#")).append(name).toString();
		} else {
			result = art[index.intValue()];
		}
		return result;
	}

	static {
		aliases = new Hashtable();
		aliases.put("whale", new Integer(0));
		aliases.put("jingyu", new Integer(0));
		aliases.put("jy", new Integer(0));
		aliases.put("budda", new Integer(1));
		aliases.put("fo", new Integer(1));
	}
}
