/*
 * Runs a real HTTP server on an ephemeral loopback port so tests can drive network code end to
 * end. A test registers answers per exact path, points code at url(path), and later reads
 * requests. The single root context sends every path to handle, which records the request and then
 * answers from the registered function, or with 404. waitFor lets tests whose results are posted
 * to the main looper keep idling that looper until they arrive.
 */
package miky.android.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * An HTTP server on 127.0.0.1 for the tests: each path answers a status and a body computed from
 * the request body; every request is kept as "METHOD path[?query] body".
 */
public class LoopbackServer {
	private final HttpServer mServer;
	/**
	 * Maps a path to {Integer status, Function body}. Registering the same path again replaces the
	 * old answer. The map is concurrent because tests write it while the server thread reads it.
	 */
	private final Map<String, Object[]> mAnswers = new ConcurrentHashMap<String, Object[]>();
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Content-Type to send, by path. */
	public final Map<String, String> types = new ConcurrentHashMap<String, String>();

	public LoopbackServer() throws IOException {
		// Port 0 lets the system pick a free port, which port() then reads back. A backlog of 0
		// asks for the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void answer(String path, int status, String body) {
		answer(path, status, request -> body);
	}

	public void answer(String path, int status, Function<String, String> body) {
		mAnswers.put(path, new Object[] { status, body });
	}

	public void stop() {
		mServer.stop(0);
	}

	@SuppressWarnings("unchecked")
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String request = new String(readAll(exchange.getRequestBody()), "UTF-8");
		String query = exchange.getRequestURI().getRawQuery();
		// Each request is recorded as method, path and an optional raw query, then a space and the
		// body. A bodiless GET therefore ends with a trailing space.
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + request);
		Object[] answer = mAnswers.get(path);
		// An unregistered path gets 404 with an empty body.
		int status = answer == null ? 404 : (Integer) answer[0];
		byte[] body = answer == null ? new byte[0]
				: ((Function<String, String>) answer[1]).apply(request).getBytes("UTF-8");
		if (types.containsKey(path)) {
			exchange.getResponseHeaders().add("Content-Type", types.get(path));
		}
		// HttpExchange takes -1 to mean no body, while 0 would mean chunked, so empty answers send
		// -1.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** A URL on a loopback port that nothing listens on. */
	public static String closedUrl() throws IOException {
		// Binds a free port and closes it at once, so connecting there should be refused while
		// nothing rebinds the port.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	/** Idles the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs pending main-looper tasks before each check, so callbacks posted to the main
			// thread get a chance to fire.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Polls every 10 ms until the deadline.
			Thread.sleep(10);
		}
	}
}
