package com.torlabex.dgnotifyservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.torlabex.homessengersoflight.R;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.fgl.fudiDGPoll.utils.Fudi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String CHANNEL_A = "com.torlabex.somegame3.channelA";
	static final String CHANNEL_B = "com.torlabex.somegame3.channelB";
	static final int START = 2131230720, START_TWO = 2131230721, DELETE = 2131230722;
	static final int[] RESOURCES = { R.layout.expandable_chooser_row, R.drawable.dg_small, R.drawable.how_small, R.drawable.dragon_small,
			R.drawable.dg_large, R.drawable.how_large, R.drawable.dragon_large, 2131230725, 2131230726, 2131230724 };

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Runs each service intent started so far through DGPollService, as the system would. */
	static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
			Robolectric.buildService(DGPollService.class, intent).create().get().onHandleIntent(intent);
	}

	/** Presses the buttons of a new MainActivity in turn, running the services they start. */
	static MainActivity press(int... buttons) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int button : buttons) {
			activity.findViewById(button).performClick();
			runStartedServices();
		}
		return activity;
	}

	static List<String> storedAlarms() {
		List<String> alarms = new ArrayList<String>();
		DGPollServiceDatabaseHelper databaseHelper = new DGPollServiceDatabaseHelper(app());
		DGPollServiceDatabaseHelper.DGPollServiceAlarmCursor cursor = databaseHelper.queryAlarms();
		while (cursor.moveToNext()) {
			DGPollServiceAlarm alarm = cursor.getAlarm();
			alarms.add(alarm.getFudiId() + " " + alarm.getChannel() + " " + alarm.getMobileContext());
		}
		cursor.close();
		databaseHelper.close();
		return alarms;
	}

	@Test
	public void startStoresTheAlarmOnceAndSetsTheRepeatingAlarm() {
		MainActivity activity = press();
		assertEquals("Start", ((Button) activity.findViewById(START)).getText().toString());
		assertEquals("Start two", ((Button) activity.findViewById(START_TWO)).getText().toString());
		assertEquals("Delete alarms", ((Button) activity.findViewById(DELETE)).getText().toString());

		press(START, START_TWO, START);

		String fudi = Fudi.get(app());
		List<String> expected = new ArrayList<String>();
		expected.add(fudi + " " + CHANNEL_A + " googleplay");
		expected.add(fudi + " " + CHANNEL_B + " googleplay");
		assertEquals(expected, storedAlarms());
		DGPollServiceDatabaseHelper databaseHelper = new DGPollServiceDatabaseHelper(app());
		DGPollServiceDatabaseHelper.DGPollServiceResourceCursor resources = databaseHelper.queryResources();
		assertEquals(RESOURCES.length, resources.getCount());
		while (resources.moveToNext())
			assertEquals(RESOURCES[resources.getResource().getId()], resources.getResource().getValue());
		resources.close();
		databaseHelper.close();

		List<ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(DGPollService.POLL_INTERVAL, alarms.get(0).getIntervalMs());
		Intent alarmIntent = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals(DGPollService.SERVICE_INTENT_TYPE_ALARM, alarmIntent.getStringExtra("serviceIntentType"));
		assertArrayEquals(RESOURCES, alarmIntent.getIntArrayExtra("resourceArray"));
	}

	@Test
	public void deleteClearsTheAlarmsAndALaterStartSetsItAgain() {
		press(START, START_TWO, DELETE);
		assertTrue(storedAlarms().isEmpty());
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());

		press(START);
		assertEquals(1, storedAlarms().size());
		assertEquals(1, alarmManager().getScheduledAlarms().size());
	}
}
