/*
 * Replaces a profile tag (TEL, LIVEID, NAME or SIGN), compared after trimming and uppercasing,
 * with the current phone number or a field of CoreControler.account, and returns any other input
 * unchanged.
 */
package cn.syvilor.messenger.commands;

import cn.syvilor.messenger.control.CoreControler;

public final class ProfileTagCommand extends TextMarkerParser {

	final int telIndex = 0;
	final int liveIdIndex = 1;
	final int nameIndex = 2;
	final int signIndex = 3;
	static String tags[] = { "TEL", "LIVEID", "NAME", "SIGN" };

	@Override
	public final int getType() {
		return 2;
	}

	@Override
	public final int getMode() {
		return 2;
	}

	@Override
	public final String render(String s) {
		String tag = s.trim().toUpperCase();
		active = true;
		if (tag.equals(tags[telIndex])) {
			// A phone number equal to "" is turned back into the tag with a "#&" prefix, whereas
			// an account-based tag yields "" when no account is set.
			if (!"".equals(CoreControler.getNetworkMonitor().getPhoneNumber())) {
				s = CoreControler.getNetworkMonitor().getPhoneNumber();
			} else {
				s = (new StringBuilder("#&")).append(s).toString();
			}
			return s;
		}
		if (tag.equals(tags[liveIdIndex])) {
			if (CoreControler.account != null) {
				s = CoreControler.account.getLiveId();
			} else {
				s = "";
			}
			return s;
		}
		if (tag.equals(tags[nameIndex])) {
			if (CoreControler.account != null) {
				s = CoreControler.account.getDisplayName();
			} else {
				s = "";
			}
			return s;
		}
		if (tag.equals(tags[signIndex])) {
			if (CoreControler.account != null) {
				s = CoreControler.account.getAutograph();
			} else {
				s = "";
			}
			return s;
		}
		
		return s;
	}

}
