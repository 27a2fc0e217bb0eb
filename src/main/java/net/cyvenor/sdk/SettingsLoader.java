/*
 * Caches the server-side settings in static fields and reloads them after their expiry time has
 * passed. Each getter calls refresh first. refresh fetches the settings document with fixed
 * timeouts, and parseSettings decodes it into fresh collections that replace the old ones only
 * after the whole document has parsed. The expiry is reset to 0 on any failure, so the next getter
 * tries again. Most getters swallow fetch failures and return the last loaded data, which may be
 * empty, while getUrl lets ServerConnectionException reach the caller.
 */
package net.cyvenor.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre> 
 * <b>設定データを読み込むクラスです。</b>
 *      <code>
 *      
 *      String url = SettingsLoader.getUrl("list_view");　 
 *      		
 *      </code>
 *      
 * <b>=====使い方=====</b>
 * <dl>
 *     <dt><code>getUrl(String key)</code></dt> 
 *     <dd>キーに対応するURLを取得する</dd>  
 * </dl>
 * </pre>
 */
public final class SettingsLoader {
	
	/**
	 * Fixed timeouts for the settings request itself, since it cannot read its timeouts from
	 * settings that are not loaded yet.
	 */
	private static final int CONNECT_TIMEOUT_MS = 60000;
	
	private static final int SOCKET_TIMEOUT_MS = 60000;

	/**
	 * Added to the current time when the server's expiry has already passed on arrival, so a fresh
	 * document is kept for at least a minute.
	 */
	private static final int EXTENSION_MS = 60000;
	/**
	 * Fallback lifetime used when the "expire" value is not a number.
	 */
	private static final int EXPIRE_MS = 60000;
	private static final String ERROR_MESSAGE = "Failed to retrieve data. Please wait a few moments before retrying.";
	private static final String PRIMARY_UID_VALUE = "google_aid";

	/**
	 * Set only when a document carries "primary_uid"; otherwise it keeps its previous value, which
	 * starts as false.
	 */
	private static boolean primaryUidIsGoogleAid;
	
	private static Map<String, String> urls = new HashMap<String, String>();
	private static Map<String, String> settings = new HashMap<String, String>();
	/** プロセスリスト用配列  **/
	private static List<String> processes = new ArrayList<String>();
	/** 実行ファイルパスリスト用配列  **/
	private static List<String> executables = new ArrayList<String>();
	/** ファイルパスリスト用配列  **/
	private static List<String> files = new ArrayList<String>();
	/** パッケージリスト用配列 **/
	private static List<String> packageNames = new ArrayList<String>();
	/**
	 * Replaced only when a document carries "latest_version"; stays null until then.
	 */
	private static String latestVersion = null;

	/**
	 * 0 means nothing has loaded or the last load failed; isExpired treats it as expired.
	 */
	private static long expireTimeMillis = 0;
	
	/**
	 * Holds the server's "message" from the last non-OK result.
	 */
	private static String lastMessage = "";

