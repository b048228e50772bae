// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android), an analytics service
// that is not served here: only the members the game calls. There is no analytics server, so a
// dispatch hands the queued hits to the log (tag "GAV2").
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GAServiceManager
{
	private static final GAServiceManager s_Instance = new GAServiceManager();
	private final List< Map< String, String > > m_Hits = new ArrayList< Map< String, String > >();

	public static GAServiceManager getInstance()
	{
		return s_Instance;
	}

	synchronized void queue( Map< String, String > hit )
	{
		m_Hits.add( hit );
	}

	public synchronized void dispatch()
	{
		for( Map< String, String > hit : m_Hits )
		{
			Log.i( "GAV2", hit.toString() );
		}
		m_Hits.clear();
	}
}
