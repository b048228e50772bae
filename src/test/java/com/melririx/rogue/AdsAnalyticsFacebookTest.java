/*
 * Robolectric tests of the activity's links to ads, Google Analytics and Facebook. Each test
 * launches the game through GameTestBase and calls the activity methods that the engine would
 * call. It then checks views, log lines and the callbacks named in assertCalled and count.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.facebook.Session;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.GAServiceManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class AdsAnalyticsFacebookTest extends GameTestBase
{
	/**
	 * The newest ad is taken as the last child of the first view inside the content frame.
	 */
	private AdView adView()
	{
		View layout = activity.findViewById( android.R.id.content );
		return (AdView)( (ViewGroup)( (ViewGroup)layout ).getChildAt( 0 ) ).getChildAt( ( (ViewGroup)( (ViewGroup)layout ).getChildAt( 0 ) ).getChildCount() - 1 );
	}

	@Test
	public void externalAdPicksLargestFittingSizeAndReportsItsLoad() throws Exception
	{
		launch();
		// A 200 x 40 area is expected to give 0, and the following 800 x 100 area the id 1.
		assertEquals( 0, activity.CreateExternalAd( 1, 0, 0, 200, 40, "unit" ) );
		int nId = activity.CreateExternalAd( 1, 10, 20, 800, 100, "unit" );
		assertEquals( 1, nId );
		AdView ad = adView();
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)ad.getLayoutParams();
		// 728 x 90 is the largest size that fits in 800 x 100, and it is centred: x = 10 + (800 -
		// 728) / 2 = 46, y = 20 + (100 - 90) / 2 = 25.
		assertEquals( Arrays.asList( 10 + 36, 20 + 5, 728, 90 ), Arrays.asList( params.x, params.y, params.width, params.height ) );

		activity.PositionExternalAd( nId, 0, RogueActivity.EXTERNALAD_DEFAULT, RogueActivity.EXTERNALAD_DEFAULT, RogueActivity.EXTERNALAD_DEFAULT, RogueActivity.EXTERNALAD_DEFAULT );
		// With every coordinate at EXTERNALAD_DEFAULT the box stays the same, and after the call
		// the ad is GONE.
		assertEquals( Arrays.asList( 46, 25, 728, 90 ), Arrays.asList( params.x, params.y, params.width, params.height ) );
		assertEquals( View.GONE, ad.getVisibility() );

		activity.SetExternalAdData( nId, "{\"BirthYear\":1985,\"BirthMonth\":7,\"BirthDay\":4,\"Gender\":\"F\",\"KeyWords\":\"cards poker\"}" );
		frame();
		assertCalled( "AdEvent(AdReceived)" );
		// Year, month and day combine into birthday=19850704, F becomes FEMALE, and the
		// space-separated keywords become a list.
		assertTrue( ShadowLog.getLogsForTag( "AdView" ).get( 0 ).msg.contains( "birthday=19850704 gender=FEMALE keywords=[cards, poker]" ) );

		activity.FreeExternalAd( nId );
		assertNull( ad.getParent() );

		// An ad without a unit id fails
		nId = activity.CreateExternalAd( 1, 0, 0, 320, 50, "" );
		activity.SetExternalAdData( nId, "{}" );
		frame();
		assertCalled( "AdEvent(AdFailed)" );
	}

	private static List< String > hits()
	{
		// Dispatching writes queued hits out as GAV2 log lines; the view hit below is already
		// readable before any dispatch.
		GAServiceManager.getInstance().dispatch();
		return ShadowLog.getLogsForTag( "GAV2" ).stream().map( item -> item.msg ).collect( Collectors.toList() );
	}

	@Test
	public void analyticsHitsCarryCampaignAndValues() throws Exception
	{
		launch( Uri.parse( "http://example.test/spring?utm_source=news" ) );
		activity.AnalyticsSetVar( "Level", 1, "5" );
		activity.AnalyticsTrackView( "/table", true );
		String sView = ShadowLog.getLogsForTag( "GAV2" ).get( 0 ).msg;
		// cd1 is the value given to slot 1 by AnalyticsSetVar, and the whole launch URI becomes
		// the campaign.
		assertTrue( sView, sView.contains( "screen=/table" ) && sView.contains( "campaign=http://example.test/spring?utm_source=news" ) && sView.contains( "cd1=5" ) );

		activity.AnalyticsTrackSocial( "facebook", "like", "/table" );
		activity.AnalyticsTrackPurchase( "t1", 1.5f, 0.25f, "sku1", "Chips", "cash", 1.5f, "store" );
		List< String > hits = hits();
		assertTrue( hits.get( 1 ).contains( "network=facebook, action=like" ) );
		// Amounts are sent in micros: 1.5 becomes 1500000 and 0.25 becomes 250000.
		assertTrue( hits.get( 2 ), hits.get( 2 ).contains( "id=t1, affiliation=store, total_micros=1500000, tax_micros=250000" ) );
		assertTrue( hits.get( 3 ), hits.get( 3 ).contains( "sku=sku1, name=Chips, category=cash, price_micros=1500000, quantity=1" ) );
		// A second dispatch adds nothing, leaving exactly the view, social, transaction and item
		// hits.
		assertEquals( 4, hits().size() );
	}

	@Test
	public void analyticsTakesReferrerFromLaunch() throws Exception
	{
		launch( Uri.parse( "http://example.test/x?referrer=friend" ) );
		activity.AnalyticsTrackView( "/lobby", false );
		assertTrue( hits().get( 0 ).contains( "referrer=friend" ) );
	}

	private Intent signIn( int nResult, Intent data )
	{
		// Takes the login activity that the game started, checks its action, and feeds it the
		// given result as if the user had finished it.
		Intent login = shadowOf( activity ).getNextStartedActivityForResult().intent;
		assertEquals( Session.LOGIN_ACTION, login.getAction() );
		shadowOf( activity ).receiveResult( login, nResult, data );
		return login;
	}

	private void endDialog( String sUrl )
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView view = (WebView)( (ViewGroup)dialog.findViewById( android.R.id.content ) ).getChildAt( 0 );
		shadowOf( view ).getWebViewClient().shouldOverrideUrlLoading( view, sUrl );
	}

	@Test
	public void facebookSignInRequestsShareAndLogout() throws Exception
	{
		launch();
		assertTrue( ShadowLog.getLogsForTag( "Facebook" ).get( 0 ).msg.startsWith( "publishInstall 0 " ) );

		activity.BeginAuthServiceConnect( "x", "", "" );
		// An unknown service name fails at once, and the message echoes that name.
		assertCalled( "OnAuthServiceConnectEvent(false, unknown auth service requested: x, x, )" );

		activity.BeginAuthServiceConnect( "facebook", "", "email, user_likes" );
		Intent login = signIn( Activity.RESULT_OK, new Intent().putExtra( "access_token", "tok" ) );
		// The comma-separated string is split and trimmed into the permissions list.
		assertEquals( Arrays.asList( "email", "user_likes" ), login.getStringArrayListExtra( "permissions" ) );
		assertEquals( 1, count( "OnAuthServiceConnectEvent(true, , facebook, tok)" ) );

		activity.AuthServiceSendRequest( "facebook", "Play!", "id1,id2" );
		// to%5B0%5D and to%5B1%5D are the URL-encoded to[0] and to[1]; their values come back
		// joined as id1,id2.
		endDialog( "fbconnect://success?request=r1&to%5B0%5D=id1&to%5B1%5D=id2" );
		assertCalled( "OnAuthServiceSendRequestEvent(true, r1, facebook, id1,id2)" );
		activity.AuthServiceSendRequest( "facebook", "Play!", "id1" );
		endDialog( "fbconnect://success?error=network" );
		// An error parameter reports failure, with an empty request id and no recipients.
		assertCalled( "OnAuthServiceSendRequestEvent(false, , facebook, )" );

		activity.AuthServiceShare( "facebook", "{\"name\":\"Big win\"}", "win", "wall" );
		endDialog( "fbconnect://success?post_id=p1" );
		assertCalled( "OnAuthServiceShareEvent(true, p1, facebook, win, wall)" );

		activity.AuthServiceLogout( "facebook" );
		assertTrue( Session.getActiveSession().isClosed() );

		// Connecting again after a logout signs in again; a cancelled sign-in fails
		activity.BeginAuthServiceConnect( "facebook", "", "email" );
		signIn( Activity.RESULT_CANCELED, null );
		assertCalled( "OnAuthServiceConnectEvent(false, Login failed., facebook, )" );
		assertFalse( Session.getActiveSession().isOpened() );
	}
}
