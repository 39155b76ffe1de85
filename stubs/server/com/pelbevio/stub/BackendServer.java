// Stand-in for the app's backend server (not available here): a small HTTP server on 127.0.0.1
// that keeps its data in memory, seeded from stubs/data.json, and answers the /api/... calls the
// app makes from that data and from what was posted. Each group of calls is registered by its *Api class.
package com.pelbevio.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class BackendServer {

	public interface Api {
		JSONObject handle(Request r) throws Exception;
	}

	public interface Page {
		byte[] handle(Request r) throws Exception;
	}

	public static class Request {
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();

		Request(String path) {
			this.path = path;
		}

		public String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public int i(String name, int def) {
			try {
				return Integer.parseInt(p(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	private static BackendServer instance;

	public final Map<String, Api> apis = new HashMap<String, Api>();
	/** GET pages and images, by the first path segments ("house/icon", "announce/view", ...). */
	public final Map<String, Page> pages = new HashMap<String, Page>();
	/** Uploaded images by their key. */
	public final Map<String, byte[]> images = new HashMap<String, byte[]>();
	public final JSONObject data;
	private final byte[] placeholder;

	/**
	 * Starts the server once per JVM, on port 80 or the port in the system property stub.port, and with
	 * TLS on 443 (stub.tlsport) when the system property stub.keystore names a key store (password changeit).
	 */
	public static synchronized BackendServer start() throws Exception {
		if (instance == null) {
			BackendServer server = new BackendServer();
			server.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 80)), 50));
			String keystore = System.getProperty("stub.keystore");
			if (keystore != null) {
				char[] password = "changeit".toCharArray();
				java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
				ks.load(new java.io.FileInputStream(keystore), password);
				javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
				kmf.init(ks, password);
				javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.tlsport", 443)), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				server.listen(https);
			}
			// as on Android, URL.getContent() of an image is its stream (the JDK would decode it with AWT)
			java.net.URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new java.net.ContentHandler() {
				@Override
				public Object getContent(java.net.URLConnection c) throws IOException {
					return c.getInputStream();
				}
			} : null);
			instance = server;
		}
		return instance;
	}

	public BackendServer() throws IOException {
		File dir = stubsDir();
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		placeholder = Files.readAllBytes(new File(dir, "placeholder.png").toPath());
		UserApi.register(this);
		HouseApi.register(this);
		AnnounceApi.register(this);
		ChatApi.register(this);
		ClientApi.register(this);
	}

	static File stubsDir() {
		File dir = new File("stubs");
		return dir.isDirectory() ? dir : new File(System.getProperty("user.dir"), "stubs");
	}

	private void listen(HttpServer http) {
		http.createContext("/", this::serve);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
		Request r = new Request(path);
		readParams(r, ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			readMultipart(r, body, type.substring(type.indexOf("boundary=") + 9));
		} else if (body.length > 0) {
			readParams(r, new String(body, StandardCharsets.UTF_8));
		}
		byte[] out;
		String contentType = "application/json; charset=utf-8";
		try {
			if (path.startsWith("api/")) {
				Api api = apis.get(path.substring(4));
				out = (api == null ? fail(404, "no such call: " + path) : api.handle(r)).toString().getBytes(StandardCharsets.UTF_8);
			} else {
				Page page = null;
				for (String[] parts = path.split("/"); page == null && parts.length > 0; parts = java.util.Arrays.copyOf(parts, parts.length - 1)) {
					page = pages.get(String.join("/", parts));
				}
				out = page == null ? null : page.handle(r);
				if (out == null) {
					out = placeholder;
				}
				contentType = out.length > 3 && out[1] == 'P' && out[2] == 'N' ? "image/png"
						: out.length > 2 && (out[0] & 0xff) == 0xff && (out[1] & 0xff) == 0xd8 ? "image/jpeg" : "text/html; charset=utf-8";
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = fail(500, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** An uploaded image by key, or null so that the placeholder is served. */
	public byte[] image(String key) {
		return images.get(key);
	}

	// ---- replies ----

	public static JSONObject ok(Object data) throws Exception {
		JSONObject o = new JSONObject();
		o.put("code", 0);
		o.put("message", "OK");
		o.put("msg", "OK");
		o.put("data", data == null ? new JSONObject() : data);
		return o;
	}

	public static JSONObject fail(int code, String message) {
		try {
			JSONObject o = new JSONObject();
			o.put("code", code);
			o.put("message", message);
			o.put("msg", message);
			o.put("data", new JSONObject());
			return o;
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** data {"list": page of the items, "count": all items} for page (1..) of size. */
	public static JSONObject page(JSONArray items, int page, int size) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = (Math.max(page, 1) - 1) * size; i < items.length() && list.length() < size; i++) {
			list.put(items.get(i));
		}
		JSONObject d = new JSONObject();
		d.put("list", list);
		d.put("count", items.length());
		return d;
	}

	/** The first object of the named data array whose key has the value, or null. */
	public JSONObject find(String array, String key, String value) throws Exception {
		JSONArray a = data.getJSONArray(array);
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).optString(key).equals(value)) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	// ---- request parsing ----

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	private static void readParams(Request r, String query) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				r.params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void readMultipart(Request r, byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary.replace("\"", ""))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) {
				continue;
			}
			String key = part.substring(name + 6, part.indexOf('"', name + 6));
			byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, head).contains("filename=")) {
				r.files.put(key, value);
			} else {
				r.params.put(key, new String(value, StandardCharsets.UTF_8));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("backend stand-in listening on 127.0.0.1:" + Integer.getInteger("stub.port", 80));
	}
}
