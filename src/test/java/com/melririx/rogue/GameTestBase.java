/*
 * Launches RogueActivity for Robolectric tests and reads back what the engine received. launch
 * resets static state that outlives a test, starts the activity through Host.start, and keeps its
 * controller and activity; finishApp tears the activity down and switches the store and screen
 * flags off again. The engine's calls are read from the log under Engine.TAG. calls drops the
 * per-frame render entries, and assertCalled, assertCalledWith and count search that filtered
 * list.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.facebook.Session;
import com.melririx.host.Engine;
import com.melririx.host.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as its launcher does and reads what the engine received. */
@RunWith( RobolectricTestRunner.class )
public abstract class GameTestBase
{
	/**
	 * Set by launch; a test that never launches leaves both null, and finishApp then skips
	 * teardown.
	 */
	protected ActivityController< ? extends Activity > controller;
	protected RogueActivity activity;

	protected void launch( Uri data ) throws Exception
	{
		// The splash flag is static, so an earlier test's launch would leave it set; it is cleared
		// by reflection on the static field.
		Field splashDeleted = RogueActivity.class.getDeclaredField( "s_bSplashDeleted" );
		splashDeleted.setAccessible( true );
		splashDeleted.set( null, false );
		// Clears any Facebook session an earlier test left active, so each launch starts without
		// one.
		Session.setActiveSession( null );
		controller = Host.start( data );
		activity = (RogueActivity)controller.get();
	}

	protected void launch() throws Exception
	{
		launch( null );
	}

	@After
	public void finishApp()
	{
		// Skips teardown when nothing was launched or the activity is already destroyed.
		if( controller != null && !activity.isDestroyed() )
		{
			controller.pause().stop().destroy();
		}
		// These statics persist across tests in the same JVM, so tests that turn a store on rely
		// on this reset.
		RogueActivity.m_bEnableGoogleInAppStore = false;
		RogueActivity.m_bEnableAmazonInAppStore = false;
		RogueActivity.m_bEnableSamsungInAppStore = false;
		RogueActivity.m_bWarnSmallScreens = false;
	}

	/** Lets a few frames run. */
	protected static void frame()
	{
		// Advances the main looper clock by 100 ms and runs what falls due in that window, so
		// posted frames and callbacks execute.
		ShadowLooper.idleMainLooper( 100, TimeUnit.MILLISECONDS );
	}

	/** The engine's calls so far, other than frames. */
	protected static List< String > calls()
	{
		List< String > calls = new ArrayList< String >();
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( Engine.TAG ) )
		{
			// render is logged on every frame, so keeping it would swamp failure messages and
			// counts.
			if( !item.msg.startsWith( "render(" ) )
			{
				calls.add( item.msg );
			}
		}
		return calls;
	}

	protected static void assertCalled( String sCall )
	{
		// The message lists every call, so a failure shows what the engine did get.
		assertTrue( sCall + " not in " + calls(), calls().contains( sCall ) );
	}

	protected static void assertCalledWith( String sPrefix )
	{
		// Prefix match, for calls whose trailing arguments such as ids or JSON vary between runs.
		assertTrue( sPrefix + "... not in " + calls(), calls().stream().anyMatch( s -> s.startsWith( sPrefix ) ) );
	}

	protected static int count( String sCall )
	{
		int n = 0;
		for( String s : calls() )
		{
			// Counts exact matches only: two identical PaymentEvent lines count 2.
			n += s.equals( sCall ) ? 1 : 0;
		}
		return n;
	}
}
