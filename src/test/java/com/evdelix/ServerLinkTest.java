/*
 * Checks the service's socket link to the server as Host runs it. It covers what is sent on
 * connecting, Pong replies, preferences and number verification pushed by the server, and flushing
 * of writes queued before the link exists. It also covers closing on Bye, pausing and resuming,
 * moving to a new host and port, and refusing a TLS server whose key is not the pinned one. Writes
 * made while disconnected are held in WeQ4UService.pendingMessages, and the Hello still goes first
 * once connected.
 */
package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdelix.activity.CommsActivity;
import com.evdelix.comms.PendingEntry;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.SecureConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import server.StandInServer;

/**
 * The service's link to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {

	@After
	public void tearDown() {
		Host.tearDown();
	}

	/**
	 * Reads from the application context, where the service stores the preferences it receives.
	 */
	private static String pref(String key) {
		return PreferenceHelper.getPreference(Host.app(), key);
	}

	@Test
	public void helloDialNumberPingAndServerMessages() throws Exception {
		// Written before launch, so it goes out only once the link is up; even so, the first
		// message the server receives must be the Hello.
		WeQ4UService.directWrite(CommsActivity.makeMessage("queued"));
		Host.launch();
		String hello = Host.server.getReceived().get(0);
		assertTrue(hello.contains("<Hello ") && hello.contains("version=\"" + Settings.defaultPrefsVersion + "\""));
		assertNotNull(Host.received("<queued"));
		assertNotNull(Host.received("<Create"));
		// The dial number from the server arrives asynchronously, hence the wait; the main dial
		// number is stored under its own key.
		assertTrue(Host.waitUntil(() -> "03069990100".equals(pref("dialNumber")), 5000));
		assertEquals("03069990000", pref("mainDialNumber"));

		Host.server.push("<Ping />");
		assertNotNull(Host.received("<Pong"));
		Host.server.push("<yournumber number=\"07700900999\" />");
		// "Hello+" is stored as "Hello " and the append adds "there", giving "Hello there".
		Host.server.push("<preference key=\"xtraText\">Hello+</preference>");
		Host.server.push("<preference key=\"xtraText\" type=\"append\">there</preference>");
		assertTrue(Host.waitUntil(() -> "Hello there".equals(pref("xtraText")), 5000));
		// A yournumber message stores the number as myNumber and sets numberVerified.
		assertEquals("07700900999", pref("myNumber"));
		assertEquals("true", pref("numberVerified"));
	}

	@Test
	public void pendingMessagesOlderThanTenSecondsAreDropped() throws Exception {
		WeQ4UService.pendingMessages = new ArrayList<>();
		// An entry stamped 11 seconds ago is past the ten-second limit, so it is dropped while the
		// fresh message written after it is sent.
		WeQ4UService.pendingMessages.add(new PendingEntry(System.currentTimeMillis() - 11000, "<stale />"));
		WeQ4UService.directWrite(CommsActivity.makeMessage("fresh"));
		Host.launch();
		assertNotNull(Host.received("<fresh"));
		// Waits half a second for a message that must not arrive; null means it never did.
		assertNull(Host.server.waitFor("<stale", 500));
	}

	@Test
	public void byeFromServerClosesQuietlyAndReadsRecent() throws Exception {
		Host.launch();
		WeQ4UModel.setFlowState(-6);
		Host.server.push("<Bye />");
		assertTrue(Host.waitUntil(() -> !WeQ4UService.isConnected(), 5000));
		Host.waitUntil(() -> false, 300);
		// No disconnect report reaches the screen, which would move a pending request to -1.
		assertEquals(-6, WeQ4UModel.getFlowState(Host.app()));
		// Just after the Bye the connection state reads 2. With recentTimeout at zero the same
		// closed link reads 0, so the value depends on Settings.recentTimeout.
		assertEquals(2, WeQ4UModel.getConnectionState());
		Settings.recentTimeout = 0;
		try {
			assertEquals(0, WeQ4UModel.getConnectionState());
		} finally {
			// Settings is static and shared by later tests, so the 300000 ms value is restored
			// even when the assertion fails.
			Settings.recentTimeout = 5 * 60 * 1000;
		}
	}

	@Test
	public void pauseSaysByeAndResumeReconnects() throws Exception {
		Host.launch();
		// Launching sends Resume, and pausing sends Pause then Bye and drops the link. Resuming
		// reconnects with a new Hello and Resume.
		assertNotNull(Host.received("<Resume"));
		Host.activity.pause();
		Host.pump();
		assertNotNull(Host.received("<Pause"));
		assertNotNull(Host.received("<Bye"));
		assertTrue(Host.waitUntil(() -> !WeQ4UService.isConnected(), 5000));
		Host.activity.resume();
		assertNotNull(Host.received("<Hello"));
		assertNotNull(Host.received("<Resume"));
	}

	@Test
	public void hostportMovesTheLinkToTheNewServer() throws Exception {
		Host.launch();
		// Port 0 lets the system pick a free port for the second server.
		StandInServer second = new StandInServer(0);
		second.start();
		try {
			// A hostport preference moves the link to the new address, stores its port and sends a
			// Hello there; reconnecting can take up to fifteen seconds.
			Host.server.push("<preference key=\"hostport\">127.0.0.1:" + second.getPort() + "</preference>");
			assertTrue(Host.waitUntil(() -> second.linkCount() > 0 && WeQ4UService.isConnected(), 15000));
			assertEquals("" + second.getPort(), pref("port"));
			assertNotNull(second.waitFor("<Hello", 5000));
		} finally {
			second.stop();
		}
	}

	@Test
	public void withSslALinkToAServerWithoutThePinnedKeyIsRefused() throws Exception {
		Path store = Files.createTempDirectory("tls").resolve("server.p12");
		// Makes a throwaway RSA key pair with the JDK keytool so the TLS server has a certificate.
		// Reading all of its output keeps the process from blocking on a full pipe before waitFor.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret1", "-keypass", "secret1")
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(Files.newInputStream(store), "secret1".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret1".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// Base64 of the SHA-256 digest of the server's encoded public key, the form
		// SecureConnection.keyHash is compared against below.
		String keyHash = java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
				.digest(keys.getCertificate("s").getPublicKey().getEncoded()));
		StringBuilder heard = new StringBuilder();
		try (ServerSocket tlsServer = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				// Records the first byte the client sends; a refused handshake throws here instead
				// and leaves heard empty.
				try (Socket link = tlsServer.accept()) {
					heard.append((char) link.getInputStream().read());
				} catch (Exception refused) {
				}
			}).start();
			Host.startServer();
			PreferenceHelper.setPreference(Host.app(), "port", "" + tlsServer.getLocalPort());
			Settings.useSSL = true;
			// With keyHash cleared, the service records this server key's hash but still ends
			// disconnected, and the server reads no byte from it.
			SecureConnection.keyHash = null;
			Host.startService();
			assertTrue(Host.waitUntil(() -> keyHash.equals(SecureConnection.keyHash) && !WeQ4UService.isConnected(), 10000));
			assertEquals("", heard.toString());
		}
	}
}
