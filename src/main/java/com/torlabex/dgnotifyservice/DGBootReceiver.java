package com.torlabex.dgnotifyservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DGBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		DGPollService.onBootCompleted(context.getApplicationContext(), intent);
	}
}
