package com.melririx.rogue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the Market's broadcasts on: a purchase notification is queued for the game, which asks for
 * a nonce on the next frame; response codes and purchase state changes go to BillingService.
 */
public class BillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		String sAction = intent.getAction();
		if( Consts.ACTION_NOTIFY.equals( sAction ) )
		{
			RogueActivity.QueueIntent( intent );
		}
		else if( Consts.ACTION_RESPONSE_CODE.equals( sAction ) || Consts.ACTION_PURCHASE_STATE_CHANGED.equals( sAction ) )
		{
			Intent service = new Intent( intent );
			service.setClass( context, BillingService.class );
			context.startService( service );
		}
	}
}
