/*
 * Returns one device id per install, trying in turn a value cached for the process, the one saved
 * in private preferences, ANDROID_ID and a random UUID, and it saves whichever is chosen.
 */
package com.wellario.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIdentifier {

	private static final String PREF_DEVICE_ID = "PREF_DEVICE_ID";

	private static String deviceId = null;

	/**
	 * Synchronized so that concurrent first calls compute and store only one id.
	 */
	synchronized public static String get(Context ctx) {
		if (deviceId == null) {
			SharedPreferences prefs = ctx.getSharedPreferences(PREF_DEVICE_ID, Context.MODE_PRIVATE);
			deviceId = prefs.getString(PREF_DEVICE_ID, null);
			if (deviceId == null) {
				deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				// Known duplicate ANDROID_ID shared by many devices; fall back to a random id
				if (deviceId == null || deviceId.equals("9774d56d682e549c")) {
					deviceId = UUID.randomUUID().toString();
				}
				// apply() queues the write without blocking the caller.
				prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply();
			}
		}
		return deviceId;
	}

}
