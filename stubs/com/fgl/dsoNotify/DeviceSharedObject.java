// Stand-in for the outside device-shared-object library: fetches the device's shared object from the
// shared-object server (stub.StubServer here); trackEvent, the analytics call, is not rebuilt and only logs.
package com.fgl.dsoNotify;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class DeviceSharedObject {
	public static final String TAG = "DeviceSharedObject";
	public static final String SERVER_URI = "https://localhost:29445/dso";

	public boolean fromServer = false;
	public HashMap<String, Object> data = new HashMap<String, Object>();

	public static DeviceSharedObject getFromServer(String fudi, String packageName, String mobileContext) {
		DeviceSharedObject dso = new DeviceSharedObject();
		try {
			URL url = new URL(SERVER_URI + "?d=" + encode(fudi) + "&a=" + encode(packageName) + "&c=" + encode(mobileContext));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			String body;
			try (InputStream in = connection.getInputStream()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			JSONObject json = new JSONObject(body);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				dso.data.put(key, json.getString(key));
			}
			dso.fromServer = true;
		} catch (Exception e) {
			Log.e(TAG, "getFromServer failed: " + e);
		}
		return dso;
	}

	public static void trackEvent(int type, String fudi, String mobileContext, String... details) {
		Log.i(TAG, "trackEvent " + type + " " + fudi + " " + mobileContext + " " + Arrays.toString(details));
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}
}
