/*
 * Stand-in for the app's web server (www.shuttle-data.example and www.shuttle-service.example),
 * which can't be had here. It serves the pages that the app calls under /shuttle/ from the
 * shuttles in stubs/shuttles.csv and the flyers in stubs/flyer; ratings are kept while it runs.
 * stubs/hosts, given as -Djdk.net.hosts.file, points both names at this machine.
 * Alone: java stubs/ShuttleServer.java (port 80, so as root).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Parses the query string as UTF-8 and the form body in its declared charset or ISO-8859-1, with
 * body fields overriding query fields of the same name, then picks a reply by page name. The list
 * pages filter the CSV rows by district or by a case-insensitive name match and attach each row's
 * average stars from the rating map, so a rating stored through rating.php shows up in later lists
 * and on that user's HTML page. A rating is refused for an unknown sid or missing stars, and a
 * second one for the same sid and user gives 1062. A page with no answer, including a missing
 * flyer file, gets an empty 404.
 */
public class ShuttleServer {
	private static final String FLYER_URL = "http://www.shuttle-data.example/shuttle/flyer/";
	private static HttpServer server = null;

	private final Path dir;
	/* sid, name, telefon, districts, flyer */
	private final List<String[]> shuttles = new ArrayList<String[]>();
	/* "sid/user" -> sid, user, stars, text */
	private final Map<String, String[]> ratings = new LinkedHashMap<String, String[]>();

	public static void main(String[] args) throws IOException {
		start("stubs", 80);
	}

	/** Starts the server once per class loader. */
	public static synchronized void start(String dir, int port) throws IOException {
		if (server == null) {
			ShuttleServer s = new ShuttleServer(Paths.get(dir));
			server = HttpServer.create(new InetSocketAddress(port), 0);
			server.createContext("/shuttle/", s::handle);
			server.start();
		}
	}

	private ShuttleServer(Path dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(dir.resolve("shuttles.csv"))) {
			if (!line.startsWith("#") && !line.isBlank()) {
				shuttles.add(line.split(";"));
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().substring("/shuttle/".length());
		Map<String, String> q = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		// the app's form encodes in ISO-8859-1, HTTP's default, and names no charset
		q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
				type.contains("charset=") ? Charset.forName(type.replaceFirst(".*charset=", "")) : StandardCharsets.ISO_8859_1));
		Path flyer = dir.resolve("flyer").resolve(Paths.get(page).getFileName());
		String answer = null;
		byte[] body = null;
		type = "application/json; charset=utf-8";
		if (page.equals("data.php")) {
			List<String> wanted = Arrays.asList(q.getOrDefault("bezirk", "").split(","));
			answer = list(s -> wanted.equals(List.of("")) || !Collections.disjoint(wanted, Arrays.asList(s[3].split("/"))));
		} else if (page.equals("search.php")) {
			String text = q.getOrDefault("search", "").toLowerCase();
			answer = list(s -> s[1].toLowerCase().contains(text));
		} else if (page.equals("bezirke.php")) {
			String[] s = find(q.get("shuttle"));
			answer = s == null ? "[]" : "[{\"bezirke\":" + quote(s[3]) + "}]";
		} else if (page.equals("rating.php")) {
			answer = rate(q.get("sid"), q.get("user"), q.get("rating"), q.get("text"));
		} else if (page.equals("bewertung.php")) {
			type = "text/html; charset=utf-8";
			answer = myRatings(q.get("user"));
		} else if (page.startsWith("flyer/") && Files.isRegularFile(flyer)) {
			type = "image/png";
			body = Files.readAllBytes(flyer);
		}
		if (answer != null) {
			body = answer.getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	/** The shuttles that pass the filter, one JSON line in the shape of data.php. */
	private String list(Predicate<String[]> filter) {
		StringBuilder json = new StringBuilder("[");
		for (String[] s : shuttles) {
			if (filter.test(s)) {
				int count = 0;
				double sum = 0;
				for (String[] r : ratings.values()) {
					if (r[0].equals(s[0])) {
						count++;
						sum += Integer.parseInt(r[2]);
					}
				}
				json.append(json.length() > 1 ? "," : "").append("{\"sid\":").append(s[0])
						.append(",\"name\":").append(quote(s[1])).append(",\"telefon\":").append(quote(s[2]))
						.append(",\"bildurl\":").append(quote(FLYER_URL + s[4]))
						.append(",\"ratingAVG\":").append(count == 0 ? "null" : String.valueOf(sum / count)).append("}");
			}
		}
		return json.append("]").toString();
	}

	private String[] find(String sid) {
		for (String[] s : shuttles) {
			if (s[0].equals(sid)) {
				return s;
			}
		}
		return null;
	}

	/** 1 when stored; 1062, MySQL's duplicate-key code, when this user has rated the shuttle. */
	private String rate(String sid, String user, String stars, String text) {
		if (find(sid) == null || stars == null) {
			return "0";
		}
		if (ratings.containsKey(sid + "/" + user)) {
			return "1062";
		}
		ratings.put(sid + "/" + user, new String[] { sid, user, stars, text == null ? "" : text });
		return "1";
	}

	private String myRatings(String user) {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Meine Bewertungen</title></head>"
				+ "<body><h1>Meine Bewertungen</h1><ul>");
		for (String[] r : ratings.values()) {
			if (r[1].equals(user)) {
				html.append("<li><b>").append(escape(find(r[0])[1])).append("</b> ").append("&#9733;".repeat(Integer.parseInt(r[2])))
						.append(" (").append(r[2]).append("/5) ").append(escape(r[3])).append("</li>");
			}
		}
		return html.append("</ul></body></html>").toString();
	}

	private static Map<String, String> form(String raw, Charset charset) {
		Map<String, String> ret = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].length() > 0) {
				ret.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
			}
		}
		return ret;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
