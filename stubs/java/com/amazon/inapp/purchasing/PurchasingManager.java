// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), a billing host that
// is not served here: only the members the game calls.
// The store answers each request on the registered observer, on the main looper, for its current
// user. It answers unpaid: a purchase fails unless a test's own call has made the SKU paid; a paid
// purchase adds a receipt to that user's list, which purchase updates page through.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager
{
	static final int PAGE_SIZE = 2;

	private static BasePurchasingObserver s_Observer;
	private static String s_sUserId = "amazon_user";
	private static final Set< String > s_PaidSkus = new HashSet< String >();
	private static final Map< String, List< Receipt > > s_Receipts = new HashMap< String, List< Receipt > >();
	private static int s_nRequests = 0;

	/** Store side: the user signed in to the store. */
	public static void setUserId( String sUserId )
	{
		s_sUserId = sUserId;
	}

	/** Store side, a test's own call: the user pays for this SKU. */
	public static void setPaid( String sSku, boolean bPaid )
	{
		if( bPaid )
		{
			s_PaidSkus.add( sSku );
		}
		else
		{
			s_PaidSkus.remove( sSku );
		}
	}

	public static void registerObserver( final BasePurchasingObserver observer )
	{
		s_Observer = observer;
		answer( new Runnable() { public void run() { observer.onSdkAvailable( true ); } } );
	}

	public static String initiateGetUserIdRequest()
	{
		final GetUserIdResponse response = new GetUserIdResponse( nextRequestId(), GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, s_sUserId );
		answer( new Runnable() { public void run() { s_Observer.onGetUserIdResponse( response ); } } );
		return response.getRequestId();
	}

	public static String initiatePurchaseRequest( String sSku )
	{
		Receipt receipt = null;
		PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		if( s_PaidSkus.contains( sSku ) )
		{
			receipt = new Receipt( sSku, Item.ItemType.CONSUMABLE, UUID.randomUUID().toString() );
			receipts().add( receipt );
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
		}
		final PurchaseResponse response = new PurchaseResponse( nextRequestId(), s_sUserId, status, receipt );
		answer( new Runnable() { public void run() { s_Observer.onPurchaseResponse( response ); } } );
		return response.getRequestId();
	}

	public static String initiatePurchaseUpdatesRequest( Offset offset )
	{
		List< Receipt > receipts = receipts();
		int nEnd = Math.min( receipts.size(), offset.m_nPosition + PAGE_SIZE );
		Set< Receipt > page = new HashSet< Receipt >( receipts.subList( Math.min( offset.m_nPosition, nEnd ), nEnd ) );
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse( nextRequestId(), s_sUserId,
			PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, page, new Offset( nEnd ), nEnd < receipts.size() );
		answer( new Runnable() { public void run() { s_Observer.onPurchaseUpdatesResponse( response ); } } );
		return response.getRequestId();
	}

	private static List< Receipt > receipts()
	{
		if( !s_Receipts.containsKey( s_sUserId ) )
		{
			s_Receipts.put( s_sUserId, new ArrayList< Receipt >() );
		}
		return s_Receipts.get( s_sUserId );
	}

	private static synchronized String nextRequestId()
	{
		return "amzn" + ( ++s_nRequests );
	}

	private static void answer( Runnable runnable )
	{
		if( s_Observer != null )
		{
			new Handler( Looper.getMainLooper() ).post( runnable );
		}
	}
}
