// A stand-in for the ad network's server (https://ads.example/), not the real one.
// Run: java stubs/AdServer.java [port] [ads file]  (0 or none: any free port; ads file: stubs/ads.xml)
// It is the HTTPS proxy for ads.example on 127.0.0.1: the app reaches it through the JVM's
// https.proxyHost=127.0.0.1 and https.proxyPort=<port>, and trusts the self-signed certificate
// that it makes on start, in the keystore that it prints (password "adserver").
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

	public static void main(String[] args) throws Exception {
		Path ads = Path.of(args.length > 1 ? args[1] : "stubs/ads.xml");
		char[] password = "adserver".toCharArray();
		Path keystore = Files.createTempDirectory("adserver").resolve("adserver.p12");
		keystore.getParent().toFile().deleteOnExit();
		keystore.toFile().deleteOnExit();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keystore.toString(), "-storepass", String.valueOf(password), "-keyalg", "RSA",
				"-dname", "CN=ads.example", "-ext", "SAN=dns:ads.example", "-validity", "1")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start().waitFor();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keystore.toFile(), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// a new device token for a request that carries an app token
		server.createContext("/get_token/", exchange -> {
			String appToken = form(exchange).get("token");
			boolean valid = appToken != null && appToken.length() > 0 && !appToken.equals("null");
			answer(exchange, "<response><token>" + (valid ? UUID.randomUUID() : "error") + "</token></response>");
		});
		server.createContext("/request_ads/", exchange -> answer(exchange, Files.readString(ads)));
		// records the counts of a report, then accepts it
		server.createContext("/report/", exchange -> {
			Map<String, String> report = form(exchange);
			System.out.println("report impressions=" + report.get("impressions") + " clicks=" + report.get("clicks"));
			answer(exchange, "<response><result>OK</result></response>");
		});
		server.start();

		ServerSocket proxy = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 0, 50,
				InetAddress.getLoopbackAddress());
		System.out.println("listening on " + proxy.getLocalPort() + ", keystore " + keystore);
		while (true) {
			Socket client = proxy.accept();
			new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
		}
	}

	// answers the client's CONNECT and joins it to the HTTPS server, whatever host it names
	static void tunnel(Socket client, int serverPort) {
		try (Socket server = new Socket(InetAddress.getLoopbackAddress(), serverPort)) {
			BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream(),
					StandardCharsets.ISO_8859_1));
			for (String line = head.readLine(); line != null && !line.isEmpty(); line = head.readLine()) {
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			new Thread(() -> pipe(server, client)).start();
			pipe(client, server);
		} catch (IOException e) {
		}
	}

	static void pipe(Socket from, Socket to) {
		try (from; to) {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
		}
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}

	static void answer(HttpExchange exchange, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
