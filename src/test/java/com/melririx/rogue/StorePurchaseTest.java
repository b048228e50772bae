/*
 * Runs purchases through the Amazon, Samsung and OUYA stores, each turned on by its static flag
 * before launch, and reads each outcome from the engine's logged PaymentEvent calls. Receipts are
 * parsed by cutting the event prefix and closing parenthesis off a logged call. Amazon receipts go
 * out again on resume until ConfirmPurchases names their request id, with a per-user offset kept
 * in shared preferences. Samsung refuses an IAP app with the wrong signature and otherwise goes
 * sign-in result, service bind, payment screen, result. OUYA needs an application key matching the
 * store's signing key, allows one payment at a time and resends receipts when the game tree is
 * ready.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.sec.android.iap.IAPConnector;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tv.ouya.console.api.OuyaFacade;

public class StorePurchaseTest extends GameTestBase
{
	/**
	 * Scans the whole list so the latest call with that prefix wins; null when none matches.
	 */
	private String lastCall( String sPrefix )
	{
		String sLast = null;
		for( String sCall : calls() )
		{
			sLast = sCall.startsWith( sPrefix ) ? sCall : sLast;
		}
		return sLast;
	}

	private JSONObject lastPayload( String sPrefix ) throws Exception
	{
		return payload( sPrefix, lastCall( sPrefix ) );
	}

	private static JSONObject payload( String sPrefix, String sCall ) throws Exception
	{
		// With prefix "PaymentEvent(x, PaymentReceived, " and call "PaymentEvent(x,
		// PaymentReceived, {...})", the prefix length is skipped and the final ')' dropped,
		// leaving {...}.
		return new JSONObject( sCall.substring( sPrefix.length(), sCall.length() - 1 ) );
	}

	private void resume()
	{
		// Cycles the activity through pause and resume and lets a frame run; the Amazon test uses
		// it to make outstanding receipts go out again.
		controller.pause().resume();
		frame();
	}

	@Test
	public void amazonPurchaseQueuesReceiptUntilConfirmed() throws Exception
	{
		// AsyncTask bodies run synchronously on the calling thread in place of the background
		// executor, so store responses arrive inline.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		RogueActivity.m_bEnableAmazonInAppStore = true;
		// The store user id appears in receipts as user_id and names the preferences file that
		// holds the offset.
		PurchasingManager.setUserId( "amz1" );
		launch();
		frame();
		assertEquals( "amazon_appstore", activity.GetSupportedPaymentMethods() );

		activity.InGameCashPurchase( "amazon_appstore", "sku1", "u1", "cat1", "" );
		assertCalled( "PaymentEvent(amazon_appstore, PaymentRequested, )" );
		frame();
		// The unpaid purchase fails once, and the resume must not report that error again, so
		// exactly one is counted.
		resume();
		assertEquals( 1, count( "PaymentEvent(amazon_appstore, PaymentError, )" ) );

		PurchasingManager.setPaid( "sku1", true );
		activity.InGameCashPurchase( "amazon_appstore", "sku1", "u1", "cat1", "" );
		frame();
		// The receipt pairs the game's ids (plaza_user_id u1, catalog cat1, offer_name sku1) with
		// the store user amz1.
		JSONObject receipt = lastPayload( "PaymentEvent(amazon_appstore, PaymentReceived, " );
		assertEquals( "u1", receipt.getString( "plaza_user_id" ) );
		assertEquals( "cat1", receipt.getString( "catalog" ) );
		assertEquals( "sku1", receipt.getString( "offer_name" ) );
		assertEquals( "amz1", receipt.getString( "user_id" ) );
		String sReceived = lastCall( "PaymentEvent(amazon_appstore, PaymentReceived, " );
		resume();
		// The unconfirmed receipt was sent again on resume, so it appears more than once.
		int nSent = count( sReceived );
		assertTrue( nSent > 1 );
		// The read offset for amz1 has moved to 1; a user not seen before, such as amz2 below,
		// starts at BEGINNING.
		assertEquals( "1", activity.getSharedPreferences( "amz1", Context.MODE_PRIVATE ).getString( "offset", null ) );

		// Confirming by request_id drops the receipt, so the next resume under another user does
		// not send it: the count stays at nSent.
		activity.ConfirmPurchases( "{\"response\":\"ok\",\"payment_method\":\"amazon_appstore\",\"request_id\":\"" + receipt.getString( "request_id" ) + "\"}" );
		PurchasingManager.setUserId( "amz2" );
		resume();
		assertEquals( nSent, count( sReceived ) );
		assertEquals( "BEGINNING", activity.getSharedPreferences( "amz2", Context.MODE_PRIVATE ).getString( "offset", null ) );
		// PurchasingManager's paid state is set through a static call, so it is turned back off
		// for later tests.
		PurchasingManager.setPaid( "sku1", false );
	}

	@Test
	public void samsungPurchaseNeedsGenuineIapAppThenPays() throws Exception
	{
		RogueActivity.m_bEnableSamsungInAppStore = true;
		launch();
		assertEquals( "samsung_iap", activity.GetSupportedPaymentMethods() );
		// The last argument holds item id and group id separated by a comma: item1,group1 becomes
		// ITEM_ID item1 and ITEM_GROUP_ID group1 on the payment intent.
		activity.InGameCashPurchase( "samsung_iap", "Gems", "u1", "cat1", "item1,group1" );
		// With no IAP app installed, the purchase opens the store page for com.sec.android.iap and
		// is reported cancelled.
		assertEquals( "samsungapps://ProductDetail/com.sec.android.iap", shadowOf( activity ).getNextStartedActivity().getDataString() );
		assertEquals( "PaymentEvent(samsung_iap, PaymentCancelled, )", lastCall( "PaymentEvent(" ) );

		// Installed, but not signed by Samsung: refused
		Intent service = new Intent( "com.sec.android.iap.service.iapService" ).setPackage( "com.sec.android.iap" );
		ResolveInfo resolve = new ResolveInfo();
		resolve.serviceInfo = new ServiceInfo();
		resolve.serviceInfo.packageName = "com.sec.android.iap";
		resolve.serviceInfo.name = "IAPService";
		// The IAP service is made resolvable and its package installed, but with a signature other
		// than the expected one.
		shadowOf( activity.getPackageManager() ).addResolveInfoForIntent( new Intent( service.getAction() ), resolve );
		PackageInfo iap = new PackageInfo();
		iap.packageName = "com.sec.android.iap";
		iap.signatures = new Signature[] { new Signature( "0102" ) };
		shadowOf( activity.getPackageManager() ).installPackage( iap );
		activity.InGameCashPurchase( "samsung_iap", "Gems", "u1", "cat1", "item1,group1" );
		assertEquals( "PaymentEvent(samsung_iap, PaymentError, )", lastCall( "PaymentEvent(" ) );
		assertEquals( "IAP Application installed in your device is not valid!!", shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString() );

		// Behind the check: the sign-in result binds the IAP service, which asks for the payment screen
		shadowOf( activity.getApplication() ).setComponentNameAndServiceForBindServiceForIntent( service, new ComponentName( "com.sec.android.iap", "IAPService" ),
			new IAPConnector.Stub()
			{
				public Bundle init( int nMode )
				{
					Bundle bundle = new Bundle();
					bundle.putInt( "STATUS_CODE", 0 );
					return bundle;
				}
			} );
		activity.onActivityResult( RogueActivity.IntentTypes.SAMSUNG_AUTH, Activity.RESULT_OK, null );
		frame();
		Intent payment = shadowOf( activity ).getNextStartedActivityForResult().intent;
		assertEquals( "item1", payment.getStringExtra( "ITEM_ID" ) );
		assertEquals( "group1", payment.getStringExtra( "ITEM_GROUP_ID" ) );

		// A cancelled result reports PaymentCancelled; an OK result carrying STATUS_CODE 2 reports
		// PaymentError.
		shadowOf( activity ).receiveResult( payment, Activity.RESULT_CANCELED, null );
		assertEquals( "PaymentEvent(samsung_iap, PaymentCancelled, )", lastCall( "PaymentEvent(" ) );
		shadowOf( activity ).receiveResult( payment, Activity.RESULT_OK, new Intent().putExtra( "STATUS_CODE", 2 ) );
		assertEquals( "PaymentEvent(samsung_iap, PaymentError, )", lastCall( "PaymentEvent(" ) );

		JSONObject result = new JSONObject();
		// Fills the other result fields with empty strings; only the ids and the verify URL are
		// checked.
		for( String sKey : new String[] { "mItemDesc", "mItemPrice", "mCurrencyUnit", "mItemImageUrl", "mItemName", "mReserved1", "mReserved2", "mItemDownloadUrl", "mItemId", "mItemPriceString" } )
		{
			result.put( sKey, "" );
		}
		result.put( "mPaymentId", "pay1" ).put( "mPurchaseId", "buy1" ).put( "mPurchaseDate", "1700000000000" ).put( "mVerifyUrl", "https://verify.test/?a=1" );
		shadowOf( activity ).receiveResult( payment, Activity.RESULT_OK, new Intent().putExtra( "STATUS_CODE", 0 ).putExtra( "RESULT_OBJECT", result.toString() ) );
		frame();
		JSONObject received = lastPayload( "PaymentEvent(samsung_iap, PaymentReceived, " );
		assertEquals( "buy1", received.getString( "purchaseId" ) );
		// serverUrl is mVerifyUrl with purchaseID=buy1 appended, here after '&' because the URL
		// already carries ?a=1.
		assertEquals( "https://verify.test/?a=1&purchaseID=buy1", received.getString( "serverUrl" ) );
		// Confirmation names the payment id pay1, not the purchase id, and leaves PaymentEvents
		// empty.
		activity.ConfirmPurchases( "{\"response\":\"ok\",\"payment_method\":\"samsung_iap\",\"request_id\":\"pay1\"}" );
		assertTrue( activity.getSharedPreferences( "PaymentEvents", Context.MODE_PRIVATE ).getAll().isEmpty() );
	}

	@Test
	public void ouyaPurchaseNeedsAppKeyThenPaysAndRefreshesReceipts() throws Exception
	{
		// On OUYA hardware, with the store on as the start class sets it (an earlier launch elsewhere turned it off)
		ShadowBuild.setManufacturer( "OUYA" );
		RogueActivity.m_bEnableOuyaInAppStore = true;
		launch();
		assertEquals( "ouya", activity.GetSupportedPaymentMethods() );
		// Cleared here and in the finally block so that no public key kept from an earlier use
		// carries over.
		RogueOuyaPurchase.m_pPublicKey = null;
		OuyaFacade store = OuyaFacade.getInstance();
		store.setGamerUuid( "gamer1" );
		activity.InGameCashPurchase( "ouya", "gold", "u1", "cat1", "" );
		frame();
		// Before the test's key pair is in place, the purchase ends in PaymentError.
		assertEquals( "PaymentEvent(ouya, PaymentError, )", lastCall( "PaymentEvent(" ) );

		// Behind the key check, with the test's own key pair
		KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
		generator.initialize( 1024 );
		KeyPair keys = generator.generateKeyPair();
		String sShippedKey = RogueActivity.m_sOuyaApplicationKey;
		// The app gets the public half, Base64 without line breaks, and the store signs with the
		// private half, so the two match.
		RogueActivity.m_sOuyaApplicationKey = Base64.encodeToString( keys.getPublic().getEncoded(), Base64.NO_WRAP );
		store.setDeveloperKey( keys.getPrivate() );
		try
		{
			activity.InGameCashPurchase( "ouya", "gold", "u1", "cat1", "" );
			// The second request comes before a frame has completed the first one, so it is
			// refused as in progress.
			activity.InGameCashPurchase( "ouya", "gold", "u1", "cat1", "" );
			assertCalled( "PaymentEvent(ouya, PaymentError, A payment is in progress)" );
			frame();
			// The product is not paid yet, so the first request ends cancelled.
			assertEquals( "PaymentEvent(ouya, PaymentCancelled, )", lastCall( "PaymentEvent(" ) );

			store.setPaid( "gold", true );
			activity.InGameCashPurchase( "ouya", "gold", "u1", "cat1", "" );
			frame();
			frame();
			String sPrefix = "PaymentEvent(ouya, PaymentReceived, ";
			// Two PaymentReceived events come out, sorted by text for a fixed order: the one with
			// a hex transaction_id prefixed ouya sorts first, and the receipt second.
			List< String > received = calls().stream().filter( s -> s.startsWith( sPrefix ) ).sorted().collect( Collectors.toList() );
			assertEquals( 2, received.size() );
			assertTrue( payload( sPrefix, received.get( 0 ) ).getString( "transaction_id" ).matches( "ouya[0-9a-f]+" ) );
			JSONObject receipt = payload( sPrefix, received.get( 1 ) );
			assertEquals( "entitlement", receipt.getString( "product_type" ) );
			assertEquals( OuyaFacade.PRICE_IN_CENTS, receipt.getInt( "price_in_cents" ) );
			// The receipt's request id is ouya, the gamer uuid, an underscore and the purchase
			// date, e.g. ouyagamer1_ followed by the date.
			String sReceiptId = "ouyagamer1_" + receipt.getString( "purchase_date" );
			activity.ConfirmPurchases( "{\"response\":\"ok\",\"payment_method\":\"ouya\",\"request_id\":\"" + sReceiptId + "\"}" );
			// Stored events are keyed by ids beginning with the request id, and none may remain
			// once confirmed.
			assertTrue( activity.getSharedPreferences( "PaymentEvents", Context.MODE_PRIVATE ).getAll().keySet().stream().noneMatch( k -> k.startsWith( sReceiptId ) ) );

			// The game's start refreshes receipts: the store's receipt is sent again
			long nSent = calls().stream().filter( s -> s.startsWith( sPrefix ) && s.contains( sReceiptId ) ).count();
			activity.OnGameTreeReady();
			frame();
			frame();
			// Even after confirmation, the refresh sends the store's receipt again, so the count
			// grows.
			assertTrue( calls().stream().filter( s -> s.startsWith( sPrefix ) && s.contains( sReceiptId ) ).count() > nSent );

			// With no gamer uuid, the purchase fails with "Not signed in" as the event's third
			// argument.
			store.setGamerUuid( null );
			activity.InGameCashPurchase( "ouya", "gold", "u1", "cat1", "" );
			frame();
			assertEquals( "PaymentEvent(ouya, PaymentError, Not signed in)", lastCall( "PaymentEvent(" ) );
		}
		finally
		{
			// Puts back the shipped key and the static store state so that later tests see them
			// unchanged.
			RogueActivity.m_sOuyaApplicationKey = sShippedKey;
			RogueOuyaPurchase.m_pPublicKey = null;
			store.setPaid( "gold", false );
		}
	}
}
