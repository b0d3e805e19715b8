/*
 * Stand-in for the web portal and the course server (the product's own servers can't be had), on StubServer:
 *   /home/index.php/gethtml/{login,menu,player}  plain pages whose links carry the token
 *   /home/getInfo.php?token=T                     the JSON a test granted to T (README, web section), else 403
 *   /home/session.php?action=check|register|finish&uuid=D&account=A   one device per account: 0 / 1 (a check claims a free account)
 *   /course/api/blueray/singleSignOn               POST JSON; checks the member and its token, answers status + redirect_url
 *   /m/<name>, /course/<name>                      files of `folder`, with Range (206, end clamped to the size)
 * It grants nothing by itself: items, ids, members and sessions are only what a test's own call sets.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PortalService {
	/** Media and documents served under /m/ and /course/; a test fills it. */
	public static File folder;
	/** getInfo.php answers by token. */
	public static final Map<String, String> infos = new HashMap<>();
	/** Sign-on members (the "id" the app sends). */
	public static final Set<String> members = new HashSet<>();
	/** account -> device id holding its session. */
	public static final Map<String, String> sessions = new HashMap<>();

	private PortalService() {
	}

	/** Registers the paths, forgetting earlier grants. */
	public static void start() throws IOException {
		infos.clear();
		members.clear();
		sessions.clear();
		StubServer.handle("/home/", PortalService::home);
		StubServer.handle("/course/", PortalService::course);
		StubServer.handle("/m/", exchange -> serveFile(exchange, "/m/"));
	}

	/** Grants token the items, ids and user of infoJson (the getInfo.php answer). */
	public static void grant(String token, String infoJson) {
		infos.put(token, infoJson);
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> result = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static void home(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange);
		if (path.equals("/home/getInfo.php")) {
			String info = infos.get(query.get("token"));
			send(exchange, info == null ? 403 : 200, "application/json", info == null ? "{}" : info);
		} else if (path.equals("/home/session.php")) {
			String account = query.get("account"), device = query.get("uuid"), holder = sessions.get(account);
			String action = String.valueOf(query.get("action"));
			if (action.equals("register") || action.equals("check") && holder == null) {
				sessions.put(account, device);
			} else if (action.equals("finish") && device != null && device.equals(holder)) {
				sessions.remove(account);
			}
			boolean other = action.equals("check") && holder != null && !holder.equals(device);
			send(exchange, 200, "text/plain", other ? "1" : "0");
		} else if (path.startsWith("/home/index.php/gethtml/")) {
			String token = query.get("token");
			String body = "<html><body><form action=\"menu\"><input name=\"token\"><input type=\"submit\"></form>"
					+ (token == null ? "" : "<a href=\"menu?token=" + token + "\">menu</a>") + "</body></html>";
			send(exchange, 200, "text/html", body);
		} else {
			send(exchange, 404, "text/plain", "");
		}
	}

	private static void course(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/course/api/blueray/singleSignOn")) {
			serveFile(exchange, "/course/");
			return;
		}
		String status, redirect = "";
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			JSONObject request = new JSONObject(body.toString("UTF-8"));
			String id = request.optString("id");
			if (!members.contains(id)) {
				status = "000040";
			} else if (!tokenValid(request.optString("token"), id)) {
				status = "000003";
			} else {
				status = "000000";
				redirect = StubServer.BASE + "course/class.html?classid=" + request.optString("classid");
			}
		} catch (Exception e) {
			status = "000012";
		}
		send(exchange, 200, "application/json", "{\"status\":\"" + status + "\",\"redirect_url\":\"" + redirect + "\"}");
	}

	/** a1.a2.sha1(a2 + id + yyMMdd + a1), today's or yesterday's date. */
	private static boolean tokenValid(String token, String id) throws Exception {
		String[] parts = token.split("\\.");
		if (parts.length != 3)
			return false;
		for (int day = 0; day < 2; day++) {
			String date = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date(System.currentTimeMillis() - day * 86400000L));
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((parts[1] + id + date + parts[0]).getBytes(StandardCharsets.ISO_8859_1));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			if (hex.toString().equals(parts[2]))
				return true;
		}
		return false;
	}

	/** GET of a file of folder; one "bytes=a-b" range gives 206 with b clamped to the last byte. */
	private static void serveFile(HttpExchange exchange, String prefix) throws IOException {
		File file = folder == null ? null : new File(folder, exchange.getRequestURI().getPath().substring(prefix.length()));
		if (file == null || !file.isFile()) {
			send(exchange, 404, "text/plain", "");
			return;
		}
		long size = file.length(), start = 0, end = size - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-", -1);
			start = Long.parseLong(ends[0]);
			if (!ends[1].isEmpty())
				end = Math.min(Long.parseLong(ends[1]), size - 1);
			if (start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream os = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[65536];
			long left = end - start + 1;
			while (left > 0) {
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (read < 0)
					break;
				os.write(buffer, 0, read);
				left -= read;
			}
		} catch (IOException closedByClient) {
			// the app stops reading a stream when it leaves a window early
		}
	}
}
