// Stand-in for the Facebook SDK 3.x (com.facebook), a sign-in service that is not rebuilt here (the
// served 3.x AARs lack the public Settings.publishInstallAsync(Context, String) that the game calls):
// only the members the game calls.
// There is no Facebook server here: the install is published to the log (tag "Facebook").
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings
{
	public static void publishInstallAsync( Context context, String sApplicationId )
	{
		Log.i( "Facebook", "publishInstall " + sApplicationId + " " + context.getPackageName() );
	}
}
