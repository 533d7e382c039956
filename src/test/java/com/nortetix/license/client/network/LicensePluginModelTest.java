/*
 * Runs the licence plugin model against a local server that refuses the requests these tests make
 * and logs one message per refusal, and then against a port where nothing listens. A log handler,
 * installed once, collects those messages in refused. model() clears them after fetching the
 * shared model, and requests() filters them by action. Before each test the server system property
 * points at the local server, and the model gets a fresh preferences node that is removed
 * afterwards. The tests check which exception checkLicense raises, which requests reach the
 * server, and what forceUpdate, registrationDidChange and close send.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.OfflineLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.license.server.RefusingLicenseServer;
import com.nortetix.util.PropertiesHolder;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The licence client against the refusing licence-server stand-in, and with no server at all. */
class LicensePluginModelTest {
	static RefusingLicenseServer server;
	/** What the stand-in logs of each request it refuses, oldest first. */
	static final List<String> refused = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Kept in a static field so that the logger, and the handler added to it, stay reachable:
	 * java.util.logging holds loggers only weakly, and a collected logger would lose the handler.
	 */
	static final Logger serverLog = Logger.getLogger(RefusingLicenseServer.class.getName());
	Preferences node;
	PropertiesHolder props;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 is passed so the server can take any free port; each test reads the real address
		// back through getAddress.
		server = new RefusingLicenseServer(0);
		// Records the message of every record the server's logger publishes. The list is
		// synchronized so that records published on other threads can be added while a test reads
		// it.
		serverLog.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				refused.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@BeforeEach
	void start() throws Exception {
		// Set before each test creates its model, so the client contacts the local server;
		// unreachableServerRunsTheOfflineCheck overrides it with a closed port.
		System.setProperty(OnlineModel.SERVER_PROPERTY, server.getAddress());
		// A dedicated node holds what the model caches; stop removes it, so every test starts with
		// no cached key.
		node = Preferences.userRoot().node("/com/nortetix/licencetest");
		props = new PropertiesHolder(node);
	}

	@AfterEach
	void stop() throws Exception {
		System.clearProperty(OnlineModel.SERVER_PROPERTY);
		node.removeNode();
	}

	/**
	 * Builds parameters for version 2 of product 21, the numbers the expected messages contain.
	 * requireNetwork decides whether a first check without a reachable server may fall back to the
	 * offline check.
	 */
	static LicenseParams params(String key, boolean requireNetwork) {
		Registration registration = new Registration((byte) 2, (short) 21);
		registration.setLicenseKey(key);
		registration.setCompanyName("Example Co");
		return new LicenseParams(registration, false, requireNetwork, 7);
	}

	/** The shared model for params; the record starts after the previous model was closed. */
	LicensePluginModel model(LicenseParams params) {
		LicensePluginModel model = LicensePluginModel.getLicensePluginModel(params, props);
		// Clearing after the lookup rather than before drops whatever was logged up to this point,
		// including anything the lookup itself caused.
		refused.clear();
		return model;
	}

	List<String> requests(String action) {
		// Streaming a synchronized list does not lock it, so the list's own lock is held while it
		// is copied. For action activate, the filter matches messages such as "Refusing activate
		// for product 21, key '...'".
		synchronized (refused) {
			return refused.stream().filter(r -> r.startsWith("Refusing " + action + " ")).collect(Collectors.toList());
		}
	}

	@Test
	void serverRefusalComesBackAsInvalidLicenseException() throws Exception {
		LicensePluginModel model = model(params("123456-ABCD", true));
		InvalidLicenseException e = assertThrows(InvalidLicenseException.class, model::checkLicense);
		assertEquals("The licence server refused the licence key '123456-ABCD' for product 21", e.getMessage());
		assertTrue(model.getLastResponse().contains("status=refused"));
		assertEquals(List.of("Refusing activate for product 21, key '123456-ABCD'"), requests("activate"));
		// nothing was cached, and with no key from the server forceUpdate sends nothing
		assertEquals(0, node.keys().length);
		// forceUpdate and close are expected to add no message, so the count before them is kept
		// for comparison.
		int sent = refused.size();
		model.forceUpdate();
		model.close(5000);
		assertEquals(sent, refused.size());
	}

	@Test
	void offlineOrderSkipsServerAndEndsInRegistrationRefusal() throws Exception {
		// Order 987654, the number before the dash in the key used below, is registered as
		// offline, so checkLicense is expected to send no activate request.
		LicensePluginModel.addOfflineOrderId(987654, 1234L);
		LicenseParams params = params("987654-XYZ", true);
		LicensePluginModel model = model(params);
		InvalidLicenseException e = assertThrows(InvalidLicenseException.class, model::checkLicense);
		assertEquals("The licence key '987654-XYZ' is not valid for product 21 version 2", e.getMessage());
		assertEquals(0, requests("activate").size());
		// The registration's licence carries the order ID taken from the key's prefix.
		assertEquals(987654, params.registration.getLicense(false).getOrderID());

		// close disconnects the session the offline check opened
		model.close(5000);
		assertEquals(1, requests("disconnect").size());
	}

	@Test
	void registrationDidChangeDisconnectsAndForgetsTheSession() throws Exception {
		LicensePluginModel.addOfflineOrderId(987655);
		LicenseParams params = params("987655-XYZ", true);
		LicensePluginModel model = model(params);
		assertThrows(InvalidLicenseException.class, model::checkLicense);
		// Expected to disconnect the session that the offline check opened right away, so the
		// later close finds nothing left to disconnect and the count stays at one.
		model.registrationDidChange();
		assertEquals(1, requests("disconnect").size());
		model.close(5000);
		assertEquals(1, requests("disconnect").size());

		// the changed registration is asked of the server
		params.registration.setLicenseKey("4711-NEW");
		// With the session forgotten, the new key is sent to the server as an activate request.
		assertThrows(InvalidLicenseException.class, model::checkLicense);
		assertEquals(List.of("Refusing activate for product 21, key '4711-NEW'"), requests("activate"));
	}

	@Test
	void unreachableServerRunsTheOfflineCheck() throws Exception {
		int port;
		// Binding port 0 and then closing the socket yields a port that is very likely unbound, so
		// connections to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty(OnlineModel.SERVER_PROPERTY, "http://127.0.0.1:" + port + "/license");

		// first use without network: refused when the network is required, retry allowed
		LicensePluginModel model = LicensePluginModel.getLicensePluginModel(params("123456-ABCD", true), props);
		assertThrows(OfflineLicenseException.class, model::checkLicense);
		model.close(5000);

		// else the offline check passes and the registration's own check refuses the key
		model = LicensePluginModel.getLicensePluginModel(params("123456-ABCD", false), props);
		InvalidLicenseException e = assertThrows(InvalidLicenseException.class, model::checkLicense);
		assertEquals("The licence key '123456-ABCD' is not valid for product 21 version 2", e.getMessage());
		model.close(5000);

		// a key cached earlier (kept in the preferences) is applied, then refused
		LicenseParams params = params("123456-ABCD", true);
		// cacheLicense stores the key in the preferences node through props; a new
		// PropertiesHolder over the same node then gives the model that stored key.
		new OfflineModel(params, props).cacheLicense("4242-CACHED");
		model = LicensePluginModel.getLicensePluginModel(params, new PropertiesHolder(node));
		e = assertThrows(InvalidLicenseException.class, model::checkLicense);
		assertEquals("The licence key '4242-CACHED' is not valid for product 21 version 2", e.getMessage());
		// The cached key has replaced the key the registration was built with.
		assertEquals("4242-CACHED", params.registration.getLicenseKey());
		model.close(5000);
	}
}
