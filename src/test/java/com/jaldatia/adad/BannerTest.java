package com.jaldatia.adad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.torvidex.prayer_and.MainActivity;
import com.torvidex.prayer_and.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	Process server;
	BufferedReader serverOutput;

	@Before
	public void setUp() throws Exception {
		// the device's state that AdsManager reads
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.WIFI_ON, "1");
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/AdServer.java").redirectErrorStream(true).start();
		serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String port = serverOutput.readLine().replace("listening on ", "");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@After
	public void tearDown() {
		server.destroy();
	}

	@Test
	public void bannerShowsTheAdsInTurnAndFallsBackOnTheCache() throws Exception {
		Banner banner = showBanner();
		assertEquals("Quran lessons online\nLearn to recite at home", banner.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("Prayer mats\nFree delivery this week", banner.getText().toString());

		server.destroy();
		server.waitFor();
		AdsManager cached = new AdsManager(banner.getContext());
		boolean[] available = { false };
		cached.setOnAdsAvailableListener(() -> available[0] = true);
		cached.requestAdsFromServer();
		waitFor(() -> available[0]);
		assertEquals(1, cached.nextAd().mId);
		assertEquals(2, cached.nextAd().mId);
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
		assertEquals("http://ads.example/go/1", opened.getDataString());
		waitFor(() -> pref.getInt("PREF_CLICKS_NUMBER", -1) == 0);
		assertEquals("report impressions=0 clicks=3", serverOutput.readLine());

		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		for (int i = 0; i < 3; i++) {
			banner.performClick();
		}
		Thread.sleep(1000);
		assertEquals(3, pref.getInt("PREF_CLICKS_NUMBER", -1));
		assertEquals(3, new AdsManager(banner.getContext()).mClicks.size());
	}

	private Banner showBanner() throws InterruptedException {
		Banner banner = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.banner);
		waitFor(() -> banner.getText().length() > 0);
		return banner;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
