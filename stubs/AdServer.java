// A stand-in for the ad network's server (http://ads.example/), not the real one.
// Run: java stubs/AdServer.java [port]  (0 or none: any free port, printed on start)
// The app reaches it through the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AdServer {

	public static void main(String[] args) throws IOException {
		Path ads = Path.of("stubs", "ads.xml");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);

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
		System.out.println("listening on " + server.getAddress().getPort());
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
