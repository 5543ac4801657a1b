/*
 * A stand-in for the company's web service, for tests and the launcher: a small HTTPS server on
 * 127.0.0.1:443 that computes its answers from the request and the data files in
 * stubs/service/data (paths relative to the working directory, as Maven runs tests in the
 * project folder). The WebView-only pages (mobile/Login.aspx, privacy pages) are not served.
 */
package stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WebService {
	private static final String STARTED = "stub.WebService.started";
	private static final String KEYSTORE = "stubs/service.p12", PASSWORD = "baronstub";
	private static final File DATA = new File("stubs/service/data");
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	/** An error answer with its HTTP status. */
	private static final class Status extends RuntimeException {
		final int code;

		Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private WebService() {
	}

	/**
	 * Starts the server once per JVM; later calls (from any class loader) do nothing. The guard is
	 * a System property, as test classes may be loaded by more than one class loader.
	 */
	public static void start() {
		if (System.getProperty(STARTED) != null)
			return;
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEYSTORE)) {
				keys.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", WebService::handle);
			// one thread a connection, as a real server: a client may hold one open while it opens another
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			System.setProperty(STARTED, "127.0.0.1:443");
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("web service stand-in not started", e);
		}
	}

	/** One request: the method is the last path segment; the POST body and answer are JSON. */
	private static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			String method = path.substring(path.lastIndexOf('/') + 1);
			try {
				if (method.equals("download.aspx")) {
					File document = document(ex.getRequestURI().getRawQuery());
					send(ex, 200, "application/pdf", Files.readAllBytes(document.toPath()));
				} else {
					String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
					JSONObject request = body.isBlank() ? new JSONObject() : new JSONObject(body);
					JSONObject answer = new JSONObject().put(method + "Result", answer(method, request));
					send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF_8));
				}
			} catch (Status s) {
				send(ex, s.code, "text/plain; charset=utf-8", s.getMessage().getBytes(UTF_8));
			} catch (Exception e) { // a malformed request: bad JSON, missing key, bad date
				send(ex, 400, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
			}
		}
	}

	/** The result of a service method for the request. */
	private static Object answer(String method, JSONObject request) throws Exception {
		switch (method) {
		case "GetUrlPost": // company -> its portal host
			for (String[] company : table("companies.txt"))
				if (company[0].equals(request.getString("scompany")))
					return company[1];
			throw new Status(404, "unknown company");
		case "GetPrivacyVersionPost": // the privacy version, as a string
			return String.valueOf(Integer.parseInt(table("privacy.txt").get(0)[0].trim()));
		case "GetUserNamePostByOrgComm": // credentials and org -> display name
			for (String[] user : table("users.txt"))
				if (user[0].equals(request.getString("username")) && user[1].equals(request.getString("password"))
						&& user[2].equals(request.getString("orgcommid")))
					return user[3];
			throw new Status(401, "wrong credentials");
		case "GetDizionarioPostByOrgComm": // entries changed on or after DictionaryDate (all without it)
			LocalDate since = request.isNull("DictionaryDate") ? LocalDate.MIN
					: LocalDate.parse(request.getString("DictionaryDate"), DATE);
			JSONArray entries = new JSONArray();
			for (String[] entry : table("dictionary.txt"))
				if (!LocalDate.parse(entry[2], DATE).isBefore(since))
					entries.put(new JSONObject().put("IdClassDoc", Integer.parseInt(entry[0])).put("DescClassDoc", entry[1]));
			return entries;
		default:
			throw new Status(404, "unknown method " + method);
		}
	}

	/** The document named by the query's name parameter; only plain names of the folder's files. */
	private static File document(String query) {
		File folder = new File(DATA, "documents");
		for (String param : query == null ? new String[0] : query.split("&")) {
			String name = param.startsWith("name=") ? URLDecoder.decode(param.substring(5), UTF_8) : null;
			if (name != null && Arrays.asList(folder.list()).contains(name))
				return new File(folder, name);
		}
		throw new Status(404, "unknown document");
	}

	/** The rows of a data file (UTF-8, fields separated by |), without blank and # comment lines. */
	private static List<String[]> table(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(DATA, file).toPath(), UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\\|", -1));
		return rows;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}
}
