// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android), an analytics service
// that is not served here: only the members the game calls. There is no analytics server, so a
// dispatch hands the queued hits to the log (tag "GAV2").
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker
{
	private static final EasyTracker s_Instance = new EasyTracker();
	private static final Tracker s_Tracker = new Tracker();

	public static EasyTracker getInstance()
	{
		return s_Instance;
	}

	public static Tracker getTracker()
	{
		return s_Tracker;
	}

	public void setContext( Context context )
	{
	}

	public void activityStart( Activity activity )
	{
	}

	public void activityStop( Activity activity )
	{
	}
}
