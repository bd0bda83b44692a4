/*
 * String helpers for display: minute:second durations, substitution of numbered placeholders and
 * stripping HTML from scraped text.
 */
package valmefen.storybaby.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	
	// sigle number format is:
	//	minute : 1:00  :
	// 	second : 0:01
	public static String formatDuration(int second) {
		// 125 seconds gives "2:05"; seconds under 10 get a leading zero, minutes do not.
		String result = second/60 + ":";
		
		second = second%60;
		result += second < 10 ? "0"+second : second;
		
		return result;
	}
	
	public static String format(String str, Object... args) {
		String result = "";
		if (str == null || "".equals(str)) {
			return result;
		}
		result = str;
		
		if (args.length != 0) {
			Pattern pattern = Pattern.compile("\\{(\\d+)\\}");
			Matcher matcher = pattern.matcher(str);
			while (matcher.find()) {
				int i = Integer.parseInt(matcher.group(1));
				if (i < args.length) {
					// Every occurrence of the matched text, such as "{1}", is replaced; a
					// placeholder whose index has no argument is left as it is.
					result = result.replace(matcher.group(), args[i].toString());
				}
			}
		}
		
		return result;
	}
	
	public static String stripHtml(String str) {
		return str.replaceAll("<.*?>", "").replace("&nbsp;", " ").trim();
	}
}
