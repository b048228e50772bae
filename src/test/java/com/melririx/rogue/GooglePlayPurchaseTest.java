/*
 * Drives Google Play purchases through RogueActivity against the Market bound before launch and
 * checks the outcome in the engine's logged calls. A paid purchase goes through several steps in
 * turn: the request, the checkout intent, a nonce request, and a receipt signed over that nonce.
 * The purchase then gets a confirmation, which an error response leaves undone. An unpaid product
 * ends cancelled and an empty product id ends in an error. settle alternates frames with
 * Host.runStartedServices, so that both looper tasks and started services get to run.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melririx.host.Host;
import com.melririx.host.Market;

import org.json.JSONObject;
import org.junit.Test;

public class GooglePlayPurchaseTest extends GameTestBase
{
	private Market market;

	private void launchWithMarket() throws Exception
	{
		// Set before launch so that GetSupportedPaymentMethods reports android_market; finishApp
		// turns it off again.
		RogueActivity.m_bEnableGoogleInAppStore = true;
		market = Market.bind();
		launch();
		frame();
	}

	/** Lets the Market answer and the app's started services run. */
	private void settle() throws Exception
	{
		// Three rounds let work that itself posts more tasks or starts another service be carried
		// through.
		for( int i = 0; i < 3; i++ )
		{
			frame();
			Host.runStartedServices();
		}
	}

	private String lastPayment()
	{
		String sLast = null;
		for( String sCall : calls() )
		{
			// Keeps the latest PaymentEvent, or null when there is none.
			sLast = sCall.startsWith( "PaymentEvent(" ) ? sCall : sLast;
		}
		return sLast;
	}

	@Test
	public void paidPurchaseIsSignedThenConfirmed() throws Exception
	{
		launchWithMarket();
		assertEquals( "android_market", activity.GetSupportedPaymentMethods() );
		market.setPaid( "chips_100" );
		activity.InGameCashPurchase( "android_market", "chips_100", "u1", "cat1", "" );
		assertCalled( "PaymentEvent(android_market, PaymentRequested, )" );
		assertEquals( "com.android.vending.billing.CHECKOUT", shadowOf( activity ).getNextStartedActivity().getAction() );
		settle();
		assertCalledWith( "RequestNonce(android_market, notify" );
		// The notify id is the last argument of the first RequestNonce call:
		// RequestNonce(android_market, n1) leaves n1.
		String sNotifyId = calls().stream().filter( s -> s.startsWith( "RequestNonce(" ) ).findFirst().get().replaceAll( ".*, (.*)\\)", "$1" );

		// Answers the nonce request with nonce 42 for that notify id; the signed data must then
		// carry the same nonce.
		activity.OnNonceReceived( "{\"nonce\":42,\"notify_id\":\"" + sNotifyId + "\"}" );
		settle();
		// Cuts the event prefix and the closing parenthesis, leaving the receipt JSON passed as
		// the third argument.
		JSONObject received = new JSONObject( lastPayment().substring( "PaymentEvent(android_market, PaymentReceived, ".length(), lastPayment().length() - 1 ) );
		String sSignedData = received.getString( "signed_data" );
		JSONObject order = new JSONObject( sSignedData ).getJSONArray( "orders" ).getJSONObject( 0 );
		assertEquals( 42, new JSONObject( sSignedData ).getLong( "nonce" ) );
		assertEquals( "chips_100", order.getString( "productId" ) );
		// Both sides are parsed and serialised the same way, so spacing in the payload does not
		// matter.
		assertEquals( new JSONObject( "{\"UserID\":\"u1\",\"Catalog\":\"cat1\"}" ).toString(), new JSONObject( order.getString( "developerPayload" ) ).toString() );
		assertFalse( received.getString( "signature" ).isEmpty() );

		// The order is named by its notify id; the two confirmations differ only in the response
		// field.
		String sOrders = ",\"payment_method\":\"android_market\",\"orders\":[{\"notificationId\":\"" + sNotifyId + "\"}]}";
		activity.ConfirmPurchases( "{\"response\":\"error\"" + sOrders );
		settle();
		// An error response must leave the purchase unconfirmed at the Market.
		assertTrue( market.m_Confirmed.isEmpty() );
		activity.ConfirmPurchases( "{\"response\":\"ok\"" + sOrders );
		settle();
		assertTrue( market.m_Confirmed.contains( sNotifyId ) );
	}

	@Test
	public void unpaidPurchaseIsCancelledAndMarketErrorsFail() throws Exception
	{
		launchWithMarket();
		// The product was not marked paid here, and the purchase is expected to end cancelled.
		activity.InGameCashPurchase( "android_market", "chips_100", "u1", "cat1", "" );
		settle();
		assertEquals( "PaymentEvent(android_market, PaymentCancelled, )", lastPayment() );

		// An empty product id is expected to end in PaymentError rather than a cancel.
		activity.InGameCashPurchase( "android_market", "", "u1", "cat1", "" );
		settle();
		assertEquals( "PaymentEvent(android_market, PaymentError, )", lastPayment() );
	}
}
