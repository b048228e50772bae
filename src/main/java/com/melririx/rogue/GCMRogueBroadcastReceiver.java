/*
 * Points the GCM broadcast receiver at GCMIntentService by class name, so GCM intents reach it.
 */
package com.melririx.rogue;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMRogueBroadcastReceiver extends GCMBroadcastReceiver {

	 @Override
	    protected String getGCMIntentServiceClassName(Context context) {
	        return "com.melririx.rogue.GCMIntentService";
	    }
	
}
