/*
 * Follows push messages from registration to a tapped notification. OnGameTreeReady starts GCM
 * registration only once a com.google.android.gsf package is installed. Broadcasts sent as the
 * push service would send them then reach the engine as OnGCMEvent calls. The registration id is
 * handed to the engine again on the next OnGameTreeReady, and an app in another package listening
 * for GCM_SEND_EVENT hears nothing. A message posts a notification only in the background, with
 * the notification flag on and JSON data. Tapping it reports the sending id and opens its
 * action_uri.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.melririx.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PushTest extends GameTestBase
{
	/**
	 * Its ticker_title, content_title, content, action_uri and sending_id become the
	 * notification's ticker T, title C, text Body, the opened link and the id s1 reported on tap.
	 */
	private static final String DATA = "{\"ticker_title\":\"T\",\"content_title\":\"C\",\"content\":\"Body\",\"action_uri\":\"http://x/\",\"sending_id\":\"s1\"}";

	/** The push service's broadcast to the app, run through to the engine. */
	private void push( Intent intent ) throws Exception
	{
		// Addressed to the app's own package with its package name as category, the form GCM
		// broadcasts take, so the app's receiver matches.
		activity.sendBroadcast( intent.setPackage( activity.getPackageName() ).addCategory( activity.getPackageName() ) );
		frame();
		// Runs the services the broadcast started; the frames on either side let work posted
		// before and after them finish.
		Host.runStartedServices();
		frame();
	}

	private List< Notification > notifications()
	{
		return shadowOf( (NotificationManager)activity.getSystemService( Context.NOTIFICATION_SERVICE ) ).getAllNotifications();
	}

	@Test
	public void registrationAndMessagesReachEngineAndNotify() throws Exception
	{
		launch();
		activity.OnGameTreeReady();
		// Without the gsf package, OnGameTreeReady starts no service, so no registration is
		// attempted.
		assertTrue( "no push service, no registration", Host.runStartedServices().isEmpty() );

		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf( activity.getPackageManager() ).installPackage( gsf );
		activity.OnGameTreeReady();
		Intent register = Host.runStartedServices().get( 0 );
		assertEquals( "com.google.android.c2dm.intent.REGISTER", register.getAction() );
		// The sender extra must equal the sender id configured in the app, character for
		// character.
		assertEquals( "YOUR_GCM_SENDER_ID", register.getStringExtra( "sender" ) );

		push( new Intent( "com.google.android.c2dm.intent.REGISTRATION" ).putExtra( "error", "ACCOUNT_MISSING" ) );
		assertCalled( "OnGCMEvent(Error, ACCOUNT_MISSING)" );
		// Another installed app listening for the event gets nothing
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf( activity.getPackageManager() ).installPackage( other );
		List< Intent > overheard = new ArrayList<>();
		// Registered under another package's context, this receiver checks that the app's own
		// event broadcast stays inside the app's package.
		activity.createPackageContext( "com.example.other", 0 ).registerReceiver( new BroadcastReceiver()
		{
			@Override public void onReceive( Context context, Intent intent ) { overheard.add( intent ); }
		}, new IntentFilter( GCMIntentService.GCM_SEND_EVENT ) );
		push( new Intent( "com.google.android.c2dm.intent.REGISTRATION" ).putExtra( "registration_id", "reg1" ) );
		assertCalled( "OnGCMEvent(Registered, reg1)" );
		assertTrue( overheard.isEmpty() );
		// The id stored at registration is passed to the engine again when the game tree is next
		// ready.
		activity.OnGameTreeReady();
		assertCalled( "OnGCMEvent(SetRegistrationId, reg1)" );

		// In the foreground a message shows nothing
		push( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "data", DATA ) );
		assertCalled( "OnGCMEvent(Message, " + DATA + ")" );
		assertTrue( notifications().isEmpty() );

		// In the background it notifies, unless notifications are off or the data is not JSON
		controller.pause();
		activity.SetShowNotificationFlag( false );
		push( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "data", DATA ) );
		// With the flag off, neither JSON nor plain data notifies, though both still reach the
		// engine.
		push( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "data", "plain" ) );
		assertCalled( "OnGCMEvent(Message, plain)" );
		assertTrue( notifications().isEmpty() );
		activity.SetShowNotificationFlag( true );
		// With the flag on, plain data still yields no notification, since it carries none of the
		// JSON fields.
		push( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "data", "plain" ) );
		assertTrue( notifications().isEmpty() );
		push( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "data", DATA ) );
		Notification notification = notifications().get( 0 );
		assertEquals( "T", notification.tickerText.toString() );
		assertEquals( "C", notification.extras.getCharSequence( Notification.EXTRA_TITLE ).toString() );
		assertEquals( "Body", notification.extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );
		// The icon comes from the R class of com.melririx.videopoker_ouya_free, the package name
		// this app runs under.
		assertEquals( com.melririx.videopoker_ouya_free.R.drawable.icon, notification.icon );

		// Tapping it brings the game forward; the next frame reports the tap and views the link
		Intent tap = shadowOf( notification.contentIntent ).getSavedIntent();
		assertEquals( activity.getComponentName(), tap.getComponent() );
		// Delivering it through newIntent and resume brings the running activity forward instead
		// of creating another one.
		controller.newIntent( tap ).resume();
		frame();
		assertCalled( "OnNotificationEvent(Tapped, s1)" );
		assertEquals( "http://x/", shadowOf( activity ).getNextStartedActivity().getDataString() );
	}
}
