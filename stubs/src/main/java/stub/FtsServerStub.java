/*
 * STAND-IN for the FTS server (an HTTP file transfer service in the SecureTransport style) and for the
 * SiteMinder sign-in in front of it: not the real server. It serves a local folder as the remote file space
 * (remote /a/b.txt is ROOT/a/b.txt), on localhost only, answering what the client library of fts/ expects.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the FTS server. Start: {@code java -jar stubs/target/fts-server-stub.jar --root DIR [--port 8080]
 * [--user login:password]... [--upload-method post|put] [--siteminder] [--https]}
 */
public class FtsServerStub {

	private static final String RETRIES_INTERVAL = "3_1000";
	private static final String TIMEOUT = "3600000";
	private static final String FORM_PAGE = "/siteminder/login.html";
	private static final String LOGIN_PAGE = "/siteminder/login.fcc";
	private static final String AGENT_NAME = "fts agent";

	private final Path root;
	private final Map<String, String> users;
	private final String uploadMethod;
	private final boolean siteMinder;
	private final boolean https;
	private final int wantedPort;
	private HttpServer server;
	private ExecutorService executor;

	/** cookie value (FDX or SMSESSION) to its session; both cookies of one sign-in point at the same session */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	/**
	 * One writer per file: a transfer the client stopped still writes what it had received, before a resume reads the
	 * size and MD5 of the file or appends to it
	 */
	private final Map<Path, Object> writers = new ConcurrentHashMap<Path, Object>();

	private Object writer(Path file) {
		return writers.computeIfAbsent(file, key -> new Object());
	}

	private static class Session {
		final String token = UUID.randomUUID().toString().replace("-", "");
	}

	public FtsServerStub(Path root, int port, Map<String, String> users, String uploadMethod, boolean siteMinder,
			boolean https) {
		this.root = root.toAbsolutePath().normalize();
		this.wantedPort = port;
		this.users = users;
		this.uploadMethod = uploadMethod;
		this.siteMinder = siteMinder;
		this.https = https;
	}

