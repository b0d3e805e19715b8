/*
 * Stand-in for the product's web servers (login, portal, media): one JDK HTTP server on this machine,
 * http://127.0.0.1:18080/. It serves nothing by itself; each stand-in service registers its own paths.
 * Used by the tests and the launcher only.
 */
package stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class StubServer {
	public static final int PORT = 18080;
	public static final String BASE = "http://127.0.0.1:" + PORT + "/";

	private StubServer() {
	}

	/**
	 * Starts the server once; later calls return the running one. It is kept in the system properties, so that
	 * every class loader of the JVM (Robolectric loads this class once per sandbox) shares the one server.
	 */
	public static HttpServer start() throws IOException {
		synchronized (System.getProperties()) {
			HttpServer server = (HttpServer) System.getProperties().get(StubServer.class.getName());
			if (server == null) {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
				server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
				server.start();
				System.getProperties().put(StubServer.class.getName(), server);
			}
			return server;
		}
	}

	/** Serves path with handler, replacing an earlier handler of the same path. */
	public static void handle(String path, HttpHandler handler) throws IOException {
		HttpServer s = start();
		synchronized (s) {
			try {
				s.removeContext(path);
			} catch (IllegalArgumentException none) {
				// not registered yet
			}
			s.createContext(path, handler);
		}
	}
}
