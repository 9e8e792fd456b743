// Stand-in for the NativeX ad-network SDK: no network, a random session id for a non-empty app id.
package com.nativex.monetization;

import android.app.Activity;

import com.nativex.monetization.listeners.SessionListener;

import java.util.UUID;

public class MonetizationManager {

	public static void createSession(Activity activity, String appId, SessionListener listener) {
		boolean success = !appId.isEmpty();
		String sessionId = success ? UUID.randomUUID().toString() : null;
		activity.runOnUiThread(() -> listener.createSessionCompleted(success, false, sessionId));
	}
}
