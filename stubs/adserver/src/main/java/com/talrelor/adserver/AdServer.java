/*
 * A stand-in for the ad server (not the real one, which is not rebuilt here). It answers the three
 * calls that the ad SDK makes: POST /advert_show with an advert of the asked show type from
 * inventory.tsv, POST /advert_track_log/send, and GET /upload/<name> with the placeholder images.
 * It prints what it is sent. Start: mvn -q -pl 002_ad test-compile exec:java -Dexec.args=PORT
 */
package com.talrelor.adserver;

import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talrelor.ad.BalinApi.APIAdvert;
import com.talrelor.ad.BalinApi.APIAdvertContent;
import com.talrelor.ad.BalinApi.APIAdvertShow;
import com.talrelor.ad.BalinApi.APIAdvertTrackLog;
import com.talrelor.ad.BalinApi.APIShowType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
	private static final byte[] HEAD = "--_boundary_ad\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] TAIL = "\r\n--_boundary_ad--".getBytes(StandardCharsets.US_ASCII);

	private final HttpServer server;
	private final Map<Integer, List<APIAdvert>> inventory = new HashMap<>();
	private final Map<Integer, Integer> nextAdvert = new HashMap<>();
	/** Every ad request and track log received, parsed, in order. */
	public final List<Message> received = new CopyOnWriteArrayList<>();

	/** Starts the server on 127.0.0.1 and the given port; 0 takes a free one. */
	public AdServer(int port) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				resource("inventory.tsv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (!line.startsWith("#") && !line.isEmpty())
					addAdvert(line.split("\t", -1));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/advert_show", this::advertShow);
		server.createContext("/advert_track_log/send", this::trackLog);
		server.createContext("/upload/", this::upload);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(Integer.parseInt(args[0]));
		System.out.println("Stand-in ad server on " + server.getUrl());
	}

	/** The address for the ad SDK's "adServer" setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// show type, id, redirect URL, word, images, duration show, duration log
	private void addAdvert(String[] f) {
		APIAdvertContent content = APIAdvertContent.newBuilder()
				.setShowType(APIShowType.newBuilder().setDurationShow(Long.parseLong(f[5]))
						.setDurationLog(Long.parseLong(f[6])))
				.addAllImages(Arrays.asList(f[4].split(","))).setWord(f[3]).build();
		inventory.computeIfAbsent(Integer.parseInt(f[0]), k -> new ArrayList<>()).add(APIAdvert
				.newBuilder().setId(f[1]).setRedirectUrl(f[2]).setContent(content).build());
	}

	private void advertShow(HttpExchange exchange) throws IOException {
		APIAdvertShow show = APIAdvertShow.parseFrom(body(exchange));
		received.add(show);
		List<APIAdvert> ads = inventory.get(show.getShowTypeValue());
		System.out.println("advert_show: api key '" + show.getApiKey() + "', show type "
				+ show.getShowTypeValue() + ", " + show.getDeviceInfo().getDeviceBrand());
		if (ads == null) {
			answer(exchange, 404, ("no advert for show type " + show.getShowTypeValue())
					.getBytes(StandardCharsets.UTF_8));
			return;
		}
		APIAdvert ad;
		synchronized (nextAdvert) {
			int next = nextAdvert.getOrDefault(show.getShowTypeValue(), 0);
			nextAdvert.put(show.getShowTypeValue(), next + 1);
			ad = ads.get(next % ads.size());
		}
		System.out.println("  -> advert " + ad.getId());
		answer(exchange, 200, ad.toByteArray());
	}

	private void trackLog(HttpExchange exchange) throws IOException {
		APIAdvertTrackLog log = APIAdvertTrackLog.parseFrom(body(exchange));
		received.add(log);
		System.out.println("advert_track_log: value " + log.getValue() + ", advert '"
				+ log.getAdvertId() + "', api key '" + log.getApiKey() + "'");
		answer(exchange, 200, new byte[0]);
	}

	private void upload(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/upload/".length());
		InputStream image = name.contains("/") ? null : resource("upload/" + name);
		if (image == null) {
			answer(exchange, 404, new byte[0]);
			return;
		}
		try (image) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			answer(exchange, 200, image.readAllBytes());
		}
	}

	/** The message between the multipart boundaries that the SDK writes around it. */
	private static byte[] body(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		int end = body.length - TAIL.length;
		if (end < HEAD.length || !Arrays.equals(body, 0, HEAD.length, HEAD, 0, HEAD.length)
				|| !Arrays.equals(body, end, body.length, TAIL, 0, TAIL.length)) {
			answer(exchange, 400, new byte[0]);
			throw new IOException("no _boundary_ad around the message");
		}
		return Arrays.copyOfRange(body, HEAD.length, end);
	}

	private static void answer(HttpExchange exchange, int status, byte[] data) throws IOException {
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static InputStream resource(String name) {
		return AdServer.class.getResourceAsStream("/adserver/" + name);
	}
}
