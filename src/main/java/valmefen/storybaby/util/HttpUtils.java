/*
 * Blocking HTTP helpers built on URLConnection. getHeaders reads response headers with a HEAD
 * request, getContentLength uses them to learn a body's size, and two methods fetch a body into
 * memory or into a local file. The network methods catch and log I/O failures through AppHelper
 * instead of throwing. They signal failure with a null map, -1, false, or only the bytes read
 * before the error. Connect timeouts are ten seconds, and no read timeout is set.
 */
package valmefen.storybaby.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpUtils {
	public static Map getHeaders(String url) {
		HttpURLConnection connection = null;
		Map result = null;
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(10000);
			// Header names are lowercased and only the first value of each is kept, so callers
			// look up keys such as content-length. The null key, which HttpURLConnection uses for
			// the status line, is skipped.
			Map<String, List<String>> map = connection.getHeaderFields();
			// Only a 200 reply yields a map; any other status returns null, just as a failure
			// does.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (map != null && map.size() > 0) {
					result = new HashMap();
					for (String key : map.keySet()) {
						List<String> pair = map.get(key);
						if (pair.size() > 0 && key != null) {
							String k = key.toLowerCase();
							String v = pair.get(0);
							result.put(k, v);
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			AppHelper.logException(e);
		} catch (SocketTimeoutException e) {
			AppHelper.logException(e);
		} catch (IOException e) {
			AppHelper.logException(e);
		}
		return result;
	}

	public static byte[] downloadBytes(String urlString) {
		byte[] result = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		InputStream inputStream = null;
		try {
			URL url = new URL(urlString);

			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(10000);
			connection.connect();

			inputStream = connection.getInputStream();

			connection.getContentLength();
			byte[] buffer = new byte[1024 * 5];

			int bufferLength = 0;
			// read returns -1 at the end of the stream; a zero-length read writes nothing, and the
			// loop keeps reading.
			while ((bufferLength = inputStream.read(buffer)) >= 0) {
				if (bufferLength != 0) {
					os.write(buffer, 0, bufferLength);
				}
			}
			inputStream.close();
		} catch (MalformedURLException e) {
			AppHelper.logException(e);
		} catch (IOException e) {
			AppHelper.logException(e);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				os.close();
			} catch (IOException e) {
				AppHelper.logException(e);
			}
		}
		// After a failure the bytes read before it are still returned, or an empty array if none
		// were read.
		result = os == null ? null : os.toByteArray();
		return result;
	}

	public static long getContentLength(String remoteFileUrl) {
		long result = -1;

		Map heads = getHeaders(remoteFileUrl);
		// -1 means the length is unknown: there were no headers, the reply was not 200, or it had
		// no content-length header.
		if (heads != null && heads.containsKey("content-length")) {
			String lengthString = (String) heads.get("content-length");
			result = Long.parseLong(lengthString);
		}

		return result;
	}

	public static boolean downloadFile(String remoteFileUrl, String localFile) {
		OutputStream stream = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(remoteFileUrl);

			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(10000);
			connection.connect();

			inputStream = connection.getInputStream();

			byte[] buffer = new byte[1024 * 2];

			int bufferLength = 0;

			File file = new File(localFile);
			// createNewFile does nothing if the file already exists, and FileOutputStream then
			// truncates it, so an old file is overwritten.
			file.createNewFile();

			stream = new FileOutputStream(file);
			while ((bufferLength = inputStream.read(buffer)) >= 0) {
				if (bufferLength != 0) {
					stream.write(buffer, 0, bufferLength);
				}
			}
			stream.close();
			inputStream.close();
			// true only when the whole body was copied. Any logged exception falls through to
			// false and can leave a partly written file behind.
			return true;
		} catch (MalformedURLException e) {
			AppHelper.logException(e);
		} catch (IOException e) {
			AppHelper.logException(e);
		} finally {
			// Covers the paths that threw before the closes above.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					AppHelper.logException(e);
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					AppHelper.logException(e);
				}
			}
		}
		return false;
	}
}
