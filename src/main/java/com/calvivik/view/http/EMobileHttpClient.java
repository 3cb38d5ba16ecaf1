package com.calvivik.view.http;

import android.content.Context;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.util.Constants;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application's one HTTP client. Every request shares one cookie store, so the session the
 * server sets at login goes along with later requests (and is handed to WebViews from here).
 * Replies are returned as the server sent them: an error reply ({"error":..,"errorno":..}) is
 * a normal JSON object that EMobileHttpClientData and the screens read.
 */
@SuppressWarnings("deprecation")
public class EMobileHttpClient {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** The shared client; its cookie store holds the session. */
	public static EMobileHttpClient httpClient;

	private final CookieStore cookieStore = new BasicCookieStore();

	private final CloseableHttpClient client;

	public EMobileHttpClient() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(30000)
				.setSocketTimeout(60000).setConnectionRequestTimeout(30000).build();
		// The connection manager gets its own https factory: httpclient's SSLConnectionSocketFactory
		// can't load beside the older org.apache.http classes that Android itself carries.
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new HttpsSocketFactory()).build());
		manager.setMaxTotal(20);
		manager.setDefaultMaxPerRoute(10);
		client = HttpClients.custom().setDefaultRequestConfig(config)
				.setDefaultCookieStore(cookieStore).setConnectionManager(manager).build();
	}

	/**
	 * TLS over the platform's socket factory, checking the host name as HttpsURLConnection does.
	 */
	private static class HttpsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			sock.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Host name '" + target + "' does not match the certificate");
			}
			return ssl;
		}
	}

	public static synchronized EMobileHttpClient getInstance(Context context) {
		if (httpClient == null) {
			httpClient = new EMobileHttpClient();
		}
		return httpClient;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	/**
	 * Tells the server, in the background, that the current session ends. The cookie stays: the
	 * next login replaces it, and clearing it here could race with that login.
	 */
	public static void sendLogOut() {
		final EMobileHttpClient client = httpClient != null ? httpClient : EMobileApplication.mClient;
		final String url = Constants.serverAdd;
		final String sessionKey = Constants.sessionKey;
		if (client == null || url == null || url.length() == 0 || sessionKey == null || sessionKey.length() == 0) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// Named by its key alone, so that a session a new login made meanwhile stays.
					client.execute(client.buildPost(url, new BasicNameValuePair("method", "logout"),
							new BasicNameValuePair("sessionkey", sessionKey)), noSession());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** The callers append the user's text to URLs as typed: characters a URI can't hold are percent-encoded. */
	private static String escape(String url) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes = url.getBytes(UTF8);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if (b <= 0x20 || b >= 0x7f || "\"<>\\^`{|}".indexOf(b) >= 0) {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	private byte[] execute(HttpUriRequest request, HttpClientContext context) throws IOException {
		HttpResponse response = context == null ? client.execute(request) : client.execute(request, context);
		try {
			HttpEntity entity = response.getEntity();
			byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			int status = response.getStatusLine().getStatusCode();
			if (status >= 400 && (body.length == 0 || body[0] != '{')) {
				throw new IOException("HTTP " + status + " " + request.getURI());
			}
			return body;
		} finally {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}

	private HttpPost buildPost(String url, NameValuePair... params) {
		HttpPost post = new HttpPost(escape(url));
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (params != null) {
			for (NameValuePair p : params) {
				// Callers leave optional parameters null.
				if (p != null) {
					list.add(p);
				}
			}
		}
		post.setEntity(new UrlEncodedFormEntity(list, UTF8));
		return post;
	}

	private String postAndGetString(String url, NameValuePair... params) throws IOException {
		return new String(execute(buildPost(url, params), null), UTF8);
	}

	public JSONObject postAndGetJson(String url, NameValuePair... params) throws Exception {
		return new JSONObject(postAndGetString(url, params));
	}

	public JSONObject postAndGetJsonForUploadPhoto(String url, NameValuePair... params) throws Exception {
		return postAndGetJson(url, params);
	}

	public JSONArray postAndGetJsonArray(String url, NameValuePair... params) throws Exception {
		return new JSONArray(postAndGetString(url, params));
	}

	public InputStream postAndGetInputStream(String url, NameValuePair... params) throws Exception {
		return new ByteArrayInputStream(execute(buildPost(url, params), null));
	}

	/**
	 * The reply as plain Java values: objects become maps, arrays lists, and every other value
	 * its text.
	 */
	public Map<String, Object> post2(String url, NameValuePair... params) throws Exception {
		return toMap(postAndGetJson(url, params));
	}

	private static Map<String, Object> toMap(JSONObject object) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}

	private static Object toValue(Object value) throws Exception {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		return String.valueOf(value);
	}

	public String get(String url) throws Exception {
		return new String(execute(new HttpGet(escape(url)), null), UTF8);
	}

	public String getStringData(String url) throws Exception {
		return get(url);
	}

	public JSONObject getAndGetJson(String url) throws Exception {
		return new JSONObject(get(url));
	}

	/**
	 * A request that carries no session cookie; the url itself says who asks, when it must.
	 */
	public JSONObject getAndGetJsonWithNoSession(String url) throws Exception {
		return new JSONObject(new String(execute(new HttpGet(escape(url)), noSession()), UTF8));
	}

	private static HttpClientContext noSession() {
		HttpClientContext context = HttpClientContext.create();
		context.setCookieStore(new BasicCookieStore());
		return context;
	}

	public JSONArray getAndGetJsonArray(String url) throws Exception {
		return new JSONArray(get(url));
	}

	/**
	 * The reply's entity, already read into memory, or null when the reply has none.
	 */
	public HttpEntity getHttpEntity(String url) throws Exception {
		HttpResponse response = client.execute(new HttpGet(escape(url)));
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return null;
		}
		org.apache.http.entity.ByteArrayEntity copy = new org.apache.http.entity.ByteArrayEntity(
				EntityUtils.toByteArray(entity));
		copy.setContentType(entity.getContentType());
		copy.setContentEncoding(entity.getContentEncoding());
		return copy;
	}

	/**
	 * Saves the reply to filePath. Returns filePath, or null when the server sent nothing.
	 */
	public String DownloadMedia(String url, String filePath) throws IOException {
		byte[] body = execute(new HttpGet(escape(url)), null);
		if (body.length == 0) {
			return null;
		}
		FileOutputStream fos = new FileOutputStream(filePath);
		try {
			fos.write(body);
		} finally {
			fos.close();
		}
		return filePath;
	}

	/**
	 * Sends params as text parts and the file (when given) as part "uploadFile".
	 */
	public JSONObject uploadMediaFile(String url, Map<String, String> params, File file) throws Exception {
		MultipartEntity entity = new MultipartEntity();
		if (file != null) {
			entity.addPart("uploadFile", new FileBody(file));
		}
		return uploadMediaFiles(url, params, entity);
	}

	/**
	 * Sends the caller's multipart entity (its file parts already added) with params as text
	 * parts.
	 */
	public JSONObject uploadMediaFiles(String url, Map<String, String> params, MultipartEntity entity) throws Exception {
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				entity.addPart(e.getKey(), new StringBody(e.getValue() == null ? "" : e.getValue(), UTF8));
			}
		}
		HttpPost post = new HttpPost(escape(url));
		post.setEntity(entity);
		return new JSONObject(new String(execute(post, null), UTF8));
	}
}
