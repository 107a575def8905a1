/*
 * Runs the Banner inside MainActivity under Robolectric against a local HTTPS ad server that runs
 * as a child process. It checks that ads rotate, that the cached list is used once the server is
 * gone, that empty tags and a truncated answer are tolerated, and how clicks are stored and
 * reported. setUp starts a server on the default ads file before each test and tearDown kills it.
 * The proxy properties and default SSL socket factory are JVM-wide, so each startServer call
 * points every later HTTPS connection at the newest server.
 */
package com.jaldatia.adad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.torvidex.prayer_and.MainActivity;
import com.torvidex.prayer_and.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	/**
	 * Replaced by each startServer call; tearDown destroys only the latest process.
	 */
	Process server;
	/**
	 * Holds the server's output with stderr merged in. startServer consumes the first line, and
	 * later lines are the server's report lines.
	 */
	BufferedReader serverOutput;

	@Before
	public void setUp() throws Exception {
		startServer("stubs/ads.xml");
	}

	// starts the stand-in on the given ads and trusts its certificate
	private void startServer(String ads) throws Exception {
		// Port "0" lets the server pick any free port, so the real port has to be read back from
		// its first output line.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/AdServer.java", "0", ads).redirectErrorStream(true).start();
		serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server prints its start line. Splitting "listening on 40123, keystore
		// /tmp/a/adserver.p12" on either marker gives ["", "40123", "/tmp/a/adserver.p12"].
		String[] started = serverOutput.readLine().split("listening on |, keystore ");
		// Every HTTPS connection now tunnels through the server's port, whatever host it names.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", started[1]);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		// The password must match the one the server used to create the keystore.
		trust.init(KeyStore.getInstance(new File(started[2]), "adserver".toCharArray()));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		// The trust store holds only the server's self-signed certificate, so HttpsURLConnection
		// accepts that server's certificate by default.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
	}

	@After
	public void tearDown() {
		server.destroy();
	}

	@Test
	public void bannerShowsTheAdsInTurnAndFallsBackOnTheCache() throws Exception {
		Banner banner = showBanner();
		assertEquals("Quran lessons online\nLearn to recite at home", banner.getText().toString());
		// Fifteen seconds matches Banner's AD_DURATION, so the delayed callback runs and the
		// second ad replaces the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("Prayer mats\nFree delivery this week", banner.getText().toString());

		server.destroy();
		// Waits for the process to exit so that the next request cannot reach it.
		server.waitFor();
		// With no server, the listener is still expected to fire and to serve ads 1 and 2 from the
		// earlier answer.
		AdsManager cached = requestAds(banner.getContext());
		assertEquals(1, cached.nextAd().mId);
		assertEquals(2, cached.nextAd().mId);
	}

	@Test
	public void emptyTagsAndMalformedAnswersKeepTheAdsRunning() throws Exception {
		Path ads = Files.createTempFile("ads", ".xml");
		// The empty url and texttwo tags must not stop the ad from showing; its text ends in an
		// empty second line.
		Files.writeString(ads, "<ads><ad><id>7</id><url/><textone>Dates</textone><texttwo/></ad></ads>");
		server.destroy();
		startServer(ads.toString());
		Banner banner = showBanner();
		assertEquals("Dates\n", banner.getText().toString());

		// A truncated answer; the manager is expected to keep ad 7 from the previous good answer.
		Files.writeString(ads, "<ads><ad><id>8</id>");
		server.destroy();
		startServer(ads.toString());
		assertEquals(7, requestAds(banner.getContext()).nextAd().mId);
	}

	@Test
	public void clicksAreReportedAndClearedOrKeptWhenTheServerIsDown() throws Exception {
		Banner banner = showBanner();
		SharedPreferences pref = banner.getContext().getSharedPreferences("ADAD_PREF",
				Context.MODE_PRIVATE);
		for (int i = 0; i < 3; i++) {
			banner.performClick();
		}
		Intent opened = shadowOf((Activity) banner.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// Three clicks on ad 1 are expected to open its URL, and getNextStartedActivity returns
		// the first intent opened.
		assertEquals("http://ads.example/go/1", opened.getDataString());
		// The counter falling to 0 shows the server accepted the report of all three clicks.
		waitFor(() -> pref.getInt("PREF_CLICKS_NUMBER", -1) == 0);
		assertEquals("report impressions=0 clicks=3", serverOutput.readLine());

		// a server that never answers: one report at a time, and the clicks are kept
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
			// If no report connects within 5 s, accept throws and the test fails.
			silent.setSoTimeout(5000);
			for (int i = 0; i < 3; i++) {
				banner.performClick();
			}
			// Keeps the first report's connection open, so that report stays in flight.
			Socket report = silent.accept();
			banner.performClick();
			// A second connection within one second would mean a parallel report.
			silent.setSoTimeout(1000);
			try {
				silent.accept();
				fail("a second report while the first is in flight");
			} catch (SocketTimeoutException e) {
			}
			// Closing the socket makes the pending report fail.
			report.close();
		}
		Thread.sleep(1000);
		// The three clicks made after the earlier report, plus the one made during the in-flight
		// report, make 4 kept clicks.
		assertEquals(4, pref.getInt("PREF_CLICKS_NUMBER", -1));
		// A fresh manager reads the 4 stored clicks back from storage.
		assertEquals(4, new AdsManager(banner.getContext()).mClicks.size());
	}

	private Banner showBanner() throws InterruptedException {
		Banner banner = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.banner);
		// Returns once the first ad's text has been set.
		waitFor(() -> banner.getText().length() > 0);
		return banner;
	}

	private static AdsManager requestAds(Context context) throws InterruptedException {
		AdsManager adsManager = new AdsManager(context);
		// A one-element array lets the lambda set the flag.
		boolean[] available = { false };
		adsManager.setOnAdsAvailableListener(() -> available[0] = true);
		adsManager.requestAdsFromServer();
		waitFor(() -> available[0]);
		return adsManager;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 s. The main looper is idled each round so that
		// callbacks posted from background threads run. The final assert fails if the condition
		// never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
