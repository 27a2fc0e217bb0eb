/*
 * Builds and sends HTTP requests to the server. Callers pass a base URL and a mutable list of
 * name/value pairs. When asked, addCommonParams appends device, app, network and identifier fields
 * to that same list. The list is then either encoded into a GET query string by buildUrl or handed
 * to HttpClientUtil as a POST form. The default-timeout variants read both timeouts from
 * SettingsLoader, so they can trigger a settings refresh before the request itself is sent.
 */
package net.cyvenor.sdk;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import net.cyvenor.util.HttpClientUtil;
import net.cyvenor.util.ServerConnectionException;
import net.cyvenor.util.ServerMaintenanceException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <pre>
 * <b>サーバーとのHTTPリクエストを送信するAPIです。</b>
 *
 * <b>=====例=====</b>
 * <blockquote>
 * <code>
 * // URLのパラメータとして送りたいデータを NameValuePair型で記述
 * List&lt;NameValuePair&gt; params = new ArrayList&lt;NameValuePair&gt;();
 * params.add(new BasicNameValuePair("cuid", cuid));
 * // HTTPリクエストを送信して response に結果を格納する
 * String response = api.getWithDefaultTimeout(SettingsLoader.getUrl("count_switch_connect"), params,true,false);
 * </code>
 * </blockquote>
 *
 * <b>=====機能=====</b>
 * <blockquote>
 * <ol>
 * <li>
 * <code>リクエストURLを作成</code>
 * <ul>
 * <li>
 * 第一引数と第二引数<code>(String url, List&lt;NameValuePair&gt; params)</code>からURLを生成する
 * </li>
 * </ul>
 * </li>
 * <li>
 * <code>リクエストを送信しレスポンスを取得</code>
 * <ul>
 * <li>
 * 第一引数<code>url</code>を元に
 * Get/Postします。
 * <br>パラメーターは第二引数<code>params</code>を元に追加します
 * </li>
 * <li>
 * SDKリクエストを行う為に<code>HttpClientUtilをラップ</code>しています
 * </li>
 * </ul>
 * </li>
 * </ol>
 * </blockquote>
 * </pre>
 */

public class ApiRequest {

	protected ApiRequest() {
	}

