/*
 * Sends in-app billing requests to the Market's billing service and hands the answers to
 * ResponseHandler. Each request is a BillingRequest subclass whose run builds a Bundle and calls
 * sendBillingRequest. If mService is already bound, runRequest sends the request at once;
 * otherwise it starts a bind and parks the request in mPendingRequests until onServiceConnected
 * drains that queue. A non-negative id returned by run is kept in mSentRequests until a
 * RESPONSE_CODE intent, delivered through onStartCommand, finds it again in checkResponseCode. The
 * binder, the queue and the id map are static, so every instance of this service shares them.
 */
package com.melririx.rogue;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.melririx.rogue.Consts.ResponseCode;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends in-app billing requests (version 2) to the Market's billing service, binding it when
 * needed, and serves the intents that the activity and BillingReceiver start it with.
 */
public class BillingService extends Service implements ServiceConnection
{
	/**
	 * Null until onServiceConnected, and null again after a disconnect, a successful unbind or a
	 * RemoteException; runIfConnected checks it to choose between sending now and binding first.
	 */
	private static IMarketBillingService mService;
	private static final LinkedList< BillingRequest > mPendingRequests = new LinkedList< BillingRequest >();
	/**
	 * Keyed by the Market's request id, so the RESPONSE_CODE broadcast that arrives later can
	 * reach the request object; an entry leaves only when that answer arrives.
	 */
	private static final HashMap< Long, BillingRequest > mSentRequests = new HashMap< Long, BillingRequest >();

	abstract class BillingRequest
	{
		protected long mRequestId;

		/** Runs the request now, or once the Market is bound; false when it can't be bound. */
		public boolean runRequest()
		{
			if( runIfConnected() )
			{
				return true;
			}
			// A successful bind only means the connection has been started, so true is returned
			// while the request still waits in the queue, unsent.
			if( bindToMarketBillingService() )
			{
				mPendingRequests.add( this );
				return true;
			}
			return false;
		}

		public boolean runIfConnected()
		{
			if( mService == null )
			{
				return false;
			}
			try
			{
				mRequestId = run();
				// An id of -1 means no answer will follow, so the request is not stored and
				// runIfConnected still returns true.
				if( mRequestId >= 0 )
				{
					mSentRequests.put( mRequestId, this );
				}
				return true;
			}
			catch( RemoteException e )
			{
				onRemoteException( e );
				// With the binder dropped, the next runRequest binds again instead of reusing the
				// failed one; this request itself is not retried.
				mService = null;
				return false;
			}
		}

		protected void onRemoteException( RemoteException e )
		{
			RogueActivity.Log_e( e, "[BillingService] remote billing service crashed" );
		}

		protected Bundle makeRequestBundle( String sMethod )
		{
			Bundle request = new Bundle();
			request.putString( Consts.BILLING_REQUEST_METHOD, sMethod );
			request.putInt( Consts.BILLING_REQUEST_API_VERSION, 2 );
			request.putString( Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName() );
			return request;
		}

		/** Sends the request; returns the Market's request id, or -1 when no answer is to follow. */
		abstract protected long run() throws RemoteException;

		protected void responseCodeReceived( ResponseCode responseCode )
		{
		}
	}