	/**
	 * Fixed English interface texts looked up by key; the server document never changes them.
	 */
	private static Map<String, String> messages = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("option_confirm", "Confirm offer results");
			put("option_refresh", "Refresh");
			put("option_previous", "Previous");
			put("option_finish", "Finish and back");
			put("time_out", "Loading time out");
			put("waiting_message", "Loading... please wait a few seconds");
			put("device_info_error", "Connection not possible due to terminal error");
			put("no_network_error", "Can not be used without network");
			put("server_connection_error", "Failed to retrieve data. Please wait a few moments before retrying.");
			put("loading_message", "Now Loading...");
			put("webview_error_time_out", "No available network!");
			put("webview_error_maintenance", "Our servers are currently under maintenance.");
			put("new_version_available", "New cyvenor SDK available! Please visit our website and download.");
		};
	};

	protected static String getUrl(String key) throws ServerConnectionException {
		// Unlike the other getters, a failed refresh propagates from here. After a successful
		// refresh an unknown key gives null.
		refresh();
		return urls.get(key);
	}

	/**
	 * プロセスリストを返します。
	 * 
	 * @return プロセスリスト
	 */
	protected static List<String> getProcesses() {
		try {
			// Fetch failures are ignored, so the caller gets the previous list, which is empty
			// before the first successful load.
			refresh();
		} catch (ServerConnectionException e) {
		}
		return processes;
	}

	/**
	 * 設定データの期限を設定します。
	 *
	 * @param expireTimeMillis 期限
	 */
	protected static void setExpireTimeMillis(long expireTimeMillis) {
		SettingsLoader.expireTimeMillis = expireTimeMillis;
	}

	/**
	 * 設定データから取得したJsonArray型データを文字列型配列に読み込みます。
	 *
	 * @param jsonArray JSONArray型オブジェクト
	 * @param targetList 読込先
	 * @throws JSONException jsonArrayの値が存在しない場合
	 */
	private static void readStringArray(JSONArray jsonArray, List<String> targetList) throws JSONException {
		// Appends in array order. The log reads targetList.get(i), which is the new item only
		// because parseSettings always passes an empty list.
		for (int i = 0; i < jsonArray.length(); i++) {
			targetList.add(jsonArray.getString(i));
			SdkLogger.debug("SettingsLoader", i + " -> " + targetList.get(i));
		}
	}

	/**
	 * 設定データから取得したJSONObject型データを文字列型Mapに読み込みます。
	 *
	 * @param jsonObject JSONObject型オブジェクト
	 * @param targetMap 読込先
	 * @throws JSONException jsonObjectの値が存在しない場合
	 */
	private static void readStringMap(JSONObject jsonObject, Map<String, String> targetMap) throws JSONException {
		Iterator<?> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			// Existing keys in targetMap are overwritten; parseSettings always passes a fresh map.
			targetMap.put(key, jsonObject.getString(key));
			SdkLogger.debug("SettingsLoader", key + " -> " + targetMap.get(key));
		}
	}

	protected static String getSetting(String key) {
		try {
			refresh();
		} catch (ServerConnectionException e) {
		}
		return settings.get(key);
	}

	/**
	 * 実行ファイルパスリストを返します。
	 * 
	 * @return 実行ファイルパスリスト
	 */
	protected static List<String> getExecutables() {
		try {
			refresh();
		} catch (ServerConnectionException e) {
		}
		return executables;

	}

	protected static long getLong(String key) {
		long result = 0;
		try {
			// getSetting returns null for a missing key, and parseLong(null) throws
			// NumberFormatException, so a missing or non-numeric setting yields 0.
			result = Long.parseLong(getSetting(key));
		} catch (NumberFormatException ex) {
		}
		return result;
	}

	/**
	 * ファイルパスリストを取得します。
	 * 
	 * @return ファイルパスリスト
	 */
	protected static List<String> getFiles() {
		try {
			refresh();
		} catch (ServerConnectionException e) {
		}
		return files;
	}

	protected static int getInt(String key) {
		int result = 0;
		try {
			// Same rule: a missing or non-numeric setting gives 0, e.g. "1500" gives 1500 and
			// "1.5" gives 0.
			result = Integer.parseInt(getSetting(key));
		} catch (NumberFormatException ex) {
		}
		return result;
	}

	/**
	 * パッケージリストを取得します。
	 * 
	 * @return パッケージリスト
	 */
	protected static List<String> getPackageNames() {
		try {
			refresh();
		} catch (ServerConnectionException e) {
		}
		return packageNames;
	}

	/**
	 * 最新のSDKバージョンを取得します。
	 * @return 最新のSDKバージョン
	 */
	protected static String getLatestVersion()
	{
		try
		{
			refresh();
		}
		catch (ServerConnectionException e)
		{
		}
		return SettingsLoader.latestVersion;
	}

	protected static String getMessage(String key)
	{
		// Logs every lookup under the "AMO" tag directly through Log.d, so it bypasses SdkLogger's
		// environment check.
		Log.d("AMO", "Here is the message code "+key+" "+ messages.get(key));
		// An unknown key returns null.
		return messages.get(key);
	}

	private static void parseSettings(String response) throws ServerConnectionException {
		// New collections are filled first and assigned to the static fields only at the end, so a
		// parse error leaves the previous urls, settings and lists in place.
		HashMap<String,String> newUrls = new HashMap<String,String>();
		HashMap<String,String> newSettings = new HashMap<String,String>();
		ArrayList<String> newProcesses = new ArrayList<String>();
		ArrayList<String> newExecutables = new ArrayList<String>();
		ArrayList<String> newFiles = new ArrayList<String>();
		ArrayList<String> newPackageNames = new ArrayList<String>();

		try {
			JSONObject jsonObject = new JSONObject(response);
			// A "result" other than "OK" (compared ignoring case) stores the server message and
			// fails the refresh. A missing "result" or "message" raises JSONException instead.
			if (!jsonObject.getString("result").equalsIgnoreCase("OK")) {
				lastMessage = jsonObject.getString("message");
				throw new ServerConnectionException("Can not get setting's list :" + lastMessage);
			}

			// "expire" is a lifetime in milliseconds counted from now; e.g. "300000" keeps the
			// settings for five minutes. A value that leaves the time already passed, such as a
			// negative one, is replaced by EXTENSION_MS.
			updateExpireTime(jsonObject.getString("expire"));
			if (isExpired()) {
				SdkLogger.debug("Extension of expire time");
				extendExpireTime();
			}

			// プライマリUIDが指定されている場合は、Google Advertising ID または Media ID のどちらを使用するかの情報を受け取る。
			if (jsonObject.has("primary_uid")) {
				String primaryUid = jsonObject.getString("primary_uid");
				// Any value other than "google_aid" makes ApiRequest.addCommonParams send mid.
				// This field is assigned at once rather than staged, so it keeps the new value
				// even if a later key fails to parse.
				primaryUidIsGoogleAid = primaryUid.equals(PRIMARY_UID_VALUE);
			}

			if (jsonObject.has("urls")) {
				JSONObject jsonUrls = jsonObject.getJSONObject("urls");
				readStringMap(jsonUrls,newUrls);
			}

			if (jsonObject.has("settings")) {
				JSONObject jsonSettings = jsonObject.getJSONObject("settings");
				readStringMap(jsonSettings,newSettings);
			}

			if (jsonObject.has("checklist")) {
				JSONObject jsonChecklist = jsonObject.getJSONObject("checklist");
				if (jsonChecklist.has("processes")) {
					readStringArray(jsonChecklist.getJSONArray("processes"), newProcesses);
				}
				if (jsonChecklist.has("executables")) {
					readStringArray(jsonChecklist.getJSONArray("executables"), newExecutables);
				}
				if (jsonChecklist.has("files")) {
					readStringArray(jsonChecklist.getJSONArray("files"), newFiles);
				}
				if (jsonChecklist.has("package_names")) {
					readStringArray(jsonChecklist.getJSONArray("package_names"), newPackageNames);
				}
			}
			if(jsonObject.has("latest_version")){
				latestVersion = jsonObject.getString("latest_version");
			}
			// All six collections switch together. Callers that kept a reference to an old list
			// still see its old contents.
			urls = newUrls;
			settings = newSettings;
			processes = newProcesses;
			executables = newExecutables;
			files = newFiles;
			packageNames = newPackageNames;
		} catch (JSONException ex) {
			// Any malformed document or missing required field ends as this one exception type,
			// and refresh then resets the expiry.
			SdkLogger.error("SettingsLoader", "Can not decode setting's list");
			throw new ServerConnectionException("Can not decode setting's list");
		}
	}

    protected static boolean isPrimaryUidGoogleAid() {
        return primaryUidIsGoogleAid;
    }

	/**
	 * 設定データを更新します。
	 * @throws ServerConnectionException 
	 */

	protected static void refresh() throws ServerConnectionException {
		String response;
		// Checked outside the lock, so callers that find the settings fresh never block.
		if (isExpired()) {
			SdkLogger.debug("Settings has expired");
			synchronized (SettingsLoader.class) {
				try {
					ApiRequest api = new ApiRequest();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// パラメータ付与
					params.add(new BasicNameValuePair("mode", String.valueOf(Const.getMode())));
					params.add(new BasicNameValuePair("env", String.valueOf(Const.getEnvironment())));
					params.add(new BasicNameValuePair("said", Factory.getApplicationId()));
					params.add(new BasicNameValuePair("media_pck_name", Factory.getMediaPackageName()));

					params.add(new BasicNameValuePair("lcl", Locale.getDefault().toString()));
					// Uses getWithTimeouts with the constants rather than getWithDefaultTimeout,
					// whose SettingsLoader.getInt would call refresh again while the settings are
					// still expired.
					response = api.getWithTimeouts(Const.getSettingsUrl(), params, false, false,
							CONNECT_TIMEOUT_MS,
							SOCKET_TIMEOUT_MS);
					SdkLogger.debug("SettingsLoader", "Result:" + response);
				} catch (Exception e) {
					// Any failure of the request, runtime errors included, resets the expiry so
					// the next getter retries. It is reported as a ServerConnectionException with
					// a fixed message.
					setExpireTimeMillis(0);
					SdkLogger.error(e.getClass() + " " + e.getMessage());
					throw new ServerConnectionException(ERROR_MESSAGE);
				}
				// A null or empty body skips parsing and leaves the expiry as it was, still
				// expired, so the next call fetches again.
				if (response != null && response.length() > 0) {
					try {
						parseSettings(response);
					} catch (ServerConnectionException e) {
						// Settings の読み込みに失敗した場合、再リクエストができるように有効期限を最新にせず返す
						setExpireTimeMillis(0);

						SdkLogger.error(e.getClass() + " " + e.getMessage());
						throw e;
					}
				}
			}
			// Runs after every attempt that did not throw, including one that returned an empty
			// body.
			Factory.onSettingsLoaded();
		}
	}

	/**
	 * 保存している期限を扱いやすい形式に変更し更新します。
	 *
	 * @param expireTime 期限
	 */
	private static void updateExpireTime(String expireTime) {
		// Defaults to EXPIRE_MS, which is kept when parsing fails; e.g. "abc" gives now + 60000.
		long expireTimeMillis = EXPIRE_MS;
		try {
			expireTimeMillis = Long.parseLong(expireTime);
		} catch (NumberFormatException e) {
			SdkLogger.error("SettingsLoader", "Error when parsing expire key " + Log.getStackTraceString(e));
		}
		SettingsLoader.expireTimeMillis = System.currentTimeMillis() + expireTimeMillis;
	}

	/**
	 * 期限を切れているかどうかを返します。
	 * 
	 * @return 期限切れの場合はtrue,<br>まだ使用可能の場合はfalse
	 */
	private static boolean isExpired() {
		// 0 is checked explicitly, so a reset counts as expired regardless of the clock.
		return expireTimeMillis == 0 || expireTimeMillis < System.currentTimeMillis();
	}

	/**
	 * 期限を延長します。
	 */
	private static void extendExpireTime() {
		expireTimeMillis = System.currentTimeMillis() + EXTENSION_MS;
		SdkLogger.debug("Expire time is extended to " + expireTimeMillis);
	}

}
