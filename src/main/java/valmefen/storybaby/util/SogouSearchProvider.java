/*
 * Implements SearchProvider for a music search site. It builds a query URL, cuts the song table
 * out of the result page and reads one MediaEntity per row by counting cells, and it pulls the
 * file link from a download page. All of this uses string search and regular expressions, so it
 * depends on the page's exact markup.
 */
package valmefen.storybaby.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valmefen.storybaby.entity.MediaEntity;

/**
 * 搜狗搜索服务
 */
public class SogouSearchProvider implements SearchProvider {

	public final String encoding = "utf-8"; //搜狗使用的是utf-8编码
	
	@Override
	public String buildSearchUrl(String keyword) {
		String result = null;
		try {
			// The keyword is URL-encoded as UTF-8; if that fails, the error is logged and null is
			// returned.
			result = "http://mp3.sogou.com/music.so?query=" + URLEncoder.encode(keyword, encoding);
		} catch (UnsupportedEncodingException e) {
			AppHelper.logException(e);
		}
		return result;
	}

	@Override
	public ArrayList parseSongList(String html) {
		int index = html.indexOf("<table id=\"songlist\">", 0);
		if (index > 0) {
			int toIndex = html.indexOf("</table>", index);
			// Adding 8, the length of "</table>", keeps the closing tag. Removing newlines lets
			// the cell pattern, whose dot does not match line breaks, span a whole cell.
			String songlistText = html.substring(index, toIndex + 8).replace("\n", "");
			
			ArrayList result = new ArrayList();
			int rowIndex = -1;
			
			Pattern pattern = Pattern.compile("<td.*?>(.*?)</td>");
			Pattern patternDownload = Pattern.compile("window.open\\('(.*?)'");
			Pattern patternLevel = Pattern.compile("<span class=\"spdbar(\\d+)\"></span>");
			Matcher matcher = pattern.matcher(songlistText);
			
			int colIndex = -1;
			while (matcher.find()) {
				colIndex ++;
				String obj = matcher.group();
				// a checkbox cell starts a new song row
				if (obj.startsWith("<td  class=\"cbbox\">")) {
					// colIndex is reset here, so the cases below count cells from this checkbox
					// cell: 1 title, 2 author, 3 album, 6 link, 8 size, 9 format, 10 level.
					// mediaId is taken from the new entity's hashCode.
					MediaEntity entity = new MediaEntity();
					entity.mediaId = String.valueOf(entity.hashCode());
					result.add(entity);
					colIndex = 0;
					rowIndex ++;
				}
				
				switch (colIndex) {
				case 0:
					break;
				case 1:
					((MediaEntity)result.get(rowIndex)).title = StringUtil.stripHtml(matcher.group(1)).trim();
					break;
				case 2:
					((MediaEntity)result.get(rowIndex)).author = StringUtil.stripHtml(matcher.group(1)).replace("&nbsp;", "").trim();
					break;
				case 3:
					((MediaEntity)result.get(rowIndex)).album = StringUtil.stripHtml(matcher.group(1)).replace("&nbsp;", "").trim();
					break;
				case 6:
					Matcher matcherDownload = patternDownload.matcher(matcher.group(1));
					if (matcherDownload.find()) {
						((MediaEntity)result.get(rowIndex)).url = "http://mp3.sogou.com" + matcherDownload.group(1);
					}
					break;
				case 8:
					// Size text such as "3.5M" becomes 3.5 × 1024 × 1024 = 3670016 bytes; text
					// that is not a number gives 0.
					try {
						((MediaEntity)result.get(rowIndex)).size = (int)(Double.parseDouble(StringUtil.stripHtml(matcher.group(1)).replace("M", "")) * 1024 * 1024);
					} catch (NumberFormatException e) {
						((MediaEntity)result.get(rowIndex)).size = 0;
					}
					break;
				case 9:
					((MediaEntity)result.get(rowIndex)).format = StringUtil.stripHtml(matcher.group(1).trim());
					break;
				case 10:
					Matcher matcherLevel = patternLevel.matcher(matcher.group(1));
					if (matcherLevel.find()) {
						((MediaEntity)result.get(rowIndex)).level = Integer.parseInt(StringUtil.stripHtml(matcherLevel.group(1)));
					}
					break;
				default:
					break;
				}
			}
			
			return result;
		}
		// Reached when the table marker is not found after the start of the page.
		return null;
	}

	@Override
	public String parseDownloadUrl(String html) {
		String result = null;
		// Returns the href of the first link inside the div with class dl, or null when there is
		// none.
		Pattern pattern = Pattern.compile("<div class=\"dl\"><a href=\"(.*?)\"");
		Matcher matcher = pattern.matcher(html);
		
		if (matcher.find()) {
			result = matcher.group(1);
		}
		
		return result;
	}

}
