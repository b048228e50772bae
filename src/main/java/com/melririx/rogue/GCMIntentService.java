/*
 * Handles GCM callbacks for registration, unregistration, messages, deleted messages and errors.
 * Each one is rebroadcast as a GCM_SEND_EVENT intent carrying an event name and a data string, and
 * only receivers holding this package's C2D_MESSAGE permission receive it. An incoming message may
 * also post a status-bar notification built from the JSON in its "data" extra. That happens only
 * when the "ShowNotificationFlag" preference is on; it defaults to true.
 */
package com.melririx.rogue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gcm.GCMBaseIntentService;
import com.melririx.videopoker_ouya_free.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Passed to the base class constructor as the sender id.
     */
    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "GCMIntentService";
    /**
     * Broadcast action, plus the extra keys below, that receivers use to read the event name and
     * its data.
     */
    static final String GCM_SEND_EVENT = "com.melririx.rogue.GCM_SEND_EVENT";
    static final String GCM_EXTRA_EVENT = "event";
    static final String GCM_EXTRA_DATA = "data";
    
   public GCMIntentService() {
        super(GCM_SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        RogueActivity.Log_d("[GCMIntentService] Device registered: regId = " + registrationId);
        SendGCMEventIntent(context, "Registered", registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        RogueActivity.Log_d("[GCMIntentService] Device unregistered");
        SendGCMEventIntent(context, "Unregistered", registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        RogueActivity.Log_d("[GCMIntentService] Received message");
        // Forwarded unparsed; ShowNotification parses the same extra as JSON.
        String sData = intent.getExtras().getString("data");
        SendGCMEventIntent(context, "Message", sData);
        ShowNotification(context, intent);
    }
   
    protected void onDeletedMessages(Context context, int total) {
        RogueActivity.Log_d("[GCMIntentService] Received onDeletedMessages");
        // The count of deleted messages is not forwarded; the data is always empty.
        SendGCMEventIntent(context, "DeletedMessage", "");

    }

    public void onError(Context context, String errorId) {
        RogueActivity.Log_d("[GCMIntentService] Received error: " + errorId);
        SendGCMEventIntent(context, "Error", errorId);
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        RogueActivity.Log_d("[GCMIntentService] Received recoverable error: " + errorId);
        SendGCMEventIntent(context, "RecoverableError", errorId);
        // Retry behaviour is left to the base class result.
        return super.onRecoverableError(context, errorId);
    }
    
    static void SendGCMEventIntent(Context context, String sEvent, String sData){
        Intent intent = new Intent(GCM_SEND_EVENT);
        intent.putExtra(GCM_EXTRA_EVENT, sEvent);
        intent.putExtra(GCM_EXTRA_DATA, sData);
        // The permission argument limits delivery to receivers that hold
        // "<package>.permission.C2D_MESSAGE".
        context.sendBroadcast(intent, context.getPackageName() + ".permission.C2D_MESSAGE");      	
    	
    }
    
    private void ShowNotification(Context context, Intent intent){
        
    	SharedPreferences	Preferences = getSharedPreferences("NotificationFlags", Context.MODE_PRIVATE);
        Boolean bShowNotificationFlag = Preferences.getBoolean("ShowNotificationFlag", true);
        String sTickerTitle,sContentTitle,sContent, sActionURI,sSendingId;
        Boolean bAlwaysShow = false;
        
    	if (bShowNotificationFlag){
    		try {

                JSONObject json = new JSONObject(intent.getStringExtra("data"));
                
                // optString yields "" for a missing key, so a message without "ticker_title" shows
                // no notification. "always_show" defaults to false.
                sTickerTitle = json.optString("ticker_title");
                sContentTitle = json.optString("content_title");
                sContent = json.optString("content");
                bAlwaysShow = json.optBoolean("always_show", bAlwaysShow);
                sActionURI = json.optString("action_uri");
                sSendingId = json.optString("sending_id");
            }
            catch (JSONException e) {
    			RogueActivity.Log_e(e, "[GCMIntentService.ShowNotification] Exception parsing json message data");
    			return;
            }
    	
	        // Only notify when there is a ticker title and the game is in the background, unless forced.
	        if(!"".equals(sTickerTitle) && (RogueActivity.IsInForeground() == false || bAlwaysShow)){
	            int icon = R.drawable.icon;
	            long when = System.currentTimeMillis();
	            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	            Notification notification = new Notification(icon, sTickerTitle, when);
	            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage("com.melririx.videopoker_ouya_free");
	            notificationIntent.putExtra("sending_id", sSendingId);
	            if ( sActionURI != null){
	            	notificationIntent.putExtra("action_uri", sActionURI);
	            }

	            // SINGLE_TOP with CLEAR_TOP delivers the intent to an existing activity instance
	            // instead of stacking a new one.
	            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            
	            // CANCEL_CURRENT replaces any earlier pending intent, so the extras from the
	            // newest message are the ones delivered.
	            PendingIntent LaunchIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	            notification.setLatestEventInfo(context, sContentTitle, sContent, LaunchIntent);
	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	            notification.defaults |= Notification.DEFAULT_LIGHTS;
	            notification.sound = Uri.parse("android.resource://com.melririx.videopoker_ouya_free/raw/notification");
	            // The fixed id 0 means each new notification replaces the previous one.
	            notificationManager.notify(0, notification); 
	        }
        }
    }
}
