// Stand-in for the GCM client library (com.google.android.gcm), which is not served here: only the
// members the game calls, written from those callers and the documented GCM intents. The push
// service itself (package com.google.android.gsf) is played by the host.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive( Context context, Intent intent )
	{
		intent.setClassName( context, getGCMIntentServiceClassName( context ) );
		context.startService( intent );
		setResult( android.app.Activity.RESULT_OK, null, null );
	}

	protected String getGCMIntentServiceClassName( Context context )
	{
		return context.getPackageName() + ".GCMIntentService";
	}
}
