/*
 * Handles a tap on a poll-service notification and shows no screen of its own. onCreate passes the
 * launching intent to onHandleNestedIntent and then finishes. That method parses the jsonPayload
 * extra, reports the click through DeviceSharedObject.trackEvent, and starts either a
 * com.bn.sdk.shop.details intent carrying the ean or a view intent for the payload's uri.
 */
package com.torlabex.dgnotifyservice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.fgl.dsoNotify.DeviceSharedObject;

import org.json.JSONException;
import org.json.JSONObject;

public class DGNotificationHandler extends Activity {
    public static final String TAG = "DGNotificationHandler";
    
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
    	this.onHandleNestedIntent(intent);
    	// finish runs whether or not the payload parsed, because the handler returns normally in
    	// both cases.
    	this.finish();
    }
    
    protected void onHandleNestedIntent(Intent intent) { 
    	String fudi = intent.getStringExtra("fudi");
    	String channel = intent.getStringExtra("channel");
    	String mobileContext = intent.getStringExtra("mobileContext");
		String jsonPayload = intent.getStringExtra("jsonPayload");
		// These defaults remain when a key is absent: empty strings, and intentType 0, which picks
		// the uri branch below.
		String uri = "";
		String ean = "";
		int intentType = 0;
		String notificationID = "";
		String iconSmall = "";
		String iconLarge = "";
		
    	try
    	{
    		JSONObject jsonObj = new JSONObject(jsonPayload);
    		
    		if (jsonObj.has("uri")) {
    			uri = jsonObj.getString("uri");
    		}
    		if (jsonObj.has("ean")) {
    			ean = jsonObj.getString("ean");
    		}
    		if (jsonObj.has("intent")) {
    			intentType = jsonObj.getInt("intent");
    		}
    		if (jsonObj.has("_id")) {
    			notificationID = jsonObj.getString("_id");
    		}
    		if (jsonObj.has("icon_small")) {
    			iconSmall = jsonObj.getString("icon_small");
    		}
    		if (jsonObj.has("icon_large")) {
    			iconLarge = jsonObj.getString("icon_large");
    		}
    	}
    	catch (JSONException e)
    	{
    		DeviceSharedObject.trackEvent(4, fudi, mobileContext, "Parsing payload JSON in DGNotificationHandler", e.getMessage(), "5");
 			Log.e(TAG, "Message parsing failed="+e.getMessage());
 			// On a parse failure only the error event is tracked; no click event is sent and
 			// nothing is launched.
 			return;
    	}

    	Log.d(TAG, "Notification clicked:: " + notificationID + " :: " + uri  + " :: " + ean + " :: " + intentType);
    	DeviceSharedObject.trackEvent(6, fudi, mobileContext, notificationID, channel, DGPollService.SERVICE_VERSION, iconSmall, iconLarge);
    	
    	// perform the intent                    	    	
    	Intent actionIntent;
    	// For example, {"intent":1,"ean":"123"} starts the details action with extra
    	// product_details_ean=123; any other intent value opens uri with ACTION_VIEW.
    	switch (intentType) {
    		case 1:
    			actionIntent = new Intent("com.bn.sdk.shop.details");
                
                actionIntent.putExtra("product_details_ean", ean);
    			break;    			
    		default:    			
    			actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    			break;
    	}
    	startActivity(actionIntent); 
    }
}
