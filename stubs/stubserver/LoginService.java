/*
 * Stand-in for the product's sign-in service, served on StubServer (http://127.0.0.1:18080/).
 * It knows no account and grants nothing until a test (or the launcher, from a data file the tester writes)
 * adds an account with its password and the ids or name prefixes it may play.
 * The trial check tempCheck.php never passes. Wire format: see AuthTask and the README.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class LoginService {
	private static final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private static final Map<String, List<String>> allowed = new ConcurrentHashMap<String, List<String>>();
	/** Issued session id -> public key. */
	private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();
	/** Refused requests served so far. */
	public static final AtomicInteger refusals = new AtomicInteger();

	private LoginService() {
	}

	/** Registers the login paths on the stub server. */
	public static void start() throws IOException {
		HttpHandler login = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = readForm(exchange);
				String account = form.get("account");
				if (account == null || !form.getOrDefault("password", "").equals(passwords.get(account))) {
					reply(exchange, 403, "Wrong account or password");
				} else {
					reply(exchange, 200, String.join("\n", allowed.get(account)));
				}
			}
		};
		StubServer.handle("/login", login);
		StubServer.handle("/login_admin", login);
		StubServer.handle("/login_on", login);
		StubServer.handle("/tempCheck.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, 200, "No temporary pass");
			}
		});
		StubServer.handle("/getPublicKey", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String key = token(), session = token();
				sessions.put(session, key);
				reply(exchange, 200, key + ";" + session);
			}
		});
		StubServer.handle("/mcmLogin", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = readForm(exchange);
				String session = form.getOrDefault("sessionId", "");
				String account = form.get("account");
				if (!form.getOrDefault("publicKey", "").equals(sessions.get(session))) {
					reply(exchange, 403, "Session expired");
				} else if (!"Account".equals(form.get("notifyType")) || account == null
						|| !form.getOrDefault("password", "").equals(passwords.get(account))) {
					reply(exchange, 403, "Wrong account or password");
				} else {
					reply(exchange, 200, StubServer.BASE + "home/index.php/gethtml/menu?token=" + session);
				}
			}
		});
	}

	/** Registers the paths and adds the accounts of a data file: one a line, "account password id1,id2,...". */
	public static void start(File accounts) throws IOException {
		start();
		if (accounts.isFile()) {
			for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length == 3) addAccount(fields[0], fields[1], fields[2].split(","));
			}
		}
	}

	/** Adds an account that may play the given ids (or "all"). */
	public static void addAccount(String account, String password, String... ids) {
		passwords.put(account, password);
		allowed.put(account, Arrays.asList(ids));
	}

	private static String token() {
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		if (status == 403) refusals.incrementAndGet();
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
