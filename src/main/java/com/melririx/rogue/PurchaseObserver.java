/*
 * Base class for the game's billing listener, called by ResponseHandler. The two purchase-state
 * callbacks are posted through the Handler, so they run on that handler's thread.
 * onBillingSupported, onRequestPurchaseResponse and OnRemoteException are called directly on the
 * caller's thread.
 */
package com.melririx.rogue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.melririx.rogue.BillingService.RequestPurchase;
import com.melririx.rogue.Consts.PurchaseState;
import com.melririx.rogue.Consts.ResponseCode;

/**
 * Receives the answers of Google Play billing on the activity's thread, through ResponseHandler.
 */
public abstract class PurchaseObserver
{
	private final Activity mActivity;
	/**
	 * Its thread runs the two posted purchase callbacks.
	 */
	private final Handler mHandler;

	public PurchaseObserver( Activity activity, Handler handler )
	{
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported( boolean supported );

	public abstract void onPurchaseStateChange( PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload );

	public abstract void onPurchaseStateChangeRawData( String sSignedData, String sSignature );

	public abstract void onRequestPurchaseResponse( RequestPurchase request, ResponseCode responseCode );

	public abstract void OnRemoteException( RequestPurchase request );

	/** Starts the Market's checkout screen for a purchase request. */
	void startBuyPageActivity( PendingIntent pendingIntent, Intent intent )
	{
		try
		{
			// Flags mask, values and extra flags are all 0, so the checkout intent's flags are
			// left as they are.
			mActivity.startIntentSender( pendingIntent.getIntentSender(), intent, 0, 0, 0 );
		}
		catch( IntentSender.SendIntentException e )
		{
			RogueActivity.Log_e( e, "[PurchaseObserver.startBuyPageActivity] error starting checkout" );
		}
	}

	void postPurchaseStateChange( final PurchaseState purchaseState, final String itemId, final long purchaseTime, final String developerPayload )
	{
		mHandler.post( new Runnable()
		{
			public void run()
			{
				// Quantity is always passed as 1; ResponseHandler reads no quantity from the order
				// data.
				onPurchaseStateChange( purchaseState, itemId, 1, purchaseTime, developerPayload );
			}
		} );
	}

	void postPurchaseStateChangeRawData( final String sSignedData, final String sSignature )
	{
		mHandler.post( new Runnable()
		{
			public void run()
			{
				onPurchaseStateChangeRawData( sSignedData, sSignature );
			}
		} );
	}
}
