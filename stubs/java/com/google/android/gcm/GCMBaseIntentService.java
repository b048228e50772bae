// Stand-in for the GCM client library (com.google.android.gcm), which is not served here: only the
// members the game calls, written from those callers and the documented GCM intents. The push
// service itself (package com.google.android.gsf) is played by the host.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Routes GCM registration and message intents to the abstract callbacks, storing or clearing the
 * registration id through GCMRegistrar first.
 */
public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService( String... senderIds )
	{
		super( "GCMIntentService-" + String.join( ",", senderIds ) );
	}

	protected abstract void onRegistered( Context context, String sRegistrationId );
	protected abstract void onUnregistered( Context context, String sRegistrationId );
	protected abstract void onMessage( Context context, Intent intent );
	protected abstract void onError( Context context, String sErrorId );

	protected void onDeletedMessages( Context context, int nTotal )
	{
	}

	protected boolean onRecoverableError( Context context, String sErrorId )
	{
		return true;
	}

	@Override
	protected final void onHandleIntent( Intent intent )
	{
		Context context = getApplicationContext();
		if( GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals( intent.getAction() ) )
		{
			String sRegId = intent.getStringExtra( GCMConstants.EXTRA_REGISTRATION_ID );
			String sError = intent.getStringExtra( GCMConstants.EXTRA_ERROR );
			if( sRegId != null )
			{
				GCMRegistrar.setRegistrationId( context, sRegId );
				onRegistered( context, sRegId );
			}
			else if( intent.getStringExtra( GCMConstants.EXTRA_UNREGISTERED ) != null )
			{
				String sOldId = GCMRegistrar.getRegistrationId( context );
				GCMRegistrar.setRegistrationId( context, "" );
				onUnregistered( context, sOldId );
			}
			else if( GCMConstants.ERROR_SERVICE_NOT_AVAILABLE.equals( sError ) )
			{
				// Unlike the real library, which retries registration with backoff when this
				// returns true, the stub ignores the result.
				onRecoverableError( context, sError );
			}
			else
			{
				onError( context, sError );
			}
		}
		else if( GCMConstants.INTENT_FROM_GCM_MESSAGE.equals( intent.getAction() ) )
		{
			if( GCMConstants.VALUE_DELETED_MESSAGES.equals( intent.getStringExtra( GCMConstants.EXTRA_SPECIAL_MESSAGE ) ) )
			{
				String sTotal = intent.getStringExtra( GCMConstants.EXTRA_TOTAL_DELETED );
				onDeletedMessages( context, sTotal == null ? 0 : Integer.parseInt( sTotal ) );
			}
			else
			{
				onMessage( context, intent );
			}
		}
	}
}
