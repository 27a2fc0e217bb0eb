/*
 * Drives WallActivity through Robolectric with the stub server. The tests cover the loaded
 * list_view URL and WebView settings; finishing when not initialized, offline or after a settings
 * failure; the options menu; the back key and reload on resume; and WallWebViewClient's timeout
 * and error messages. open builds an intent with fixed cuid and scn, and webView returns the
 * shadow of the view with ID 1.
 */
package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WallActivityTest extends StartedSdk {

	ActivityController<WallActivity> open() {
		Intent intent = new Intent(app, WallActivity.class).putExtra("cuid", "user-9").putExtra("scn", "top");
		return Robolectric.buildActivity(WallActivity.class, intent);
	}

	static ShadowWebView webView(WallActivity activity) {
		return shadowOf((WebView) activity.findViewById(1));
	}

	@Test
	public void wallLoadsListViewWithUserAgentAndJsInterface() throws Exception {
		WallActivity activity = open().setup().get();
		WebView webView = activity.findViewById(1);
		String url = shadowOf(webView).getLastLoadedUrl();
		// The URL must start with the list_view address followed by cuid, scn, env and said in
		// that order; env is 0 because ENVIRONMENT is unset, and sdkv comes later.
		assertTrue(url.startsWith(server.url("/list_view") + "?cuid=user-9&scn=top&env=0&said=example-app&"));
		assertEquals("3.0.2", query(url).get("sdkv"));
		assertEquals("Cyvenor SDK ver3.0.2", webView.getSettings().getUserAgentString());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(webView).getJavascriptInterface("CyvenorJs") instanceof JSController);
	}

	@Test
	public void wallFinishesWhenNotStartedOffline() throws Exception {
		// A null application ID alone is expected to finish the activity during create.
		Factory.initialize(app, null);
		assertTrue(open().create().get().isFinishing());

		Factory.initialize(app, "example-app");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, the activity finishes and the no-network message from isReady is
		// shown.
		assertTrue(open().create().get().isFinishing());
		assertEquals("Can not be used without network", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wallFinishesWhenSettingsFail() throws Exception {
		server.maintenance = true;
		// Maintenance makes the settings fail during create, so the activity finishes with the
		// retry message.
		ActivityController<WallActivity> controller = open().create();
		assertTrue(controller.get().isFinishing());
		assertEquals("Failed to retrieve data. Please wait a few moments before retrying.", ShadowToast.getTextOfLatestToast());

		// ready again by onResume and the menu: no web view to reload or go back in
		server.maintenance = false;
		// Even on an activity that already finished, items 2 and 3 must still report that they
		// were handled.
		controller.start().resume();
		Menu menu = new RoboMenu(controller.get());
		controller.get().onCreateOptionsMenu(menu);
		assertTrue(controller.get().onOptionsItemSelected(menu.findItem(2)));
		assertTrue(controller.get().onOptionsItemSelected(menu.findItem(3)));
	}

	@Test
	public void optionsMenuConfirmsRefreshesGoesBackAndFinishes() throws Exception {
		WallActivity activity = open().setup().get();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(4, menu.size());
		String[] titles = {"Confirm offer results", "Refresh", "Previous", "Finish and back"};
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle());
		}
		// Item IDs used below: 2 reloads, 3 goes back when possible, 1 sends one report without
		// finishing, and 4 finishes.
		int reloads = webView(activity).getReloadInvocations();
		webView(activity).setCanGoBack(true);
		activity.onOptionsItemSelected(menu.findItem(2));
		assertEquals(reloads + 1, webView(activity).getReloadInvocations());
		activity.onOptionsItemSelected(menu.findItem(3));
		assertEquals(1, webView(activity).getGoBackInvocations());
		activity.onOptionsItemSelected(menu.findItem(1));
		await(() -> server.reports.size() == 1);
		assertFalse(activity.isFinishing());
		activity.onOptionsItemSelected(menu.findItem(4));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyGoesBackThenFinishesAndResumeReloads() throws Exception {
		ActivityController<WallActivity> controller = open().setup();
		WallActivity activity = controller.get();
		int reloads = webView(activity).getReloadInvocations();
		// A pause followed by a resume is expected to reload the WebView exactly once.
		controller.pause().resume();
		assertEquals(reloads + 1, webView(activity).getReloadInvocations());

		webView(activity).setCanGoBack(true);
		// The back key goes back while history exists and finishes the activity once it does not.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, webView(activity).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		webView(activity).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void slowLoadIsStoppedAndPageErrorsShowMessages() throws Exception {
		WallActivity activity = open().setup().get();
		WebView webView = activity.findViewById(1);
		WallWebViewClient client = (WallWebViewClient) shadowOf(webView).getWebViewClient();
		// Calling onPageStarted directly arms the timeout. Idling 29000 ms leaves it pending, and
		// 1000 ms more fires it, which matches a socket_time_out of 30000.
		client.onPageStarted(webView, "http://localhost/", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29000));
		assertTrue(client.isLoading());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(client.isLoading());
		assertEquals("Loading time out", ShadowToast.getTextOfLatestToast());

		// A proxy that answers true for every method makes isForMainFrame true, so the main-frame
		// branches run without a real request.
		WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> true);
		// onReceivedError reads only the request, so a null error is enough.
		client.onReceivedError(webView, mainFrame, null);
		assertEquals("No available network!", ShadowToast.getTextOfLatestToast());
		client.onReceivedHttpError(webView, mainFrame, new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", (Map<String, String>) null, null));
		assertEquals("Our servers are currently under maintenance.", ShadowToast.getTextOfLatestToast());
	}
}
