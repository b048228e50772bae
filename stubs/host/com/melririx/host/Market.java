// Stand-in for the Market's in-app billing service (version 2), a billing host that is not rebuilt
// here: it implements IMarketBillingService and answers with the Market's broadcasts (RESPONSE_CODE,
// IN_APP_NOTIFY, PURCHASE_STATE_CHANGED) on the main looper. It answers unpaid: a purchase request is
// accepted and its checkout ends cancelled, unless a test's own call has made the item paid; then the
// purchase is announced, and its purchase information is signed data carrying the nonce it was given.
package com.melririx.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class Market extends IMarketBillingService.Stub
{
	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_DEVELOPER_ERROR = 5;

	private final Context m_Context;
	private final Handler m_Handler = new Handler( Looper.getMainLooper() );
	private final KeyPair m_Keys;
	private final Set< String > m_PaidItems = new HashSet< String >();
	private final Map< String, JSONObject > m_Orders = new HashMap< String, JSONObject >();
	public final Set< String > m_Confirmed = new HashSet< String >();
	private long m_nRequests = 0;

	private Market( Context context ) throws Exception
	{
		m_Context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
		generator.initialize( 1024 );
		// Each Market makes its own RSA key pair, so its signatures verify only against this
		// instance's public key, whereas the real Market signs with the key pair of the app's
		// publisher account.
		m_Keys = generator.generateKeyPair();
	}

	/** Installs a Market that the app's bind requests reach. */
	public static Market bind() throws Exception
	{
		Market market = new Market( RuntimeEnvironment.getApplication() );
		Intent intent = new Intent( "com.android.vending.billing.MarketBillingService.BIND" ).setPackage( "com.android.vending" );
		shadowOf( RuntimeEnvironment.getApplication() ).setComponentNameAndServiceForBindServiceForIntent( intent,
			new ComponentName( "com.android.vending", "com.android.vending.billing.MarketBillingService" ), market );
		return market;
	}

	/** A test's own call: the user pays for this item at checkout. */
	public void setPaid( String sItemId )
	{
		m_PaidItems.add( sItemId );
	}

	@Override
	public Bundle sendBillingRequest( Bundle request )
	{
		final long nRequestId = ++m_nRequests;
		final String sPackage = request.getString( "PACKAGE_NAME" );
		final String[] notifyIds = request.getStringArray( "NOTIFY_IDS" );
		int nResponseCode = RESULT_OK;
		Bundle response = new Bundle();
		response.putLong( "REQUEST_ID", nRequestId );
		switch( request.getString( "BILLING_REQUEST" ) )
		{
		case "REQUEST_PURCHASE":
			final String sItemId = request.getString( "ITEM_ID" );
			if( sItemId == null || sItemId.isEmpty() )
			{
				nResponseCode = RESULT_DEVELOPER_ERROR;
				break;
			}
			final String sPayload = request.getString( "DEVELOPER_PAYLOAD" );
			Intent checkout = new Intent( "com.android.vending.billing.CHECKOUT" ).putExtra( "ITEM_ID", sItemId );
			// No activity answers this checkout intent here, and the outcome comes only from the
			// posted broadcasts below; the real Market's PURCHASE_INTENT opens its checkout
			// screen, where the user pays or cancels.
			response.putParcelable( "PURCHASE_INTENT", PendingIntent.getActivity( m_Context, (int)nRequestId, checkout, PendingIntent.FLAG_IMMUTABLE ) );
			m_Handler.post( new Runnable()
			{
				public void run()
				{
					boolean bPaid = m_PaidItems.contains( sItemId );
					respond( sPackage, nRequestId, bPaid ? RESULT_OK : RESULT_USER_CANCELED );
					if( bPaid )
					{
						String sNotifyId = "notify" + nRequestId;
						try
						{
							m_Orders.put( sNotifyId, new JSONObject().put( "notificationId", sNotifyId ).put( "orderId", "order" + nRequestId )
								.put( "packageName", sPackage ).put( "productId", sItemId ).put( "purchaseTime", System.currentTimeMillis() )
								.put( "purchaseState", 0 ).put( "developerPayload", sPayload ) );
						}
						catch( Exception e )
						{
							throw new RuntimeException( e );
						}
						send( new Intent( "com.android.vending.billing.IN_APP_NOTIFY" ).setPackage( sPackage ).putExtra( "notification_id", sNotifyId ) );
					}
				}
			} );
			break;
		case "GET_PURCHASE_INFORMATION":
			try
			{
				JSONArray orders = new JSONArray();
				for( String sNotifyId : notifyIds )
				{
					if( m_Orders.containsKey( sNotifyId ) )
					{
						orders.put( m_Orders.get( sNotifyId ) );
					}
				}
				String sSignedData = new JSONObject().put( "nonce", request.getLong( "NONCE" ) ).put( "orders", orders ).toString();
				Signature signature = Signature.getInstance( "SHA1withRSA" );
				signature.initSign( m_Keys.getPrivate() );
				signature.update( sSignedData.getBytes( "UTF-8" ) );
				final Intent changed = new Intent( "com.android.vending.billing.PURCHASE_STATE_CHANGED" ).setPackage( sPackage )
					.putExtra( "inapp_signed_data", sSignedData ).putExtra( "inapp_signature", Base64.encodeToString( signature.sign(), Base64.NO_WRAP ) );
				m_Handler.post( new Runnable()
				{
					public void run()
					{
						send( changed );
						respond( sPackage, nRequestId, RESULT_OK );
					}
				} );
			}
			catch( Exception e )
			{
				throw new RuntimeException( e );
			}
			break;
		case "CONFIRM_NOTIFICATIONS":
			for( String sNotifyId : notifyIds )
			{
				m_Confirmed.add( sNotifyId );
			}
			m_Handler.post( new Runnable() { public void run() { respond( sPackage, nRequestId, RESULT_OK ); } } );
			break;
		// Any other request type, RESTORE_TRANSACTIONS among them, gets RESULT_OK and nothing more
		// in this stub, while the real Market answers a restore with PURCHASE_STATE_CHANGED
		// broadcasts of the user's past purchases.
		default:
			break;
		}
		response.putInt( "RESPONSE_CODE", nResponseCode );
		return response;
	}

	private void respond( String sPackage, long nRequestId, int nResponseCode )
	{
		send( new Intent( "com.android.vending.billing.RESPONSE_CODE" ).setPackage( sPackage )
			.putExtra( "request_id", nRequestId ).putExtra( "response_code", nResponseCode ) );
	}

	private void send( Intent intent )
	{
		m_Context.sendBroadcast( intent );
	}
}
