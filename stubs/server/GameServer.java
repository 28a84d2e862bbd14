// Stands in for the game's server (the hosts the code names: assets.example, downloads.example,
// api.example): a plain HTTP server on loopback that serves the content folder kept beside it.
// Point the app at it with the system property app.util.NetUtils.SERVER_SETTING = getBaseUrl().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves, under /shop-v4/:
 * <ul>
 * <li>php/get-directory-tree.php?includeDirectories=lang-en,..&amp;dirList=json,..: for each listed
 * folder of the content folder, its files (recursively, as "sub/name") with their modification
 * times in seconds, as {"directories":[{"name","fileList":[{"name","lastModified"}]}]}. Files under
 * a lang-xx folder are listed only when includeDirectories names that folder.</li>
 * <li>theme-packs/NAME.zip: a zip built from the pack folder content/theme-packs/NAME/.</li>
 * <li>DIR/FILE: the file content/DIR/FILE (the query is ignored).</li>
 * </ul>
 * Other parts add their handlers with {@link #addContext}.
 */
public final class GameServer {
	/** The content folder beside this file, from the project's root. */
	public static final String CONTENT = "stubs/server/content";

	private final File content;
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public GameServer() throws IOException {
		this(new File(CONTENT), 0);
	}

	/** Port 0 takes any free port. */
	public GameServer(File content, int port) throws IOException {
		this.content = content;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(executor);
		addContext("/shop-v4/php/get-directory-tree.php", this::directoryTree);
		addContext("/shop-v4/theme-packs/", this::themePack);
		addContext("/shop-v4/", this::contentFile);
		// Handlers of other parts are registered here, one line each.
		UserDataHandler.register(this);
	}

	/** Adds a handler for the paths starting with path, in place of one already there. */
	public void addContext(String path, HttpHandler handler) {
		try {
			http.removeContext(path);
		} catch (IllegalArgumentException none) {
			// Nothing registered there yet.
		}
		http.createContext(path, handler);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** For example "http://127.0.0.1:41234". */
	public String getBaseUrl() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	public File getContentDir() {
		return content;
	}

	/** Sends the body with the status, or 404 with no body when body is null. */
	public static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		}
		exchange.close();
	}

	/** The query's parameters, decoded. */
	public static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private void directoryTree(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		Set<String> included = new HashSet<>(Arrays.asList(params.getOrDefault("includeDirectories", "").split(",")));
		StringBuilder json = new StringBuilder("{\"directories\":[");
		boolean firstDir = true;
		for (String name : params.getOrDefault("dirList", "").split(",")) {
			File dir = new File(content, name);
			if (name.isEmpty() || !dir.isDirectory()) continue;
			List<String> files = new ArrayList<>();
			listFiles(dir, "", included, files);
			json.append(firstDir ? "" : ",").append("{\"name\":").append(quote(name)).append(",\"fileList\":[");
			firstDir = false;
			for (int i = 0; i < files.size(); i++) {
				String path = files.get(i);
				json.append(i == 0 ? "" : ",").append("{\"name\":").append(quote(path))
						.append(",\"lastModified\":").append(new File(dir, path).lastModified() / 1000L).append('}');
			}
			json.append("]}");
		}
		json.append("]}");
		send(exchange, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void listFiles(File dir, String prefix, Set<String> included, List<String> out) {
		File[] children = dir.listFiles();
		if (children == null) return;
		Arrays.sort(children);
		for (File child : children) {
			String name = child.getName();
			if (child.isFile()) {
				out.add(prefix + name);
			} else if (child.isDirectory() && (!name.matches("lang-..") || included.contains(name))) {
				listFiles(child, prefix + name + "/", included, out);
			}
		}
	}

	private void themePack(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/shop-v4/theme-packs/".length());
		File folder = name.endsWith(".zip") ? inside(new File(content, "theme-packs"), name.substring(0, name.length() - 4)) : null;
		File[] files = folder != null && folder.isDirectory() ? folder.listFiles(File::isFile) : null;
		if (files == null) {
			send(exchange, null, null);
			return;
		}
		Arrays.sort(files);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File file : files) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		send(exchange, "application/zip", bytes.toByteArray());
	}

	private void contentFile(HttpExchange exchange) throws IOException {
		File file = inside(content, exchange.getRequestURI().getPath().substring("/shop-v4/".length()));
		send(exchange, "application/octet-stream", file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null);
	}

	/** The file at path under base, or null when the path leads outside it. */
	private static File inside(File base, String path) throws IOException {
		File file = new File(base, path).getCanonicalFile();
		return file.getPath().startsWith(base.getCanonicalPath() + File.separator) ? file : null;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** Runs the stand-in: java server.GameServer [port [contentDir]]; prints its base URL. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = new File(args.length > 1 ? args[1] : CONTENT);
		GameServer server = new GameServer(dir, port);
		server.start();
		System.out.println("Game server stand-in on " + server.getBaseUrl() + " serving " + dir.getAbsolutePath());
	}
}
