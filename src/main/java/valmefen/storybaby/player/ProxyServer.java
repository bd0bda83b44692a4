/*
 * Runs a local HTTP relay on 127.0.0.1. A client asks for "/" followed by a full URL, and the
 * server downloads that URL with HttpClient, then streams the upstream status line, headers and
 * body back over the same socket. Callers set the port, then call initialize() to bind, start() to
 * launch the accept loop on a new thread, and stop() to end it. A custom line parser lets
 * HttpClient accept "ICY" status lines. When caching is on, the body is also written to cache.dat
 * in the cache directory and renamed once a download completes.
 */
package valmefen.storybaby.player;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.Logger;

/**
 * http proxy server
 * 
 */
public class ProxyServer implements Runnable {

	private final static String tag = ProxyServer.class.getName();

	/**
	 * Default port. initialize() overwrites it with the port actually bound, so passing 0 through
	 * setPort() yields a system-chosen port that getPort() reports afterwards.
	 */
	private int port = 8165; // listen port
	/**
	 * Set to true when writing to a client fails with a "Connection reset by peer" socket error;
	 * nothing in this class clears it except the setter.
	 */
	private boolean connectionReset = false;
	private boolean cacheEnabled = false; // whether to cache downloaded files
	/**
	 * Joined to file names by plain string concatenation, so it needs a trailing separator, e.g.
	 * "/sdcard/cache/".
	 */
	private String cacheDir = null; // directory to save cached files.

	/**
	 * Checked by both the accept loop and the copy loop; stop() clears it and start() sets it
	 * again.
	 */
	private boolean running = true;

