/*
 * Sends requests to the story service and fetches URLs, reporting every outcome through a
 * ResponseListener callback on the calling thread instead of a return value. postRequest
 * form-encodes the StoryRequest action and its numbered arguments, strips markup from the reply
 * and lets the listener parse it. getRequest passes a GET body through unchanged, and
 * downloadStream feeds bytes to onProgress and then checks the count against the declared length.
 * Each call builds its own client or connection with 30-second connect and read timeouts, so calls
 * share no connection state.
 */
package valmefen.storybaby.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import valmefen.storybaby.util.AppHelper;

public class HttpApi {
	private String encoding = "utf-8";
	private String host;

	public HttpApi() {
	}

	public HttpApi(String host) {
		this.host = host;
	}

	public void postRequest(StoryRequest req, ResponseListener listener) {
		HttpClient client = null;
		HttpPost post = new HttpPost("http://" + host + "/Service/StoryHandler.ashx");
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("ClientOS", req.clientOs));
		paramList.add(new BasicNameValuePair("Action", req.action));
		System.out.print("Request(" + Thread.currentThread().getId()
				+ "):do?Action=" + req.action);
		// ArgLen tells the server how many ArgN fields follow, numbered from 1: two args send Arg1
		// and Arg2. Each value comes from toString(), so a null argument throws
		// NullPointerException before anything is sent.
		paramList.add(new BasicNameValuePair("ArgLen", String.valueOf(req.args
				.size())));
		for (int i = 0; i < req.args.size(); i++) {
			paramList.add(new BasicNameValuePair("Arg" + (i + 1), req.getArg(i)
					.toString()));
			System.out.print("&Arg" + (i + 1) + "=" + req.getArg(i).toString());
		}
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		client = new DefaultHttpClient(httpParameters);
		try {
			post.setEntity(new UrlEncodedFormEntity(paramList, encoding));
			HttpResponse response = client.execute(post);
			// Only status 200 counts as success; any other status reaches onError as a
			// ServerException carrying the code.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The greedy regex removes a tag run and the whitespace around it, within one
				// line. For example, "<a>{}<b>" collapses to "" because .* spans from the first <
				// to the last >.
				String resultStr = EntityUtils.toString(response.getEntity(),
						encoding).replaceAll("\\s*<.*>\\s*", "");
				System.out.println("Response(" + Thread.currentThread().getId()
						+ "):" + resultStr);
				listener.onRawResponse(this, req, resultStr);
			} else {
				listener.onError(this, req, new ServerException(
						"Server error code:"
								+ response.getStatusLine().getStatusCode()));
			}
		} catch (UnsupportedEncodingException e) {
			AppHelper.logException(e);
			listener.onError(this, req, e);
		} catch (ClientProtocolException e) {
			AppHelper.logException(e);
			listener.onError(this, req, e);
		} catch (IOException e) {
			AppHelper.logException(e);
			listener.onError(this, req, e);
		} finally {
			// This runs even if a listener callback threw, releasing the client's connections.
			client.getConnectionManager().shutdown();
		}
	}

	public void getRequest(String url, ResponseListener listener) {
		HttpClient client = null;
		HttpGet get = new HttpGet(url);
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		client = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resultStr = EntityUtils.toString(response.getEntity(),
						encoding);
				// No StoryRequest exists for a plain GET, so listeners receive null as the
				// request.
				listener.onRawResponse(this, null, resultStr);
			} else {
				listener.onError(this, null, new ServerException(
						"Server error code:"
								+ response.getStatusLine().getStatusCode()));
			}
		} catch (UnsupportedEncodingException e) {
			AppHelper.logException(e);
			listener.onError(this, null, e);
		} catch (ClientProtocolException e) {
			AppHelper.logException(e);
			listener.onError(this, null, e);
		} catch (IOException e) {
			AppHelper.logException(e);
			listener.onError(this, null, e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public void downloadStream(String url, ResponseListener listener) {
		InputStream inStream = null;
		URLConnection conn = null;
		try {
			// 1. 解析URL网址
			URL newURL = null;
			newURL = new URL(url);
			// 2. 使用URL连接网址,并获得返回流
			// 注意设置超时时间
			conn = newURL.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.connect();
			inStream = conn.getInputStream();
			// 3. 读取流并回报下载进度
			int size = conn.getContentLength();
			byte[] data = new byte[8192];
			int got = 0;
			int packageCount = 0;
			int readBytes = 0;
			// read returns -1 at end of stream; a read of 0 bytes is skipped, so onProgress only
			// ever sees real data.
			while ((readBytes = inStream.read(data)) >= 0) {
				// 已取消时关闭流并直接返回，不再回报结果
				if (listener.cancelled)
				{
					inStream.close();
					// onStart clears the cancelled flag so the listener can be reused. No result
					// or error callback fires for a cancelled download.
					listener.onStart(this, null);
					return;
				}
				if (readBytes != 0) {
					got += readBytes;
					packageCount++;
					// data is reused by the next read, so the listener must consume the first
					// readBytes bytes before it returns. An IOException it throws ends the
					// download through onError.
					listener.onProgress(this, size, packageCount, got, data,
							readBytes);
				}

			}
			// getContentLength gives -1 when unknown, so any download then passes and onResult
			// receives -1. If fewer bytes than the declared length arrive, onError is told.
			if (got >= size) {
				listener.onResult(this, null, size);
			} else {
				listener.onError(this, null, new IOException("Received " + got + " of " + size + " bytes"));
			}
		} catch (MalformedURLException e) {
			AppHelper.logException(e);
			listener.onError(this, null, e);
		} catch (IOException e) {
			AppHelper.logException(e);
			listener.onError(this, null, e);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException ex) {
					AppHelper.logException(ex);
				}
			}
		}
	}
}
