/*
 * スタブ: Google Play services の広告IDサービスの代替(スタンドイン)です。
 * テストと例のクラスパスにだけあり、SDKには含めません。
 * アプリごとに乱数のIDを一つ、プリファレンスに保存して返します(広告トラッキング制限はオフ)。
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

	public static Info getAdvertisingIdInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("advertising_id_stub", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new Info(id);
	}

	public static class Info {

		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		/**
		 * Always false in this stub, whereas the real Info reports the device's limit-ad-tracking
		 * setting.
		 */
		public boolean isLimitAdTrackingEnabled() {
			return false;
		}
	}
}
