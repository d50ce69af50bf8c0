package cn.syvilor.messenger.commands;

import java.util.Hashtable;

/**
 * Looks up the raw input with no trim or lowercasing, unlike the other parsers. Unknown names
 * return the input prefixed with "#".
 */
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
	public final String render(String s) {
		String s1 = null;
		Integer integer = (Integer) aliases.get(s);
		active = true;
		if (integer == null) {
			s1 = (new StringBuilder("#")).append(s).toString();
		} else {
			s1 = art[integer.intValue()];
		}
		return s1;
	}

	static {
		// Several aliases share one index, and every index must be within art.
		aliases = new Hashtable();
		aliases.put("whale", new Integer(0));
		aliases.put("jingyu", new Integer(0));
		aliases.put("jy", new Integer(0));
		aliases.put("budda", new Integer(1));
		aliases.put("fo", new Integer(1));
	}
}
