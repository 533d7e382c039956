package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Talks HTTP to the licence server whose address the system property
 * {@value #SERVER_PROPERTY} names (e.g. http://127.0.0.1:8123/license). Each request is a form
 * POST of action (activate, heartbeat or disconnect), session, store, key and registeredTo. The
 * server answers in properties form: status=ok with session, heartbeat (ms) and licenseKey, or
 * status=refused with message and retry. A server that cannot be reached, or an answer without a
 * status, is an IOException, which callers treat as being offline.
 */
public class OnlineModel {
	private static final Logger log = Logger.getLogger(OnlineModel.class.getName());
	public static final String SERVER_PROPERTY = "com.nortetix.license.server";
	private static final int TIMEOUT = 15 * 1000;

	private final LicenseParams params;
	private String licenseKey;
	private int heartbeat;
	private String lastResponse;
	/** The last connection, kept when params.keepConnectionOpen so its socket is reused until close. */
	private HttpURLConnection connection;

	public OnlineModel(LicenseParams params) {
		this.params = params;
	}

	/**
	 * Activates the registration when sessionId is null, else sends a heartbeat for the session.
	 * Returns the server's session id; a refusal is thrown as InvalidLicenseException with the
	 * server's message.
	 */
	public String contactServer(String sessionId) throws IOException, InvalidLicenseException {
		Properties answer = send(sessionId == null ? "activate" : "heartbeat", sessionId);
		if ("ok".equals(answer.getProperty("status"))) {
			heartbeat = Integer.parseInt(answer.getProperty("heartbeat", "0"));
			licenseKey = answer.getProperty("licenseKey");
			return answer.getProperty("session", sessionId);
		}
		InvalidLicenseException e = new InvalidLicenseException(answer.getProperty("message", "The licence server refused the licence"),
				params.registration.getLicense(false));
		e.setPossibleToRetry(Boolean.parseBoolean(answer.getProperty("retry")));
		throw e;
	}

	/** Milliseconds the server asked to wait before the next heartbeat. */
	public int getHeartbeat() {
		return heartbeat;
	}

	/** The key the server issued, or null while it issued none. */
	public String getLicenseKey() {
		return licenseKey;
	}

	/** The body of the server's last answer. */
	public String getLastResponse() {
		return lastResponse;
	}

	/** Tells the server the session ends; a failure is only logged. */
	public void sendServerDisconnect(String sessionId) {
		try {
			Properties answer = send("disconnect", sessionId);
			log.fine("Licence server answered disconnect of " + sessionId + ": " + answer.getProperty("status"));
		} catch (IOException e) {
			log.log(Level.INFO, "Could not send disconnect of " + sessionId + " to licence server: " + e);
		}
	}

	/** Ends the given session (none when null) and lets go of a kept connection. */
	public void close(String sessionId) {
		if (sessionId != null) {
			sendServerDisconnect(sessionId);
		}
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	private Properties send(String action, String sessionId) throws IOException {
		String address = System.getProperty(SERVER_PROPERTY);
		if (StringUtils.isEmpty(address)) {
			throw new IOException("No licence server address: the system property " + SERVER_PROPERTY + " is not set");
		}
		Registration registration = params.registration;
		String form = "action=" + encode(action) + "&session=" + encode(sessionId) + "&store=" + registration.getStoreNumber()
				+ "&key=" + encode(registration.getLicenseKey()) + "&registeredTo=" + encode(registration.getCompanyName());
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
			lastResponse = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (params.keepConnectionOpen) {
			connection = c;
		} else {
			c.disconnect();
		}
		Properties answer = new Properties();
		answer.load(new StringReader(lastResponse));
		if (answer.getProperty("status") == null) {
			throw new IOException("Licence server answered HTTP " + code + " without a status");
		}
		return answer;
	}

	private static String encode(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
