package com.melririx.rogue;

import android.app.PendingIntent;
import android.content.Intent;

import com.melririx.rogue.BillingService.RequestPurchase;
import com.melririx.rogue.Consts.PurchaseState;
import com.melririx.rogue.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the answers that BillingService gets from the Market on to the registered PurchaseObserver.
 * Answers that arrive while no observer is registered are dropped; the Market sends the purchase
 * notification again until it is confirmed.
 */
public class ResponseHandler
{
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register( PurchaseObserver observer )
	{
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister( PurchaseObserver observer )
	{
		if( sPurchaseObserver == observer )
		{
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse( boolean supported )
	{
		if( sPurchaseObserver != null )
		{
			sPurchaseObserver.onBillingSupported( supported );
		}
	}

	static synchronized void buyPageIntentResponse( PendingIntent pendingIntent, Intent intent )
	{
		if( sPurchaseObserver != null )
		{
			sPurchaseObserver.startBuyPageActivity( pendingIntent, intent );
		}
	}

	static synchronized void responseCodeReceived( RequestPurchase request, ResponseCode responseCode )
	{
		if( sPurchaseObserver != null )
		{
			sPurchaseObserver.onRequestPurchaseResponse( request, responseCode );
		}
	}

	static synchronized void remoteException( RequestPurchase request )
	{
		if( sPurchaseObserver != null )
		{
			sPurchaseObserver.OnRemoteException( request );
		}
	}

	/** The signed data and its signature go on as they are, for the game's server to verify. */
	static synchronized void purchaseResponse( String sSignedData, String sSignature )
	{
		if( sPurchaseObserver == null )
		{
			return;
		}
		sPurchaseObserver.postPurchaseStateChangeRawData( sSignedData, sSignature );
		try
		{
			JSONArray orders = new JSONObject( sSignedData ).optJSONArray( "orders" );
			for( int i = 0; orders != null && i < orders.length(); i++ )
			{
				JSONObject order = orders.getJSONObject( i );
				sPurchaseObserver.postPurchaseStateChange( PurchaseState.valueOf( order.getInt( "purchaseState" ) ), order.getString( "productId" ),
					order.getLong( "purchaseTime" ), order.optString( "developerPayload", null ) );
			}
		}
		catch( JSONException e )
		{
			RogueActivity.Log_e( e, "[ResponseHandler.purchaseResponse] Exception parsing signed data" );
		}
	}
}
