/*
 * Mutable static settings: a debug flag, three preference key names, and the server base URL and
 * port suffix.
 */
package cn.syvilor.messenger.constants;

public final class AppConfig {

	public static boolean debugMode=false;
	public static String homepageKey = "homepage";
	public static String msgLinkKey = "msgLink";
	public static String sinaWeiboEnableKey = "sinaweiboenable";	
	public static String serverUrl = "http://203.0.113.10:9940";
	public static String serverPort = ":9940";
}
