// The start command's host: launches the app from its launch intent under Robolectric, lets frames
// run for about a second, prints every call the engine received, then pauses, stops and destroys the
// activity. Its name keeps it out of the test run; run it with: mvn -q test -Dtest=Launch
package com.melririx.host;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class Launch
{
	@Test
	public void start() throws Exception
	{
		ActivityController< ? extends Activity > controller = Host.start();
		ShadowLooper.idleMainLooper( 1, TimeUnit.SECONDS );
		controller.pause().stop().destroy();
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( Engine.TAG ) )
		{
			System.out.println( item.msg );
		}
	}
}
