package com.torlabex.dgnotifyservice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fgl.dsoNotify.DeviceSharedObject;
import com.fgl.fudiDGPoll.utils.Fudi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * IntentService that dispatches on the "serviceIntentType" extra. Create stores one channel row,
 * delete wipes every row, and any other value polls the server once for all stored channels.
 * Intents run one at a time on the worker thread.
 */
public class DGPollService extends IntentService {
	public static final String TAG = "DGPollService";
	
	/**
	* Indices into the resource id array provided by the host app.
	*/
	public static final int RESOURCE_CUSTOM_LAYOUT = 0;
	/**
	 * Each index is also the id under which insertResources stores that slot, and onBootCompleted
	 * rebuilds the array by those ids, so these values must stay 0 to 9 with no gaps.
	 */
	public static final int RESOURCE_SMALL_ICON_DG = 1;
	public static final int RESOURCE_SMALL_ICON_HOW = 2;
	public static final int RESOURCE_SMALL_ICON_DRAGON = 3;
	public static final int RESOURCE_LARGE_ICON_DG = 4;
	public static final int RESOURCE_LARGE_ICON_HOW = 5;
	public static final int RESOURCE_LARGE_ICON_DRAGON = 6;
	public static final int RESOURCE_TITLE = 7;
	public static final int RESOURCE_TEXT = 8;
	public static final int RESOURCE_IMAGE = 9;
		
	/////// TEST SETTINGS ///////////
	public static final boolean DEBUG_MODE = false;
	public static final boolean USE_OPTOUT = true;
	
	/////// CUSTOM SETTINGS FOR PRODUCTION ALT BUILDS ////////
	public static final int POLL_INTERVAL = 180 * 60 * 1000;	// poll every 3 hours
	public static final String POLL_URI = "https://poll.vendor.example:29445/notification";
   
	public static final String SERVICE_INTENT_TYPE_CREATE = 	"createAlarm";
	public static final String SERVICE_INTENT_TYPE_ALARM = 	"runAlarms";
	public static final String SERVICE_INTENT_TYPE_DELETE = 	"deleteIntent";	
	public static final String SERVICE_VERSION =				"1.3.2";
	
	private DGPollServiceDatabaseHelper alarmDatabaseHelper;
		