	class CheckBillingSupported extends BillingRequest
	{
		@Override
		protected long run() throws RemoteException
		{
			Bundle response = mService.sendBillingRequest( makeRequestBundle( "CHECK_BILLING_SUPPORTED" ) );
			int nResponseCode = response.getInt( Consts.BILLING_RESPONSE_RESPONSE_CODE );
			// The answer comes back synchronously in the Bundle, and support is true only for
			// RESULT_OK, ordinal 0.
			ResponseHandler.checkBillingSupportedResponse( nResponseCode == ResponseCode.RESULT_OK.ordinal() );
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class RequestPurchase extends BillingRequest
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase( String productId, String developerPayload )
		{
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle request = makeRequestBundle( "REQUEST_PURCHASE" );
			request.putString( Consts.BILLING_REQUEST_ITEM_ID, mProductId );
			if( mDeveloperPayload != null )
			{
				request.putString( Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload );
			}
			Bundle response = mService.sendBillingRequest( request );
			// A missing code reads as RESULT_ERROR, and valueOf also maps any number outside the
			// enum to RESULT_ERROR.
			ResponseCode responseCode = ResponseCode.valueOf( response.getInt( Consts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal() ) );
			PendingIntent pendingIntent = response.getParcelable( Consts.BILLING_RESPONSE_PURCHASE_INTENT );
			// RESULT_OK without a checkout intent is still reported as RESULT_ERROR; any other
			// code is reported as it is, and -1 keeps nothing waiting.
			if( responseCode != ResponseCode.RESULT_OK || pendingIntent == null )
			{
				responseCodeReceived( responseCode == ResponseCode.RESULT_OK ? ResponseCode.RESULT_ERROR : responseCode );
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			// The checkout starts with an empty fill-in intent, and the returned id then waits in
			// mSentRequests for the purchase's response code.
			ResponseHandler.buyPageIntentResponse( pendingIntent, new Intent() );
			return response.getLong( Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID );
		}

		@Override
		protected void onRemoteException( RemoteException e )
		{
			super.onRemoteException( e );
			ResponseHandler.remoteException( this );
		}

		@Override
		protected void responseCodeReceived( ResponseCode responseCode )
		{
			// Only purchase requests pass their code on to the observer; the other kinds inherit
			// the empty default, so their codes are dropped.
			ResponseHandler.responseCodeReceived( this, responseCode );
		}
	}

	class ConfirmNotifications extends BillingRequest
	{
		final String[] mNotifyIds;

		ConfirmNotifications( String[] notifyIds )
		{
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle request = makeRequestBundle( "CONFIRM_NOTIFICATIONS" );
			request.putStringArray( Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds );
			Bundle response = mService.sendBillingRequest( request );
			return response.getLong( Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID );
		}
	}

	class GetPurchaseInformation extends BillingRequest
	{
		final long mNonce;
		final String[] mNotifyIds;

		GetPurchaseInformation( long nonce, String[] notifyIds )
		{
			mNonce = nonce;
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle request = makeRequestBundle( "GET_PURCHASE_INFORMATION" );
			request.putLong( Consts.BILLING_REQUEST_NONCE, mNonce );
			request.putStringArray( Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds );
			Bundle response = mService.sendBillingRequest( request );
			return response.getLong( Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID );
		}
	}

	public void setContext( Context context )
	{
		// Gives an instance made with new, rather than one started by the system, a base context,
		// which getPackageName, bindService and unbindService use.
		attachBaseContext( context );
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A null intent gives a null action, which matches no branch.
		String sAction = intent == null ? null : intent.getAction();
		if( Consts.ACTION_CONFIRM_NOTIFICATION.equals( sAction ) )
		{
			new ConfirmNotifications( intent.getStringArrayExtra( Consts.NOTIFICATION_ID ) ).runRequest();
		}
		else if( Consts.ACTION_GET_PURCHASE_INFORMATION.equals( sAction ) )
		{
			String[] notifyIds = { intent.getStringExtra( Consts.NOTIFICATION_ID ) };
			// The nonce defaults to 0 when the extra is missing, and the single notification id is
			// wrapped in a one-element array.
			new GetPurchaseInformation( intent.getLongExtra( Consts.NONCE, 0 ), notifyIds ).runRequest();
		}
		else if( Consts.ACTION_PURCHASE_STATE_CHANGED.equals( sAction ) )
		{
			ResponseHandler.purchaseResponse( intent.getStringExtra( Consts.INAPP_SIGNED_DATA ), intent.getStringExtra( Consts.INAPP_SIGNATURE ) );
		}
		else if( Consts.ACTION_RESPONSE_CODE.equals( sAction ) )
		{
			// A missing request id reads as -1, which is never stored, so such an answer is
			// ignored.
			checkResponseCode( intent.getLongExtra( Consts.INAPP_REQUEST_ID, -1 ),
				ResponseCode.valueOf( intent.getIntExtra( Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal() ) ) );
		}
		return START_NOT_STICKY;
	}

	private void checkResponseCode( long requestId, ResponseCode responseCode )
	{
		// Using remove rather than get means each id is answered at most once and finished
		// requests do not stay in the map.
		BillingRequest request = mSentRequests.remove( requestId );
		if( request != null )
		{
			request.responseCodeReceived( responseCode );
		}
	}

	private boolean bindToMarketBillingService()
	{
		try
		{
			Intent intent = new Intent( Consts.MARKET_BILLING_SERVICE_ACTION ).setPackage( Consts.MARKET_PACKAGE );
			return bindService( intent, this, Context.BIND_AUTO_CREATE );
		}
		catch( SecurityException e )
		{
			RogueActivity.Log_e( e, "[BillingService] Security exception" );
			return false;
		}
	}

	public boolean checkBillingSupported()
	{
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase( String productId, String developerPayload )
	{
		return new RequestPurchase( productId, developerPayload ).runRequest();
	}

	public void unbind()
	{
		try
		{
			unbindService( this );
			// Cleared only when the unbind succeeded; on the exception path mService keeps its
			// value.
			mService = null;
		}
		catch( IllegalArgumentException e )
		{
			// This might happen if the service was disconnected
		}
	}

	@Override
	public void onServiceConnected( ComponentName name, IBinder service )
	{
		mService = IMarketBillingService.Stub.asInterface( service );
		// Without a Market (no binder) the pending requests can't run: they are dropped.
		while( !mPendingRequests.isEmpty() )
		{
			// Each request leaves the queue before it runs; if one throws RemoteException,
			// mService becomes null and every later one in the queue also returns false and is
			// lost.
			mPendingRequests.remove().runIfConnected();
		}
	}

	@Override
	public void onServiceDisconnected( ComponentName name )
	{
		// Queued requests remain queued, and the next runRequest binds again because mService is
		// now null.
		mService = null;
	}
}
