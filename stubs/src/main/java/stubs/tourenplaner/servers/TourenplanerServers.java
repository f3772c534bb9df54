/*
 * Reads the arguments in groups: the first word of a group chooses a factory, the group's length
 * (three, four or five words) moves the index on, and each server is started before the next group
 * is read. The factories bind to the loopback address (lists builds an HttpsServer from a PKCS12
 * key store) and register handlers that answer through send for UTF-8 text or sendFile for files
 * with Last-Modified, 304 and HEAD support. The accounts file and the lists JSON are read again on
 * every request, so edits to them apply without a restart. Each portal server has its own session
 * map and upload counter, and the counter numbers the upload directories from 1.
 */
package stubs.tourenplaner.servers;

// Stand-ins for the servers the tour planner (003_tourenplaner) talks to, each a small local HTTP(S)
// server on 127.0.0.1 (JDK com.sun.net.httpserver):
//   update <port> <datadir> <feedbacklog>   data-update server: /data/tp/6/<file> from <datadir> (version.xml
//                                           and the *.gz files written by the planner's CREATESER job);
//                                           /TPServer/Feedback? and /TPServer/Statistics? append
//                                           "<yyyy-MM-dd HH-mm-ss>TAB<query>" to <feedbacklog> and answer OK
//   portal <port> <accounts> <uploaddir>    login and tour upload portal: POST /tourenplaner/login (form user,
//                                           password checked against the properties file <accounts>) answers
//                                           {"userId","name"} and a session cookie, else 401; a multipart POST
//                                           to any other path stores its parts under <uploaddir>/<n>/ and
//                                           answers 302 to /uploads/<n>/, which lists the stored files
//   lists <port> <keystore.p12> <pw> <json> lists service (HTTPS, Basic auth as configured in the client):
//                                           /api/v1/qdlistsandmissions?mid=, /api/v1/qdpaesse?mid=&lid=,
//                                           /api/v1/qdbefahrungen?mid= answered from <json>:
//                                           {"lists":[{"name","id","group","passes":[ids]}],"climbed":{"<mid>":[ids]}}
//   tiles <port> <dir>                      tile server: /tiles/<z>/<x>/<y>.png from the GMTileGenerator output
//                                           <dir>/map/zoom<z>/x<x>y<y>.png (and /sattiles/... from <dir>/sat/...)
//   files <port> <dir>                      static files below <dir> (BRouter segment and profile downloads)
// Several servers are started by giving several groups, e.g. "update 8080 data fb.log files 8081 brouter".

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TourenplanerServers {

	public static void main(String[] args) throws Exception {
		int i = 0;
		while (i < args.length) {
			String kind = args[i];
			int port = Integer.parseInt(args[i + 1]);
			HttpServer server;
			switch (kind) {
			case "update":
				server = update(port, new File(args[i + 2]), new File(args[i + 3]));
				i += 4;
				break;
			case "portal":
				server = portal(port, new File(args[i + 2]), new File(args[i + 3]));
				i += 4;
				break;
			case "lists":
				server = lists(port, new File(args[i + 2]), args[i + 3].toCharArray(), new File(args[i + 4]));
				i += 5;
				break;
			case "tiles":
				server = tiles(port, new File(args[i + 2]));
				i += 3;
				break;
			case "files":
				server = files(port, new File(args[i + 2]));
				i += 3;
				break;
			default:
				throw new IllegalArgumentException("unknown server: " + kind);
			}
			server.start();
			System.out.println(kind + " server on 127.0.0.1:" + server.getAddress().getPort());
		}
	}

	private static HttpServer create(int port) throws IOException {
		return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
	}

	/** data-update server */
	public static HttpServer update(int port, File dataDir, File feedbackLog) throws IOException {
		HttpServer server = create(port);
		server.createContext("/data/tp/6/", ex -> sendFile(ex, new File(dataDir, ex.getRequestURI().getPath().substring("/data/tp/6/".length()))));
		server.createContext("/TPServer/", ex -> {
			String query = ex.getRequestURI().getRawQuery();
			if (query == null || !ex.getRequestURI().getPath().matches("/TPServer/(Feedback|Statistics)")) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			synchronized (TourenplanerServers.class) {
				try (Writer out = new java.io.OutputStreamWriter(new FileOutputStream(feedbackLog, true), StandardCharsets.UTF_8)) {
					out.write(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + "\t" + query + "\n");
				}
			}
			send(ex, 200, "text/plain", "OK\n");
		});
		return server;
	}

	/** login and upload portal */
	public static HttpServer portal(int port, File accountsFile, File uploadDir) throws IOException {
		HttpServer server = create(port);
		Map<String, String> sessions = new HashMap<>();
		AtomicInteger uploads = new AtomicInteger(0);
		server.createContext("/tourenplaner/login", ex -> {
			Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Properties accounts = new Properties();
			try (InputStream in = new FileInputStream(accountsFile)) {
				accounts.load(in);
			}
			String user = form.get("user");
			String password = user == null ? null : accounts.getProperty(user);
			if (password == null || !password.equals(form.get("password"))) {
				send(ex, 401, "application/json", "{\"error\":\"login rejected\"}");
				return;
			}
			List<String> names = new ArrayList<>(accounts.stringPropertyNames());
			java.util.Collections.sort(names);
			String session = UUID.randomUUID().toString();
			synchronized (sessions) {
				sessions.put(session, user);
			}
			ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
			JsonObject json = new JsonObject();
			json.addProperty("userId", names.indexOf(user) + 1);
			json.addProperty("name", user);
			send(ex, 200, "application/json", json.toString());
		});
		server.createContext("/uploads/", ex -> {
			File dir = new File(uploadDir, ex.getRequestURI().getPath().substring("/uploads/".length()));
			String[] names = dir.isDirectory() ? dir.list() : null;
			if (names == null) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			java.util.Arrays.sort(names);
			send(ex, 200, "text/plain", String.join("\n", names) + "\n");
		});
		server.createContext("/", ex -> {
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			if (!"POST".equals(ex.getRequestMethod()) || contentType == null || !contentType.startsWith("multipart/form-data")) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
			if (!m.find()) {
				send(ex, 400, "text/plain", "no boundary");
				return;
			}
			int n = uploads.incrementAndGet();
			File dir = new File(uploadDir, Integer.toString(n));
			dir.mkdirs();
			int parts = storeMultipart(ex.getRequestBody().readAllBytes(), m.group(1), dir);
			if (parts == 0) {
				send(ex, 400, "text/plain", "no parts");
				return;
			}
			ex.getResponseHeaders().add("Location", "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/uploads/" + n + "/");
			send(ex, 302, "text/plain", "stored " + parts + " parts");
		});
		return server;
	}

	/** writes every part with a file name into dir, the others as &lt;name&gt;.txt; returns the count */
	static int storeMultipart(byte[] body, String boundary, File dir) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int count = 0;
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			String file = filename.find() ? filename.group(1) : (name.find() ? name.group(1) + ".txt" : "part" + count + ".txt");
			file = new File(file).getName();
			try (OutputStream out = new FileOutputStream(new File(dir, file))) {
				out.write(body, headerEnd + 4, next - 2 - (headerEnd + 4));
			}
			count++;
			pos = next;
		}
		return count;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** lists service (HTTPS) */
	public static HttpsServer lists(int port, File keystore, char[] password, File dataFile) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/v1/", ex -> {
			if (ex.getRequestHeaders().getFirst("Authorization") == null
					|| !ex.getRequestHeaders().getFirst("Authorization").startsWith("Basic ")) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"lists\"");
				send(ex, 401, "text/plain", "authorization required");
				return;
			}
			JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			String what = ex.getRequestURI().getPath().substring("/api/v1/".length());
			JsonArray rc = new JsonArray();
			if ("qdlistsandmissions".equals(what)) {
				for (JsonElement list : data.getAsJsonArray("lists")) {
					JsonObject entry = new JsonObject();
					entry.add("name", list.getAsJsonObject().get("name"));
					entry.add("id", list.getAsJsonObject().get("id"));
					entry.add("group", list.getAsJsonObject().get("group"));
					rc.add(entry);
				}
			} else if ("qdpaesse".equals(what)) {
				for (JsonElement list : data.getAsJsonArray("lists")) {
					if (list.getAsJsonObject().get("id").getAsString().equals(query.get("lid"))) {
						rc = list.getAsJsonObject().getAsJsonArray("passes");
					}
				}
			} else if ("qdbefahrungen".equals(what)) {
				JsonObject climbed = data.getAsJsonObject("climbed");
				String mid = query.get("mid");
				if (mid != null && climbed.has(mid)) {
					rc = climbed.getAsJsonArray(mid);
				}
			} else {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			send(ex, 200, "application/json", rc.toString());
		});
		return server;
	}

	/** tile server over the GMTileGenerator output */
	public static HttpServer tiles(int port, File dir) throws IOException {
		HttpServer server = create(port);
		Pattern tile = Pattern.compile("/(tiles|sattiles)/(\\d+)/(\\d+)/(\\d+)\\.png");
		server.createContext("/", ex -> {
			Matcher m = tile.matcher(ex.getRequestURI().getPath());
			if (!m.matches()) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			String flavour = "tiles".equals(m.group(1)) ? "map" : "sat";
			sendFile(ex, new File(dir, flavour + "/zoom" + m.group(2) + "/x" + m.group(3) + "y" + m.group(4) + ".png"));
		});
		return server;
	}

	/** static files (BRouter segments and profiles) */
	public static HttpServer files(int port, File dir) throws IOException {
		HttpServer server = create(port);
		server.createContext("/", ex -> sendFile(ex, new File(dir, ex.getRequestURI().getPath())));
		return server;
	}

	/** answers GET and HEAD with the file (Last-Modified, Content-Length), 304 for If-Modified-Since, 404 */
	static void sendFile(HttpExchange ex, File file) throws IOException {
		if (ex.getRequestURI().getPath().contains("..") || !file.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		long modified = file.lastModified() / 1000 * 1000;
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		try {
			if (since != null && http.parse(since).getTime() >= modified) {
				ex.sendResponseHeaders(304, -1);
				ex.close();
				return;
			}
		} catch (java.text.ParseException e) {
			// ignore a malformed date
		}
		ex.getResponseHeaders().add("Last-Modified", http.format(new Date(modified)));
		ex.getResponseHeaders().add("Content-Type", file.getName().endsWith(".png") ? "image/png"
				: file.getName().endsWith(".xml") ? "text/xml" : "application/octet-stream");
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().add("Content-Length", Long.toString(file.length()));
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, file.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", contentType + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> parseQuery(String query) {
		Map<String, String> rc = new HashMap<>();
		if (query == null) {
			return rc;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				rc.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return rc;
	}
}
