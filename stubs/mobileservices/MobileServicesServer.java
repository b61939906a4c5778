package mobileservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the publisher's web server (it can't be had here), serving HTTP on 127.0.0.1:80.
 * /device_id_check.php answers 200 and keeps the udid, id, platform and misc it was given. Any
 * other path is served from a folder, from byte N on with 206 for "Range: bytes=N-"; a missing
 * file is 404.
 */
public class MobileServicesServer implements HttpHandler {

	private final File root;
	private final List<Map<String, String>> devicePosts = new ArrayList<Map<String, String>>();
	private HttpServer server;

	public MobileServicesServer(File root) {
		this.root = root;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The parameters of each device ID post, oldest first.
	 */
	public synchronized List<Map<String, String>> devicePosts() {
		return new ArrayList<Map<String, String>>(devicePosts);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/device_id_check.php")) {
				Map<String, String> params = new HashMap<String, String>();
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : (query == null ? "" : query).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
				synchronized (this) {
					devicePosts.add(params);
				}
				send(exchange, 200, "OK".getBytes("UTF-8"));
				return;
			}
			File file = new File(root, path);
			if (!file.isFile()) {
				send(exchange, 404, new byte[0]);
				return;
			}
			long length = file.length();
			long start = 0;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
				start = Long.parseLong(range.substring(6, range.length() - 1));
				exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
			}
			byte[] body = new byte[(int) (length - start)];
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				in.seek(start);
				in.readFully(body);
			} finally {
				in.close();
			}
			send(exchange, start > 0 ? 206 : 200, body);
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
