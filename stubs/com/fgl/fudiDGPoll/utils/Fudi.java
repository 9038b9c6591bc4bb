// Stand-in for the outside Fudi library: the device's unique id, made once and kept in the app's SharedPreferences.
package com.fgl.fudiDGPoll.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Fudi {
	private static final String PREFS = "fudi";
	private static final String KEY = "fudi";

	public static synchronized String get(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String fudi = prefs.getString(KEY, null);
		if (fudi == null) {
			fudi = UUID.randomUUID().toString();
			prefs.edit().putString(KEY, fudi).commit();
		}
		return fudi;
	}
}
