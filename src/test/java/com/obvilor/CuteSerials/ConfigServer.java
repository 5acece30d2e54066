package com.obvilor.CuteSerials;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs the stand-in config server: the files of stubs/server, with a test's own answers in place
 * of some, on the localhost port that strings.xml names.
 */
class ConfigServer {
	/** Serves stubs/server; each pair of arguments replaces a file name's content. */
	static HttpServer serve(String... nameAndContent) throws IOException {
		Map<String, byte[]> files = new HashMap<>();
		// The path is relative to the working directory, so tests must run from the folder holding
		// stubs.
		for (File file : new File("stubs/server").listFiles()) {
			files.put("/" + file.getName(), Files.readAllBytes(file.toPath()));
		}
		for (int i = 0; i < nameAndContent.length; i += 2) {
			// Arguments are name, content pairs; an odd count throws
			// ArrayIndexOutOfBoundsException.
			files.put("/" + nameAndContent[i], nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.AdConfigUrl)).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// Unknown paths answer 404 with no body (length -1), which BytesDownloader reports as
			// null.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
