/*
 * Static helpers for files on external storage: checking that the card is writable, testing and
 * naming paths, writing text and emptying a directory. writeText opens, writes and closes the file
 * in one call, and Logger appends its debug lines through it.
 */
package valmefen.storybaby.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import valmefen.storybaby.entity.MediaEntity;

public class FileUtil {

	private int bufferSize = 4096;
	
	public static final String rootDir = AppHelper.storagePath;
	
	/**
	 * 检测SD卡是否已挂载且可写
	 */
	public static boolean isSdCardMounted() {
		AppHelper.logDebug("SDPATH:"+Environment.getExternalStorageState()+"   "+ Environment.MEDIA_MOUNTED );
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * 判断文件是否存在
	 */
	public static boolean exists(String filePath){
		File tempFile = new File(filePath);
		return tempFile.exists();
	}
	
	/**
	 * 从文件路径中获取文件名称
	 */
	public static String getFileName(String filePath) {
		return new File(filePath).getName();
	}
	
	/**
	 * 根据ID和URL获取文件名称
	 * @param entity 媒体实体
	 * @return 文件名称
	 */
	public static String buildFileName(MediaEntity entity) {
		String filePathName = entity.mediaId + entity.url.substring(entity.url.lastIndexOf("."), entity.url.length());
		return new File(filePathName).getName();
	}
	
	/**
	 * 将文本写入文件
	 * @param filePathName 文件路径
	 * @param text 内容
	 * @param append 是否是追加（false=覆盖）
	 */
	public static void writeText(String filePathName, String text, boolean append) {
		// An IOException is logged through AppHelper rather than thrown, so the caller never
		// learns that the write failed.
		try (FileWriter fw = new FileWriter(filePathName, append)) {
			fw.write(text);
			fw.flush();
		} catch (IOException e) {
			AppHelper.logException(e);
		}
	}
	
	public static void clearDirectory(String dirPath) {
		File dir = new File(dirPath);
		if(dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			// Only plain files directly inside are deleted; subdirectories and their contents
			// stay, and a path that is missing or not a directory does nothing.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile())
					files[i].delete();
			}
		}
	}
}
