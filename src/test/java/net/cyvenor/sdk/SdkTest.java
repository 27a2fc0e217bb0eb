/*
 * Exercises the SDK against the AdServer started by StartedSdk. The tests cover settings loading
 * and error messages; the common query parameters ApiRequest adds, such as IDs, test mode, country
 * code and checklist hits; install reporting under network loss and retries; HttpClientUtil
 * statuses and form encoding; and logging controlled by ENVIRONMENT and MODE. Each case is steered
 * by editing server.data text and meta-data.
 */
package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.cyvenor.util.HttpClientUtil;
import net.cyvenor.util.ServerConnectionException;
import net.cyvenor.util.ServerMaintenanceException;
import net.cyvenor.util.UtilLogger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkTest extends StartedSdk {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void settingsAreLoadedKeptUntilExpiryAndReloadedAfterFailure() throws Exception {
		assertEquals(server.url("/list_view"), SettingsLoader.getUrl("list_view"));
		assertEquals(30000, SettingsLoader.getInt("socket_time_out"));
		assertEquals(Collections.singletonList("/system/xbin/su"), SettingsLoader.getExecutables());
		assertEquals("3.0.2", SettingsLoader.getLatestVersion());
		assertTrue(SettingsLoader.isPrimaryUidGoogleAid());

		// While the server is in maintenance, getUrl still answers from loaded settings; after
		// setExpireTimeMillis(1), refresh reaches the server and the test expects a
		// ServerConnectionException with the retry message.
		server.maintenance = true;
		assertEquals(server.url("/advert_report_install"), SettingsLoader.getUrl("advert_report_install"));
		SettingsLoader.setExpireTimeMillis(1);
		assertEquals("Failed to retrieve data. Please wait a few moments before retrying.",
				assertThrows(ServerConnectionException.class, SettingsLoader::refresh).getMessage());
		server.maintenance = false;

		// With a null application ID, refresh is expected to fail with a message about said;
		// restoring the ID lets settings load again.
		Factory.initialize(app, null);
		assertEquals("Can not get setting's list :said is required",
				assertThrows(ServerConnectionException.class, SettingsLoader::refresh).getMessage());
		Factory.initialize(app, "example-app");
		assertEquals(server.url("/list_view"), SettingsLoader.getUrl("list_view"));
	}

	@Test
	public void commonParamsCarryIdsModeCountryAndChecklistFindings() throws Exception {
		File file = tmp.newFile("Superuser.apk");
		File executable = tmp.newFile("su");
		executable.setExecutable(true);
		// Swapping google_aid for mid in the settings changes which ID the common parameters
		// carry, and the checklist paths are pointed at the temporary files so invalids_2 and
		// invalids_3 can match.
		server.data = server.data.replace("\"google_aid\"", "\"mid\"").replace("/system/app/Superuser.apk", file.getPath())
				.replace("/system/xbin/su", executable.getPath());
		PackageInfo rootCloak = new PackageInfo();
		rootCloak.packageName = "com.example.rootcloak";
		shadowOf(app.getPackageManager()).installPackage(rootCloak);
		ActivityManager.RunningAppProcessInfo cheat = new ActivityManager.RunningAppProcessInfo();
		cheat.processName = "com.example.cheattool";
		// The shadow activity manager reports one running process, which the test expects to match
		// the process checklist for invalids_1.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(cheat));
		meta("MODE", 1);
		meta("COUNTRY_CODE", "JP");

		// The findings are arranged before refresh, which the test relies on to run the checklist
		// scan.
		SettingsLoader.refresh();
		Map<String, String> params = query(new ApiRequest().buildUrl("http://localhost/", new ArrayList<NameValuePair>(), true));
		assertEquals("example-app", params.get("said"));
		assertEquals("1", params.get("cyvenorTestMode"));
		assertEquals("JP", params.get("countryCode"));
		assertEquals("com.example.cheattool", params.get("invalids_1"));
		assertEquals(executable.getPath(), params.get("invalids_2"));
		assertEquals(file.getPath(), params.get("invalids_3"));
		assertEquals("com.example.rootcloak", params.get("invalids_4"));
		String mid = params.get("mid");
		assertTrue(mid.length() > 0);

		// Re-initializing keeps the same mid because Factory.getMediaId reads it from preferences.
		Factory.initialize(app, "example-app");
		assertEquals(mid, query(new ApiRequest().buildUrl("http://localhost/", new ArrayList<NameValuePair>(), true)).get("mid"));

		server.data = server.data.replace("\"mid\"", "\"google_aid\"");
		SettingsLoader.setExpireTimeMillis(0);
		SettingsLoader.refresh();
		// The advertising ID is read on a background thread, so the test waits for it before
		// checking that google_aid replaces mid and google_ad_tracking is 1.
		await(() -> Factory.getGoogleAid() != null);
		params = query(new ApiRequest().buildUrl("http://localhost/", new ArrayList<NameValuePair>(), true));
		assertNull(params.get("mid"));
		assertEquals(Factory.getGoogleAid(), params.get("google_aid"));
		assertEquals("1", params.get("google_ad_tracking"));
	}

	@Test
	public void installIsReportedOnceAfterWaitingForNetworkAndRetriedAfterAnError() throws Exception {
		SettingsLoader.refresh();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network, nothing must be posted; restoring the network lets the report
		// finish and store INSTALLED under the app ID in preferences.
		Factory.runInstallReport();
		Thread.sleep(300);
		assertTrue(server.reports.isEmpty());
		shadowOf(cm).setActiveNetworkInfo(network);
		await(() -> "INSTALLED".equals(Const.getPreferences().getString("example-app", "")));
		assertEquals(1, server.reports.size());
		assertEquals("example-app", server.reports.get(0).get("aid"));
		assertEquals("3.0.2", server.reports.get(0).get("sdkv"));

		// A second run after INSTALLED is stored sends nothing, so the install is reported only
		// once.
		Factory.runInstallReport();
		Thread.sleep(300);
		assertEquals(1, server.reports.size());

		// Clearing preferences allows another report; the first attempt meets maintenance, and a
		// later retry is expected to reach the server.
		Const.getPreferences().edit().clear().commit();
		server.maintenance = true;
		Factory.runInstallReport();
		Thread.sleep(300);
		server.maintenance = false;
		await(() -> server.reports.size() == 2);
	}

	@Test
	public void httpStatusesAndNullFormValues() throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A null form value is expected to arrive as the literal text null.
		params.add(new BasicNameValuePair("google_aid", null));
		assertEquals("{\"result\":\"OK\"}", HttpClientUtil.post(server.url("/advert_report_install"), params, 5000, 5000));
		assertEquals("null", server.reports.get(0).get("google_aid"));
		assertThrows(ServerConnectionException.class, () -> HttpClientUtil.get(server.url("/missing"), 5000, 5000));
		server.maintenance = true;
		assertThrows(ServerMaintenanceException.class, () -> HttpClientUtil.get(server.url("/settings"), 5000, 5000));

		// ENVIRONMENT 1 turns debug output on, so flushing the buffered HTTP lines logs the last
		// request, the 503 GET, under the CyvenorSDK tag.
		meta("ENVIRONMENT", 1);
		ShadowLog.clear();
		UtilLogger.flush();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CyvenorSDK");
		assertEquals("HTTP GET " + server.url("/settings") + " 503", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void loggingFollowsEnvironmentAndModeAndVersionNoticeShows() throws Exception {
		ShadowLog.clear();
		// With default meta-data these calls log nothing; the single expected entry is the version
		// notice, triggered because the settings report 3.1.0 instead of 3.0.2.
		SdkLogger.debug("quiet");
		SdkLogger.error("quiet");
		server.data = server.data.replace("\"3.0.2\"", "\"3.1.0\"");
		SettingsLoader.refresh();
		assertEquals(1, ShadowLog.getLogsForTag("CyvenorSDK").size());
		assertTrue(ShadowLog.getLogsForTag("CyvenorSDK").get(0).msg.endsWith(SettingsLoader.getMessage("new_version_available")));

		meta("ENVIRONMENT", 1);
		meta("MODE", 1);
		ShadowLog.clear();
		// With MODE 1 and ENVIRONMENT 1, errors are expected to carry a [TEST MODE] prefix before
		// the tag and message.
		SdkLogger.error("Tracker", "failed");
		assertEquals("[TEST MODE] Tracker failed", ShadowLog.getLogsForTag("CyvenorSDK").get(0).msg);
	}
}
