/*
 * Handles typed debug commands. render trims and lowercases the input and matches it against
 * debugCommands. Each toggle sets a static flag on CoreControler, persists the same value into the
 * "msn_debug" preferences, and returns a localized confirmation string. The "dp" commands instead
 * rewrite AppConfig.serverUrl and record whether the address was entered by hand. Every command,
 * matched or not, leaves the inherited active flag false, and input that matches no command is
 * handed back with a "#%" prefix.
 */
package cn.syvilor.messenger.commands;

import android.content.SharedPreferences;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.constants.AppConfig;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.support.DebugLog;

public final class DebugCommand extends TextMarkerParser {

	/**
	 * Each index constant selects the debugCommands entry at the same position, so renumbering one
	 * requires reordering the array to match.
	 */
	final int debugOnIndex = 0;
	final int debugOffIndex = 1;
	final int debugShowOnIndex = 2;
	final int debugShowOffIndex = 3;
	final int debugLogIndex = 4;
	final int debugLogOffIndex = 5;
	final int debugStatusIndex = 6;
	final int showInfoIndex = 7;
	final int showInfoOffIndex = 8;
	final int dpIndex = 9;
	final int resetDpIndex = 10;
	final int showDpIndex = 11;
	/**
	 * These are compared against the lowercased, trimmed input, so entries must stay lowercase;
	 * only "dp" is matched as a prefix, and the rest need an exact match.
	 */
	static String debugCommands[] = { "debugon", "debugoff", "debugshowon",
			"debugshowoff", "debuglog", "debuglogoff", "debugstatus",
			"showinfo", "showinfooff", "dp", "resetdp", "showdp" };

	@Override
	public final int getType() {
		return 4;
	}

	@Override
	public final int getMode() {
		return 2;
	}

