/*
 * Plays the host app under Robolectric. startApp starts an AdServer, points the app's SETTINGS_URL
 * meta-data at its /settings path and initializes the SDK. openWall launches WallActivity with
 * cuid and scn taken from system properties and prints the URL its WebView loaded.
 */
package net.cyvenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;

import net.cyvenor.sdk.Factory;
import net.cyvenor.sdk.WallActivity;
import net.cyvenor.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 例: SDKを組み込むホストアプリの役割だけをします(ホストは Robolectric)。
 * mvn test -Dtest=WallExample -Dcuid=user-1 -Dscn=top
 */
@RunWith(RobolectricTestRunner.class)
public class WallExample {

	/** アプリの起動: スタブの広告サーバーを立て、アプリの meta-data を設定し、SDKを開始します。 */
	public static AdServer startApp() throws IOException {
		AdServer server = new AdServer(0);
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		metaData.putString("net.cyvenor.sdk.SETTINGS_URL", server.url("/settings"));
		// Replaces the app's meta-data bundle through the shadow package manager before
		// Factory.initialize, so Const.getSettingsUrl finds the local server.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		Factory.initialize(app, "example-app");
		return server;
	}

	@Test
	public void openWall() throws IOException {
		AdServer server = startApp();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallActivity.class)
				.putExtra("cuid", System.getProperty("cuid", "user-1"))
				.putExtra("scn", System.getProperty("scn", "top"));
		WallActivity activity = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
		// The wall's WebView is expected to have view ID 1.
		WebView webView = activity.findViewById(1);
		System.out.println("Wall URL: " + shadowOf(webView).getLastLoadedUrl());
		server.stop();
	}
}
