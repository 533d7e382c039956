/*
 * Runs license verification for a plugin through one shared model, which is reused while its
 * params match and its registration still passes a local check. For each order id the model either
 * verifies offline or contacts the license server, and it falls back to the on-disk cache in
 * OfflineModel when the server throws IOException. After a successful check, a daemon keep-alive
 * thread pings the server at the interval the server returns, records license errors into the
 * registration, and wakes forceUpdate callers through a shared lock. close stops that thread, or
 * sends a disconnect itself when no thread runs, and then closes the online connection.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.TimeoutTask;
import com.nortetix.util.PropertiesHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.Nullable;

public class LicensePluginModel {
	private static final Logger log = Logger.getLogger(LicensePluginModel.class.getName());
	
	/**
	 * Order ids that skip the server, each mapped to an optional replacement max release date. The
	 * map is static, so every model shares it, and the static block fills it at class load.
	 */
	private static final Map<Integer,Long> offlineOrderIds = new HashMap();
	
	private final LicenseParams params;
	private KeepAliveThread _keepAliveThread;
	private String sessionId;
	/**
	 * Milliseconds the keep-alive thread waits between pings. It is set from the server's answer,
	 * or to 60000 after an offline fallback, and raised to at least 30000 after each loop pass. It
	 * is volatile because caller threads write it while the keep-alive thread reads it.
	 */
	private volatile int heartbeat;
	/**
	 * Monitor shared by the keep-alive thread and forceUpdate. Waiting on it paces the pings, and
	 * notifyAll on it both triggers an early ping and reports that a ping was attempted.
	 */
	private final Object heartbeatLock = new Object();
	private final PropertiesHolder props;
	/**
	 * Store number from the registration. It stays null if reading it threw, and it is used only
	 * in thread names and log messages.
	 */
	private Short productCode;
	private static LicensePluginModel sharedModel;
	private OnlineModel onlineModel;

	/**
	 * Returns the one process-wide model and creates it on first use. An existing model is kept
	 * only if its params are equal and its registration still passes checkLicense. With unequal
	 * params the old model is closed with a 6000 ms wait; after a failed check the old model is
	 * simply replaced. The class lock makes concurrent callers get the same model.
	 */
	public static LicensePluginModel getLicensePluginModel(LicenseParams params, PropertiesHolder props) {
		synchronized (LicensePluginModel.class) {
			// A model built for different params is closed and replaced
			if ((sharedModel != null) && (!sharedModel.params.equals(params))) {
				sharedModel.close(6000);
				sharedModel = null;
			} else {
				if (sharedModel != null) {
					try {
						// do quick local check to see if customer Activation has expired
						sharedModel.params.registration.checkLicense();
					} catch (InvalidLicenseException e) {
						// if it has expired, create a new model
						sharedModel = null;
					}
				}
				if (sharedModel != null) {
					log.finer("Using existing LicensePluginModel because params match");
				}
			}
			if (sharedModel == null){
				sharedModel = new LicensePluginModel(params, props);
			}
			return sharedModel;
		}	
	}

	// Simple convenience wrapper around getLicensePluginModel.
	public static LicensePluginModel getLicensePluginModel(LicenseParams params, String packageName)
			throws BackingStoreException {
		// Wraps the user-root Preferences node named by packageName in a PropertiesHolder and
		// delegates.
		return getLicensePluginModel(params, new PropertiesHolder(Preferences.userRoot().node(packageName)));
	}

	/**
	 * A RuntimeException while reading the store number is logged and leaves productCode null
	 * rather than failing construction.
	 */
	private LicensePluginModel(LicenseParams params, PropertiesHolder props) {
		this.props = props;
		this.params = params;
		log.info("Creating new OnlineModel for LicensePluginModel "+System.identityHashCode(this));
		onlineModel = new OnlineModel(params);
		try {
			productCode = params.registration.getStoreNumber();
		} catch (RuntimeException e) {
			log.log(Level.WARNING, "Couldn't get productId from params: "+params, e);
		}
	}

	/**
	 * Returns a session id, or "demo" for demo registrations. Listed order ids get a fresh random
	 * id and only a local check. Other orders contact the server once per session and fall back to
	 * the cached key on IOException; a failed fallback is marked retryable. After either path the
	 * keep-alive thread starts if params ask for it, a non-empty server key replaces the
	 * registration's key, and the local check runs last.
	 */
	public String checkLicense() throws InvalidLicenseException {
		log.info("Checking license key: "+params.registration.getLicenseKey()+" / registered to: "+params.registration.getCompanyName());
		if (params.registration.isDemo()) {
			return "demo"; // demo mode
		}
		License unverifiedLicense = params.registration.getLicense(false);
		Number orderId = unverifiedLicense.getOrderID();
		// orderId is narrowed to int to match the map's Integer keys, since a Long key would never
		// be equal to an Integer.
		if (offlineOrderIds.containsKey(orderId.intValue())) {
			log.log(Level.INFO, orderId+" is set to use offline verification");
			// Offline orders use a random UUID as session id instead of contacting the server
			sessionId = UUID.randomUUID().toString();
			// get returns null for ids added without a replacement date, and in that case the
			// cached license is left as it is.
			Long replacementMaxReleaseDate = offlineOrderIds.get(orderId.intValue());
			if (replacementMaxReleaseDate != null) {
				// Copies every field of the unverified license except the max release date, which
				// takes the map's value. The copy is cached so the checkLicense below validates
				// against that date.
				License replacementLicense = new License(unverifiedLicense.getOrderID(),
						unverifiedLicense.getProductCode(),
						unverifiedLicense.getVersion(),
						unverifiedLicense.getVariant(), 
						unverifiedLicense.getOrderDate(), 
						unverifiedLicense.getExpirationDate(), 
						replacementMaxReleaseDate,
						unverifiedLicense.getEncryptedKey(),
						unverifiedLicense.getRegisteredTo());
				params.registration.setCachedLicense(replacementLicense);
			}
			params.registration.checkLicense();
		}
		else {
			log.fine("Online license verification for orderId "+orderId);
			//if we have a sessionId, we just successfully logged in, so we do nothing.
			if (sessionId == null) {
				try {
					checkLicenseOnServer();
				} catch (IOException e) {
					log.log(Level.INFO, "Online server access failed; will do an offline check instead: "+ e, e);
	
					try {
						// do offline check instead
						sessionId = checkOffline();
					} catch (InvalidLicenseException e1) {
						// Offline check failed
						e1.setPossibleToRetry(true); // customer can try getting online again later
						throw e1;
					}
				}
			}

			// If the offline fallback ran, heartbeat is 60000, so the new thread retries the
			// server after one minute.
			if (params.keepConnectionOpen) {
				// start the keep alive ping
				getLicenseThread();
			}
			
			if (!StringUtils.isEmpty(onlineModel.getLicenseKey())) {
				params.registration.setLicenseKey(onlineModel.getLicenseKey());
			}
			
			// if we get here, that means the customer Activation is good, so it's now time to check the local license key and expiration date
			params.registration.checkLicense();
		}
		
		return sessionId;
	}

	/**
	 * Passes the current session id to the server (null on first login) and stores the returned id
	 * and heartbeat. A failure to save the key to disk is only logged. One OfflineModel both
	 * caches and checks, so the check sees the new key and, when the key is non-empty, a cache
	 * time of now from memory. If the check fails, the server session is disconnected before the
	 * exception is rethrown.
	 */
	private void checkLicenseOnServer() throws IOException, InvalidLicenseException {
		sessionId = onlineModel.contactServer(sessionId);
		// If successful, cache the generated license key
		heartbeat = onlineModel.getHeartbeat();
		OfflineModel offlineModel = new OfflineModel(params, props);
		try {
			offlineModel.cacheLicense(onlineModel.getLicenseKey());
		} catch (BackingStoreException e) {
			// Not ideal, but not critical, so just log.
			log.log(Level.SEVERE, "Could not cache license key to disk", e);
		}

		try {
			// Verify the new license key
			offlineModel.checkRegistration(params.requireNetworkOnActivation);
		} catch (InvalidLicenseException e) {
			// Release the server session before failing
			onlineModel.sendServerDisconnect(sessionId);
			throw e;
		}
	}

	public String getLastResponse() {
		return onlineModel.getLastResponse();
	}

	/**
	 * Validates the locally cached key and returns a new random session id. Setting heartbeat to
	 * 60000 makes a later keep-alive thread retry the server after one minute instead of using a
	 * server-given interval.
	 */
	private String checkOffline() throws InvalidLicenseException {
		OfflineModel offlineModel = new OfflineModel(params, props);
		offlineModel.checkRegistration(params.requireNetworkOnActivation);
		String sessionId = UUID.randomUUID().toString();
		heartbeat = 1 * 60 * 1000; // try again in 1 minute
		return sessionId;
	}

	/**
	 * The keep-alive thread sends its own disconnect as it exits, so the runnable sends one
	 * directly only when no live thread was found. With closeWaitTime 0 the runnable runs on a new
	 * thread and close returns at once. Otherwise it runs through TimeoutTask with closeWaitTime
	 * as the limit, and a timeout or interrupt is logged. In every case the online model is closed
	 * afterward.
	 */
	public void close(int closeWaitTime) {
		Runnable runnable = () -> {
			if (!shutdownLicenseThread(closeWaitTime)) {
				sendServerDisconnect(sessionId);
			}
		};
		log.info("Closing LicensePluginModel with timeout "+closeWaitTime);
				
		//If closeWaitTime = 0, we won't wait around for anything; the disconnect happens on another thread.
			
		if (closeWaitTime == 0) {
			Thread thread = new Thread(runnable, "Close license server connection");
			thread.start();
		} else {
			try {
				new TimeoutTask().doWithTimeout(runnable, closeWaitTime, "Close license server connection");
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers further up still see the interruption.
				Thread.currentThread().interrupt();
				log.log(Level.INFO, "Thread was interrupted while waiting for license server disconnection");
			} catch (TimeoutException e) {
				log.log(Level.INFO, "Thread timed out while waiting for license server disconnection");
			}
		}		

		if (onlineModel != null) {
			onlineModel.close(null);
		}
	}

	/**
	 * Skips a null session, which means no login happened, and the "demo" marker string.
	 */
	private void sendServerDisconnect(String sessionId) {
		if ((sessionId != null) && (!"demo".equals(sessionId))) {
			// send disconnect message
			onlineModel.sendServerDisconnect(sessionId);
		}
	}

	/**
	 * Null clears an earlier error after a successful ping; a non-null exception is logged and
	 * then recorded in the registration.
	 */
	private void setHeartAttack(@Nullable InvalidLicenseException heartAttack) {
		if (heartAttack != null) {
			log.warning("Received invalid license exception: "+ heartAttack);
		}
		params.registration.storeLicenseError(heartAttack);
	}

	public Registration getRegistration() {
		return params.registration;
	}

	/**
	 * Starts the thread if needed, wakes it with notifyAll, then waits on the same lock. The
	 * thread notifies that lock in its finally after each pass and again when it stops. Does
	 * nothing while the online model holds no key, which is the case before a successful server
	 * check. An interrupt while waiting is turned into an IOException.
	 */
	public void forceUpdate() throws IOException {
		if (!StringUtils.isEmpty(onlineModel.getLicenseKey())) {
			getLicenseThread();

			synchronized (heartbeatLock) {
				heartbeatLock.notifyAll();
	
				try {
					// Wait for update to complete or InterruptedException
					heartbeatLock.wait();
				} catch (InterruptedException e) {
					// User cancel
					throw new IOException("User canceled while waiting to update license limits");
				}
			}
		}
	}

	/**
	 * Starts at most one thread while the field is null, under the same class lock that
	 * getLicensePluginModel uses. shutdownLicenseThread clears the field, so a later call can
	 * start a new thread.
	 */
	private void getLicenseThread() {
		synchronized(LicensePluginModel.class) {
			if (_keepAliveThread == null) {
				_keepAliveThread = new KeepAliveThread();
				_keepAliveThread.start();
			}
		}
	}

	/**
	 * Returns true only when a live thread was found; that thread is interrupted and joined.
	 * Negative waits are clamped to 0, and join(0) waits without a limit. An interrupted join is
	 * ignored, and the field is cleared either way.
	 */
	private boolean shutdownLicenseThread(int closeWaitTime) {
		if ((_keepAliveThread != null) && (_keepAliveThread.isAlive())){
			//stop heartbeat thread
			_keepAliveThread.interrupt();
			try {
				if (closeWaitTime < 0) {
					closeWaitTime = 0;
				}
				_keepAliveThread.join(closeWaitTime);
			} catch (InterruptedException e) {}
			_keepAliveThread = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Call this method when the underlying Registration may have changed.
	 */
	public void registrationDidChange() {
		// Closing with the current session and clearing sessionId makes the next checkLicense
		// contact the server again instead of reusing the old session.
		if (onlineModel != null) {
			onlineModel.close(sessionId);
		}
		log.info("Creating new OnlineModel because registration did change");
		onlineModel = new OnlineModel(params);
		sessionId = null;
	}


	/**
	 * Daemon thread that reads the outer model's onlineModel, sessionId and heartbeat fields anew
	 * on each pass, so it picks up changes made after it started.
	 */
	public class KeepAliveThread extends Thread {
		private KeepAliveThread() {
			super("LicensePlugin KeepaliveThread "+productCode+"/"+sessionId);
			setDaemon(true);
		}

		@Override
		public void interrupt() {
			log.info("KeepAliveThread was interrupted by thread "+Thread.currentThread().getName());
			super.interrupt();
		}
		
		@Override
		public void run() {
			log.info("LicensePluginModel: Started heartbeat thread for product "+productCode+" / session "+sessionId);
			try {
				synchronized (heartbeatLock) {
					while (true) {
						try {
							// Returns after heartbeat ms or earlier when forceUpdate notifies. A
							// heartbeat of 0 would wait until notified, which the 30000 floor
							// prevents after the first pass.
							heartbeatLock.wait(heartbeat);
							log.fine("Sending keepalive request");
							onlineModel.contactServer(sessionId);
							heartbeat = onlineModel.getHeartbeat();
							// if heartbeat was successful, then clear out the InvalidLicenseException
							setHeartAttack(null);
						} catch (IOException e) {
							// Fine, stay in the loop
							log.log(Level.FINE, "IOException while running heartbeat, will try again in "+heartbeat+"ms", e);
						} catch (InvalidLicenseException e) {
							// License problem
							setHeartAttack(e);
							log.warning("Cancelling heartbeat thread");
							break;
						} catch (InterruptedException e) {
							// shutdownLicenseThread's interrupt usually lands here, while the
							// thread waits on the lock.
							log.info("heartbeat thread was interrupted; exiting");
							break;
						} catch (Exception e) {
							log.log(Level.SEVERE, "Unexpected exception while sending heartbeat: " +e+", cancelling heartbeat thread", e);
							break;
						} finally {
							// enforce minimum wait of 30s
							heartbeat = Math.max(heartbeat, 30*1000);
							// Notify the waiting UI that we've attempted an update 
							heartbeatLock.notifyAll();
						}
					}
	
					// Every exit from the loop reaches this disconnect, which is why close sends
					// its own only when no thread was running.
					try {
						onlineModel.sendServerDisconnect(sessionId);
					} catch (Exception e) {
						log.log(Level.WARNING, "Failed to send license server disconnect message", e);
					} finally {
						// Notify the waiting UI that the heartbeat thread has stopped
						heartbeatLock.notifyAll();
					}
				}
			} finally {
				log.info("LicensePluginModel: Finished heartbeat thread for product "+productCode+" / session "+sessionId);
			}
		}
	}
	
	public static void addOfflineOrderId(Integer offlineOrderId) {
		addOfflineOrderId(offlineOrderId, null);
	}
	
	/**
	 * A null date keeps the license's own max release date. A repeated id overwrites its earlier
	 * entry.
	 */
	public static void addOfflineOrderId(Integer offlineOrderId, @Nullable Long replacementMaxReleaseDate) {
		offlineOrderIds.put(offlineOrderId, replacementMaxReleaseDate);
	}
	
	static {
		// Each entry here has no replacement date, so a repeated id leaves a single null entry.
		addOfflineOrderId(36299);
		addOfflineOrderId(57798);
		addOfflineOrderId(59082);
		addOfflineOrderId(63837);
		addOfflineOrderId(63838);
		addOfflineOrderId(63839);
		addOfflineOrderId(63840);
		addOfflineOrderId(63841);
		addOfflineOrderId(53734); 
		addOfflineOrderId(0);
		addOfflineOrderId(62527);
		addOfflineOrderId(61277);
		addOfflineOrderId(64887);
		addOfflineOrderId(40024);
		addOfflineOrderId(11086);
		addOfflineOrderId(14155);
		addOfflineOrderId(65782);
		addOfflineOrderId(37554);
		addOfflineOrderId(52218);
		addOfflineOrderId(63933);
		addOfflineOrderId(63934);
		addOfflineOrderId(67398);
		addOfflineOrderId(34459);
		addOfflineOrderId(63189);
		addOfflineOrderId(67720);
		addOfflineOrderId(44160);
		addOfflineOrderId(67534);
		addOfflineOrderId(69277);
		addOfflineOrderId(69753);
		addOfflineOrderId(67028); 
		addOfflineOrderId(44711);
		addOfflineOrderId(58866);
		addOfflineOrderId(88304);
		addOfflineOrderId(62308);
		addOfflineOrderId(8988);
		addOfflineOrderId(54680);
		addOfflineOrderId(55067);
		addOfflineOrderId(70510);
		addOfflineOrderId(74861);
		addOfflineOrderId(76455);
		addOfflineOrderId(81505);
		addOfflineOrderId(78534);
		addOfflineOrderId(77030);
		addOfflineOrderId(77819);
		addOfflineOrderId(73810);
		addOfflineOrderId(80394);
		addOfflineOrderId(34835);
		addOfflineOrderId(81300);
		addOfflineOrderId(82645);
		addOfflineOrderId(83159);
		addOfflineOrderId(79272);
		addOfflineOrderId(83537);
		addOfflineOrderId(72594);
		addOfflineOrderId(85731);
		addOfflineOrderId(59767);
		addOfflineOrderId(85650);
		addOfflineOrderId(42751);
		addOfflineOrderId(86744);
		addOfflineOrderId(44160);
		addOfflineOrderId(90976);
		addOfflineOrderId(91561);
		addOfflineOrderId(90283);
		addOfflineOrderId(92961);
		addOfflineOrderId(90392);
		addOfflineOrderId(86019);
		addOfflineOrderId(64238);
		addOfflineOrderId(90253);
		addOfflineOrderId(93889);
		addOfflineOrderId(96865);
		addOfflineOrderId(95188);
		addOfflineOrderId(99189);
		addOfflineOrderId(99231);
		addOfflineOrderId(99468);
		addOfflineOrderId(100007);
		addOfflineOrderId(100009);
		addOfflineOrderId(106873);
		addOfflineOrderId(107378);
		addOfflineOrderId(107026);
		addOfflineOrderId(107635);
		addOfflineOrderId(109124);
		addOfflineOrderId(110328);
		addOfflineOrderId(111580);
		addOfflineOrderId(107551);
		addOfflineOrderId(111554);
		addOfflineOrderId(113036);
		addOfflineOrderId(107284);
		addOfflineOrderId(101060);
		addOfflineOrderId(106019);
		addOfflineOrderId(113365);
		addOfflineOrderId(114338);
		addOfflineOrderId(114591);
		addOfflineOrderId(111300);
		addOfflineOrderId(114947);
		addOfflineOrderId(114186);
		addOfflineOrderId(115622);
		addOfflineOrderId(112188);
		addOfflineOrderId(113804);
		addOfflineOrderId(117677);
		addOfflineOrderId(117968);
		addOfflineOrderId(107428);
		addOfflineOrderId(119296);
		addOfflineOrderId(119417);
		addOfflineOrderId(119418);
		addOfflineOrderId(116217);
		addOfflineOrderId(117161);
		addOfflineOrderId(100112);
		addOfflineOrderId(121254);
		addOfflineOrderId(106328);
		addOfflineOrderId(107653);
		addOfflineOrderId(122398);
		addOfflineOrderId(105151);
		addOfflineOrderId(107365);
		addOfflineOrderId(122947);
		addOfflineOrderId(122971);
		addOfflineOrderId(125356);
		addOfflineOrderId(124776);
		addOfflineOrderId(123931);
		addOfflineOrderId(124776);
		addOfflineOrderId(123931);
		addOfflineOrderId(127258);
		addOfflineOrderId(127416);
		addOfflineOrderId(123323);
		addOfflineOrderId(129462);
		addOfflineOrderId(104195);
		addOfflineOrderId(130279);
		addOfflineOrderId(132050);
		addOfflineOrderId(131629);
		addOfflineOrderId(133606);
		addOfflineOrderId(137222);
		addOfflineOrderId(133606);
		addOfflineOrderId(134995);
		addOfflineOrderId(135397);
		addOfflineOrderId(105572);
		addOfflineOrderId(137220);
		addOfflineOrderId(138922);
		addOfflineOrderId(140647);
		addOfflineOrderId(140226);
		addOfflineOrderId(121326);
		addOfflineOrderId(141405);
		addOfflineOrderId(142831);
		addOfflineOrderId(121545);
		addOfflineOrderId(144167);
		addOfflineOrderId(125745);
		addOfflineOrderId(137306);
		addOfflineOrderId(127334);
		addOfflineOrderId(145733);
		addOfflineOrderId(147318);
		addOfflineOrderId(147013);
		addOfflineOrderId(147318);
		addOfflineOrderId(105815);
		addOfflineOrderId(137644);
		addOfflineOrderId(149798);
		addOfflineOrderId(132824);
		addOfflineOrderId(138416);
	}
}