	private Thread thread;
	private ServerSocket serverSocket;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		// serverSocket is non-null from a successful initialize() until stop(), and the port is
		// fixed during that window.
		if (this.serverSocket != null)
			throw new IllegalStateException(
					"Cannot set port when ProxyServer is started.");
		this.port = port;
	}

	public boolean getConnectionReset() {
		return connectionReset;
	}

	public void setConnectionReset(boolean value) {
		this.connectionReset = value;
	}

	public boolean getCacheEnabled() {
		return this.cacheEnabled;
	}

	public void setCacheEnabled(boolean value) {
		this.cacheEnabled = value;
	}

	public String getCacheDir() {
		return this.cacheDir;
	}

	public void setCacheDir(String value) {
		this.cacheDir = value;
	}

	public boolean getRunning() {
		return running;
	}

	/**
	 * Binds to the loopback address only, so only the local device can connect; a backlog of 0
	 * makes ServerSocket use its default queue length. Failures are only logged and leave
	 * serverSocket null, so a later start() throws.
	 */
	public void initialize() {
		try { // init proxy server
			int port = this.port;
			InetAddress address = InetAddress.getByAddress(new byte[] { (byte) 127,
					0, 0, 1 });
			this.serverSocket = new ServerSocket(port, 0, address);
			// The 60 second accept timeout lets run() wake up periodically to re-check running.
			this.serverSocket.setSoTimeout(60000);
			this.port = this.serverSocket.getLocalPort();
			Logger.debug(tag, "port " + this.port + " obtained");
		} catch (UnknownHostException e) {
			Logger.logException(tag, "Error initializing server", e);
		} catch (IOException e) {
			Logger.logException(tag, "Error initializing server", e);
		}
	}

	public void start() {
		if (this.serverSocket == null)
			throw new IllegalStateException(
					"Cannot start proxy; it has not been initialized.");
		// Creates a fresh thread on each call. serverSocket must still be open, so after stop()
		// the caller has to run initialize() again before start().
		this.thread = new Thread(this);
		this.running = true;
		this.thread.start();
	}

	public void stop() {
		// Clearing running first lets both loops exit. interrupt() alone does not unblock a
		// blocking accept(), so the socket is closed afterwards; the pending accept() then throws
		// and run() ends without logging because running is false.
		this.running = false;
		// When start() was never called nothing is closed and serverSocket stays bound.
		if (this.thread != null) {
			this.thread.interrupt();
			try {
				// Waits at most one second; a transfer still in progress may outlive this call
				// until its copy loop sees that running is false.
				this.thread.join(1000);
			} catch (InterruptedException e1) {
				AppHelper.logException(e1);
			}

			try {
				this.serverSocket.close();
				this.serverSocket = null;
			} catch (IOException e) {
				AppHelper.logException(e);
			}

			Logger.debug(tag, "proxy is stoped.");
		}
	}

	public void run() {
		Logger.debug(tag, "running");
		while (this.running) {
			try {
				// accept one client at a time and serve it on this thread.
				synchronized (this) {
					// Blocks for at most the 60 second timeout; a timeout lands in the first catch
					// below and simply loops. Because the monitor is held through the whole
					// transfer, a second client waits in the socket backlog.
					Socket socket = this.serverSocket.accept();
					if (socket == null) {
						continue;
					}
					Logger.debug(tag, "client connected");
					HttpRequest request = readRequest(socket);
					handleRequest(request, socket);
				}
			} catch (SocketTimeoutException e) {
				// Do nothing
			} catch (IOException e) {
				// After stop() closes the socket, the resulting exception is expected and not
				// logged.
				if (this.running) {
					Logger.logException(tag, "Error connecting to client", e);
				}
			}
		}
		Logger.debug(tag, "Proxy interrupted. Shutting down.");
	}

	/**
	 * transfer socket to http request
	 */
	private HttpRequest readRequest(Socket socket) {
		HttpRequest request = null;
		InputStream istream = null;
		BufferedReader reader = null;
		try {
			istream = socket.getInputStream();
			// The reader is never closed, because closing a socket's stream closes the socket that
			// handleRequest() still writes to.
			reader = new BufferedReader(new InputStreamReader(istream), 8192);
		} catch (IOException e) {
			Logger.logException(tag, "Error parsing request", e);
			return request;
		}

		String requestLine;
		try {
			requestLine = reader.readLine();
		} catch (IOException e) {
			Logger.logException(tag, "Error parsing request", e);
			return request;
		}
		if (requestLine == null) {
			Logger.info(tag, "Proxy client closed connection without a request.");
			return request;
		}
		
		// get simple request data: url and method 
		StringTokenizer st = new StringTokenizer(requestLine);
		// A line without a method and a uri gets no request, so handleRequest() answers a 404.
		if (st.countTokens() < 2) {
			return request;
		}
		String method = st.nextToken();
		String uri = st.nextToken();
		Logger.debug(tag, uri);
		// Drops the first character, the leading slash of the path, leaving the full target URL.
		String realUri = uri.substring(1);
		Logger.debug(tag, realUri);
		request = new BasicHttpRequest(method, realUri);

		return request;
	}
	
	/**
	 * Line parser that also accepts status lines starting with "ICY" instead of "HTTP/x.y", such
	 * as "ICY 200 OK".
	 */
	private class IcyLineParser extends BasicLineParser {

		public IcyLineParser() {
			super();
		}

		@Override
		public boolean hasProtocolVersion(final CharArrayBuffer buffer,
				final ParserCursor cursor) {
			boolean superFound = super.hasProtocolVersion(buffer, cursor);
			if (superFound) {
				return true;
			}
			// The "ICY" check only runs when the HTTP check fails. A negative position means the
			// last three characters are checked. Position 0 skips leading whitespace, so "  ICY
			// 200 OK" matches at index 2. Any other position must hold "ICY" exactly.
			int index = cursor.getPos();
			final String icy = "ICY";
			final int icylength = icy.length();
			if (buffer.length() < icylength) {
				return false; // not long enough for "ICY"
			}
			if (index < 0) {
				// end of line, no tolerance for trailing whitespace
				index = buffer.length() - icylength;
			} else if (index == 0) {
				// beginning of line, tolerate leading whitespace
				while ((index < buffer.length())
						&& HTTP.isWhitespace(buffer.charAt(index))) {
					index++;
				}
			} // else within line, don't tolerate whitespace

			// The bounds check stops substring from running past the end when whitespace skipping
			// leaves fewer than three characters.
			return index + icylength <= buffer.length()
					&& buffer.substring(index, index + icylength).equals(icy);
		}

		@Override
		public ProtocolVersion parseProtocolVersion(final CharArrayBuffer buffer,
				final ParserCursor cursor) {

			if (buffer == null) {
				throw new IllegalArgumentException("Char array buffer may not be null");
			}
			if (cursor == null) {
				throw new IllegalArgumentException("Parser cursor may not be null");
			}

			final String icy = "ICY";
			final int icylength = icy.length();

			int index = cursor.getPos();
			int currentIndex = index;

			final int indexto = cursor.getUpperBound();

			// Moves the cursor past leading whitespace, while currentIndex keeps the original
			// start for the error message.
			skipWhitespace(buffer, cursor);

			// The next check needs three characters for "ICY" plus four more. "ICY 200 OK" (length
			// 10) passes with 0 + 3 + 4 = 7, while "ICY 2" (length 5) throws.
			index = cursor.getPos();

			// long enough for a protocol version?
			if (index + icylength + 4 > indexto) {
				throw new ParseException("Not a valid protocol version: "
						+ buffer.substring(currentIndex, indexto));
			}

			// check the protocol name
			if (!buffer.substring(index, index + icylength).equals(icy)) {
				// Any other protocol name is handed to the standard HTTP parser, starting from the
				// whitespace-skipped position.
				return super.parseProtocolVersion(buffer, cursor);
			}

			// Leaves the cursor just after "ICY", where status line parsing then reads the code,
			// e.g. " 200 OK".
			cursor.updatePos(index + icylength);

			// "ICY" is treated as version 1.0
			return createProtocolVersion(1, 0);
		}

		@Override
		public StatusLine parseStatusLine(final CharArrayBuffer buffer,
				final ParserCursor cursor) {
			// Delegates unchanged; the inherited implementation calls the overridden
			// parseProtocolVersion(), which is how ICY lines get through.
			return super.parseStatusLine(buffer, cursor);
		}

	}

	/**
	 * ProxyConnManager creates ProxyConnectionOperator, which creates this connection with an
	 * IcyLineParser-based response parser, so fetch() gets ICY support through the manager it
	 * hands to HttpClient.
	 */
	class ProxyClientConnection extends DefaultClientConnection {

		@Override
		protected HttpMessageParser createResponseParser(
				final SessionInputBuffer buffer, final HttpResponseFactory responseFactory,
				final HttpParams params) {
			return new DefaultResponseParser(buffer, new IcyLineParser(),
					responseFactory, params);
		}
	}

	class ProxyConnectionOperator extends DefaultClientConnectionOperator {

		public ProxyConnectionOperator(SchemeRegistry sr) {
			super(sr);
		}

		@Override
		public OperatedClientConnection createConnection() {
			return new ProxyClientConnection();
		}
	}

	/**
	 * Keeps the single-connection behaviour of SingleClientConnManager but plugs in
	 * ProxyConnectionOperator.
	 */
	class ProxyConnManager extends SingleClientConnManager {

		private ProxyConnManager(HttpParams params, SchemeRegistry schreg) {
			super(params, schreg);
		}

		@Override
		protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
			return new ProxyConnectionOperator(sr);
		}
	}

	/**
	 * open http connect request
	 */
	private HttpResponse fetch(String url) {
		// Builds a new client on each call; this first client is used only for its default
		// parameters. Only the "http" scheme on port 80 is registered. Returns null after an I/O
		// or protocol error, and handleRequest() answers that with a 404.
		DefaultHttpClient defClient = new DefaultHttpClient();
		SchemeRegistry schreg = new SchemeRegistry();
		schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ProxyConnManager pconnman = new ProxyConnManager(defClient.getParams(), schreg);

		DefaultHttpClient myClient = new DefaultHttpClient(pconnman, defClient
				.getParams());

		// Always a GET, whatever method the client sent.
		HttpGet request = new HttpGet(url);

		HttpResponse response = null;
		try {
			Logger.debug(tag, "starting download");
			response = myClient.execute(request);
			Logger.debug(tag, "downloaded");

		} catch (ClientProtocolException e) {
			Logger.logException(tag, "Error downloading", e);
		} catch (IOException e) {
			Logger.logException(tag, "Error downloading", e);
		}

		return response;
	}

	/**
	 * send stream data to client.
	 */
	private void handleRequest(HttpRequest request, Socket socket) throws IOException {
		// Counts the bytes written to the cache file; the count decides below whether the file is
		// kept.
		int length = 0;
		if (request == null) {
			send404(socket);
			socket.close();
			return;
		}

		Logger.debug(tag, "transponding");

		// http get
		String uri = request.getRequestLine().getUri();
		// The upstream status is forwarded as is, so an upstream 500 reaches the client as 500;
		// only a missing request or a failed fetch produces the local 404.
		HttpResponse realResponse = fetch(uri);

		if (realResponse == null) {
			// request failed. write 404 header
			send404(socket);
			socket.close();
			return;
		}

		long contentLength = 0;
		Logger.debug(tag, "downloading...");
		InputStream data = realResponse.getEntity().getContent();

		StatusLine responseStatus = realResponse.getStatusLine();
		// Upstream status and headers are forwarded as is, except Transfer-Encoding, since the body
		// is sent as HttpClient decoded it; an "ICY" line is re-sent with an HTTP 1.0 version.
		HttpResponse outgoing = new BasicHttpResponse(responseStatus);
		Header[] allHeaders = realResponse.getAllHeaders();
		outgoing.setHeaders(allHeaders);
		outgoing.removeHeaders(HTTP.TRANSFER_ENCODING);

		// write response message header.
		Logger.debug(tag, "reading headers");
		StringBuilder headerText = new StringBuilder();

		// For example "HTTP/1.1 200 OK", terminated with CRLF like every header line.
		headerText.append(outgoing.getStatusLine().toString()).append("\r\n");

		for (Header h : outgoing.getAllHeaders()) {
			headerText.append(h.getName()).append(": ").append(h.getValue()).append(
					"\r\n");

			// Stays 0 when the header is absent or not a number, which later stops the file from
			// being cached.
			if (h.getName().toLowerCase().equals("content-length")) {
				try {
					contentLength = Long.parseLong(h.getValue());
				} catch (NumberFormatException e) {
				}
			}
		}
		headerText.append("\r\n");
		Logger.debug(tag, "headers done");
		Logger.debug(tag, "content-length:" + contentLength);

		// Null when caching is off, no cache directory is set, or a leftover cache.dat was just
		// deleted; in those cases nothing is cached for this request.
		FileOutputStream cacheWriter = openCacheFile(uri, contentLength);

		try {
			// getBytes() encodes with the platform default charset.
			byte[] header = headerText.toString().getBytes();
			Logger.debug(tag, "writing header to client");
			socket.getOutputStream().write(header, 0, header.length);

			int read = 0;
			int bufferSize = 5 * 1024;
			byte data_buffer[] = new byte[bufferSize];

			// download data from server
			while (this.running && !socket.isClosed() && !socket.isOutputShutdown()) {
				// Copies until upstream end of stream, stop(), or the client socket closing; each
				// chunk goes to the client first and then to the cache.
				read = data.read(data_buffer, 0, data_buffer.length);
				if (read == -1)
					break;

				// write data to client
				socket.getOutputStream().write(data_buffer, 0, read);
				if (cacheWriter != null) {
					try {
						cacheWriter.write(data_buffer, 0, read);
						// Only bytes written to the cache without error are counted, so a failed
						// cache write leaves length short of contentLength and the file is not
						// renamed.
						length += read;
					} catch (Exception e) {
						// ignore cache write errors
					}
				}
			}
			Logger.debug(tag, "download " + uri + " finish.");
		} catch (Exception e) {
			// Covers failures both while reading upstream and while writing to the client.
			Logger.logException(tag, e.getMessage(), e);

			if (e instanceof SocketException) {
				// Only this specific message sets the flag; other socket errors are only logged.
				if (e.getMessage().indexOf("Connection reset by peer") >= 0) {
					setConnectionReset(true);
					Logger.debug(tag, "setConnectionReset=true");
				}
			}
			Logger.error(tag, "download " + uri + " abort.");
		} finally {
			if (data != null)
				data.close();

			if (cacheWriter != null) {
				try {
					cacheWriter.close();
					// Keeps the download only when more than 1024 bytes arrived and the count
					// matches Content-Length. For example, 200000 of 200000 bytes is renamed,
					// while 150000 of 200000 leaves cache.dat in place for openCacheFile() to
					// delete on the next request.
					if (length > 1024 && length == contentLength) {
						String target_name = FileUtil.getFileName(uri);
						File cache = new File(getCacheDir() + target_name);
						// Refuses names that would move the file out of the cache directory, such
						// as one containing "../".
						if (isInCacheDir(cache)) {
							// An older copy under the same name is replaced.
							if (cache.exists())
								cache.delete();

							(new File(getCacheDir() + "cache.dat")).renameTo(cache);
							Logger.debug(tag, "rename cache to:" + target_name);
						} else {
							Logger.error(tag, "rename cache error: invalid file name " + target_name);
						}
					}
				} catch (Exception e) {
					Logger.error(tag, "rename cache error:" + e.getMessage());
				}
			}

			// The client socket is closed after each transfer that reaches this point, whether it
			// succeeded or not.
			if (!socket.isClosed())
				socket.close();
		}
	}

	/**
	 * Compares canonical parent directories, so ".." and symbolic links are resolved first. With
	 * cache dir "/data/c/", "a.mp3" has parent "/data/c" and passes, while "../a.mp3" resolves to
	 * parent "/data" and fails.
	 */
	private boolean isInCacheDir(File file) throws IOException {
		File base = new File(getCacheDir() + "cache.dat").getCanonicalFile()
				.getParentFile();
		File parent = file.getCanonicalFile().getParentFile();
		return base != null && base.equals(parent);
	}

	/**
	 * Writes a fixed 404 with an empty body; the caller closes the socket.
	 */
	private void send404(Socket socket) throws IOException {
		// write 404 header
		StringBuilder headerText = new StringBuilder();
		headerText.append("HTTP/1.1 404 Not Found\r\n").append(
				"Content-Length: 0\r\n");
		headerText.append("\r\n");

		byte[] header = headerText.toString().getBytes();
		socket.getOutputStream().write(header, 0, header.length);
	}

	private FileOutputStream openCacheFile(String uri, long contentLength) {

		// Alternates when a previous cache.dat is left over: the request that finds it deletes it
		// and gets null, and the next request creates a fresh file.
		FileOutputStream cacheWriter = null;

		// check if need to open cache file
		if (getCacheEnabled()) {
			if (this.getCacheDir() != null) {
				// create a file to write stream to
				try {
					String targetFileName = "cache.dat";
					File cacheFile = new File(this.getCacheDir() + targetFileName);
					if (!cacheFile.exists()) {
						cacheFile.createNewFile();
						Logger.debug(tag, "create new cache file " + targetFileName
								+ " at " + getCacheDir());
						cacheWriter = new FileOutputStream(cacheFile);
					} else {
						// clear old cache
						cacheFile.delete();
					}
				} catch (IOException e) {
					AppHelper.logException(e);
					cacheWriter = null;
				}
			}
		}

		return cacheWriter;
	}

}
