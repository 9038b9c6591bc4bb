package com.torlabex.dgnotifyservice;

import static com.torlabex.dgnotifyservice.MainActivityTest.CHANNEL_A;
import static com.torlabex.dgnotifyservice.MainActivityTest.CHANNEL_B;
import static com.torlabex.dgnotifyservice.MainActivityTest.START;
import static com.torlabex.dgnotifyservice.MainActivityTest.START_TWO;
import static com.torlabex.dgnotifyservice.MainActivityTest.alarmManager;
import static com.torlabex.dgnotifyservice.MainActivityTest.app;
import static com.torlabex.dgnotifyservice.MainActivityTest.press;
import static com.torlabex.dgnotifyservice.MainActivityTest.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.torlabex.homessengersoflight.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fgl.fudiDGPoll.utils.Fudi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DGNotificationTest {
	static final String PAYLOAD_A = "{\"_id\": \"a1\", \"title\": \"Title A\", \"text\": \"Text A\", \"uri\": \"http://example.com/a\", \"icon_small\": \"how\"}";
	static final String PAYLOAD_B = "{\"_id\": \"b1\", \"title\": \"Title B\", \"text\": \"Text B\", \"uri\": \"http://example.com/b\"}";

	@Before
	public void startServer() throws Exception {
		StubServer.start();
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	private static void put(String path, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:" + StubServer.PORT + path).openConnection();
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
	}

	private static void putDeviceSharedObject(String json) throws IOException {
		put("/dso?d=" + Fudi.get(app()), json);
	}

	/** Starts channels A and B, fires the repeating alarm, and answers the notifications posted. */
	private static List<Notification> runAlarm() {
		press(START, START_TWO);
		alarmManager().fireAlarm(alarmManager().getScheduledAlarms().get(0));
		runStartedServices();
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static Intent openHandler(Intent intent) {
		DGNotificationHandler handler = Robolectric.buildActivity(DGNotificationHandler.class, intent).create().get();
		return shadowOf(handler).getNextStartedActivity();
	}

	@Test
	public void alarmPostsTheNotificationOfTheChannelOptedInAndItsTapOpensTheUri() throws Exception {
		putDeviceSharedObject("{\"notify" + CHANNEL_A + "\": \"true\", \"notify" + CHANNEL_B + "\": \"false\"}");
		put("/notification?p=" + CHANNEL_A, PAYLOAD_A);
		put("/notification?p=" + CHANNEL_B, PAYLOAD_B);

		List<Notification> posted = runAlarm();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		View content = notification.contentView.apply(app(), null);
		assertEquals("Title A", ((TextView) content.findViewById(2131230725)).getText().toString());
		assertEquals("Text A", ((TextView) content.findViewById(2131230726)).getText().toString());
		assertEquals(R.drawable.how_small, notification.getSmallIcon().getResId());

		notification.contentIntent.send();
		Intent handlerIntent = shadowOf(app()).getNextStartedActivity();
		assertEquals(DGNotificationHandler.class.getName(), handlerIntent.getComponent().getClassName());
		Intent opened = openHandler(handlerIntent);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/a", opened.getDataString());
	}

	@Test
	public void alarmPostsNothingWhenThePollAnswersFalse() throws Exception {
		putDeviceSharedObject("{\"notify" + CHANNEL_A + "\": \"true\", \"notify" + CHANNEL_B + "\": \"false\"}");
		put("/notification?p=" + CHANNEL_B, PAYLOAD_B);
		assertTrue(runAlarm().isEmpty());
	}

	@Test
	public void alarmPostsNothingWhenNoChannelIsRegistered() throws Exception {
		putDeviceSharedObject("{\"other\": \"true\"}");
		put("/notification?p=" + CHANNEL_A, PAYLOAD_A);
		assertTrue(runAlarm().isEmpty());
	}

	@Test
	public void alarmPostsNothingWhenTheSharedObjectServerIsDown() throws Exception {
		put("/notification?p=" + CHANNEL_A, PAYLOAD_A);
		StubServer.stop();
		assertTrue(runAlarm().isEmpty());
	}

	@Test
	public void handlerOpensTheShopDetailsOfAnIntentOnePayload() {
		Intent intent = new Intent(app(), DGNotificationHandler.class).putExtra("jsonPayload", "{\"intent\": 1, \"ean\": \"9781234567897\"}");
		Intent opened = openHandler(intent);
		assertEquals("com.bn.sdk.shop.details", opened.getAction());
		assertEquals("9781234567897", opened.getStringExtra("product_details_ean"));
	}

	@Test
	public void handlerOpensNothingForAPayloadThatDoesNotParse() {
		assertNull(openHandler(new Intent(app(), DGNotificationHandler.class).putExtra("jsonPayload", "not json")));
	}
}