    public DGPollService() {
		super("DGPollService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every intent must carry "serviceIntentType", because the comparisons below call equals
		// on it. Each branch closes this helper before it returns.
		alarmDatabaseHelper = new DGPollServiceDatabaseHelper(this);

		// check which alarm intent we receive , CREATE, RUN or DELETE
		Log.d(TAG, "onHandleIntent: " + intent.getStringExtra("serviceIntentType") + " :: " + DGPollService.SERVICE_VERSION);
		// first check if we are creating an alarm
		if(intent.getStringExtra("serviceIntentType").equals(DGPollService.SERVICE_INTENT_TYPE_CREATE)) {
			insertAlarm(intent);
			alarmDatabaseHelper.close();
			return;
		}
		// check if are we deleting the alarms, BEWARE!
		else if(intent.getStringExtra("serviceIntentType").equals(DGPollService.SERVICE_INTENT_TYPE_DELETE)) {
			Log.d(TAG, "Deleting all alarms...");
			alarmDatabaseHelper.deleteAlarms();
			alarmDatabaseHelper.close();
			return;
		}
		else { // otherwise we are running the alarms.
			// This branch handles SERVICE_INTENT_TYPE_ALARM and any unrecognised type.
			Log.i(TAG, "Alarm!");
			// ping the servers and check if there are notifications to show.
			DeviceSharedObject dso = null;
			DGPollServiceDatabaseHelper.DGPollServiceAlarmCursor alarmCursor = alarmDatabaseHelper.queryAlarms();
			Log.d(TAG, "Total alarms in DB: " + alarmCursor.getCount());
			String concatenatedChannels = "";
			String deletedChannels = "";
			if(alarmCursor.getCount() > 0) {
				DGPollServiceAlarm alarm = null;

				// first, loop through alarms and grab all the channels the client has not opted out of
				while(alarmCursor.moveToNext()) {
					alarm = alarmCursor.getAlarm();
					if(alarm != null) {
						Log.d(TAG, "Alarm: " + alarm.getFudiId() + " :: " + alarm.getChannel() + " :: " + alarm.getMobileContext());	
						
						// The DSO is fetched once, with the first non-null alarm's fudi id and
						// context, and is reused for every channel.
						if(dso == null)
							dso = DeviceSharedObject.getFromServer(alarm.getFudiId(), getApplication().getPackageName(), alarm.getMobileContext());
												
						// check the result
						if(!dso.fromServer) {
							// One failed DSO fetch aborts the whole poll, and no channel is
							// checked.
							Log.e(TAG, "Failed to obtain DSO from server");
							alarmCursor.close();
							alarmDatabaseHelper.close();
							DeviceSharedObject.trackEvent(4, alarm.getFudiId(), alarm.getMobileContext(), "In alarm loop", "Failed to obtain DSO from server", "0");
							return;
						}
						
						// now check what is the user's preference for the specific channel
						if( dso.data.containsKey("notify" + alarm.getChannel()) ) {
							// Opt-out rule: a channel is polled when its "notify<channel>" key
							// exists and holds anything but "false" in any case. The cast assumes
							// the value is a String.
							String notifyChannel = (String)dso.data.get("notify" + alarm.getChannel());
							Log.d(TAG, "Rule is: notify" + alarm.getChannel() + " = " + notifyChannel);
							// in opt-out system, if it is NOT explictly false, set it to be included in the ping to the server
							if(notifyChannel.equalsIgnoreCase("false")) {
								deletedChannels += alarm.getChannel() + ",";
								Log.d(TAG, "We are specifically not allowed to dispatch notifications to channel " + alarm.getChannel());
							} else {
								// Each kept channel gets a trailing comma, which is stripped
								// before the request, so "a,b," becomes "a,b".
								concatenatedChannels += alarm.getChannel() + ",";
							}
						}
						else {
							// A missing key counts as not registered, so the channel is skipped
							// like an opt-out.
							deletedChannels += alarm.getChannel() + ",";
							Log.d(TAG, "Client has not registered for notifications from " + alarm.getChannel());
						}
					}
				} // end while			
				
				// if there are no viable channels, STOP HERE, otherwise do the GET by sending up all the concatenated channels
				if(concatenatedChannels.length() == 0) {
					// Tracked with the ids of the last alarm the loop read.
					DeviceSharedObject.trackEvent(4, alarm.getFudiId(), alarm.getMobileContext(), "In alarm", "We have no valid channels to check: " + deletedChannels, "1");
					Log.d(TAG, "We have no valid channels to check");
				} else {
					// make sure you pass up JUST THE CORRECT CHANNELS to check & modify the channel field of the alarm
					alarm.setChannel(concatenatedChannels.substring(0, concatenatedChannels.length() - 1));
					// The joined list is set only on the in-memory alarm, and no stored row is
					// rewritten.
					Log.d(TAG, "Concatenated Channels: " + alarm.getChannel());
					
					// contact server:
					HttpClient httpClient = new DefaultHttpClient();
					// One request covers every kept channel. Context and fudi id come from the
					// last alarm read, for example "?p=a,b&c=...&d=...&v=1.3.2".
					HttpGet httpGet = new HttpGet(DGPollService.POLL_URI + "?p=" + alarm.getChannel() + "&c=" + alarm.getMobileContext() + "&d=" + alarm.getFudiId() + "&v=" + DGPollService.SERVICE_VERSION );
					try {
			 			HttpResponse response = httpClient.execute(httpGet);
			 			InputStream inputStream = response.getEntity().getContent();
			 			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			 			StringBuilder build = new StringBuilder();
			 			String line = "";
			 			boolean deletePoll = false;
			 			while ((line = bufferedReader.readLine()) != null) {
			 			   // A line that is exactly "false" suppresses the notification even when
			 			   // other lines arrived. Every line is kept with a trailing newline.
			 			   if( line.equals("false")) // a "false" literal means there is no notification to build
			 				   deletePoll = true;
			 			   build.append(line + "\n");
			 			}
			 			inputStream.close();
		
			 			String msg = build.toString();
		    			Log.d(TAG, "Result: " + msg);
		    			if(!deletePoll) {
		    				// For alarm runs the service intent carries the "resourceArray" extra
		    				// that was set when the alarm was scheduled.
		    				DGNotificationBuilder.buildDGNotification(msg, this, alarm, intent);
   						 }
					} catch (Exception e) {
						// Any failure here, from the network, reading the body or building the
						// notification, is tracked as event 4 with code "2". The next repeating
						// alarm tries again.
						DeviceSharedObject.trackEvent(4, alarm.getFudiId(), alarm.getMobileContext(), "Attempting to hit the server for new notifications", e.getMessage(), "2");
						Log.e(TAG, "Failed to fetch data from server: " + e.getMessage());
						alarmCursor.close();
						alarmDatabaseHelper.close();
						return;
					} finally {
						// Releases connections on both the success and the failure path.
						httpClient.getConnectionManager().shutdown();
					} // try
				} // if (concatenated channel)				
			} // if(AlarmCusor >0)
			alarmCursor.close();
			alarmDatabaseHelper.close(); 
		} // else 
	} // override method
		

	/**
	 * Duplicate registrations are ignored, so calling this repeatedly for the same channel, fudi
	 * id and context stores one row.
	 */
	protected void insertAlarm(Intent intent) {
		// if we are passed valid parameters, create the new alarm
		// so construct alarm object 
		DGPollServiceAlarm alarm = new DGPollServiceAlarm();
		
		alarm.setChannel(intent.getStringExtra("channel"));
		alarm.setFudiId(intent.getStringExtra("fudiID"));
		alarm.setMobileContext(intent.getStringExtra("contextString"));
		Log.d(TAG, "insertAlarm: " + alarm.getFudiId() + " :: " + alarm.getChannel() + " :: " + alarm.getMobileContext());
				 
		// first check if this alarm object exists in DB already
		DGPollServiceDatabaseHelper.DGPollServiceAlarmCursor alarmCursor = alarmDatabaseHelper.querySpecificAlarm(alarm);
		if(alarmCursor.getCount() == 0) { // no match found, insert alarm
			alarmDatabaseHelper.insertAlarm(alarm);
			Log.d(TAG, "Inserted new Alarm into DB");		
		}		
		alarmCursor.close();
	}
	 
	/**
	 * The array position becomes the stored resource id, so the array order must follow the
	 * RESOURCE_* constants.
	 */
	protected static void insertResources(int[] resourceArray, DGPollServiceDatabaseHelper databaseHelper) {
		Log.d(TAG, "Inserting resources: " + resourceArray.length);
		for(int i=0; i < resourceArray.length; i++) {
			databaseHelper.insertResource(i, resourceArray[i]);
		}
	}
	 
	 
	/**
	 * Can run on every launch. The create request deduplicates rows, and the repeating alarm is
	 * scheduled only when no matching PendingIntent exists.
	 */
	public static void checkPollService(Context applicationContext, String currentChannel, String currentMobileContext, int[] resourceArray) {
		DGPollServiceDatabaseHelper databaseHelper = new DGPollServiceDatabaseHelper(applicationContext);
		DGPollServiceDatabaseHelper.DGPollServiceResourceCursor resourceCursor = databaseHelper.queryResources();
		  		  
		// Get the unique device identifier
		String fudiId = Fudi.get(applicationContext);
		Log.d(TAG, "checkPollService - fudiID: " + fudiId + " :: " + currentChannel + " :: " + currentMobileContext);
		 
		Intent createIntent = new Intent(applicationContext, DGPollService.class);
		createIntent.putExtra("fudiID", fudiId);
		createIntent.putExtra("contextString", currentMobileContext);
		createIntent.putExtra("channel", currentChannel);
		 
		// create the ALARM object
		createIntent.putExtra("serviceIntentType", DGPollService.SERVICE_INTENT_TYPE_CREATE);
		applicationContext.startService(createIntent);
		
		// run through all current alarms
		Intent alarmIntent = new Intent(applicationContext, DGPollService.class);
		alarmIntent.putExtra("serviceIntentType", DGPollService.SERVICE_INTENT_TYPE_ALARM);
		alarmIntent.putExtra("resourceArray", resourceArray);
		// FLAG_NO_CREATE returns null when no match exists. Extras take no part in the match, so a
		// changed resourceArray does not reschedule the alarm.
		PendingIntent querySender = PendingIntent.getService(applicationContext, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
		
		 // start alarm manager, if null -> create it
		if(querySender == null) {
			DeviceSharedObject.trackEvent(3, fudiId, currentMobileContext, "new");
			Log.d(TAG, "ALARM SET");
			 
   			// first check if we have any resources in localDB, if not -> cache the resources received in call args.
			Log.d(TAG, "Total resources in DB: " + resourceCursor.getCount());
		 	// Resources are cached only when the table is empty, so a later call with a different
		 	// array leaves the stored ids as they are.
		 	if(resourceCursor.getCount() == 0) {
		 		DGPollService.insertResources(resourceArray, databaseHelper);
		 	}
		 	
			// No match exists at this point, so flag 0 creates a PendingIntent carrying this
			// call's extras.
			querySender = PendingIntent.getService(applicationContext, 0, alarmIntent, 0);
			// RTC fires first now and then every POLL_INTERVAL, which is 180 * 60 * 1000 =
			// 10,800,000 ms. RTC does not wake the device, so a missed alarm is delivered on the
			// next wake.
			AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(ALARM_SERVICE);

   			// TODO: consider setInexactRepeating(); for newer APIs
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), DGPollService.POLL_INTERVAL, querySender);
		}
		else {
			DeviceSharedObject.trackEvent(3, fudiId, currentMobileContext, "already set");
			Log.d(TAG, "Alarm already set, do nothing");
		}

		resourceCursor.close();
		databaseHelper.close();
	}

