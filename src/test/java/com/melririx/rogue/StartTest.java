/*
 * Checks one launch end to end: the engine is initialised, receives the resume, surface and focus
 * events and renders frames, and the splash views stay up until DeleteSplash removes them, after
 * which pause and stop reach the engine too.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsoluteLayout;

import com.melririx.host.Engine;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends GameTestBase
{
	@Test
	public void launchRunsFramesAndKeepsSplashUntilDeleted() throws Exception
	{
		launch();
		frame();
		// The package name is kept in a static during launch.
		assertEquals( "com.melririx.videopoker_ouya_free", RogueActivity.m_sPackageName );
		assertCalled( "init()" );
		assertCalled( "OtherEvent(onResume)" );
		assertCalled( "OtherEvent(surfaceCreated)" );
		assertCalled( "OtherEvent(onWindowFocusChanged:TRUE)" );
		// calls() drops render entries, so frames are checked on the raw log.
		assertTrue( ShadowLog.getLogsForTag( Engine.TAG ).stream().anyMatch( item -> item.msg.startsWith( "render(" ) ) );
		// OnPostRender ran: the keyboard request of onResume was applied and cleared
		assertEquals( -1, activity.m_nShowSoftInput );

		// The splash view's parent is kept so its removal can be checked on that layout
		// afterwards.
		AbsoluteLayout layout = (AbsoluteLayout)( (View)activity.findViewById( android.R.id.content ) ).findViewWithTag( "SplashView" ).getParent();
		assertNotNull( layout.findViewWithTag( "SplashImage" ) );
		activity.DeleteSplash();
		assertNull( layout.findViewWithTag( "SplashView" ) );

		controller.pause().stop();
		assertCalled( "OtherEvent(onPause)" );
		assertCalled( "OtherEvent(onStop)" );
	}
}
