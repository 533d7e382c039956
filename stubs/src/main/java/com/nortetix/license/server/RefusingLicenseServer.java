package com.nortetix.license.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's licence server, which cannot be had here. A small HTTP server on the
 * loopback address that answers every request (activate, heartbeat, disconnect) with a refusal:
 * HTTP 403 and the body status=refused, message=..., retry=false. It opens no session and issues
 * no key. Start it with an optional port (0 or none: a free one) and point the licence client at
 * the address it prints with -Dcom.nortetix.license.server=...
 */
public class RefusingLicenseServer {
	private static final Logger log = Logger.getLogger(RefusingLicenseServer.class.getName());

	private final HttpServer server;

	public RefusingLicenseServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::refuse);
		server.start();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
	}

	private void refuse(HttpExchange exchange) throws IOException {
		Map<String,String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		log.info("Refusing " + form.get("action") + " for product " + form.get("store") + ", key '" + form.get("key") + "'");
		Properties answer = new Properties();
		answer.setProperty("status", "refused");
		answer.setProperty("message", "The licence server refused the licence key '" + form.getOrDefault("key", "") + "' for product " + form.get("store"));
		answer.setProperty("retry", "false");
		StringWriter body = new StringWriter();
		answer.store(body, null);
		// without the date line that store writes first
		String text = body.toString();
		byte[] bytes = text.substring(text.indexOf('\n') + 1).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(403, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		RefusingLicenseServer server = new RefusingLicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Licence server stand-in refusing every request at " + server.getAddress());
	}
}
