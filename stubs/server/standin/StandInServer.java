/*
 * Stand-in for the servers the app and the weibo stand-ins talk to: one JDK HTTP server on port
 * 80 that tells the sites apart by their host name, and one on port 8080 for the reports
 * (stubs/hosts maps every name to 127.0.0.1). It answers from the data it is given and records
 * what it receives, so that a run can read it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StandInServer {

	private static StandInServer sInstance;

	// 升级检查: the latest version, its apk and size; force makes it a forced upgrade (2)
	public volatile String latestVersion = "1.0.0";
	public volatile String latestApkUrl = "http://downloads.example/union.apk";
	public volatile long latestSize = 0;
	public volatile boolean force = false;
	// pushed messages, each { name, intro, detail_url }
	public final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());
	// the APK list (league/list.js): id -> url
	public final Map<String, String> apks = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	// files on downloads.example by path
	public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	// paths that answer 500, to try the error paths
	public final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
	// how long a report is held before its answer
	public volatile int reportDelayMillis = 0;

	// what was received
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<String> sinaPosts = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> tencentPosts = Collections.synchronizedList(new ArrayList<String>());
	// tokens that the weibo token services gave and that have not expired
	public final Set<String> sinaTokens = Collections.synchronizedSet(new HashSet<String>());
	public final Set<String> tencentTokens = Collections.synchronizedSet(new HashSet<String>());
	private int mReportsRunning;
	public volatile int maxReportsRunning;

	public static synchronized StandInServer start() throws IOException {
		if (sInstance == null) {
			StandInServer server = new StandInServer();
			server.listen(80);
			server.listen(8080);
			sInstance = server;
		}
		return sInstance;
	}

	private void listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, e.toString());
				}
			}
		});
		server.start();
	}

	/** Forgets the data and the records of an earlier run. */
	public synchronized void reset() {
		latestVersion = "1.0.0";
		latestApkUrl = "http://downloads.example/union.apk";
		latestSize = 0;
		force = false;
		reportDelayMillis = 0;
		maxReportsRunning = 0;
		for (java.util.Collection<?> c : new java.util.Collection<?>[] { messages, apks.keySet(),
				files.keySet(), failing, requests, feedback, reports, sinaPosts, tencentPosts,
				sinaTokens, tencentTokens }) {
			c.clear();
		}
	}

	private void answer(HttpExchange exchange) throws Exception {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String body = read(exchange.getRequestBody());
		requests.add(host + exchange.getRequestURI());
		if (failing.contains(path)) {
			send(exchange, 500, "failing");
		} else if (exchange.getLocalAddress().getPort() == 8080) {
			report(exchange, query);
		} else if (path.equals("/checkApkUpdate")) {
			checkUpdate(exchange, query);
		} else if (path.equals("/getMessage")) {
			JSONArray list = new JSONArray();
			synchronized (messages) {
				for (String[] m : messages) {
					list.put(new JSONObject().put("name", m[0]).put("intro", m[1]).put("detail_url", m[2]));
				}
			}
			send(exchange, 200, new JSONObject().put("time", System.currentTimeMillis() / 1000)
					.put("auto", 0).put("message", list).toString());
		} else if (path.equals("/league/list.js")) {
			JSONArray list = new JSONArray();
			synchronized (apks) {
				for (Map.Entry<String, String> apk : apks.entrySet()) {
					list.put(new JSONObject().put("id", apk.getKey()).put("url", apk.getValue()));
				}
			}
			send(exchange, 200, new JSONObject().put("data", list).toString());
		} else if (path.equals("/feedback")) {
			feedback.add(body);
			send(exchange, 200, "{\"result\":0}");
		} else if (path.equals("/oauth2/access_token")) {
			token(exchange, host, parse(body));
		} else if (host.equals("api.weibo.example") && path.equals("/2/statuses/upload.xml")) {
			sinaPost(exchange, parse(body));
		} else if (host.equals("open.t.example") && path.startsWith("/api/t/add")) {
			tencentPost(exchange, parse(body));
		} else if (host.equals("downloads.example") && files.containsKey(path)) {
			send(exchange, 200, files.get(path));
		} else {
			send(exchange, 404, "not found");
		}
	}

	private void report(HttpExchange exchange, Map<String, String> query) throws Exception {
		synchronized (this) {
			mReportsRunning++;
			maxReportsRunning = Math.max(maxReportsRunning, mReportsRunning);
		}
		reports.add(query);
		Thread.sleep(reportDelayMillis);
		synchronized (this) {
			mReportsRunning--;
		}
		send(exchange, 200, "");
	}

	// upgrade 0 when the version asked about is the latest or newer, else 1 (2 when forced)
	private void checkUpdate(HttpExchange exchange, Map<String, String> query) throws Exception {
		int upgrade = compareVersions(query.get("version"), latestVersion) < 0 ? (force ? 2 : 1) : 0;
		send(exchange, 200, new JSONObject().put("upgrade", upgrade).put("apk_url", latestApkUrl)
				.put("server_time", System.currentTimeMillis() / 1000)
				.put("version", latestVersion).put("size", latestSize).toString());
	}

	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int na = i < pa.length ? Integer.parseInt(pa[i]) : 0;
			int nb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (na != nb) {
				return na < nb ? -1 : 1;
			}
		}
		return 0;
	}

	private void token(HttpExchange exchange, String host, Map<String, String> form) throws Exception {
		String clientId = form.get("client_id");
		// Only that client_id is non-empty and client_secret is present is checked. Any secret and
		// any grant type get a token, whereas a real token service checks them against the
		// registered app.
		if (clientId == null || clientId.length() == 0 || form.get("client_secret") == null) {
			send(exchange, 400, new JSONObject().put("error", "invalid_client").put("error_code", 21323).toString());
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		(host.equals("open.t.example") ? tencentTokens : sinaTokens).add(token);
		// The token stays valid until reset clears the set. Here expires_in is only reported,
		// whereas a real token stops working after that many seconds.
		send(exchange, 200, new JSONObject().put("access_token", token).put("expires_in", "604800")
				.put("openid", clientId + token.substring(0, 8)).toString());
	}

	// errors as the Sina API gives them: 21327 expired token, 20019 repeated content
	private void sinaPost(HttpExchange exchange, Map<String, String> form) throws Exception {
		String status = form.get("status");
		if (!sinaTokens.contains(form.get("access_token"))) {
			send(exchange, 400, new JSONObject().put("error", "expired_token").put("error_code", 21327).toString());
		} else if (sinaPosts.contains(status)) {
			send(exchange, 400, new JSONObject().put("error", "repeated weibo text").put("error_code", 20019).toString());
		} else {
			sinaPosts.add(status);
			send(exchange, 200, new JSONObject().put("id", sinaPosts.size()).put("text", status).toString());
		}
	}

	// errcode as the Tencent API gives it: 0 posted, 37 expired token, 13 repeated content
	private void tencentPost(HttpExchange exchange, Map<String, String> form) throws Exception {
		String content = form.get("content");
		int errcode;
		if (!tencentTokens.contains(form.get("access_token"))) {
			errcode = 37;
		} else if (tencentPosts.contains(content)) {
			errcode = 13;
		} else {
			tencentPosts.add(content);
			errcode = 0;
		}
		send(exchange, 200, new JSONObject().put("ret", errcode == 0 ? 0 : 4).put("errcode", errcode)
				.put("msg", errcode == 0 ? "ok" : "error").toString());
	}

	static Map<String, String> parse(String form) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		send(exchange, code, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
