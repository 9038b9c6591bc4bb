package com.torlabex.dgnotifyservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

public class DGNotificationBuilder {
	public static void buildDGNotification(String msg, Context context, DGPollServiceAlarm alarm, Intent intent) throws JSONException {
		JSONObject jsonObj = new JSONObject(msg);
		int[] resourceArray = intent.getIntArrayExtra("resourceArray");
		// the same notification id and request code for the same payload, so that two notifications keep their own extras
		int notificationID = jsonObj.optString("_id").hashCode();

		RemoteViews contentView = new RemoteViews(context.getPackageName(), resourceArray[DGPollService.RESOURCE_CUSTOM_LAYOUT]);
		contentView.setTextViewText(resourceArray[DGPollService.RESOURCE_TITLE], jsonObj.optString("title"));
		contentView.setTextViewText(resourceArray[DGPollService.RESOURCE_TEXT], jsonObj.optString("text"));
		contentView.setImageViewResource(resourceArray[DGPollService.RESOURCE_IMAGE], pickIcon(resourceArray, jsonObj.optString("icon_large"),
				DGPollService.RESOURCE_LARGE_ICON_DG, DGPollService.RESOURCE_LARGE_ICON_HOW, DGPollService.RESOURCE_LARGE_ICON_DRAGON));

		Intent handlerIntent = new Intent(context, DGNotificationHandler.class);
		handlerIntent.putExtra("fudi", alarm.getFudiId());
		handlerIntent.putExtra("channel", alarm.getChannel());
		handlerIntent.putExtra("mobileContext", alarm.getMobileContext());
		handlerIntent.putExtra("jsonPayload", msg);
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, handlerIntent, 0);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(pickIcon(resourceArray, jsonObj.optString("icon_small"),
						DGPollService.RESOURCE_SMALL_ICON_DG, DGPollService.RESOURCE_SMALL_ICON_HOW, DGPollService.RESOURCE_SMALL_ICON_DRAGON))
				.setContent(contentView)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationID, notification);
	}

	// "how" and "dragon" name their icons, anything else is DG
	private static int pickIcon(int[] resourceArray, String name, int dg, int how, int dragon) {
		if (name.equals("how"))
			return resourceArray[how];
		if (name.equals("dragon"))
			return resourceArray[dragon];
		return resourceArray[dg];
	}
}