	/**
	 * Alarms do not survive a reboot, so this re-registers the poll alarm with the resource array
	 * read back from the database.
	 */
	public static void onBootCompleted(Context applicationContext, Intent intent) {
		Log.d(TAG, "onBootCompleted - Fire up the AlarmManager");
		DGPollServiceDatabaseHelper databaseHelper = new DGPollServiceDatabaseHelper(applicationContext);
		DGPollServiceDatabaseHelper.DGPollServiceAlarmCursor alarmCursor = databaseHelper.queryAlarms();

		Log.d(TAG, "Total alarms in DB: " + alarmCursor.getCount());
		if(alarmCursor.getCount() > 0) {
			// track the reboot using the first stored alarm
			alarmCursor.moveToNext();
			DGPollServiceAlarm alarm = alarmCursor.getAlarm();
			if(alarm != null) {
				DeviceSharedObject.trackEvent(1, alarm.getFudiId(), alarm.getMobileContext());
				Log.d(TAG, "Tracked this reboot");
 			}
		}		

		// rebuild the resourceArray from the onboard database
		DGPollServiceDatabaseHelper.DGPollServiceResourceCursor resourceCursor = databaseHelper.queryResources();
		Log.d(TAG, "Found resources: " + resourceCursor.getCount());
		// The array is sized by the row count, so stored ids must be exactly 0 to count-1. A
		// higher id throws ArrayIndexOutOfBoundsException.
		int[] resourceArray = new int[resourceCursor.getCount()];
		 if(resourceCursor.getCount() > 0) {
			 while(resourceCursor.moveToNext()) {
				 DGPollServiceResource resource = resourceCursor.getResource();
				 if(resource != null) {
					 resourceArray[resource.getId()] = resource.getValue();
					 Log.d(TAG, "After boot, resource[" + resource.getId() + "] = " + resource.getValue());
				 }
			 }
		 }
		alarmCursor.close();
		resourceCursor.close();
		databaseHelper.close();
		 
		 // set the ALARM
		Intent alarmIntent = new Intent(applicationContext, DGPollService.class);
		alarmIntent.putExtra("serviceIntentType", DGPollService.SERVICE_INTENT_TYPE_ALARM);
		alarmIntent.putExtra("resourceArray", resourceArray);
		PendingIntent querySender = PendingIntent.getService(applicationContext, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
		
		 // start alarm manager, if null -> create it
		 if(querySender == null) {
			 Log.d(TAG, "ALARM SET");
			 querySender = PendingIntent.getService(applicationContext, 0, alarmIntent, 0);
			 AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(ALARM_SERVICE);
			 // TODO: consider setInexactRepeating(); for newer APIs
			 alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), DGPollService.POLL_INTERVAL, querySender);
		}
		else
			Log.d(TAG, "Alarm already set, do nothing");
	}

	public static void clearAllAlarms(Context applicationContext) {
		Log.d(TAG, "clearAllAlarms");
		// ask the service to delete all stored alarms
		Intent deleteIntent = new Intent(applicationContext, DGPollService.class);
		deleteIntent.putExtra("serviceIntentType", DGPollService.SERVICE_INTENT_TYPE_DELETE);
		// The service deletes the rows later on its worker thread, while the alarm is cancelled
		// immediately below.
		applicationContext.startService(deleteIntent);
	
		// it will stop recurring alarm
		PendingIntent serviceIntent = PendingIntent.getService(applicationContext, 0, deleteIntent, 0);
		// This PendingIntent matches the scheduled one because extras are ignored. Cancelling both
		// the alarm and the PendingIntent lets the next FLAG_NO_CREATE lookup return null and
		// reschedule.
		AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(ALARM_SERVICE);
		alarmManager.cancel(serviceIntent);
		serviceIntent.cancel();
	}

	
}