	// URLエンコード
	private static String urlEncode(String value) {
		try {
			// URLEncoder uses form encoding, which turns a space into "+"; the replace changes it
			// to "%20". A literal plus has already become "%2B" and is left alone, so "a b+c"
			// becomes "a%20b%2Bc". String.valueOf makes a null value encode as the text "null".
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// The Java platform guarantees UTF-8 support, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
	}

	private static void addInvalidValues(List<NameValuePair> params, String key) {
		// A missing or empty list for the key adds nothing; otherwise the entries are sent as one
		// comma-joined value, e.g. ["p","q"] gives key=p,q.
		List<String> invalids = Factory.getInvalidValues().get(key);

		if (invalids != null && invalids.isEmpty() == false) {
			params.add(new BasicNameValuePair(key, TextUtils.join(",", invalids)));
		}
	}

	protected String getDeviceInfo() {
		// Builds "Android" followed directly by the release, then the incremental build, SDK
		// level, brand, device, model, product and fingerprint, each ended by ";". A null field
		// still gets its ";" so every field keeps its position; e.g. release "9" with a null
		// incremental and SDK 28 starts "Android9;;28;".
		StringBuffer osBuf = new StringBuffer();

		osBuf.append("Android");

		if (Build.VERSION.RELEASE == null) {
			osBuf.append(";");
		} else {
			osBuf.append(Build.VERSION.RELEASE).append(";");
		}
		if (Build.VERSION.INCREMENTAL == null) {
			osBuf.append(";");
		} else {
			osBuf.append(Build.VERSION.INCREMENTAL).append(";");
		}
		osBuf.append(Build.VERSION.SDK_INT).append(";");

		if (Build.BRAND == null) {
			osBuf.append(";");
		} else {
			osBuf.append(Build.BRAND).append(";");
		}
		if (Build.DEVICE == null) {
			osBuf.append(";");
		} else {
			osBuf.append(Build.DEVICE).append(";");
		}
		if (Build.MODEL == null) {
			osBuf.append(";");
		} else {
			osBuf.append(Build.MODEL).append(";");
		}
		if (Build.PRODUCT == null) {
			osBuf.append(";");
		} else {
			osBuf.append(Build.PRODUCT).append(";");
		}
		if (Build.FINGERPRINT == null) {
			osBuf.append(";");
		} else {
			osBuf.append(Build.FINGERPRINT).append(";");
		}
		return osBuf.toString();
	}

	/**
	 * 基準となる公開URLとリクエストデータ(NameValuePair)からURLを構築する
	 * 
	 * @param url
	 *            URL
	 * @param params
	 *            パラメーター
	 * @param add
	 *            共通パラメータを追加するかどうか
	 * @return String 構築されたURL
	 */
	protected String buildUrl(String url, List<NameValuePair> params, boolean add) {
		// When add is true the common parameters are appended to the caller's own list. params
		// must then be non-null, and passing the same list to a second call would add them twice.
		if (add) {
			addCommonParams(params);
		}
		// StringBuffer型に変換
		StringBuffer urlbuf = new StringBuffer(url);

		// URLの後ろに付加する文字列を作成する
		if (params != null && params.size() > 0) {
			// The query always starts with "?", so url is expected to carry no query of its own. A
			// null or empty list returns url unchanged. Example: cuid="a b", scn="x" give url +
			// "?cuid=a%20b&scn=x".
			urlbuf.append("?");
			boolean first = true;
			for (NameValuePair pairs : params) {
				if (!first) {
					urlbuf.append("&");
				}

				urlbuf.append(urlEncode(pairs.getName())).append("=").append(urlEncode(pairs.getValue()));

				first = false;
			}
		}

		// アクセスするURLを返す
		return urlbuf.toString();
	}

	protected String postFormDefault(String postUrl, List<NameValuePair> params, boolean commonParams, boolean debug)
			throws ServerMaintenanceException, ServerConnectionException, IOException {
		// Both timeouts come from the "connection_time_out" and "socket_time_out" settings; getInt
		// returns 0 when a setting is missing or not a number.
		return postForm(postUrl, params, commonParams, debug,
				SettingsLoader.getInt("connection_time_out"),
				SettingsLoader.getInt("socket_time_out"));
				
	}

	protected String postForm(String postUrl, List<NameValuePair> params, boolean commonParams, boolean debug,
			int connectionTimeOutMillis, int socketTimeOutInMillis) throws ServerMaintenanceException,
			ServerConnectionException, IOException {

		// As in buildUrl, the common fields are added to params itself.
		if (commonParams) {
			addCommonParams(params);
		}
		if (params != null && params.size() > 0) {
			// HTTPリクエストに書き込むパラメーターをデバッグする
			for (NameValuePair pairs : params) {
				// Every parameter, including identifiers, goes to the debug log, which SdkLogger
				// writes only when the environment is non-zero.
				SdkLogger.debug(pairs.getName() + "=" + pairs.getValue());
			}
		}
		SdkLogger.debug("postUrl=" + postUrl);

		// A ServerMaintenanceException, ServerConnectionException or IOException from the HTTP
		// call passes straight to the caller.
		return HttpClientUtil.post(postUrl, params, connectionTimeOutMillis, socketTimeOutInMillis);
	}

	/**
	 * The order of these additions is the order in which the fields appear in a GET query.
	 */
	protected void addCommonParams(List<NameValuePair> params) {
		// getDeviceInfo is computed twice: once for this log line and once for the "os" parameter.
		SdkLogger.debug(this.getDeviceInfo());
		params.add(new BasicNameValuePair("env", String.valueOf(Const.getEnvironment())));
		params.add(new BasicNameValuePair("said", Factory.getApplicationId()));
		params.add(new BasicNameValuePair("lcl", Locale.getDefault().toString()));
		// Google Advertising IDを使わない場合はmidを付与
		if (Factory.getGoogleAid() == null || Factory.getGoogleAid().length() == 0 || !SettingsLoader.isPrimaryUidGoogleAid()) {
			if (Factory.getMediaId() == null || Factory.getMediaId().length() == 0) {
				Factory.generateMediaId();
			}
			params.add(new BasicNameValuePair("mid", Factory.getMediaId()));
		}
		// google_aid is added every time, even in the mid case, and may carry null, which
		// urlEncode sends as "null".
		params.add(new BasicNameValuePair("google_aid", Factory.getGoogleAid()));
		// The tracking flag is sent as "1" or "0".
		params.add(new BasicNameValuePair("google_ad_tracking", (Factory.isGoogleAdTrackingEnabled() ? String.valueOf(1) : String.valueOf(0))));

		params.add(new BasicNameValuePair("net_op", Factory.getNetworkOperator()));
		params.add(new BasicNameValuePair("net_op_name", Factory.getNetworkOperatorName()));
		params.add(new BasicNameValuePair("sim_op", Factory.getSimOperator()));
		params.add(new BasicNameValuePair("sim_op_name", Factory.getSimOperatorName()));

		params.add(new BasicNameValuePair("media_pck_name", Factory.getMediaPackageName()));
		params.add(new BasicNameValuePair("os", this.getDeviceInfo()));
		params.add(new BasicNameValuePair("sdkv", "3.0.2"));
		// Current time in whole seconds, e.g. 12345678 ms becomes "12345".
		params.add(new BasicNameValuePair("t", new StringBuffer().append(System.currentTimeMillis() / 1000L).toString()));
		// The flag is added only in test mode; otherwise it is omitted rather than sent as 0.
		if (Const.isTestMode()) {
			params.add(new BasicNameValuePair("cyvenorTestMode", String.valueOf(1)));
		}

		// Four fixed keys, each added only when a non-empty list is stored for it.
		addInvalidValues(params, "invalids_1");
		addInvalidValues(params, "invalids_2");
		addInvalidValues(params, "invalids_3");
		addInvalidValues(params, "invalids_4");

		 String countryCode = Const.getCountryCode();
		 // countryCode is left out entirely when it is null.
		 if ( countryCode != null )
		 {
		 	params.add(new BasicNameValuePair("countryCode", countryCode));
		 }		
	}

	protected String getWithDefaultTimeout(String url, List<NameValuePair> params, boolean commonParams, boolean debug)
			throws ServerMaintenanceException, ServerConnectionException, IOException {
		// Uses the same settings-driven timeouts as postFormDefault.
		return getWithTimeouts(url, params, commonParams, debug,
				SettingsLoader.getInt("connection_time_out"),
				SettingsLoader.getInt("socket_time_out"));
	}

	protected String getWithTimeouts(String url, List<NameValuePair> params, boolean commonParams, boolean debugParams,
			int connectionTimeoutInMillis, int socketTimeoutInMillis) throws ServerMaintenanceException,
			ServerConnectionException, IOException {
		// All parameters, common ones included when requested, travel only in the URL built here.
		String apiUrl = buildUrl(url, params, commonParams);

		return HttpClientUtil.get(apiUrl, connectionTimeoutInMillis, socketTimeoutInMillis);
	}

}
