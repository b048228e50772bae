// The host's part, played under Robolectric in place of Android: it starts the app from its launch
// intent as a launcher would, after granting the permissions the manifest declares and uses (as an
// installer would), and runs the services that the app starts, as the system would.
package com.melririx.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Host
{
	/** Launches the app through create, start and resume, with a visible, focused window and its surface. */
	public static ActivityController< ? extends Activity > start() throws Exception
	{
		return start( null );
	}

	/** The same, opened from a link to the app (the launch intent with that data). */
	public static ActivityController< ? extends Activity > start( Uri data ) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf( app ).grantPermissions( app.getPackageManager().getPackageInfo( app.getPackageName(), PackageManager.GET_PERMISSIONS ).requestedPermissions );
		Intent intent = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
		intent.setData( data );
		Class< ? extends Activity > activityClass = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );
		ActivityController< ? extends Activity > controller = Robolectric.buildActivity( activityClass, intent ).create().start().resume().visible().windowFocusChanged( true );
		ViewGroup layout = (ViewGroup)( (ViewGroup)controller.get().findViewById( android.R.id.content ) ).getChildAt( 0 );
		for( int i = 0; i < layout.getChildCount(); i++ )
		{
			if( layout.getChildAt( i ) instanceof SurfaceView )
			{
				SurfaceHolder holder = ( (SurfaceView)layout.getChildAt( i ) ).getHolder();
				for( SurfaceHolder.Callback callback : shadowOf( (SurfaceView)layout.getChildAt( i ) ).getFakeSurfaceHolder().getCallbacks() )
				{
					callback.surfaceCreated( holder );
				}
			}
		}
		return controller;
	}

	/**
	 * Runs each service of the app that was started since the last call; returns the intents meant
	 * for services outside the app, for the caller to play.
	 */
	public static List< Intent > runStartedServices() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		List< Intent > others = new ArrayList< Intent >();
		Intent intent;
		while( ( intent = shadowOf( app ).getNextStartedService() ) != null )
		{
			if( intent.getComponent() == null || !app.getPackageName().equals( intent.getComponent().getPackageName() ) )
			{
				others.add( intent );
				continue;
			}
			Class< ? extends Service > serviceClass = Class.forName( intent.getComponent().getClassName() ).asSubclass( Service.class );
			if( IntentService.class.isAssignableFrom( serviceClass ) )
			{
				Robolectric.buildIntentService( serviceClass.asSubclass( IntentService.class ), intent ).create().handleIntent().destroy();
			}
			else
			{
				Robolectric.buildService( serviceClass, intent ).create().startCommand( 0, 1 );
			}
		}
		return others;
	}
}
