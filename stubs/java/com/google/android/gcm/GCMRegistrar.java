// Stand-in for the GCM client library (com.google.android.gcm), which is not served here: only the
// members the game calls, written from those callers and the documented GCM intents. The push
// service itself (package com.google.android.gsf) is played by the host.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

/**
 * Checks device and manifest, keeps the registration id in private preferences (empty when none),
 * and sends the register request to the push service package.
 */
public final class GCMRegistrar
{
	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	public static void checkDevice( Context context )
	{
		try
		{
			context.getPackageManager().getPackageInfo( GSF_PACKAGE, 0 );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			throw new UnsupportedOperationException( "Device does not have package " + GSF_PACKAGE );
		}
	}

	public static void checkManifest( Context context )
	{
		String sPackage = context.getPackageName();
		String sPermission = sPackage + ".permission.C2D_MESSAGE";
		boolean bDeclared = false;
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo( sPackage, PackageManager.GET_PERMISSIONS );
			for( PermissionInfo permission : info.permissions == null ? new PermissionInfo[ 0 ] : info.permissions )
			{
				bDeclared |= sPermission.equals( permission.name );
			}
		}
		catch( PackageManager.NameNotFoundException e )
		{
		}
		if( !bDeclared )
		{
			throw new IllegalStateException( "Application does not define permission " + sPermission );
		}
		for( String sAction : new String[] { GCMConstants.INTENT_FROM_GCM_MESSAGE, GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK } )
		{
			if( context.getPackageManager().queryBroadcastReceivers( new Intent( sAction ).setPackage( sPackage ), 0 ).isEmpty() )
			{
				throw new IllegalStateException( "No receiver for action " + sAction );
			}
		}
	}

	public static String getRegistrationId( Context context )
	{
		// Unlike the real library, no app-version check here empties a stale id.
		return context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE ).getString( PROPERTY_REG_ID, "" );
	}

	static void setRegistrationId( Context context, String sRegId )
	{
		context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE ).edit().putString( PROPERTY_REG_ID, sRegId ).commit();
	}

	public static void register( Context context, String... senderIds )
	{
		Intent intent = new Intent( GCMConstants.INTENT_TO_GCM_REGISTRATION );
		intent.setPackage( GSF_PACKAGE );
		intent.putExtra( "app", PendingIntent.getBroadcast( context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE ) );
		intent.putExtra( "sender", String.join( ",", senderIds ) );
		context.startService( intent );
	}
}
