/*
 * Stands in for the app's mobile backend (LSMobileBackend.baseDestUrl, http://mobile-backend.example), which cannot be
 * reached here. A loopback HTTP server that answers every call the app makes from backend/data.json:
 *   app/init, app/items, app/facebook, catalog/init, catalog/categories, catalog/shows, account/login, account/register,
 * plus /files/... (artwork, media, PDFs; Range supported) and /pages/... (featured page with libsyn:// and lsnotify://
 * links, placeholder web pages). Every URL it hands out is built from its own base URL.
 * Use: MobileBackendServer s = MobileBackendServer.start(dataFile); System.setProperty("tv.wizzard.backend.url", s.baseUrl());
 */
package tv.wizzard.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("unchecked")
public class MobileBackendServer {
	/** A 32x32 checkerboard PNG, served for every .png (artwork, icons, tab and category images). */
	private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAIAAAD8GO2jAAAAOklEQVR42mP4sEAOK9KIOoEVkaqeYdSCUQuGgAXUMgiX+lELRi0YChaMFhWjFoxaMFofjFowagEQAQCML/BMSOraTgAAAABJRU5ErkJggg==");
	private static final int PAGE = 9;
	private static final List<String> KEYS = Arrays.asList("app_id", "destination_id", "version", "auth_token", "modified_since", "offset", "size",
		"search_term", "catalog_id", "category_id", "search");

	private final HttpServer http;
	private final ExecutorService pool;
	private final String base;
	private final File dir;
	private final Map<String, Object> data;
	private final List<Map<String, Object>> shows;
	private final Map<Object, List<Map<String, Object>>> items = new LinkedHashMap<>();
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

	public static MobileBackendServer start(File dataFile) throws IOException {
		return start(dataFile, 0);
	}

	public static MobileBackendServer start(File dataFile, int port) throws IOException {
		return new MobileBackendServer(dataFile, port);
	}

