/*
 * Holds the SDK's process-wide state and device queries. initialize stores the application context
 * and app ID, then reads the Google advertising ID by reflection on a background thread; most
 * other methods need that context, so initialize must come first. After settings load,
 * onSettingsLoaded matches SettingsLoader's checklists against running processes, executable
 * paths, files and installed packages, and publishes the hits under invalids_1 to invalids_4.
 * isReady gates an Activity on connectivity and a successful settings refresh.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.cyvenor.util.ServerConnectionException;

/**
 * <pre>
 * <b>SDKの開始と端末の情報を扱うクラスです。</b>
 *      <code>
 *
 *      Factory.initialize(context, "アプリID");
 *
 *      </code>
 * </pre>
 */
public final class Factory {

	private static final String MEDIA_ID_KEY = "media_id";

	protected static Context context = null;

	private static String applicationId = null;
	private static volatile String googleAid = null;
	private static volatile boolean googleAdTrackingEnabled = false;
	/**
	 * Replaced as a whole by onSettingsLoaded, so a reader sees either the previous map or the new
	 * complete one.
	 */
	private static volatile Map<String, List<String>> invalidValues = new HashMap<String, List<String>>();
	/** チェックリストの確認中(SettingsLoaderのgetterがrefresh()を呼ぶため) **/
	private static boolean checking = false;

	private Factory() {
	}

	/**
	 * SDKを開始します。アプリの起動時に一度呼び出してください。
	 *
	 * @param context Context
	 * @param applicationId アプリID
	 */
	public static void initialize(Context context, String applicationId) {
		Factory.context = context.getApplicationContext();
		Factory.applicationId = applicationId;
		// The lookup runs off the caller's thread, so googleAid can still be null right after
		// initialize returns; the tests poll for it.
		new Thread() {
			@Override
			public void run() {
				loadGoogleAid();
			}
		}.start();
	}

	// Google Play services はSDKに同梱しないため、リフレクションで呼び出す
	private static void loadGoogleAid() {
		try {
			Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
			// Tracking counts as enabled when ads are not limited. Because this is written before
			// the volatile googleAid, a reader that sees the ID also sees the flag.
			googleAdTrackingEnabled = !(Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
			googleAid = (String) info.getClass().getMethod("getId").invoke(info);
		} catch (Exception e) {
			SdkLogger.debug("Factory", "Google Advertising ID is not available: " + e);
		}
	}

	protected static String getApplicationId() {
		return applicationId;
	}

	protected static String getGoogleAid() {
		return googleAid;
	}

	protected static boolean isGoogleAdTrackingEnabled() {
		return googleAdTrackingEnabled;
	}

	protected static String getMediaId() {
		return Const.getPreferences().getString(MEDIA_ID_KEY, null);
	}

	protected static void generateMediaId() {
		// commit writes synchronously, so getMediaId sees the new ID at once; each call replaces
		// the stored one.
		Const.getPreferences().edit().putString(MEDIA_ID_KEY, UUID.randomUUID().toString()).commit();
	}

	private static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	protected static String getNetworkOperator() {
		return getTelephonyManager().getNetworkOperator();
	}

	protected static String getNetworkOperatorName() {
		return getTelephonyManager().getNetworkOperatorName();
	}

	protected static String getSimOperator() {
		return getTelephonyManager().getSimOperator();
	}

	protected static String getSimOperatorName() {
		return getTelephonyManager().getSimOperatorName();
	}

	protected static String getMediaPackageName() {
		return context.getPackageName();
	}

	protected static Map<String, List<String>> getInvalidValues() {
		return invalidValues;
	}

	/**
	 * 設定データの読み込み後に、チェックリストを端末と照合し invalids_1～4 を作成します。
	 */
	protected static synchronized void onSettingsLoaded() {
		// A nested call made while a scan is running returns at once instead of scanning again.
		if (checking) {
			return;
		}
		checking = true;
		try {
			Map<String, List<String>> found = new HashMap<String, List<String>>();
			List<String> processes = new ArrayList<String>();
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
			// getRunningAppProcesses may return null; invalids_1 is then still put, as an empty
			// list.
			if (running != null) {
				List<String> checklistProcesses = SettingsLoader.getProcesses();
				for (ActivityManager.RunningAppProcessInfo process : running) {
					if (checklistProcesses.contains(process.processName)) {
						processes.add(process.processName);
					}
				}
			}
			found.put("invalids_1", processes);

			List<String> executables = new ArrayList<String>();
			for (String path : SettingsLoader.getExecutables()) {
				File file = new File(path);
				// A path counts only if it exists and this process can execute it; an existing
				// file that is not executable is skipped.
				if (file.exists() && file.canExecute()) {
					executables.add(path);
				}
			}
			found.put("invalids_2", executables);

			List<String> files = new ArrayList<String>();
			for (String path : SettingsLoader.getFiles()) {
				if (new File(path).exists()) {
					files.add(path);
				}
			}
			found.put("invalids_3", files);

			List<String> packageNames = new ArrayList<String>();
			PackageManager pm = context.getPackageManager();
			for (String packageName : SettingsLoader.getPackageNames()) {
				try {
					// getPackageInfo throws NameNotFoundException for a package that is not
					// installed, so only installed names are added.
					pm.getPackageInfo(packageName, 0);
					packageNames.add(packageName);
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			found.put("invalids_4", packageNames);
			// Published only after all four lists are built; if a check throws, the previous map
			// stays in place.
			invalidValues = found;

			String latestVersion = SettingsLoader.getLatestVersion();
			// Any difference from the built-in 3.0.2 string, whether newer or older, logs the
			// notice; a null latest version skips it.
			if (latestVersion != null && !"3.0.2".equals(latestVersion)) {
				SdkLogger.errorUnlessSilent("Factory", SettingsLoader.getMessage("new_version_available"));
			}
		} finally {
			checking = false;
		}
	}

	/**
	 * ネットワークと設定データを確認します。使えない場合は理由を表示してActivityを終了します。
	 */
	protected static boolean isReady(Activity activity) {
		// No network gives the no_network_error message without a refresh; otherwise a failing
		// refresh supplies its exception message. Any reason leads to a long toast and finishing
		// the activity before returning false.
		String reason = null;
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			reason = SettingsLoader.getMessage("no_network_error");
		} else {
			try {
				SettingsLoader.refresh();
			} catch (ServerConnectionException e) {
				reason = e.getMessage();
			}
		}
		if (reason != null) {
			Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
			activity.finish();
			return false;
		}
		return true;
	}

	/**
	 * インストール計測をバックグラウンドで送信します。
	 */
	public static void runInstallReport() {
		TrackingReporter reporter = new TrackingReporter();
		reporter.setAction(TrackingReporter.INSTALL_ACTION);
		reporter.startTrackingThread();
	}
}
