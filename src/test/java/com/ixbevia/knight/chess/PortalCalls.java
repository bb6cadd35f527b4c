package com.ixbevia.knight.chess;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Another client of the portal stand-in, over its HTTP API.
class PortalCalls {
	// The portal's answer; a failed call or an error status fails the test.
	static String call(String method, String path, String json) {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost" + path).openConnection();
			connection.setRequestMethod(method);
			// a fresh connection each time, as tests restart the portal
			connection.setRequestProperty("Connection", "close");
			if(json != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try(OutputStream out = connection.getOutputStream()) {
					out.write(json.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch(IOException e) {
			throw new AssertionError(method + " " + path, e);
		}
	}

	// Registers a user as the app's registration does; fields are "key":"value" pairs.
	static void register(String username, String fields) {
		call("PUT", "/users2/new", "{\"username\":\"" + username + "\",\"password\":\"secret1\"," + fields + "}");
	}
}