	public static void main(String[] args) throws Exception {
		MobileBackendServer s = start(new File(args.length > 1 ? args[1] : "stubs/backend/data.json"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.baseUrl());
		Thread.currentThread().join();
	}

	private MobileBackendServer(File dataFile, int port) throws IOException {
		dir = dataFile.getAbsoluteFile().getParentFile();
		data = (Map<String, Object>) new Json(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).value();
		shows = list(data.get("shows"));
		for (Map<String, Object> show : shows)
			items.put(show.get("destination_id"), expandItems(show));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "mobile-backend");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public String baseUrl() {
		return base;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// ---- items: explicit ones plus numbered ones from the template, defaults merged in, newest first

	private List<Map<String, Object>> expandItems(Map<String, Object> show) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> it : list(show.get("items")))
			out.add(merge((Map<String, Object>) data.get("item_defaults"), it));
		Map<String, Object> gen = (Map<String, Object>) show.get("generated");
		if (gen != null) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				long first = f.parse(str(gen, "first_release_date")).getTime();
				for (int n = 1; n <= ((Number) gen.get("count")).intValue(); n++) {
					Map<String, Object> it = merge((Map<String, Object>) fill(gen.get("item"), n), obj("item_id", (long) n, "release_date", f.format(first + (n - 1) * 86400000L)));
					out.add(merge((Map<String, Object>) data.get("item_defaults"), it));
				}
			} catch (ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}
		out.sort((a, b) -> str(b, "release_date").compareTo(str(a, "release_date")));
		return out;
	}

	private static Object fill(Object v, int n) {
		if (v instanceof String)
			return ((String) v).replace("{n}", String.valueOf(n));
		if (v instanceof List) {
			List<Object> l = new ArrayList<>();
			for (Object o : (List<Object>) v)
				l.add(fill(o, n));
			return l;
		}
		if (v instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
				m.put(e.getKey(), fill(e.getValue(), n));
			return m;
		}
		return v;
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/files/") || path.startsWith("/pages/")) {
				serveFile(ex, path);
				return;
			}
			String[] seg = path.substring(1).split("/", -1);
			Map<String, String> p = new LinkedHashMap<>();
			// key/value pairs; an empty value (e.g. "/version//") may have been collapsed by the client, so a key never takes a key as value
			for (int i = 2; i < seg.length; i++) {
				String k = seg[i], v = "";
				if (k.equals("search")) {
					v = String.join("/", Arrays.copyOfRange(seg, i + 1, seg.length));
					i = seg.length;
				} else if (i + 1 < seg.length && (k.equals("search_term") || !KEYS.contains(seg[i + 1])))
					v = seg[++i];
				p.put(k, decode(v));
			}
			form(ex.getRequestURI().getRawQuery(), p);
			form(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8), p);
			Object answer = seg.length < 2 ? null : answer(seg[0] + "/" + seg[1], p);
			String json = answer == null ? "{\"error\":\"Unknown call: " + path.replace("\"", "") + "\"}" : json(answer);
			send(ex, answer == null ? 404 : 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json", "{\"error\":\"internal\"}".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private Object answer(String call, Map<String, String> p) throws Exception {
		Map<String, Object> show = findShow(p);
		switch (call) {
		case "app/init":
			if (show == null)
				return null;
			// a token this server did not issue (e.g. one from before a restart) asks the app for a new login
			String reauth = p.containsKey("auth_token") && !tokens.contains(p.get("auth_token")) ? "1" : "0";
			Map<String, Object> init = merge((Map<String, Object>) show.get("init"), obj("title", show.get("title"), "image_url", show.get("icon"), "force_reauthentication", reauth));
			return merge((Map<String, Object>) data.get("init_defaults"), init);
		case "app/items":
			if (show == null)
				return null;
			String term = p.containsKey("search_term") ? p.get("search_term").toLowerCase() : "";
			boolean member = tokens.contains(p.get("auth_token"));
			List<Object> page = new ArrayList<>();
			int offset = num(p.get("offset"), 0), size = num(p.get("size"), 25), index = 0;
			for (Map<String, Object> it : items.get(show.get("destination_id"))) {
				if (!(str(it, "item_title") + " " + str(it, "item_body").replaceAll("<[^>]*>", "")).toLowerCase().contains(term) || index++ < offset || page.size() >= size)
					continue;
				Map<String, Object> copy = new LinkedHashMap<>(it);
				if (member && "premium".equals(it.get("premium_state")))
					copy.put("premium_state", "free");
				page.add(copy);
			}
			return page;
		case "app/facebook":
			return show == null ? null : obj("status", "ok");
		case "catalog/init":
			return data.get("catalog");
		case "catalog/categories":
			List<Object> cats = new ArrayList<>();
			for (Map<String, Object> c : list(data.get("categories"))) {
				int count = 0;
				for (Map<String, Object> s : shows)
					count += list(s.get("category_ids")).contains(c.get("category_id")) ? 1 : 0;
				cats.add(merge(obj("destination_count", (long) count), c));
			}
			return cats;
		case "catalog/shows":
			return catalogShows(p.get("category_id"), p.get("search"));
		case "account/login":
			Map<String, Object> acc = account(p.get("email"));
			if (acc == null || !md5(str(acc, "password")).equals(p.containsKey("password") ? p.get("password").trim() : null))
				return obj("error", "Invalid e-mail or password");
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			return obj("auth_token", token);
		case "account/register":
			return account(p.get("email")) == null ? obj("error", "Unknown e-mail address") : obj("status", "sent");
		default:
			return null;
		}
	}

	/** Pages of {"shows":[...]}, 9 a page in catalog position order; each show's position is its place in this listing. */
	private List<Object> catalogShows(String categoryId, String search) throws IOException {
		List<Map<String, Object>> sorted = new ArrayList<>(shows);
		sorted.sort((a, b) -> Long.compare(((Number) a.get("position")).longValue(), ((Number) b.get("position")).longValue()));
		List<Object> pages = new ArrayList<>();
		int found = 0;
		for (Map<String, Object> s : sorted) {
			if (categoryId != null && !list(s.get("category_ids")).contains((long) num(categoryId, -1)))
				continue;
			if (search != null && !(str(s, "title") + " " + str(s, "show_description")).toLowerCase().contains(search.toLowerCase()))
				continue;
			int position = found++, pageNo = position / PAGE;
			while (pages.size() <= pageNo)
				pages.add(obj("shows", new ArrayList<Object>()));
			Map<String, Object> out = obj("app_id", s.get("app_id"), "destination_id", s.get("destination_id"), "position", (long) position, "title", s.get("title"),
				"show_description", s.get("show_description"), "icon", s.get("icon"), "splash", s.get("splash"), "background", s.get("background"),
				"product_id", s.get("product_id"), "install_url", installUrl(s));
			((List<Object>) ((Map<String, Object>) pages.get(pageNo)).get("shows")).add(out);
		}
		return pages;
	}

	private String installUrl(Map<String, Object> s) throws IOException {
		StringBuilder b = new StringBuilder("libsyn://install/app_id/" + s.get("app_id") + "/dest_id/" + s.get("destination_id"));
		for (String k : new String[] { "title", "product_id", "icon", "splash", "background", "show_description" })
			b.append('/').append(k).append('/').append(URLEncoder.encode(abs(str(s, k)), "UTF-8"));
		return b.toString();
	}

	private Map<String, Object> findShow(Map<String, String> p) {
		for (Map<String, Object> s : shows)
			if (p.containsKey("destination_id") ? str(s, "destination_id").equals(p.get("destination_id")) : str(s, "app_id").equals(p.get("app_id")))
				return s;
		return null;
	}

	private Map<String, Object> account(String email) {
		for (Map<String, Object> a : list(data.get("accounts")))
			if (email != null && str(a, "email").equalsIgnoreCase(email.trim()))
				return a;
		return null;
	}

	// ---- files: real ones next to data.json win; otherwise generated by extension

	private void serveFile(HttpExchange ex, String path) throws IOException {
		File real = new File(dir, path.substring(1));
		String name = path.substring(path.lastIndexOf('/') + 1), ext = name.substring(name.lastIndexOf('.') + 1);
		byte[] body = path.contains("..") ? null : real.isFile() ? Files.readAllBytes(real.toPath())
			: path.equals("/pages/featured.html") ? featuredPage()
			: path.startsWith("/pages/") && ext.equals("html") ? ("<html><body><h1>" + path + "</h1><p>Placeholder page of the local mobile backend.</p></body></html>").getBytes(StandardCharsets.UTF_8)
			: ext.equals("png") ? PNG
			: ext.equals("mp3") ? media(name, "ID3\u0003\0\0\0\0\0\0", 512)
			: ext.equals("mp4") ? media(name, "\0\0\0\u0018ftypmp42\0\0\0\0mp42isom", 2048)
			: ext.equals("pdf") ? media(name, "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n", 512)
			: null;
		String type = ext.equals("html") ? "text/html; charset=utf-8" : ext.equals("png") ? "image/png" : ext.equals("mp3") ? "audio/mpeg"
			: ext.equals("mp4") ? "video/mp4" : ext.equals("pdf") ? "application/pdf" : "application/octet-stream";
		if (body == null) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0, to = body.length - 1;
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split(",")[0].trim().split("-", 2);
			try {
				if (r[0].isEmpty())
					from = Math.max(0, body.length - Integer.parseInt(r[1]));
				else {
					from = Integer.parseInt(r[0]);
					if (r.length > 1 && !r[1].isEmpty())
						to = Math.min(to, Integer.parseInt(r[1]));
				}
			} catch (NumberFormatException e) {
				from = 0;
				to = body.length - 1;
				range = null;
			}
			if (range != null && (from > to || from >= body.length)) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				send(ex, 416, type, new byte[0]);
				return;
			}
			if (range != null)
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		}
		send(ex, range != null && range.startsWith("bytes=") ? 206 : 200, type, Arrays.copyOfRange(body, from, to + 1));
	}

	private byte[] featuredPage() throws IOException {
		StringBuilder b = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Featured</title></head><body><h1>Featured shows</h1><ul>");
		for (Map<String, Object> s : shows)
			b.append("<li><a href=\"").append(installUrl(s)).append("\"><img src=\"").append(abs(str(s, "icon"))).append("\" width=\"32\" height=\"32\"> ").append(str(s, "title")).append("</a></li>");
		b.append("</ul><p><a href=\"lsnotify://search\">Search all shows</a></p></body></html>");
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Not decodable media: a format-looking header then filler bytes, always the same for a name. */
	private static byte[] media(String name, String header, int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = i < header.length() ? (byte) header.charAt(i) : header.startsWith("%PDF") ? (byte) ' ' : (byte) (name.hashCode() + i * 31);
		return b;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- small helpers

	private static void form(String s, Map<String, String> into) {
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The password form the app sends: "{md5}" + Base64(MD5(UTF-8 bytes)). */
	private static String md5(String password) throws Exception {
		return "{md5}" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)));
	}

	private static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	private static String str(Map<String, Object> m, String k) {
		return m.get(k) == null ? "" : String.valueOf(m.get(k));
	}

	private static List<Map<String, Object>> list(Object o) {
		return o == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) o;
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A copy of m with the entries of defaults it lacks added at the end. */
	private static Map<String, Object> merge(Map<String, Object> defaults, Map<String, Object> m) {
		Map<String, Object> out = m == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(m);
		if (defaults != null)
			for (Map.Entry<String, Object> e : defaults.entrySet())
				out.putIfAbsent(e.getKey(), e.getValue());
		return out;
	}

	/** Server paths ("/files/x.png", and href="/..." inside HTML) become absolute URLs of this server. */
	private String abs(String s) {
		return (s.startsWith("/") ? base + s : s).replace("href=\"/", "href=\"" + base + "/");
	}

	private String json(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private void write(StringBuilder b, Object v) {
		if (v instanceof Map || v instanceof List) {
			boolean isMap = v instanceof Map;
			b.append(isMap ? '{' : '[');
			boolean first = true;
			for (Object o : isMap ? ((Map<String, Object>) v).entrySet() : (List<Object>) v) {
				if (!first)
					b.append(',');
				first = false;
				if (isMap) {
					quote(b, ((Map.Entry<String, Object>) o).getKey());
					b.append(':');
					o = ((Map.Entry<String, Object>) o).getValue();
				}
				write(b, o);
			}
			b.append(isMap ? '}' : ']');
		} else if (v instanceof String)
			quote(b, abs((String) v));
		else
			b.append(v);
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		b.append('"');
	}

	/** Minimal JSON reader: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
	private static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				boolean isMap = c == '{';
				char close = isMap ? '}' : ']';
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == close) {
					i++;
					return isMap ? m : l;
				}
				while (true) {
					if (isMap) {
						String k = (String) value();
						ws();
						if (s.charAt(i++) != ':')
							throw new IllegalArgumentException("':' expected at " + i);
						m.put(k, value());
					} else
						l.add(value());
					ws();
					char d = s.charAt(i++);
					if (d == close)
						return isMap ? m : l;
					if (d != ',')
						throw new IllegalArgumentException("',' expected at " + i);
				}
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"';) {
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else
							c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
					}
					b.append(c);
				}
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String t = s.substring(start, i);
			return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null
				: t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}
	}
}
