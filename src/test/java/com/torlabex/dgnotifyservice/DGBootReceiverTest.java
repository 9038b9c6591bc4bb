package com.torlabex.dgnotifyservice;

import static com.torlabex.dgnotifyservice.MainActivityTest.RESOURCES;
import static com.torlabex.dgnotifyservice.MainActivityTest.START;
import static com.torlabex.dgnotifyservice.MainActivityTest.alarmManager;
import static com.torlabex.dgnotifyservice.MainActivityTest.app;
import static com.torlabex.dgnotifyservice.MainActivityTest.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DGBootReceiverTest {
	@Test
	public void bootSetsTheAlarmAgainWithTheStoredResources() {
		press(START);
		// a reboot leaves no alarm and no PendingIntent
		PendingIntent operation = alarmManager().getScheduledAlarms().get(0).operation;
		((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(operation);
		operation.cancel();

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, alarmManager().getScheduledAlarms().size());
		Intent alarmIntent = shadowOf(alarmManager().getScheduledAlarms().get(0).operation).getSavedIntent();
		assertArrayEquals(RESOURCES, alarmIntent.getIntArrayExtra("resourceArray"));
	}
}
