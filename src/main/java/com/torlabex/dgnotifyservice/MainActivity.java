/*
 * Provides a test screen for the poll service. onCreate fills a ten-slot resource id array indexed
 * by DGPollService's RESOURCE_ constants and wires three buttons. Two buttons call
 * checkPollService with different channels, the same mobile context and the same array; the third
 * calls clearAllAlarms.
 */
package com.torlabex.dgnotifyservice;

import air.com.torlabex.homessengersoflight.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class MainActivity extends Activity {
	
	/**
	 * Has one slot per RESOURCE_ index and is sent unchanged with every checkPollService call.
	 */
	private int[] resourceArray;
	private Button mStartButton;
	private Button mStartButtonTwo;
	private Button mDeleteButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set first so the findViewById lookups below can find the buttons.
		setContentView(R.layout.custom_notification);

		// build array with resource IDs for notification appearance
		resourceArray = new int[10];
		resourceArray[DGPollService.RESOURCE_CUSTOM_LAYOUT] = R.layout.expandable_chooser_row;
		resourceArray[DGPollService.RESOURCE_SMALL_ICON_DG] = R.drawable.dg_small;
		resourceArray[DGPollService.RESOURCE_SMALL_ICON_DRAGON] = R.drawable.dragon_small;
		resourceArray[DGPollService.RESOURCE_SMALL_ICON_HOW] = R.drawable.how_small;
		resourceArray[DGPollService.RESOURCE_LARGE_ICON_DG] = R.drawable.dg_large;
		resourceArray[DGPollService.RESOURCE_LARGE_ICON_DRAGON] = R.drawable.dragon_large;
		resourceArray[DGPollService.RESOURCE_LARGE_ICON_HOW] = R.drawable.how_large;
		// The title, text and image slots use literal ids rather than R constants.
		resourceArray[DGPollService.RESOURCE_TITLE] = 2131230725;
		resourceArray[DGPollService.RESOURCE_TEXT] = 2131230726;
		resourceArray[DGPollService.RESOURCE_IMAGE] = 2131230724;

        // build a couple of buttons to test
        mStartButton = findViewById(2131230720);
        mStartButton.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		        startDGService();
		      }
        });
        
        mStartButtonTwo = findViewById(2131230721);
        mStartButtonTwo.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		        startDGService2();
		      }
        });

        mDeleteButton = findViewById(2131230722);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
	           deleteAlarms();
		      }
        });
	}

	protected void startDGService() {
		Toast.makeText(this, "toggle service", Toast.LENGTH_SHORT).show();
		// Pressing this twice stores one channelA alarm, because insertAlarm skips an existing
		// match. The repeating alarm is scheduled only when no matching pending intent exists yet.
		DGPollService.checkPollService(this, "com.torlabex.somegame3.channelA", "googleplay", this.resourceArray);
	}

	protected void startDGService2() {
		Toast.makeText(this, "toggle service2", Toast.LENGTH_SHORT).show();
		// After both buttons are pressed, two alarms are stored, and each poll sends the channels
		// the device shared object allows, joined by commas.
		DGPollService.checkPollService(this, "com.torlabex.somegame3.channelB", "googleplay", this.resourceArray);
	}

	protected void deleteAlarms() {
      Toast.makeText(this, "delete alarms", Toast.LENGTH_SHORT).show();
      // Asks the service to delete every stored alarm and cancels the repeating alarm.
      DGPollService.clearAllAlarms(this);
	}

}
