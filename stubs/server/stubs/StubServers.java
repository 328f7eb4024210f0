// Replacement for the three servers that the code's fixed URLs name, none of which can be had here:
// the EULA server (get_eula.php), the ad server (get_ver.php) and the publisher's registration
// server (gcm_add.php, gcm_delete.php). It serves them on free loopback ports and points the JVM's
// proxy settings at itself, so the URLs in the code stay as they are: plain HTTP requests come in
// absolute form and are served by path; HTTPS requests come as CONNECT and are piped to a local
// HTTPS server whose key pair the build makes with keytool (javax.net.ssl.trustStore).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
	/** The EULA server's own EULA file: first line eulaver=N, then the sections. */
	public static final String EULA_FILE = "stubs/server/eula_server.htm";

	private static StubServers running;

	/** The ad server's current ad: version, height of the ad page and its name under /ad/. */
	public volatile String adVersion = "2";
	public volatile int adHeight = 150;
	public volatile String adPage = "news.html";

	/** While set, the publisher's registration server answers 503 (Service Unavailable). */
	public volatile boolean registrationDown;

	/** Registration ids that the publisher's server holds, per package name. */
	private final Map<String, Set<String>> registered = new ConcurrentHashMap<>();

	private final HttpServer http;
	private final HttpsServer https;
	private final ServerSocket tunnel;

	/** Starts the replacement once per JVM and sets the proxy properties to it. */
	public static synchronized StubServers start() throws Exception {
		if (running == null) {
			running = new StubServers();
		}
		running.pointProxies();
		return running;
	}

	private StubServers() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/ad/get_ver.php", handler(this::adVersion));
		http.start();

		https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/eula/get_eula.php", handler(this::eula));
		https.createContext("/gcm/gcm_add.php", handler(this::gcmAdd));
		https.createContext("/gcm/gcm_delete.php", handler(this::gcmDelete));
		https.start();

		tunnel = new ServerSocket(0, 0, loopback);
		daemon(() -> {
			while (true) {
				Socket client = tunnel.accept();
				daemon(() -> connect(client));
			}
		});
	}

	/** Points plain and secure HTTP at this replacement (again, after a test changed them). */
	public void pointProxies() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
	}

	/** The registration ids held for a package (an empty set when none). */
	public Set<String> registered(String packageName) {
		return registered.computeIfAbsent(packageName, k -> ConcurrentHashMap.newKeySet());
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	// GET /eula/get_eula.php?eula_ver=…: the whole file when the asked version is older, else empty.
	private Answer eula(Map<String, String> query) throws IOException {
		String file = new String(Files.readAllBytes(Paths.get(EULA_FILE)), StandardCharsets.UTF_8);
		int current = Integer.parseInt(file.substring("eulaver=".length(), file.indexOf('\n')).trim());
		int asked;
		try {
			asked = Integer.parseInt(query.getOrDefault("eula_ver", "0"));
		} catch (NumberFormatException e) {
			asked = 0;
		}
		return new Answer(200, asked < current ? file : "");
	}

	// GET /ad/get_ver.php?v=…: UPDATE,<version>,<height>,<page> when v differs, else OK.
	private Answer adVersion(Map<String, String> query) {
		if (adVersion.equals(query.get("v"))) {
			return new Answer(200, "OK");
		}
		return new Answer(200, "UPDATE," + adVersion + "," + adHeight + "," + adPage);
	}

	// POST /gcm/gcm_add.php: the current id takes the stored id's place.
	private Answer gcmAdd(Map<String, String> form) {
		if (registrationDown) {
			return new Answer(503, "");
		}
		Set<String> ids = registrationOf(form);
		if (ids == null) {
			return new Answer(400, "");
		}
		ids.remove(form.get("stored_regid"));
		ids.add(form.get("current_regid"));
		return new Answer(200, "");
	}

	// POST /gcm/gcm_delete.php: both the current and the stored id are removed.
	private Answer gcmDelete(Map<String, String> form) {
		if (registrationDown) {
			return new Answer(503, "");
		}
		Set<String> ids = registrationOf(form);
		if (ids == null) {
			return new Answer(400, "");
		}
		ids.remove(form.get("stored_regid"));
		ids.remove(form.get("current_regid"));
		return new Answer(200, "");
	}

	private Set<String> registrationOf(Map<String, String> form) {
		String packageName = form.get("package_name");
		if (packageName == null || packageName.isEmpty() || form.get("current_regid") == null
				|| form.get("current_regid").isEmpty()) {
			return null;
		}
		return registered(packageName);
	}

	private interface Route {
		Answer answer(Map<String, String> fields) throws IOException;
	}

	private static final class Answer {
		final int status;
		final String body;

		Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	// Reads the query (GET) or the form body (POST), answers, and logs one line per request.
	private static HttpHandler handler(Route route) {
		return exchange -> {
			String fields = "POST".equals(exchange.getRequestMethod())
					? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: exchange.getRequestURI().getRawQuery();
			Answer answer = route.answer(parse(fields));
			byte[] body = answer.body.getBytes(StandardCharsets.UTF_8);
			System.out.println("[stub server] " + exchange.getRequestMethod() + " "
					+ exchange.getRequestURI().getPath() + " " + fields + " -> " + answer.status);
			exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		};
	}

	private static Map<String, String> parse(String fields) {
		Map<String, String> map = new HashMap<>();
		if (fields != null) {
			for (String pair : fields.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	// Answers a CONNECT and pipes the tunnel to the local HTTPS server.
	private void connect(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		int matched = 0;
		while (matched < 4) {
			int b = in.read();
			if (b < 0) {
				client.close();
				return;
			}
			matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
		}
		Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
		client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		daemon(() -> pipe(server.getInputStream(), client));
		pipe(in, server);
	}

	private static void pipe(InputStream from, Socket to) throws IOException {
		try (Socket target = to) {
			from.transferTo(target.getOutputStream());
		} catch (IOException e) {
			// the other side closed the tunnel
		}
	}

	private interface Job {
		void run() throws Exception;
	}

	private static void daemon(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// a closed socket ends the job
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
