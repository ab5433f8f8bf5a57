// Stand-in for the servers the app talks to, in one process on 127.0.0.1:80 (stubs/hosts maps their
// names here): the config server (config-server.example: activation, sitemap, ad network config,
// analytics upload), the content server (content.example: feeds, documents, pages), the image
// resizing server (imageserver.example), the MOcean ad server (ads.mocean.mobi, plain) and the
// mail-log form of the debug screen (maillog.example). Twitter's part is TwitterStandIn. Requests are
// told apart by path. Data comes from dataDir (stubs/data): config/<shortname>/, content/, images/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

public class StubServer {
	private static final Pattern CONFIG_PATH = Pattern.compile("/config/[^/]+/json/([^/]+)/android/(.+)");
	private static final String JSON = "application/json; charset=utf-8";

	/** Body of each analytics POST. */
	public final List<String> analyticsPackets = new CopyOnWriteArrayList<String>();
	/** Decoded form fields of each mail-log post. */
	public final List<Map<String, String>> mailPosts = new CopyOnWriteArrayList<Map<String, String>>();
	/** Status text of each tweet, retweet or reply posted (filled by TwitterStandIn). */
	public final List<String> tweetsPosted = new CopyOnWriteArrayList<String>();
	/** Body of each activation POST. */
	public final List<String> activations = new CopyOnWriteArrayList<String>();

	private final Path _dataDir;
	private final HttpServer _server;
	private final ExecutorService _executor = Executors.newCachedThreadPool();

	private StubServer(Path dataDir) throws IOException {
		_dataDir = dataDir;
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
	}

	public static StubServer start(Path dataDir) {
		try {
			StubServer stub = new StubServer(dataDir);
			HttpServer server = stub._server;
			server.createContext("/config/", stub::config);
			server.createContext("/images/", stub::image);
			server.createContext("/ad", stub::mOcean);
			server.createContext("/dev/maillog/post.php", stub::mailLog);
			server.createContext("/", stub::content);
			TwitterStandIn.register(server, dataDir, stub);
			server.setExecutor(stub._executor);
			server.start();
			return stub;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		_server.stop(0);
		_executor.shutdownNow();
	}

	/**
	 * .../{shortname}/android/activate, .../analytics, .../en/sitemap and .../en/ads/{network};
	 * a shortname without a folder under config/ is unknown (404).
	 */
	private void config(HttpExchange exchange) throws IOException {
		Matcher m = CONFIG_PATH.matcher(exchange.getRequestURI().getPath());
		Path dir = m.matches() ? _dataDir.resolve("config").resolve(m.group(1)) : null;
		if (dir == null || !Files.isDirectory(dir)) {
			send(exchange, 404, null, null);
			return;
		}
		String call = m.group(2);
		if (call.equals("activate")) {
			String request = body(exchange);
			activations.add(request);
			// The same device id always gets the same uid.
			Map<?, ?> device = (Map<?, ?>) new ObjectMapper().readValue(request, Map.class).get("device");
			send(exchange, 200, JSON, bytes("{\"uid\": \"" + sha1(String.valueOf(device.get("id"))) + "\"}"));
		} else if (call.equals("analytics")) {
			analyticsPackets.add(body(exchange));
			send(exchange, 200, JSON, bytes("{}"));
		} else if (call.equals("en/sitemap")) {
			sendFile(exchange, dir.resolve("sitemap.json"));
		} else if (call.startsWith("en/ads/")) {
			sendFile(exchange, dir.resolve("ads-" + call.substring(7) + ".json"));
		} else {
			send(exchange, 404, null, null);
		}
	}

	/** Files under content/, by path. */
	private void content(HttpExchange exchange) throws IOException {
		sendFile(exchange, _dataDir.resolve("content" + exchange.getRequestURI().getPath()));
	}

	/** {href}?w=W&h=H: the PNG stored at that href, scaled to W x H; without w and h, as stored. */
	private void image(HttpExchange exchange) throws IOException {
		Path file = _dataDir.resolve(exchange.getRequestURI().getPath().substring(1));
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		if (!Files.isRegularFile(file) || !query.containsKey("w") || !query.containsKey("h")) {
			sendFile(exchange, file);
			return;
		}
		int width = Integer.parseInt(query.get("w"));
		int height = Integer.parseInt(query.get("h"));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(ImageIO.read(file.toFile()), 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	/**
	 * /ad?site=S&zone=Z...: one image ad whose img is images/ads/S-Z.png on the image server and
	 * whose url is a landing page on the content server; 404 for a site and zone without a banner.
	 * No whitespace between elements: the app's parser keeps it in the values.
	 */
	private void mOcean(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String site = query.get("site");
		String zone = query.get("zone");
		String banner = "images/ads/" + site + "-" + zone + ".png";
		if (!Files.isRegularFile(_dataDir.resolve(banner))) {
			send(exchange, 404, null, null);
			return;
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mojiva><ad type=\"image\">"
			+ "<url><![CDATA[http://content.example/promo/landing.html?site=" + site + "&zone=" + zone + "]]></url>"
			+ "<img>http://imageserver.example/" + banner + "</img></ad></mojiva>";
		send(exchange, 200, "text/xml; charset=utf-8", bytes(xml));
	}

	/** The debug screen's form post: address, subject, attachment_file_name, body_text, log. */
	private void mailLog(HttpExchange exchange) throws IOException {
		mailPosts.add(form(body(exchange)));
		send(exchange, 200, "text/plain", bytes("OK"));
	}

	private void sendFile(HttpExchange exchange, Path file) throws IOException {
		if (!Files.isRegularFile(file)) {
			send(exchange, 404, null, null);
			return;
		}
		String name = file.getFileName().toString();
		String type = name.endsWith(".json") ? JSON
			: name.endsWith(".html") ? "text/html; charset=utf-8"
			: name.endsWith(".png") ? "image/png"
			: name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return fields;
	}

	private static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes(text));
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
