/*
 * A mutable record with no logic. Its status codes and sizes are kept by the code that updates it.
 */
package valmefen.storybaby.entity;

/**
 * One queued download of a story's audio file, keyed by url.
 * status: 0 waiting, 1 downloading, 2 done, 3 failed or cancelled, 4 paused.
 */
public class Download {
	public String title;

	public String url;

	public String filePath;

	/** content length in bytes, -1 when unknown */
	public int totalSize;

	public int downloadedSize;

	public MediaEntity media;

	public int status;
}
