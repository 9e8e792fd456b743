// Stand-in for the device's Google Play services advertising-id service: it reads the
// device's Settings.Secure "advertising_id" and "limit_ad_tracking".
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

	/**
	 * This stub never throws GooglePlayServicesRepairableException, though it declares it; the
	 * real client throws it when Play services needs an update.
	 */
	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Called on the main thread");
		}
		Info info = new Info();
		info.id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
		info.limitAdTracking = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0;
		if (info.id == null) {
			throw new GooglePlayServicesNotAvailableException("This device has no advertising id service");
		}
		return info;
	}

	public static final class Info {
		private String id;
		private boolean limitAdTracking;

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}

		@Override
		public String toString() {
			return "{" + id + "}" + limitAdTracking;
		}
	}
}
