/*
 * Stand-in for the promotion feed server, which can't be had here. A small loopback HTTP server
 * that answers the feed request's POST {"userId","start","limit"} with {"feedReturn": [...]}:
 * items start to start + limit - 1 of the JSON array in a feed file (stubs/feed.json).
 */
package com.example.psdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedServer {

	private final HttpServer server;

	public FeedServer(Path feedFile) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/funify/funcloud/auth/homeFeeds", exchange -> {
			byte[] answer;
			int status = 200;
			try {
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONArray feed = new JSONArray(Files.readString(feedFile));
				int start = request.getInt("start");
				int end = Math.min(feed.length(), start + request.getInt("limit"));
				JSONArray slice = new JSONArray();
				for (int i = start; i < end; i++) {
					slice.put(feed.get(i));
				}
				answer = new JSONObject().put("feedReturn", slice).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				status = 400;
				answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer);
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/funify/funcloud/auth/homeFeeds";
	}

	public void stop() {
		server.stop(0);
	}
}
