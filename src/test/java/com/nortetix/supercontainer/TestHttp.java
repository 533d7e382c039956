/*
 * Sends HTTP requests to a test server through one shared HttpClient that never follows redirects,
 * so tests see 3xx responses themselves. send builds each request from a method, a URL, a body and
 * alternating header names and values. get, postForm and upload all pass through send, and the
 * last two append their own Content-Type through concat. getBytes sends a plain GET and keeps the
 * body as bytes.
 */
package com.nortetix.supercontainer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: plain HTTP calls to a test server (redirects are not followed).
 */
public final class TestHttp {
	private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

	private TestHttp() {
	}

	/** @param headers name, value, name, value ... */
	public static HttpResponse<String> send(String method, String url, HttpRequest.BodyPublisher body, String... headers) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).method(method, body);
		// Builder.headers rejects an empty argument list, so it is only called when headers were
		// given; an odd count still throws there.
		if (headers.length > 0) builder.headers(headers);
		return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> get(String url, String... headers) throws Exception {
		return send("GET", url, HttpRequest.BodyPublishers.noBody(), headers);
	}

	public static HttpResponse<byte[]> getBytes(String url) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** A form POST (application/x-www-form-urlencoded); form is already encoded, e.g. "a=1&b=2". */
	public static HttpResponse<String> postForm(String url, String form, String... headers) throws Exception {
		String[] all = concat(headers, "Content-Type", "application/x-www-form-urlencoded");
		return send("POST", url, HttpRequest.BodyPublishers.ofString(form), all);
	}

	/** A multipart POST with one file field as a browser's upload form sends it. */
	public static HttpResponse<String> upload(String url, String field, String fileName, byte[] content, String... headers) throws Exception {
		// The nanoTime suffix gives each call its own boundary, which makes it unlikely to occur
		// inside the file bytes.
		String boundary = "----TestBoundary" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The single part is the opening boundary line, the disposition naming the field and file,
		// the content type and a blank line; the raw bytes follow, then the closing boundary
		// ending in "--".
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(content);
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		String[] all = concat(headers, "Content-Type", "multipart/form-data; boundary=" + boundary);
		return send("POST", url, HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()), all);
	}

	private static String[] concat(String[] headers, String name, String value) {
		// copyOf appends two null slots that are filled next, so the caller's headers come first;
		// for example {"Accept","x"} becomes {"Accept","x","Content-Type",value}.
		String[] all = java.util.Arrays.copyOf(headers, headers.length + 2);
		all[headers.length] = name;
		all[headers.length + 1] = value;
		return all;
	}
}
