/*
 * Shared setup for the SDK tests: each test starts the app as WallExample does and stops the
 * server afterwards, and helpers set meta-data, poll conditions and parse query strings.
 */
package net.cyvenor.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.Map;
import java.util.function.BooleanSupplier;

import net.cyvenor.example.WallExample;
import net.cyvenor.stub.AdServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * テストの共通部分: 例のアプリと同じようにスタブの広告サーバーを立ててSDKを開始します。
 */
public abstract class StartedSdk {

	AdServer server;
	Application app;

	@Before
	public void start() throws Exception {
		SettingsLoader.setExpireTimeMillis(0);
		server = WallExample.startApp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		server.stop();
	}

	void meta(String key, Object value) {
		// Values are stored as strings and Const parses numbers, so meta("MODE", 1) reads as mode
		// 1.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("net.cyvenor.sdk." + key, String.valueOf(value));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 250 tries, about 5 s, then asserts once more so a condition
		// that never holds fails the test.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static Map<String, String> query(String url) {
		return AdServer.parse(url.substring(url.indexOf('?') + 1));
	}
}
