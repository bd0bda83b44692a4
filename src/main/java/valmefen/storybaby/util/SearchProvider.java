package valmefen.storybaby.util;

import java.util.ArrayList;

/**
 * 搜索服务提供者
 */
public interface SearchProvider {

	/**
	 * 构建搜索关键字URL
	 * @param keyword 搜索关键字
	 * @return 搜索结果URL
	 */
	public String buildSearchUrl(String keyword);
	
	/**
	 * 解析歌曲列表Html
	 * @param html 搜索结果的html
	 * @return 歌曲列表
	 */
	public ArrayList parseSongList(String html);
	
	/**
	 * 解析下载URL
	 * @param html 下载URL的html
	 * @return 下载的URL
	 */
	public String parseDownloadUrl(String html);
}
