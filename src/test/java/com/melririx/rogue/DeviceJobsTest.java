/*
 * Robolectric tests of the activity's device jobs: soft keyboard, touch and key input, the in-game
 * browser, outgoing intents, camera, device queries, shared files, dialogs and abort. Each test
 * launches the game through GameTestBase and drives the activity directly. Many tests call frame
 * so that requests waiting for the next frame take effect. Each test then checks views, started or
 * received intents, and the callbacks named in assertCalled.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;

import com.nvidia.devtech.NvGLES2Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

public class DeviceJobsTest extends GameTestBase
{
	@Test
	public void softKeyboardSendsTextSelectionAndSubmit() throws Exception
	{
		launch();
		InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
		OurEditTextBox box = activity.m_EditTextBox;
		// The text is later capped at 10 characters, matching the 10 passed here.
		assertTrue( activity.ShowSoftKeyboard( "ab", "hint", "Done", "Email", 10, false, -1, 40 ) );
		assertEquals( View.VISIBLE, box.getVisibility() );
		assertEquals( "ab", box.getText().toString() );
		// The keyboard is shown only after a frame has run.
		frame();
		assertTrue( shadowOf( imm ).isSoftInputVisible() );

		// The cursor starts at 0, so inserting c gives cab and moves the selection to 1,1.
		box.getText().insert( box.getSelectionStart(), "c" );
		assertCalled( "OtherEvent(OnSofttextUpdate:cab)" );
		assertCalled( "OtherEvent(onSelectionChanged:1,1)" );
		// Only 7 of the 10 digits fit, since 3 + 7 = 10, so the text becomes c0123456ab.
		box.getText().insert( box.getSelectionStart(), "0123456789" );
		assertEquals( 10, box.length() );

		// Out-of-range ends are clamped to 0 and to the length, 10.
		activity.SetSoftKeyboardTextSelection( -4, 99 );
		assertEquals( 0, box.getSelectionStart() );
		assertEquals( 10, box.getSelectionEnd() );

		// Done submits the whole text and hides the box, and the keyboard goes away on the next
		// frame.
		box.onEditorAction( EditorInfo.IME_ACTION_DONE );
		assertCalled( "OtherEvent(OnSofttext:c0123456ab)" );
		assertEquals( View.INVISIBLE, box.getVisibility() );
		frame();
		assertFalse( shadowOf( imm ).isSoftInputVisible() );

		// Enter submits a single-line box
		activity.ShowSoftKeyboard( "x", "", "Send", "Password", 0, true, 10, 40 );
		box.onKeyUp( KeyEvent.KEYCODE_ENTER, new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER ) );
		assertCalled( "OtherEvent(OnSofttext:x)" );
		assertEquals( View.INVISIBLE, box.getVisibility() );
	}

	@Test
	public void touchesScrollsAndKeysReachEngine() throws Exception
	{
		launch();
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, 10, 20, 0 ) );
		assertCalledWith( "inputEvent(0, 10.0, 20.0, " );
		activity.dispatchTouchEvent( MotionEvent.obtain( t, t + 50, MotionEvent.ACTION_MOVE, 10, 120, 0 ) );
		// The move from y 20 to 120 scrolls by 20 - 120 = -100, the previous position minus the
		// current one; the move itself goes to the engine as action 2.
		assertCalled( "OnTouchScroll(0.0, -100.0)" );
		assertCalledWith( "inputEvent(2, 10.0, 120.0, " );

		activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A ) );
		// Key A reaches the engine as action 0 with Android key code 29.
		assertCalledWith( "keyEvent(0, 29, " );

		// wantsMultitouch is private in NvGLES2Activity, so reflection switches it on to send
		// touches through the multitouch path.
		java.lang.reflect.Field multitouch = NvGLES2Activity.class.getDeclaredField( "wantsMultitouch" );
		multitouch.setAccessible( true );
		multitouch.set( activity, true );
		activity.dispatchTouchEvent( MotionEvent.obtain( t, t + 100, MotionEvent.ACTION_UP, 30, 40, 0 ) );
		assertCalledWith( "ourmultitouchEvent(1, 0, 1, [30.0, 40.0], 2, " );
	}

	@Test
	public void browserShowsLabelsAndReturnsPurchaseOrGame() throws Exception
	{
		launch();
		// The config name and build number given here end the browser's user agent as cfg Build
		// 42.
		activity.OnConfigLoaded( "poker", "cfg", "42", "partner" );
		assertTrue( activity.LaunchBrowser( "http://example.test/a", "Return", "Back" ) );
		// The same result intent is used to build each browser below.
		Intent intent = shadowOf( activity ).getNextStartedActivityForResult().intent;

		ActivityController< WebKitActivity > browser = Robolectric.buildActivity( WebKitActivity.class, intent ).setup();
		WebKitActivity web = browser.get();
		Button back = web.findViewById( com.melririx.videopoker_ouya_free.R.id.BackButton );
		assertEquals( "Return", ( (Button)web.findViewById( com.melririx.videopoker_ouya_free.R.id.ReturnToGameButton ) ).getText().toString() );
		assertEquals( "Back", back.getText().toString() );
		WebView view = web.findViewById( com.melririx.videopoker_ouya_free.R.id.webview );
		assertTrue( view.getSettings().getUserAgentString().endsWith( " cfg Build 42" ) );

		// Back steps through history, then returns to the game
		shadowOf( view ).pushEntryToHistory( "http://example.test/a" );
		shadowOf( view ).pushEntryToHistory( "http://example.test/b" );
		// With two history entries, the first Back goes back one page; the second has nothing left
		// to go back to and finishes with RESULT_OK.
		back.performClick();
		assertFalse( web.isFinishing() );
		back.performClick();
		assertTrue( web.isFinishing() );
		assertEquals( Activity.RESULT_OK, shadowOf( web ).getResultCode() );

		// Return to game, and the hardware Back key, return
		WebKitActivity web2 = Robolectric.buildActivity( WebKitActivity.class, intent ).setup().get();
		web2.findViewById( com.melririx.videopoker_ouya_free.R.id.ReturnToGameButton ).performClick();
		assertTrue( web2.isFinishing() );
		WebKitActivity web3 = Robolectric.buildActivity( WebKitActivity.class, intent ).setup().get();
		web3.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		assertTrue( web3.isFinishing() );

		// A purchase link returns result 2, which reaches InGameCashPurchase on the next frame
		WebKitActivity web4 = Robolectric.buildActivity( WebKitActivity.class, intent ).setup().get();
		WebView view4 = web4.findViewById( com.melririx.videopoker_ouya_free.R.id.webview );
		// The link's query supplies the offer name, user id and catalog edition that are handed
		// back to the game.
		shadowOf( view4 ).getWebViewClient().shouldOverrideUrlLoading( view4,
			"rogue://InAppPurchase?payment_method=tstore&catalog_item_offer_name=chips&user_id=u1&catalog_edition=cat1" );
		assertEquals( WebKitActivity.RESULT_BUY_ITEM, shadowOf( web4 ).getResultCode() );
		shadowOf( activity ).receiveResult( intent, shadowOf( web4 ).getResultCode(), shadowOf( web4 ).getResultIntent() );
		// The fields stay empty until a frame runs.
		assertEquals( "", activity.m_strLastCatalogItemOfferName );
		frame();
		assertEquals( "chips", activity.m_strLastCatalogItemOfferName );
		assertEquals( "u1", activity.m_strLastUserID );
		assertEquals( "cat1", activity.m_strLastCatalogEdition );
	}

	@Test
	public void handOffsStartOrSendTheirIntents() throws Exception
	{
		launch();
		activity.ViewURI( "http://example.test/" );
		Intent view = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, view.getAction() );
		assertEquals( "http://example.test/", view.getDataString() );

		assertTrue( activity.ShareMessage( "subject", "message", "title" ) );
		// The started intent wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = shadowOf( activity ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		assertEquals( "message", send.getStringExtra( Intent.EXTRA_TEXT ) );

		assertTrue( activity.LaunchIntent( "com.example.GO", "com.example.CATEGORY" ) );
		assertTrue( shadowOf( activity ).getNextStartedActivity().hasCategory( "com.example.CATEGORY" ) );

		activity.BroadcastIntent( "com.example.NEWS", "k", "v" );
		Intent broadcast = shadowOf( activity.getApplication() ).getBroadcastIntents().get( 0 );
		assertEquals( "v", broadcast.getStringExtra( "k" ) );

		activity.InstallApk( "file:///sdcard/game.apk" );
		assertEquals( "application/vnd.android.package-archive", shadowOf( activity ).getNextStartedActivity().getType() );
	}

	@Test
	public void takePictureNeedsCameraAndReportsResult() throws Exception
	{
		// The device's media provider, which the framework asks to scan the picture's file
		ContentProvider media = new ContentProvider()
		{
			// Answers every call with EXTRA_STREAM set to a file Uri for the path passed as the
			// argument.
			public Bundle call( String sMethod, String sArg, Bundle extras )
			{
				Bundle scanned = new Bundle();
				scanned.putParcelable( Intent.EXTRA_STREAM, Uri.fromFile( new File( sArg ) ) );
				return scanned;
			}
			public boolean onCreate() { return true; }
			public Cursor query( Uri uri, String[] p, String s, String[] a, String o ) { return null; }
			public String getType( Uri uri ) { return null; }
			public Uri insert( Uri uri, ContentValues values ) { return null; }
			public int delete( Uri uri, String s, String[] a ) { return 0; }
			public int update( Uri uri, ContentValues values, String s, String[] a ) { return 0; }
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		media.attachInfo( RuntimeEnvironment.getApplication(), info );
		// Registered before launch, so the activity's content resolver finds it under the
		// MediaStore authority.
		ShadowContentResolver.registerProviderInternal( MediaStore.AUTHORITY, media );
		launch();
		// TakePicture refuses while the device reports no camera feature.
		assertFalse( activity.TakePicture() );
		shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_CAMERA_ANY, true );
		assertTrue( activity.TakePicture() );
		Intent capture = shadowOf( activity ).getNextStartedActivityForResult().intent;
		assertEquals( MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction() );
		Uri output = capture.getParcelableExtra( MediaStore.EXTRA_OUTPUT );
		// The picture goes to NewCameraPicture.jpg in the app's private external files directory.
		assertEquals( new File( activity.m_sPrivateExternalFilesDir, "NewCameraPicture.jpg" ).getPath(), output.getPath() );

		shadowOf( activity ).receiveResult( capture, Activity.RESULT_OK, null );
		assertCalled( "OtherEvent(OnTakePictureOk)" );
		activity.TakePicture();
		shadowOf( activity ).receiveResult( capture, Activity.RESULT_CANCELED, null );
		// A cancelled capture reports failure, where RESULT_OK above reported success.
		assertCalled( "OtherEvent(OnTakePictureFailed)" );
	}

	@Test
	public void deviceQueriesAnswerFromTheDevice() throws Exception
	{
		Locale.setDefault( Locale.FRANCE );
		launch();
		// With the French locale, language and country come back as three-letter codes.
		assertEquals( "fra", activity.GetLanguageCode() );
		assertEquals( "FRA", activity.GetCountryCode() );
		JSONObject config = new JSONObject( activity.GetConfig() );
		assertFalse( config.getBoolean( "AndroidHasCamera" ) );
		assertFalse( config.getBoolean( "AndroidPromoteTegra" ) );

		assertTrue( activity.IsNetworkConnected() );
		shadowOf( (ConnectivityManager)activity.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		assertFalse( activity.IsNetworkConnected() );
		assertTrue( activity.HasNetworkStatePermission() );
		assertFalse( activity.IsSystemMusicActive() );

		assertEquals( 1, activity.GetPackageVersionCode( "com.melririx.videopoker_ouya_free" ) );
		// The game's own package has version code 1, and a package that is not installed gives -1.
		assertEquals( -1, activity.GetPackageVersionCode( "com.example.missing" ) );

		RogueActivity.WindowData window = activity.GetWindowData();
		assertEquals( activity.m_EditTextBox.getRootView().findViewById( android.R.id.content ).getWidth(), window.w );
		assertTrue( window.w > 0 );
		assertFalse( window.bHasGL );

		RogueActivity.AssetData asset = activity.GetAssetData( "a.dat" );
		// 11 bytes: the 10 characters of asset data plus a newline, which the copy below
		// reproduces.
		assertEquals( 11, asset.nLength );
		assertTrue( asset.nOffset > 0 );
		File copy = new File( activity.getFilesDir(), "copy.txt" );
		assertTrue( activity.CopyAssetToFilesystem( "a.dat", copy.getPath() ) );
		assertEquals( "asset data\n", new String( Files.readAllBytes( copy.toPath() ), "UTF-8" ) );
		assertNull( activity.GetAssetData( "missing.txt" ) );
	}

	@Test
	public void sharedFilesNeedMountedStorage() throws Exception
	{
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		launch();
		byte[] data = { 1, 2, 3, 4 };
		assertTrue( activity.WriteSharedFile( "shared.dat", data ) );
		assertArrayEquals( data, activity.ReadSharedFile( "shared.dat" ) );
		assertNull( activity.ReadSharedFile( "other.dat" ) );

		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED_READ_ONLY );
		// Read-only storage refuses the write but still allows the read; removed storage allows
		// neither.
		assertFalse( activity.WriteSharedFile( "shared.dat", data ) );
		assertArrayEquals( data, activity.ReadSharedFile( "shared.dat" ) );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_REMOVED );
		assertNull( activity.ReadSharedFile( "shared.dat" ) );
	}

	@Test
	public void dialogsAndAppControl() throws Exception
	{
		launch();
		activity.ShowMessageBox( "message", "title" );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "message", shadowOf( dialog ).getMessage().toString() );
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		frame();
		assertFalse( dialog.isShowing() );

		activity.ShowMessageBox( "bad", "Fatal Error" );
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		// Once a Fatal Error box is confirmed, the next frame throws an Error whose message is
		// Finish_Please!.
		assertEquals( "Finish_Please!", assertThrows( Error.class, () -> frame() ).getMessage() );

		// Full screen is applied on the next frame
		assertEquals( 0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN );
		activity.SetFullScreen( true );
		frame();
		activity.SetFullScreen( false );
		// The request to leave full screen waits for the next frame, so the flag is still set
		// until then.
		assertTrue( ( activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0 );
		frame();
		assertEquals( 0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN );

		activity.EmulateBackButton();
		assertTrue( activity.isFinishing() );
	}

	@Test
	public void abortGoesHomeAndSmallScreensAreWarned() throws Exception
	{
		// Set before launch so that the screen-size check sees it.
		RogueActivity.m_bWarnSmallScreens = true;
		launch();
		frame();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "An 800 x 480 minimum display size is required.", shadowOf( warning ).getMessage().toString() );
		warning.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		// Confirming the size warning keeps the game running.
		assertFalse( activity.isFinishing() );

		activity.Abort();
		// Abort starts the home screen and finishes the activity.
		assertTrue( shadowOf( activity ).getNextStartedActivity().hasCategory( Intent.CATEGORY_HOME ) );
		assertTrue( activity.isFinishing() );
	}
}