	public static void main(String[] args) throws Exception {
		Path root = Paths.get("fts-root");
		int port = 8080;
		Map<String, String> users = new HashMap<String, String>();
		String method = "post";
		boolean sm = false;
		boolean tls = false;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("--root")) {
				root = Paths.get(args[++i]);
			} else if (arg.equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (arg.equals("--user")) {
				String[] user = args[++i].split(":", 2);
				users.put(user[0], user[1]);
			} else if (arg.equals("--upload-method")) {
				method = args[++i];
			} else if (arg.equals("--siteminder")) {
				sm = true;
			} else if (arg.equals("--https")) {
				tls = true;
			} else {
				System.err.println("usage: --root DIR --port N --user login:password --upload-method post|put"
						+ " --siteminder --https");
				System.exit(2);
			}
		}
		if (users.isEmpty()) {
			users.put("fts", "fts");
		}
		Files.createDirectories(root);
		FtsServerStub stub = new FtsServerStub(root, port, users, method, sm, tls);
		stub.start();
		System.out.println("FTS server stand-in on " + (tls ? "https" : "http") + "://localhost:" + stub.getPort()
				+ "/ serving " + stub.root + (sm ? " (SiteMinder sign-in)" : "") + ", upload by " + method);
	}

	public void start() throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort);
		if (https) {
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** A certificate for localhost made with the JDK's keytool, in a new key store. */
	private static SSLContext selfSignedContext() throws Exception {
		File store = File.createTempFile("fts-stub", ".p12");
		store.delete();
		store.deleteOnExit();
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "fts", "-keyalg", "RSA", "-keysize",
				"2048", "-dname", "CN=localhost", "-validity", "365", "-storetype", "PKCS12", "-keystore",
				store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/siteminder/")) {
				handleSiteMinder(ex, method, path);
			} else if (method.equals("GET") && path.equals("/")) {
				handleRoot(ex);
			} else if (session(ex) == null) {
				send(ex, 401, "Unauthorized\n");
			} else if (!csrfTokenMatches(ex)) {
				send(ex, 403, "Bad csrf token\n");
			} else if (method.equals("POST") && path.equals("/")) {
				String command = ex.getRequestHeaders().getFirst("command-name");
				if ("upload".equals(command)) {
					sendXml(ex, upload(ex));
				} else {
					sendXml(ex, command(ex, command));
				}
			} else if (method.equals("GET")) {
				download(ex, path);
			} else if (method.equals("PUT")) {
				put(ex, path);
			} else {
				send(ex, 405, "Method not allowed\n");
			}
		} catch (IOException e) {
			// the client went away (a stopped transfer): what was written stays
		} finally {
			ex.close();
		}
	}

	private void handleRoot(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		Session session = session(ex);
		if (query != null && query.startsWith("logout")) {
			if (session == null) {
				send(ex, 401, "Unauthorized\n");
				return;
			}
			sessions.values().removeIf(s -> s == session);
			send(ex, 200, "Logged out\n");
			return;
		}
		if (siteMinder) {
			Session smSession = sessions.get(String.valueOf(cookies(ex).get("SMSESSION")));
			if (smSession == null) {
				String target = URLEncoder.encode(baseUrl(ex) + "/", "UTF-8");
				ex.getResponseHeaders().add("Location", baseUrl(ex) + FORM_PAGE + "?TYPE=33554433&REALMOID=06-fts"
						+ "&SMAUTHREASON=0&METHOD=GET&SMAGENTNAME=-SM-" + URLEncoder.encode(AGENT_NAME, "UTF-8")
						+ "&TARGET=-SM-" + target);
				send(ex, 302, "");
				return;
			}
			addCookie(ex, "loggedIn=yep; Path=/");
			sendPage(ex, smSession);
			return;
		}
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			if (!checkBasic(authorization)) {
				send(ex, 401, "Login failed\n");
				return;
			}
			Session newSession = new Session();
			String fdx = newCookie(ex, "FDX", newSession);
			sessions.put(fdx, newSession);
			addCookie(ex, "loggedIn=yep; Path=/");
			sendPage(ex, newSession);
			return;
		}
		if (session != null) {
			sendPage(ex, session);
		} else {
			send(ex, 200, "<html><body>FTS</body></html>\n");
		}
	}

	private void handleSiteMinder(HttpExchange ex, String method, String path) throws IOException {
		if (!siteMinder) {
			send(ex, 404, "Not found\n");
		} else if (path.equals(FORM_PAGE) && method.equals("GET")) {
			send(ex, 200, "<html><body><h1>Sign in</h1><form method=\"post\" action=\"login.fcc\">"
					+ "<input name=\"USER\"/><input type=\"password\" name=\"PASSWORD\"/></form></body></html>\n");
		} else if (path.equals(FORM_PAGE) && method.equals("POST")) {
			String authorization = ex.getRequestHeaders().getFirst("Authorization");
			if (authorization == null || !checkBasic(authorization)) {
				send(ex, 401, "Login failed\n");
				return;
			}
			Session newSession = new Session();
			sessions.put(newCookie(ex, "SMSESSION", newSession), newSession);
			sessions.put(newCookie(ex, "FDX", newSession), newSession);
			send(ex, 200, "Signed in\n");
		} else if (path.equals(LOGIN_PAGE) && method.equals("POST")) {
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(),
					StandardCharsets.ISO_8859_1));
			String password = users.get(String.valueOf(form.get("USER")));
			if (password == null || !password.equals(form.get("PASSWORD"))) {
				ex.getResponseHeaders().add("Location", baseUrl(ex) + FORM_PAGE + "?passwordError=1");
			} else {
				Session newSession = new Session();
				sessions.put(newCookie(ex, "SMSESSION", newSession), newSession);
				ex.getResponseHeaders().add("Location", baseUrl(ex) + "/");
			}
			send(ex, 302, "");
		} else {
			send(ex, 404, "Not found\n");
		}
	}

	private String newCookie(HttpExchange ex, String name, Session session) {
		String value = UUID.randomUUID().toString();
		addCookie(ex, name + "=" + value + "; Path=/");
		return value;
	}

	/** All the cookies of an answer go in one Set-Cookie header: a proxy such as tinyproxy passes only one */
	private static void addCookie(HttpExchange ex, String cookie) {
		String cookies = ex.getResponseHeaders().getFirst("Set-Cookie");
		ex.getResponseHeaders().set("Set-Cookie", cookies == null ? cookie : cookies + ", " + cookie);
	}

	private boolean checkBasic(String authorization) {
		String[] parts = authorization.trim().split(" ", 2);
		if (parts.length != 2 || !parts[0].equalsIgnoreCase("basic")) {
			return false;
		}
		String[] credentials = new String(Base64.getDecoder().decode(parts[1].trim()), StandardCharsets.UTF_8)
				.split(":", 2);
		return credentials.length == 2 && credentials[1].equals(users.get(credentials[0]));
	}

	private String baseUrl(HttpExchange ex) {
		return (https ? "https" : "http") + "://" + ex.getRequestHeaders().getFirst("Host");
	}

	/** A client that has no token sends none, or csrfToken=null; one that sends a token must send its session's */
	private boolean csrfTokenMatches(HttpExchange ex) {
		Matcher matcher = Pattern.compile("csrfToken=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
		return !matcher.find() || matcher.group(1).equals("null") || matcher.group(1).equals(session(ex).token);
	}

	private Session session(HttpExchange ex) {
		Map<String, String> cookies = cookies(ex);
		for (String name : new String[] {"SMSESSION", "FDX"}) {
			Session session = cookies.get(name) == null ? null : sessions.get(cookies.get(name));
			if (session != null) {
				return session;
			}
		}
		return null;
	}

	private static Map<String, String> cookies(HttpExchange ex) {
		Map<String, String> cookies = new HashMap<String, String>();
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String pair : header.split("[;,]")) {
					String[] nameValue = pair.trim().split("=", 2);
					if (nameValue.length == 2 && !nameValue[0].startsWith("$")) {
						cookies.put(nameValue[0], nameValue[1].replace("\"", ""));
					}
				}
			}
		}
		return cookies;
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
			}
		}
		return form;
	}

	private void sendPage(HttpExchange ex, Session session) throws IOException {
		send(ex, 200, "<html><head><script>var csrfToken = [\"value\", \"" + session.token
				+ "\"];</script></head><body>FTS</body></html>\n");
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
	}

	private static void sendXml(HttpExchange ex, String xml) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
		send(ex, 200, xml);
	}

	// ------------------------------------------------------------------ transfers

	private void download(HttpExchange ex, String remotePath) throws IOException {
		Path file = local(remotePath);
		if (file == null || !Files.isRegularFile(file)) {
			send(ex, 404, "Not found\n");
			return;
		}
		long start = rangeStart(ex, "Range", "bytes=(\\d+)-");
		long length = Math.max(0, Files.size(file) - start);
		ex.sendResponseHeaders(start > 0 ? 206 : 200, length == 0 ? -1 : length);
		if (length > 0) {
			try (InputStream in = Files.newInputStream(file)) {
				in.skipNBytes(start);
				in.transferTo(ex.getResponseBody());
			}
		}
	}

	/** The first byte asked for by a range header, 0 without one */
	private static long rangeStart(HttpExchange ex, String header, String regex) {
		String range = ex.getRequestHeaders().getFirst(header);
		Matcher matcher = range == null ? null : Pattern.compile(regex).matcher(range);
		return matcher != null && matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
	}

	private void put(HttpExchange ex, String remotePath) throws IOException {
		Path file = local(remotePath);
		if (file == null || Files.isDirectory(file) || !Files.isDirectory(file.getParent())) {
			ex.getRequestBody().readAllBytes();
			send(ex, 404, "Not found\n");
			return;
		}
		long start = rangeStart(ex, "Content-Range", "bytes (\\d+)-");
		synchronized (writer(file)) {
			try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
				out.setLength(Math.min(start, out.length()));
				out.seek(out.length());
				ex.getRequestBody().transferTo(Channels.newOutputStream(out.getChannel()));
			}
		}
		send(ex, 200, "");
	}

	/** multipart/form-data: part targetPath, part append, then the file part, written to disk as it arrives */
	private String upload(HttpExchange ex) throws IOException {
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int index = contentType.indexOf("boundary=");
		if (index < 0) {
			return error("upload", 99, "not a multipart request");
		}
		String boundary = contentType.substring(index + "boundary=".length()).replace("\"", "").trim();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		InputStream in = new BufferedInputStream(ex.getRequestBody(), 65536);
		Map<String, String> fields = new HashMap<String, String>();
		readUntil(in, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), null);
		Path target = null;
		while (true) {
			int first = in.read();
			int second = in.read();
			if (first != '\r' || second != '\n') {
				break;
			}
			String headers = readHeaders(in);
			if (headers.contains("filename=")) {
				target = local(String.valueOf(fields.get("targetPath")));
				if (target == null || Files.isDirectory(target) || !Files.isDirectory(target.getParent())) {
					return error("upload", 1, "Path does not exist.");
				}
				synchronized (writer(target)) {
					try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(target,
							"true".equals(fields.get("append"))
									? new OpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.APPEND}
									: new OpenOption[0]))) {
						readUntil(in, delimiter, out);
					}
				}
			} else {
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				readUntil(in, delimiter, value);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				if (name.find()) {
					fields.put(name.group(1), value.toString("UTF-8"));
				}
			}
		}
		if (target == null) {
			return error("upload", 15, "input param is null.");
		}
		return answer("upload", "string", escape(md5(target, -1)));
	}

	private static String readHeaders(InputStream in) throws IOException {
		ByteArrayOutputStream headers = new ByteArrayOutputStream();
		readUntil(in, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
		return headers.toString("ISO-8859-1");
	}

	/**
	 * Copies the stream to out (when not null) up to the pattern, which is consumed. A partial match restarts only
	 * on the first byte of the pattern: right for the part delimiter, whose first byte (CR) stands nowhere else in it.
	 */
	private static void readUntil(InputStream in, byte[] pattern, OutputStream out) throws IOException {
		int matched = 0;
		int b;
		while ((b = in.read()) != -1) {
			if (b == (pattern[matched] & 0xff)) {
				if (++matched == pattern.length) {
					return;
				}
				continue;
			}
			if (out != null) {
				out.write(pattern, 0, matched);
			}
			matched = 0;
			if (b == (pattern[0] & 0xff)) {
				matched = 1;
			} else if (out != null) {
				out.write(b);
			}
		}
		throw new IOException("Stream ended unexpectedly");
	}

	// ------------------------------------------------------------------ commands

	private String command(HttpExchange ex, String name) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		try {
			// the body is read in the charset its Content-Type names
			InputSource body = new InputSource(ex.getRequestBody());
			Matcher charset = Pattern.compile("charset=([^;\\s]+)").matcher(
					String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
			if (charset.find()) {
				body.setEncoding(charset.group(1));
			}
			Element query = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body).getDocumentElement();
			NodeList list = query.getElementsByTagName("param");
			for (int i = 0; i < list.getLength(); i++) {
				Element param = (Element) list.item(i);
				params.put(param.getAttribute("name"), param.getTextContent());
			}
		} catch (Exception e) {
			return error(name, 99, "Unreadable query: " + e.getMessage());
		}
		try {
			return execute(ex, String.valueOf(name), params);
		} catch (NullPointerException e) {
			return error(name, 15, "input param is null.");
		}
	}

	private String execute(HttpExchange ex, String name, Map<String, String> p) throws IOException {
		switch (name) {
			case "preUpload":
				return answer(name, "string", uploadMethod + "_" + RETRIES_INTERVAL + "_" + TIMEOUT);
			case "preDownload": {
				Path file = local(p.get("filePath"));
				if (file == null || !Files.exists(file)) {
					return error(name, 1, "Path does not exist.");
				}
				if (Files.isDirectory(file)) {
					return error(name, 8, "Operation impossible on directory.");
				}
				return answer(name, "string", RETRIES_INTERVAL + "_" + Files.size(file) + "_" + TIMEOUT);
			}
			case "preUploadResume": {
				Path file = local(p.get("filePath"));
				if (file == null || !Files.isRegularFile(file)) {
					return error(name, 1, "Path does not exist.");
				}
				synchronized (writer(file)) {
					return answer(name, "string", Files.size(file) + "_" + md5(file, -1));
				}
			}
			case "preDownloadResume": {
				Path file = local(p.get("filePath"));
				if (file == null || !Files.isRegularFile(file)) {
					return error(name, 1, "Path does not exist.");
				}
				if (!md5(file, Long.parseLong(p.get("index"))).equals(p.get("checksum"))) {
					return error(name, 23, "Partial MD5 checksums doesn't match");
				}
				return answer(name, null, null);
			}
			case "checksum": {
				Path file = local(p.get("filePath"));
				if (file == null || !Files.isRegularFile(file)) {
					return error(name, 1, "Path does not exist.");
				}
				return answer(name, "string", md5(file, -1));
			}
			case "createFile": {
				Path dir = local(p.get("path"));
				if (dir == null || !Files.isDirectory(dir)) {
					return error(name, 1, "Path does not exist.");
				}
				Path file = dir.resolve(p.get("fileName"));
				if (Files.exists(file, LinkOption.NOFOLLOW_LINKS) && !Boolean.parseBoolean(p.get("override"))) {
					return error(name, 28, "The file already exists.");
				}
				Files.write(file, new byte[0]);
				return answer(name, null, null);
			}
			case "createDirectory": {
				Path dir = local(p.get("path"));
				if (dir == null || !Files.isDirectory(dir)) {
					return error(name, 1, "Path does not exist.");
				}
				Path created = dir.resolve(p.get("directoryName"));
				if (Files.exists(created, LinkOption.NOFOLLOW_LINKS)) {
					return error(name, 6, "The directory already exists.");
				}
				Files.createDirectory(created);
				return answer(name, null, null);
			}
			case "removeDirectory": {
				Path dir = local(p.get("directoryPath"));
				if (dir == null || !Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
					return error(name, 1, "Path does not exist.");
				}
				if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
					return error(name, 4, "Path exists but is not a directory.");
				}
				try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
					if (children.iterator().hasNext()) {
						return error(name, 7, "The directory is not empty.");
					}
				}
				Files.delete(dir);
				return answer(name, null, null);
			}
			case "directoryExists":
				return answer(name, "boolean", String.valueOf(exists(p.get("directoryPath"), 3)));
			case "fileExists":
				return answer(name, "boolean", String.valueOf(exists(p.get("filePath"), 1)));
			case "symLinkExists":
				return answer(name, "boolean", String.valueOf(exists(p.get("linkFullPath"), 2)));
			case "createSymLink": {
				Path link = local(p.get("linkFullPath"));
				Path target = local(p.get("fileFullPath"));
				if (link == null || target == null) {
					return error(name, 1, "Path does not exist.");
				}
				if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
					return error(name, 26, "A resource already exists for this path.");
				}
				Files.createSymbolicLink(link, target);
				return answer(name, null, null);
			}
			case "getSymLinkDestination":
			case "deleteSymLink": {
				Path link = local(p.get("linkFullPath"));
				if (link == null || !Files.isSymbolicLink(link)) {
					return error(name, 13, "Path exists but is not a symbolic link.");
				}
				if (name.equals("deleteSymLink")) {
					Files.delete(link);
					return answer(name, null, null);
				}
				return answer(name, "string", escape(remote(Files.readSymbolicLink(link), false)));
			}
			case "deleteFile": {
				Path file = local(p.get("filePath"));
				if (file == null || !Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
					return error(name, 1, "Path does not exist.");
				}
				if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
					return error(name, 8, "Operation impossible on directory.");
				}
				Files.delete(file);
				return answer(name, null, null);
			}
			case "deleteFiles": {
				Path dir = local(p.get("dirPath"));
				if (dir == null || !Files.isDirectory(dir)) {
					return error(name, 1, "Path does not exist.");
				}
				for (Path file : children(dir, p.get("wildcards"))) {
					if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
						Files.delete(file);
					}
				}
				return answer(name, null, null);
			}
			case "moveFile": {
				Path from = local(p.get("fromFullPath"));
				Path to = local(p.get("toFullPath"));
				if (from == null || to == null || !Files.exists(from, LinkOption.NOFOLLOW_LINKS)
						|| !Files.isDirectory(to.getParent())) {
					return error(name, 1, "Path does not exist.");
				}
				Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
				return answer(name, null, null);
			}
			case "getElement": {
				Path file = local(p.get("filePath"));
				if (file == null || !Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
					return error(name, 1, "Path does not exist.");
				}
				return answer(name, "list", element(file));
			}
			case "list": {
				Path dir = local(p.get("directoryPath"));
				if (dir == null || !Files.isDirectory(dir)) {
					return error(name, 1, "Path does not exist.");
				}
				int filter = Integer.parseInt(p.get("filter"));
				StringBuilder elements = new StringBuilder();
				for (Path child : children(dir, p.get("wildcard"))) {
					if (filter == 4 || kind(child) == filter) {
						elements.append(element(child));
					}
				}
				return answer(name, "list", elements.toString());
			}
			case "logPost":
				System.out.println("FTS stand-in log [transfer-code " + ex.getRequestHeaders().getFirst("transfer-code")
						+ "] " + p.get("value"));
				return answer(name, null, null);
			default:
				return error(name, 99, "Unknown command " + name);
		}
	}

	/** 1 file, 2 symbolic link, 3 directory (the filters of the client) */
	private static int kind(Path path) {
		if (Files.isSymbolicLink(path)) {
			return 2;
		}
		return Files.isDirectory(path) ? 3 : 1;
	}

	private boolean exists(String remotePath, int kind) {
		Path path = local(remotePath);
		return path != null && Files.exists(path, LinkOption.NOFOLLOW_LINKS) && kind(path) == kind;
	}

	private static List<Path> children(Path dir, String wildcard) throws IOException {
		Pattern pattern = null;
		if (wildcard != null && wildcard.length() > 0) {
			StringBuilder regex = new StringBuilder();
			for (char c : wildcard.toCharArray()) {
				regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			}
			pattern = Pattern.compile(regex.toString());
		}
		List<Path> result = new ArrayList<Path>();
		try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
			for (Path child : children) {
				if (pattern == null || pattern.matcher(child.getFileName().toString()).matches()) {
					result.add(child);
				}
			}
		}
		result.sort(null);
		return result;
	}

	private String element(Path path) throws IOException {
		int kind = kind(path);
		StringBuilder sb = new StringBuilder("<element type=\"");
		sb.append(kind == 1 ? "FILE" : kind == 2 ? "LINK" : "DIR");
		sb.append("\" fullPath=\"").append(escape(remote(path, kind == 3)));
		sb.append("\" size=\"").append(kind == 3 ? 0 : Files.size(path));
		sb.append("\" lastModificationDate=\"")
				.append(Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis());
		if (kind == 2) {
			sb.append("\" targetFullPath=\"").append(escape(remote(Files.readSymbolicLink(path), false)));
		}
		return sb.append("\"/>").toString();
	}

	// ------------------------------------------------------------------ tools

	/** The local path of a remote path, or null when it would leave the root folder */
	private Path local(String remotePath) {
		Path path = root.resolve(remotePath.replaceAll("^/+", "")).normalize();
		return path.startsWith(root) ? path : null;
	}

	private String remote(Path path, boolean directory) {
		Path absolute = root.resolve(path).normalize();
		String relative = absolute.startsWith(root) ? root.relativize(absolute).toString() : absolute.toString();
		String result = "/" + relative.replace(File.separatorChar, '/');
		return directory && !result.endsWith("/") ? result + "/" : result;
	}

	/** MD5 in lowercase hex of the first length bytes (all when length is negative) */
	private static String md5(Path file, long length) throws IOException {
		try (InputStream in = Files.newInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[65536];
			long left = length < 0 ? Long.MAX_VALUE : length;
			int read;
			while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
				digest.update(buffer, 0, read);
				left -= read;
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String answer(String command, String type, String output) {
		StringBuilder sb = new StringBuilder("<commandResponse commandName=\"").append(escape(command))
				.append("\" succeed=\"yes\">");
		if (type != null) {
			sb.append("<output type=\"").append(type).append("\">").append(output).append("</output>");
		}
		return sb.append("</commandResponse>").toString();
	}

	private static String error(String command, int code, String message) {
		return "<commandResponse commandName=\"" + escape(String.valueOf(command)) + "\" succeed=\"no\"><error code=\""
				+ code + "\">" + escape(message) + "</error></commandResponse>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