	@Override
	public final String render(String input) {
		String result = null;
		// Lowercasing makes "DebugOn" and "debugon" equivalent, and it also lowercases any address
		// typed after "dp".
		String cmd = input.trim().toLowerCase();
		active = false;
		if (cmd.equals(debugCommands[debugOnIndex])) {
			CoreControler.isDebug = true;
			// Mode 0 is Context.MODE_PRIVATE, and commit writes synchronously, so the setting is
			// stored before the confirmation string is built.
			SharedPreferences.Editor editor = CoreControler.getContext().getSharedPreferences("msn_debug",
					0).edit();
			editor.putBoolean("isDebug", true);
			editor.commit();
			result = CoreControler.instance.getApplicationContext().getString(
					R.string.em_debug_enable);
		} else if (cmd.equals(debugCommands[debugOffIndex])) {
			CoreControler.isDebug = false;
			SharedPreferences.Editor editor = CoreControler.getContext().getSharedPreferences("msn_debug",
					0).edit();
			editor.putBoolean("isDebug", false);
			editor.commit();
			result = CoreControler.instance.getApplicationContext().getString(
					R.string.em_debug_disable);
		} else if (cmd.equals(debugCommands[debugShowOnIndex])) {
			CoreControler.isShowDebugInChat = true;
			SharedPreferences.Editor editor = CoreControler.getContext().getSharedPreferences("msn_debug",
					0).edit();
			editor.putBoolean("isShowDebugInChat", true);
			editor.commit();
			result = CoreControler.instance.getApplicationContext().getString(
					R.string.em_debug_start);
		} else if (cmd.equals(debugCommands[debugShowOffIndex])) {
			CoreControler.isShowDebugInChat = false;
			SharedPreferences.Editor editor = CoreControler.getContext().getSharedPreferences("msn_debug",
					0).edit();
			editor.putBoolean("isShowDebugInChat", false);
			editor.commit();
			result = CoreControler.instance.getApplicationContext().getString(
					R.string.em_debug_end);
		} else if (cmd.equals(debugCommands[debugLogIndex])) {
			CoreControler.isLog = true;
			// The log file is opened before the flag is persisted; "debuglogoff" only clears the
			// flag and the stored value.
			DebugLog.openLogFile();
			SharedPreferences.Editor editor = CoreControler.getContext().getSharedPreferences("msn_debug",
					0).edit();
			editor.putBoolean("isLog", true);
			editor.commit();
			result = CoreControler.instance.getApplicationContext().getString(
					R.string.em_debugLog_enable);
		} else if (cmd.equals(debugCommands[debugLogOffIndex])) {
			CoreControler.isLog = false;
			SharedPreferences.Editor editor = CoreControler.getContext().getSharedPreferences("msn_debug",
					0).edit();
			editor.putBoolean("isLog", false);
			editor.commit();
			result = CoreControler.instance.getApplicationContext().getString(
					R.string.em_debugLog_disable);
		} else if (cmd.equals(debugCommands[debugStatusIndex])) {
			// Reports only the three flags held in memory (logcat output, output in the
			// conversation, log file output); the login-info flag and the dp setting are not
			// included.
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(CoreControler.instance.getApplicationContext()
					.getString(R.string.em_debug_state));
			if (CoreControler.isDebug) {
				stringbuffer.append(CoreControler.instance.getApplicationContext()
						.getString(R.string.em_logcatOutput_on));
			} else {
				stringbuffer.append(CoreControler.instance.getApplicationContext()
						.getString(R.string.em_logcatOutput_off));
			}
			if (CoreControler.isShowDebugInChat) {
				stringbuffer.append(CoreControler.instance.getApplicationContext()
						.getString(R.string.em_outputOnConv_on));
			} else {
				stringbuffer.append(CoreControler.instance.getApplicationContext()
						.getString(R.string.em_outputOnConv_off));
			}
			if (CoreControler.isLog) {
				stringbuffer.append(CoreControler.instance.getApplicationContext()
						.getString(R.string.em_logFileOutput_on));
			} else {
				stringbuffer.append(CoreControler.instance.getApplicationContext()
						.getString(R.string.em_logFileOutput_off));
			}
			result = stringbuffer.toString();
		} else if (cmd.equals(debugCommands[showInfoIndex])) {
			CoreControler.isShowLogin = true;
			SharedPreferences.Editor editor = CoreControler.getContext().getSharedPreferences("msn_debug",
					0).edit();
			editor.putBoolean("isshowlogin", true);
			editor.commit();
			result = CoreControler.instance.getApplicationContext().getString(
					R.string.em_loginOutput_on);
		} else if (cmd.equals(debugCommands[showInfoOffIndex])) {
			CoreControler.isShowLogin = false;
			SharedPreferences.Editor editor = CoreControler.getContext().getSharedPreferences("msn_debug",
					0).edit();
			editor.putBoolean("isshowlogin", false);
			editor.commit();
			result = CoreControler.instance.getApplicationContext().getString(
					R.string.em_loginOutput_off);
		} else if (cmd.startsWith(debugCommands[dpIndex])) {
			// The text after the two letters of "dp" is the address. For input "dpppe" it is
			// "ppe", which matches the first preset because the comparison uppercases it.
			String address = cmd.substring(cmd.indexOf(debugCommands[dpIndex]) + 2);
			StringBuffer stringbuffer1 = new StringBuffer();
			if ("PPE".equals(address.toUpperCase())) {
				address = "http://203.0.113.10:9000";
			} else if ("product".equals(address.toLowerCase())) {
				address = "http://dp.example:9940";
			} else {
				if (address.indexOf("http://") < 0) {
					address = (new StringBuilder("http://")).append(address).toString();
				}
				stringbuffer1
						.append("input invalid dp address can couse app don't run,\nbut you can use cmd \"resetdp\" to rescue.");
			}
			// Presets and custom addresses are both stored as hand input, so "showdp" reports this
			// address until "resetdp" runs.
			CoreControler.isHandInputDp = true;
			AppConfig.serverUrl = address;
			SharedPreferences.Editor editor = CoreControler.getContext().getSharedPreferences("msn_debug",
					0).edit();
			editor.putString("handipt", AppConfig.serverUrl);
			editor.putBoolean("ishandinputDP", CoreControler.isHandInputDp);
			editor.commit();
			stringbuffer1.append("dp setting success");
			result = stringbuffer1.toString();
		} else if (cmd.equals(debugCommands[resetDpIndex])) {
			// Only the mode flag changes; AppConfig.serverUrl and the stored "handipt" value are
			// left as they are.
			CoreControler.isHandInputDp = false;
			SharedPreferences.Editor editor = CoreControler.getContext().getSharedPreferences("msn_debug",
					0).edit();
			editor.putBoolean("ishandinputDP", CoreControler.isHandInputDp);
			editor.commit();
			result = "reset dp success";
		} else if (cmd.equals(debugCommands[showDpIndex])) {
			if (CoreControler.isHandInputDp) {
				// the stored address already carries its scheme
				result = (new StringBuilder("[hand input mode]DP="))
						.append(AppConfig.serverUrl).toString();
			} else {
				StringBuffer stringbuffer2 = new StringBuffer();
				stringbuffer2.append("[system dp mode]");
				// isProductDpFirst decides whether the host that the "dpproduct" preset selects or
				// AppConfig.serverUrl is tried first; the other fixed host is always the second
				// candidate.
				if (CoreControler.isProductDpFirst) {
					stringbuffer2.append("first using:");
					stringbuffer2.append("http://dp.example:9940");
					stringbuffer2.append("\nwhen fail,then:");
					stringbuffer2.append("http://dp2.example:9940");
					stringbuffer2.append("\nwhen fail again,last try:");
					stringbuffer2.append(AppConfig.serverUrl);
				} else {
					stringbuffer2.append("first using:");
					stringbuffer2.append(AppConfig.serverUrl);
					stringbuffer2.append("\nwhen fail,then:");
					stringbuffer2.append("http://dp2.example:9940");
					stringbuffer2.append("\nwhen fail again,last try:");
					stringbuffer2.append("http://dp.example:9940");
				}
				result = stringbuffer2.toString();
			}
		} else {
			// The original untrimmed input is returned with the prefix, not the lowercased
			// command.
			result = (new StringBuilder("#%")).append(input).toString();
		}
		return result;
	}

}
