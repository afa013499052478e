/*
 * Any request path that isn't a regular file under the root gets a 404 with no body; the content
 * type follows the file extension, and anything unmatched is sent as audio/mpeg.
 */
package com.prinenix.socialone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the servers outside the app (the RSS feed's site, the stations' Shoutcast server,
 * the host of downloadable tracks): a plain web server on localhost:8073, the address that the
 * app's resources name. It serves the files of stubs/www by name; a station's stats page is the
 * file 7.html there. Tests call start(); `main` runs it on its own.
 */
public final class StubServer {
	
	public static final int PORT = 8073;
	
	private static HttpServer server;
	
	private StubServer() {
	}
	
	/** Starts the server once per JVM. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			final File root = new File(System.getProperty("stubs.www", "stubs/www"));
			server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			server.createContext("/", exchange -> serve(exchange, root));
			server.start();
		}
	}
	
	private static void serve(HttpExchange exchange, File root) throws IOException {
		final File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			final byte[] body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
	
	private static String contentType(String name) {
		if (name.endsWith(".xml")) {
			return "application/rss+xml";
		} else if (name.endsWith(".html")) {
			return "text/html";
		} else if (name.endsWith(".wav")) {
			return "audio/wav";
		}
		return "audio/mpeg";
	}
	
	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Serving " + System.getProperty("stubs.www", "stubs/www") + " on http://localhost:" + PORT + "/");
	}
}
