/*
 * Recognizes weather, suggestion and translation commands typed in chat and sends them to a query
 * service in the background. render matches the lowercased input against the patterns in
 * commandTable and fills the argument into that row's request template. It then starts an
 * HttpRequestThread for the row's endpoint and immediately returns a localized "pulling" notice.
 * The thread later calls parseResponse with the same mode constant to turn the space-separated
 * reply into text.
 */
package cn.syvilor.messenger.commands;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.support.DebugLog;

public final class WebCommand extends TextMarkerParser {

    final int modeWeather = 0;
    final int modePinyin = 1;
    final int modeTranslation = 2;
    /**
     * Each row holds a full-match regex, a request template whose single "x" receives the
     * argument, and the endpoint; a row's index equals its mode constant.
     */
    static String commandTable[][] = { { "((tq)|(weather)|(tianqi)) .*",
            "RWS x   \r\n", "http://query.example:9550" },
            { "((jy)|(suggest)|(jianyi)) .*", "RSuggest x\r\n",
                    "http://query.example:9550" },
            { "((fy)|(translate)|(fanyi)) .*", "RUnified x 0\r\n",
                    "http://query.example:9550" }, };
    /**
     * Read by HttpRequestThread when it records a reply; nothing in this class assigns them.
     */
    public static String sessionKey;
    public static String sessionId;

    /**
     * Every mode requires token 1 of the reply to be "0". Otherwise, or when too few tokens
     * arrive, it returns the mode's localized error string; an unknown mode returns "".
     */
    static String parseResponse(String response, int mode) {
        StringBuffer stringbuffer = new StringBuffer();
        String as[] = null;
        DebugLog.logVerbose(response);
        switch (mode) {
        case 0:
            as = response.split(" ");
            if (as.length < 4) {
                return CoreControler.instance.getString(R.string.em_weather_erro);
            }
            if ("0".equals(as[1])) {
                // Expects the tokens from index 4 onward to come in pairs: for "a,b" followed by
                // "c,d" the output line is "a b c".
                int k = 4;
                while (k < as.length) {
                    String as3[] = as[k].split(",");
                    for (int k1 = 0; k1 < as3.length; k1++) {
                        stringbuffer.append(as3[k1]);
                        stringbuffer.append(" ");
                    }

                    stringbuffer
                            .append(as[k + 1].split(",")[0]);
                    stringbuffer.append("\n");
                    k += 2;
                }
            } else {
                return CoreControler.instance.getString(R.string.em_weather_erro);
            }
            break;
        case 1:
            as = response.split(" ");
            if (as.length < 2) {
                return CoreControler.instance.getString(R.string.em_pinyin_erro);
            }
            if ("0".equals(as[1])) {
                // A token with exactly one colon contributes its right side, so "py:ni" gives
                // "ni"; bare "SP" tokens are skipped, and any other token is kept whole.
                for (int l = 3; l < as.length; l++) {
                    String as1[] = as[l].split(":");
                    if (as1.length == 2) {
                        stringbuffer.append(as1[1].trim());
                        stringbuffer.append("\n");
                    } else if (!"SP".equals(as1[0])) {
                        stringbuffer.append(as[l].trim());
                        stringbuffer.append("\n");
                    }
                }

            } else {
                return CoreControler.instance.getString(R.string.em_pinyin_erro);
            }
            break;
        case 2:
            as = response.split(" ");
            if (as.length < 2) {
                return CoreControler.instance.getString(R.string.em_traslation_erro);
            }
            if ("0".equals(as[1])) {
                for (int i1 = 3; i1 < as.length; i1++) {
                    String as2[] = as[i1].split(":");
                    if (as2.length == 2) {
                        stringbuffer.append(as2[1].trim());
                        stringbuffer.append("\n");
                    } else {
                        // Besides blank tokens, this skips tokens starting with "SP", a digit, or
                        // "{" followed by a digit and "#".
                        if ("".equals(as2[0].trim()) || as2[0].matches("^((SP)|([0-9])|(\\{\\d#)).*")) {
                            continue;
                        }
                        stringbuffer.append(as[i1].trim());
                        stringbuffer.append("\n");
                    }
                }

            } else {
                return CoreControler.instance
                        .getString(R.string.em_traslation_erro);
            }
            break;
        default:
            break;
        }
        return stringbuffer.toString();
    }

    private void startRequest(String url, String postData, int mode) {
        new HttpRequestThread(this, url, postData, mode).start();
        
    }

    @Override
    public final int getType() {
        return 3;
    }

    @Override
    public final int getMode() {
        return 2;
    }

    @Override
    public final String render(String input) {
        String result = null ;
        String command = input.trim().toLowerCase();
        active = false;
        // matches needs the whole string to fit, so "tq" alone, with no space and argument, falls
        // through to the "#@" branch.
        if (command.matches(commandTable[0][0])) {
            // The argument is taken from the trimmed input, so its case is kept. The patterns
            // require a space, so indexOf finds the one after the keyword.
            String argument = input.trim().substring(command.indexOf(" ") + 1).trim();
            // For "tq Beijing" the space is at index 2, the argument is "Beijing", and the request
            // becomes "RWS Beijing   \r\n".
            String request = commandTable[0][1].replace("x", argument);
            startRequest(commandTable[0][2], request, modeWeather);
            // The reply arrives later on the request thread; this notice is what the caller gets
            // now.
            result = CoreControler.instance.getString(R.string.em_pullingWeather);
        } else if (command.matches(commandTable[1][0])) {
            String argument = input.trim().substring(command.indexOf(" ") + 1).trim();
            String request = commandTable[1][1].replace("x", argument);
            startRequest(commandTable[1][2], request, modePinyin);
            result = CoreControler.instance.getString(R.string.em_pullingPinyin);
        } else if (command.matches(commandTable[2][0])) {
            String argument = input.trim().substring(command.indexOf(" ") + 1).trim();
            String request = commandTable[2][1].replace("x", argument);
            startRequest(commandTable[2][2], request, modeTranslation);
            result = CoreControler.instance.getString(R.string.em_pullingTranslation);
        } else {
            result = (new StringBuilder("#@")).append(input).toString();
        }
        return result;
    }

}
