/*
 * Reads SDK settings from the host app's manifest meta-data. Every getter goes through getString,
 * which looks up the key with the net.cyvenor.sdk. prefix in the application's meta-data bundle,
 * and getInt parses that text. Before Factory.initialize sets Factory.context, getString returns
 * null, so numeric settings read as 0.
 */
package net.cyvenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * <pre>
 * <b>アプリの設定値を扱うクラスです。</b>
 * 値はアプリの AndroidManifest.xml の &lt;meta-data&gt; から読み込みます。
 * SDKの開始前(Factory.context が null)は既定値を返します。
 *
 * <b>=====meta-data=====</b>
 * <dl>
 *     <dt><code>net.cyvenor.sdk.ENVIRONMENT</code></dt>
 *     <dd>0:本番(既定、ログなし) 0以外:ログを出力</dd>
 *     <dt><code>net.cyvenor.sdk.MODE</code></dt>
 *     <dd>1:テストモード</dd>
 *     <dt><code>net.cyvenor.sdk.COUNTRY_CODE</code></dt>
 *     <dd>国コード(任意)</dd>
 *     <dt><code>net.cyvenor.sdk.SETTINGS_URL</code></dt>
 *     <dd>設定データのURL</dd>
 * </dl>
 * </pre>
 */
public final class Const {

	private static final String META_DATA_PREFIX = "net.cyvenor.sdk.";
	private static final String PREFERENCES_NAME = "net.cyvenor.sdk";

	private Const() {
	}

	protected static int getEnvironment() {
		return getInt("ENVIRONMENT");
	}

	protected static int getMode() {
		return getInt("MODE");
	}

	protected static boolean isTestMode() {
		return getMode() == 1;
	}

	protected static String getCountryCode() {
		return getString("COUNTRY_CODE");
	}

	protected static String getSettingsUrl() {
		return getString("SETTINGS_URL");
	}

	protected static SharedPreferences getPreferences() {
		return Factory.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static int getInt(String key) {
		try {
			// A missing key gives null, and Integer.parseInt(null) throws NumberFormatException,
			// so absent, empty or non-numeric values all yield 0; for example, an unset
			// ENVIRONMENT reads as 0.
			return Integer.parseInt(getString(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String getString(String key) {
		Context context = Factory.context;
		if (context == null) {
			return null;
		}
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.get(META_DATA_PREFIX + key) != null) {
				// String.valueOf turns any meta-data type into text, so a manifest integer such as
				// 1 comes back as "1" for getInt to parse.
				return String.valueOf(metaData.get(META_DATA_PREFIX + key));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
}
