/*
 * Hosts a native GL game inside an Android activity and connects it to the platform. Lifecycle,
 * surface, focus and input callbacks are passed to the native side through OtherEvent and the
 * other native methods declared near the end. Public methods give the game services: a hidden text
 * box for soft-keyboard input, ad placement, browser and share intents, camera capture, locked
 * shared files on external storage, analytics, and social login and dialogs. Purchases run through
 * several store flows chosen by payment method name. Results go back through PaymentEvent, and
 * received payments are kept in the PaymentEvents preferences until ConfirmPurchases removes them.
 * Work that must wait for the game is parked in fields and carried out in OnPostRender: queued
 * purchase intents, a new launch intent, fullscreen changes, keyboard show/hide and stored payment
 * events.
 */
package com.melririx.rogue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.Transaction;
import com.google.android.gcm.GCMRegistrar;
import com.nvidia.devtech.NvGLES2Activity;
import com.sec.android.iap.IAPConnector;
import com.melririx.rogue.BillingService.RequestPurchase;
import com.melririx.rogue.Consts.PurchaseState;
import com.melririx.rogue.Consts.ResponseCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ouya.console.api.OuyaFacade;

/**
 * Subclasses the GL activity base and also acts as its own gesture listener and ad listener. The
 * native declarations at the bottom are the only route by which results and events reach the game.
 */
public class RogueActivity
	extends NvGLES2Activity
	implements GestureDetector.OnGestureListener, AdListener
{
	/**
	 * Compared in isValidIAPPackage with the hashCode of the first signing signature of the store
	 * IAP package. Any other value marks that package as not valid, and the purchase is refused.
	 */
	private static final int IAP_SIGNATURE_HASHCODE = 2055122763;
	/**
	 * Relative to the external storage root. WriteSharedFile creates it with mkdirs when missing,
	 * while ReadSharedFile needs it to exist as a directory already.
	 */
	public static final String SHARED_DIR = "Android/data/com.melririx.shared/";

	static public String m_sLogTag = "RogueActivity";
	static public String m_sPackageName = "com.melririx.rogue";		// Android package name
	/**
	 * Applied in GetSystemInfo only when the requested orientation is one of the landscape modes
	 * and isTablet returned false.
	 */
	static public boolean m_bPortraitOnPhone = false;					// If TRUE, force portrait orientation on phone platforms.
	static public boolean m_bSupportAllOrientations = false;
	static public boolean m_bWarnSmallScreens = false;					//	Warn if the screen area is very small.
	/**
	 * Passed to getString in onResume, so it must hold a valid string resource id before the first
	 * resume.
	 */
	static public int m_nFacebookAppID = 0;								// String resource id holding the Facebook app id
	static public String m_sAppNameSlug = "";
	static public String m_sConfigName = "";
	static public String m_sBuild = "";
	static public String m_sPartner = "";
	static public boolean m_bRequireTegra = false;
	/**
	 * Reported through GetConfig. OnDeviceCreated overwrites it with m_bTegra, so any configured
	 * value only lasts until the GL device is created.
	 */
	static public boolean m_bPromoteTegra = false;
	/**
	 * These enable flags gate store setup in onCreate and also membership in
	 * GetSupportedPaymentMethods. onCreate clears the Ouya flag when the device is not running on
	 * that hardware.
	 */
	static public boolean m_bEnableGoogleInAppStore = false;
	static public boolean m_bEnableAmazonInAppStore = false;
	static public boolean m_bEnableSamsungInAppStore = false;
	static public boolean m_bEnableOuyaInAppStore = false;
	static public String m_sOuyaDeveloperID = "";
	static public String m_sOuyaApplicationKey = "";
	/**
	 * Gates both Log_d and Log_e. When false, nothing is formatted or logged, so format errors in
	 * log calls stay hidden.
	 */
	static public boolean ALLOW_OUTPUT_DEBUG_STRING = false;

    /**
     * Request codes for startActivityForResult that onActivityResult dispatches on. Every code,
     * including unmatched ones, is also handed to the social session afterwards.
     */
    class IntentTypes
    {
    	public static final int VIEW_WEBPAGE = 1;
    	public static final int TAKE_PICTURE = 2;
    	public static final int LAUNCH_TSTORE = 3;
    	public static final int SAMSUNG_PURCHASE = 1000;
    	public static final int SAMSUNG_AUTH = 1001;
    }

	public RogueActivity()
	{
		// Publishes this instance through the static activity field. A newer instance, for example
		// after recreation, replaces it.
		activity = this;
		Log_d( String.format( "[RogueActivity.RogueActivity] ALLOW_OUTPUT_DEBUG_STRING: %b", ALLOW_OUTPUT_DEBUG_STRING ) );
	}

	public static void Log_d( String format, Object... args )
	{
		// Formats only when args are given, so a lone string containing a percent sign is logged
		// unchanged. For example, Log_d("100%") logs "100%", while Log_d("%d left", 5) logs "5
		// left".
		if( ALLOW_OUTPUT_DEBUG_STRING )
		{
			if( args == null || args.length == 0 )
			{
				Log.d( m_sLogTag, format );
			}
			else
			{
				Log.d( m_sLogTag, String.format( format, args ) );
			}
		}
	}

	public static void Log_e( Throwable e, String format, Object... args )
	{
		// Same formatting rule as Log_d. Log.e adds the throwable's stack trace after the message.
		if( ALLOW_OUTPUT_DEBUG_STRING )
		{
			if( args == null || args.length == 0 )
			{
				Log.e( m_sLogTag, format, e );
			}
			else
			{
				Log.e( m_sLogTag, String.format( format, args ), e );
			}
		}
	}


	@Override
	public void onCreate( Bundle savedInstanceState )
	{

		super.onCreate( savedInstanceState );

		// Sets up each store whose static enable flag is on, before any receiver or social session
		// work.
		if( m_bEnableGoogleInAppStore )
		{
			// Created on the thread running onCreate, so anything the observer posts through this
			// handler runs on the main thread.
			mHandler = new Handler();
			mGooglePurchaseObserver = new GooglePurchaseObserver( mHandler );
			mBillingService = new BillingService();
			mBillingService.setContext( this );
			ResponseHandler.register( mGooglePurchaseObserver );

			// Stored once per creation. GetSupportedPaymentMethods lists "android_market" only
			// when both this result and the enable flag are true.
			m_bHasGoogleInAppBilling = mBillingService.checkBillingSupported();
		}

		if( m_bEnableSamsungInAppStore )
		{
			// No service check happens at this point. InGameCashPurchase later decides
			// availability by querying for the IAP service and checking its signature.
			m_bHasSamsungInAppBilling = true;
		}

		if( m_bEnableOuyaInAppStore )
		{
			OuyaFacade.getInstance().init( this, m_sOuyaDeveloperID );

			boolean bOuya = OuyaFacade.getInstance().isRunningOnOUYAHardware();
			Log_d( "[RogueActivity.onCreate] OuyaFacade initalized, OUYA Hardware: %b", bOuya );

			// Off that hardware the store is switched off and the facade shut down.
			// GetSupportedPaymentMethods then omits "ouya", and onDestroy skips a second shutdown.
			if( !bOuya )
			{
				Log_d( "[RogueActivity.onCreate] Not Ouya hardware - disabling Ouya store" );
				m_bEnableOuyaInAppStore = false;
				OuyaFacade.getInstance().shutdown();
			}
		}

		if( m_bWarnSmallScreens )
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics( metrics );
			// Either dimension below 480 triggers the warning. For example, 800x480 passes but
			// 320x480 fails.
			if( metrics.widthPixels < 480 || metrics.heightPixels < 480 )
			{
				RogueActivity activity = this;

				// The dialog is built later inside a posted Runnable. Continue simply dismisses
				// it, while Close finishes the activity.
				handler.post( new Runnable()
				{
					public void run()
					{
						new AlertDialog.Builder( activity )
							.setMessage( "An 800 x 480 minimum display size is required." )
							.setPositiveButton( "Continue", new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog, int which )
								{
								}
							} )
							.setNegativeButton( "Close", new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog, int which )
								{
									finish();
								}
							} )
							.show();
					}
				} );
			}
		}

		// Only senders holding this package's C2D_MESSAGE permission can deliver the event
		// broadcast. onDestroy unregisters the receiver, so the two calls must stay paired.
		registerReceiver( mGCMSendEventReceiver, new IntentFilter( "com.melririx.rogue.GCM_SEND_EVENT" ),
				getPackageName() + ".permission.C2D_MESSAGE", null );

		GameServicePlugin.OnActivityCreated( this );

		// Get (or create) the active session.
		Session session = Session.getActiveSession();
	    // Makes sure an active session exists. onStart, onStop, onActivityResult,
	    // onSaveInstanceState and the auth methods call getActiveSession without a null check.
	    if( session == null )
	    {
	        session = new Session( this );
	        Session.setActiveSession( session );
	    }

		// Pick up campaign / referrer info from the launch intent
		Intent intent = getIntent();
		Uri uri = intent.getData();

		EasyTracker.getInstance().setContext(this);

		if( uri != null )
		{
			if( uri.getQueryParameter( "utm_source" ) != null )
			{
				EasyTracker.getTracker().setCampaign( uri.toString() );
			}
			else
			{
				if( uri.getQueryParameter( "referrer" ) != null )
				{
					EasyTracker.getTracker().setReferrer( uri.getQueryParameter( "referrer" ) );
				}
			}
		}
	}

	@Override
	public boolean multitouchEvent( final int nAction, final int nActionIndex, final int nInputs, final float[] fCoords, final int nStride, MotionEvent motionEvent )
	{
		// Replaces the MotionEvent with its event time; the coordinate array and stride are passed
		// through unchanged.
		return ourmultitouchEvent( nAction, nActionIndex, nInputs, fCoords, nStride, motionEvent.getEventTime() );
	}

	/**
	 * Filled by GetWindowData. If the surface view is gone, every field stays zero or false.
	 */
	public class WindowData
	{
		int x;
		int y;
		int w;
		int h;
		boolean bHasGL;
	};

	/**
	 * Position comes from getLocationOnScreen, so it is in screen rather than window coordinates.
	 * bHasGL only reflects whether an EGL context exists at the moment of the call.
	 */
	public WindowData GetWindowData()
	{
		WindowData windowData = new WindowData();
		int[] anLoc = new int[2];

		SurfaceView pSurfaceView = m_SurfaceViewRef.get();
		if( pSurfaceView != null )
		{
			pSurfaceView.getLocationOnScreen( anLoc );
			windowData.x = anLoc[ 0 ];
			windowData.y = anLoc[ 1 ];
			windowData.w = pSurfaceView.getWidth();
			windowData.h = pSurfaceView.getHeight();

			if( eglContext == null )
			{
				windowData.bHasGL = false;
			}
			else
			{
				windowData.bHasGL = true;
			}
		}
		return windowData;
	}

	/**
	 * Describes where an asset's bytes sit inside the installed package file: the path plus a byte
	 * offset and length.
	 */
	public class AssetData
	{
		String strPackagePath;
		long nOffset;
		long nLength;
	};

	//
	//	Find the package path and the Offset and Length of the requested asset
	//
	public AssetData GetAssetData( String strAsset )
	{
		AssetData ad = new AssetData();

		try
		{
			PackageManager pm = getPackageManager();
			// Looks up m_sPackageName rather than getPackageName(), so the static name must match
			// the installed package or the method returns null.
			ApplicationInfo pInfo = pm.getApplicationInfo( m_sPackageName, 0 );
			ad.strPackagePath = pInfo.sourceDir;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			return null;
		}

		try
		{
			AssetManager am = getAssets();
			// openFd throws for assets stored compressed in the package, so those assets also give
			// a null result.
			AssetFileDescriptor fd = am.openFd( strAsset );
			ad.nOffset = fd.getStartOffset();
			ad.nLength = fd.getLength();
			fd.close();
		}
		catch( IOException e )
		{
			ad = null;
		}

		return ad;
	}

	/**
	 * Copies in 64 KiB chunks and returns true once the copy finishes. Failures surface as
	 * IOException. The asset is opened before the try block, so a missing asset throws before any
	 * output file is created.
	 */
	public boolean CopyAssetToFilesystem( String sAsset, String sFilename ) throws IOException
	{
		boolean bRet = true;
		InputStream is = getAssets().open( sAsset );
		OutputStream os = null;
		byte[] buf = new byte[ 65536 ];

		try
		{
			os = new FileOutputStream( sFilename );
			while( true )
			{
				int nRead = is.read( buf );
				// read returns -1 at end of stream; a zero count is treated as the end too.
				if( nRead <= 0 )
				{
					break;
				}
				os.write( buf, 0, nRead );
			}
		}
		finally
		{
			if( is != null )
			{
				try
				{
					is.close();
				}
				catch( Exception e )
				{
				}
			}
			if( os != null )
			{
				try
				{
					os.close();
				}
				catch( Exception e )
				{
				}

			}
		}

		return bRet;
	}

	public int GetPackageVersionCode( String strPackageName )
	{
		// Stays -1 when the package is not installed; otherwise it takes the installed
		// versionCode.
		int versionCode = -1;		// Default to -1

		try
		{
			PackageInfo pInfo = this.getPackageManager().getPackageInfo( strPackageName, 0 );
			Log_d( "[RogueActivity.GetPackageVersionCode] %s, versionCode: %d, versionName: %s", strPackageName, pInfo.versionCode, pInfo.versionName );
			versionCode = pInfo.versionCode;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			// -1 = APK is not installed
			Log_d( "[RogueActivity.GetPackageVersionCode] %s NOT FOUND", strPackageName );
		}

		return versionCode;
	}

	/**
	 * From API 13 on, a smallest width of 600dp or more counts as a tablet (720dp yes, 360dp no).
	 * Earlier versions need the xlarge size class, so a large-class screen counts as a phone.
	 */
	private boolean isTablet()
	{
	    boolean bResult = true;

	    if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2 )
	    {
	        if( getResources().getConfiguration().smallestScreenWidthDp < 600 )
	        {
	            bResult = false;
	        }
	    }
	    else
	    {
		    if( ( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) < Configuration.SCREENLAYOUT_SIZE_XLARGE )
		    {
		    	bResult = false;
		    }
	    }

	    return bResult;
	}

	/**
	 * Fills the public device fields (paths, OS and model strings, display metrics, orientation,
	 * IDs) and picks the splash image for the current shape. systemInit calls it after the base
	 * initialisation.
	 */
	private void GetSystemInfo()
	{
		ApplicationInfo info = getApplicationInfo();
		m_sDataDir = info.dataDir;

		// Stays empty when getFilesDir returns null or when canonicalising the path fails.
		m_sFilesDir = "";
		File f = getFilesDir();
		if( f != null )
		{
			try
			{
				m_sFilesDir = f.getCanonicalPath();
			}
			catch( IOException e )
			{
				Log_e( e, "[RogueActivity.GetSystemInfo] Exception getting FilesDir" );
			}
		}
		else
		{
			Log_d( "[RogueActivity.GetSystemInfo] getFilesDir returned null" );
		}

		m_sExternalFilesDir = GetExternalStoragePath();
		if( !m_sExternalFilesDir.equals( "" ) )
		{
			// Built from the root only when a root path was found. For example, root /mnt/sdcard
			// gives /mnt/sdcard/Android/data/com.melririx.rogue/files/, with a trailing slash.
			m_sPrivateExternalFilesDir = String.format( "%s/Android/data/%s/files/", m_sExternalFilesDir, m_sPackageName );
		}

		Log_d( String.format( "[RogueActivity.GetSystemInfo]\n\tm_sDataDir: %s\n\tm_sFilesDir: %s\n\tm_sExternalFilesDir: %s\n\tm_sPrivateExternalFilesDir: %s",
													m_sDataDir, m_sFilesDir, m_sExternalFilesDir, m_sPrivateExternalFilesDir ) );

		// Gives text such as "Android 4.1.2 api: 16".
		m_sAndroidOS = String.format( "Android %s api: %d", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT );
		if( m_sAndroidOS == null )
		{
			m_sAndroidOS = "";
		}

		m_sAndroidModel = String.format( "%s %s %s", android.os.Build.MANUFACTURER, android.os.Build.PRODUCT, android.os.Build.MODEL );

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );

		// Densities other than low, medium and high leave the previous value, which is medium by
		// default. For example, an xhdpi display reports medium, while
		// m_fAndroidScreenDensityScale below still carries its true scale.
		switch( metrics.densityDpi )
		{
		case DisplayMetrics.DENSITY_LOW:
			m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_LOW;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_HIGH;
			break;
		default:
			break;
		}

		m_bAndroidIsTablet = isTablet();

		Log_d( String.format( "[RogueActivity.GetSystemInfo] DISPLAY: %d x %d,  DPI: %g x %g,   %s",
													metrics.widthPixels, metrics.heightPixels, metrics.xdpi, metrics.ydpi, m_bAndroidIsTablet ? "Tablet" : "Phone" ) );

		m_fAndroidScreenDensityScale = metrics.density;
		m_fAndroidDisplayXDPI = metrics.xdpi;
		m_fAndroidDisplayYDPI = metrics.ydpi;
		m_nAndroidDisplayWidth = metrics.widthPixels;
		m_nAndroidDisplayHeight = metrics.heightPixels;

		int nRequestedOrientation = getRequestedOrientation();
		if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD )
		{
			// The SCREEN_ORIENTATION_SENSOR_LANDSCAPE setting isn't supported on pre-Gingerbread versions of Android.
			if( nRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE )
			{
				Log_d( "Sensor Landsape not supported - switching to Landscape." );
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
				// Read again so the landscape test below sees the substituted mode.
				nRequestedOrientation = getRequestedOrientation();
			}
		}

		// Only the three fixed or sensor landscape modes count. Unspecified or full-sensor modes
		// leave the flag false even on a landscape display.
		if( nRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
			nRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || 
			nRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE )
		{
			m_bAndroidDisplayLandscape = true;
		}
		else
		{
			m_bAndroidDisplayLandscape = false;
		}

		// Restrict phone to portrait
		if( m_bPortraitOnPhone && m_bAndroidDisplayLandscape && !m_bAndroidIsTablet )
		{
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			// The flag is cleared at once, because the requested orientation change only takes
			// effect later.
			m_bAndroidDisplayLandscape = false;
		}

		// Update splash image
		AbsoluteLayout pAbsLayoutView = m_AbsLayoutViewRef.get();
		if( pAbsLayoutView != null )
		{
			ImageView pSplashView = (ImageView)pAbsLayoutView.findViewWithTag( "SplashImage" );
			if( pSplashView != null )
			{
				int nSplashID;
				// Chosen from the current pixel size, not the requested orientation; a square
				// display takes the landscape image.
				if( metrics.widthPixels >= metrics.heightPixels )
				{
					Log_d( "[Splash] Loading landscape image" );
					nSplashID = getResources().getIdentifier( "@drawable/sce_screen_hd", "id", getPackageName() );
				}
				else
				{
					// Portrait
					Log_d( "[Splash] Loading portrait image" );
					nSplashID = getResources().getIdentifier( "@drawable/sce_screen_hd_port", "id", getPackageName() );
					// getIdentifier returns 0 when nothing matches, so a missing portrait drawable
					// falls back to the landscape one.
					if( nSplashID == 0 )
					{
						nSplashID = getResources().getIdentifier( "@drawable/sce_screen_hd", "id", getPackageName() );
					}
				}

				pSplashView.setImageResource( nSplashID );
			}
		}


		// A null from the settings provider becomes an empty string. The MAC address keeps its
		// previous value when Wi-Fi info is unavailable.
		m_sAndroidID = android.provider.Settings.Secure.getString( getContentResolver(), "android_id" );
		if( m_sAndroidID == null )
		{
			m_sAndroidID = "";
		}

		WifiManager manager = (WifiManager)getSystemService( Context.WIFI_SERVICE );
		if( manager != null )
		{
			WifiInfo wifiInfo = manager.getConnectionInfo();
			if( wifiInfo != null )
			{
				m_sAndroidMacAddress = wifiInfo.getMacAddress();
			}
		}
	}

	@Override
	protected boolean systemInit()
	{
		// Returns false when the base initialisation failed or either view reference is gone. The
		// steps below still run in the first case.
		boolean bReturn = super.systemInit();

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		GetSystemInfo();

		//
		//	Forward surface creation and destruction to the game.
		//
		SurfaceView pSurfaceView = m_SurfaceViewRef.get();
		if( pSurfaceView == null )
		{
			bReturn = false;
		}
		else
		{
			SurfaceHolder holder = pSurfaceView.getHolder();
			// Surface creation and destruction reach native as "surfaceCreated" and
			// "surfaceDestroyed" events; size changes are not forwarded.
			holder.addCallback(new SurfaceHolder.Callback() {

				public void surfaceCreated(SurfaceHolder holder)
				{
					Log_d( "[RogueActivity.systemInit] surfaceCreated" );
					OtherEvent( "surfaceCreated" );
				}

				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

				public void surfaceDestroyed(SurfaceHolder holder)
				{
					Log_d( "[RogueActivity.systemInit] surfaceDestroyed" );
					OtherEvent( "surfaceDestroyed" );
				}

			});

			AbsoluteLayout pAbsLayoutView = m_AbsLayoutViewRef.get();
			if( pAbsLayoutView == null )
			{
				bReturn = false;
			}
			else
			{
				CreateEditTextObject( pAbsLayoutView );

				// HideSoftKeyboard dereferences m_EditTextBox, so it has to come after
				// CreateEditTextObject.
				HideSoftKeyboard();

				// When the game handles multitouch itself, no detector is made and onTouchEvent
				// goes straight to the base class.
				if( !wantsMultitouch )
				{
					m_pGestureScanner = new GestureDetector( this );
				}

				//
				//	Keep the splash view on top until DeleteSplash is called.
				//
				View pSplashView = pAbsLayoutView.findViewWithTag( "SplashView" );
				if( pSplashView != null )
				{
					// Brings the splash above the text box that was just added to the same layout.
					pSplashView.bringToFront();
				}
			}
		}

		return bReturn;
	}

	@Override
	public void onDestroy()
	{
		Log_d( "[RogueActivity.onDestroy]" );
		super.onDestroy();

		// Releases each binding made during the run and unregisters the GCM receiver registered in
		// onCreate.
		if( mBillingService != null )
		{
			mBillingService.unbind();
		}

		if( m_SamsungServiceConn != null )
		{
			// The connection is set only after a successful account step in onActivityResult and
			// cleared on disconnect, so null means there is nothing to unbind.
			unbindService( m_SamsungServiceConn );
		}

		if( m_bEnableOuyaInAppStore )
		{
			OuyaFacade.getInstance().shutdown();
		}

		unregisterReceiver( mGCMSendEventReceiver );
	}

	protected void onPause()
	{
		Log_d( "[RogueActivity.onPause]" );
		super.onPause();

		// Clears the static flag that IsInForeground reads, before the game hears about the pause.
		m_bIsInForeground = false;
		OtherEvent( "onPause" );
	}

	protected void onNewIntent( Intent intent )
	{
		Log_d( "[RogueActivity.onNewIntent]" );
		super.onNewIntent( intent );

		// Defer processing intent until OnPostRender()
		m_NewIntent = intent;
	}

	protected void onResume()
	{
		Log_d( "[RogueActivity.onResume]" );
		// Marked before super so code reached from the base resume already sees the foreground
		// state.
		m_bIsInForeground = true;

		HideSoftKeyboard();
		super.onResume();

		// s_bSplashDeleted is static and survives recreation, so a rebuilt layout that contains
		// the splash again gets it removed here.
		if( s_bSplashDeleted )
		{
			DeleteSplash();
		}

		OtherEvent( "onResume" );

		if( m_bEnableAmazonInAppStore )
		{
			// Asks the store for its current user on every resume.
			PurchasingManager.initiateGetUserIdRequest();
		}

		// Queue processing of payment events
		m_bQueuedPaymentEvents = true;

		// Reads the app id string from the m_nFacebookAppID resource on each resume.
		Settings.publishInstallAsync( this, getApplication().getString( m_nFacebookAppID ) );
	}

	protected void onStart()
	{
		Log_d( "[RogueActivity.onStart]" );
		super.onStart();

		// Registrations here pair with onStop: the Google observer and the session callback are
		// added here and removed there. A new Amazon observer is registered on every start.
		if( mGooglePurchaseObserver != null )
		{
			ResponseHandler.register( mGooglePurchaseObserver );
		}

		if( m_bEnableAmazonInAppStore )
		{
			AmazonPurchasingObserver Observer = new AmazonPurchasingObserver( this );
			PurchasingManager.registerObserver( Observer );
		}

		Session.getActiveSession().addCallback( FacebookStatusCallback );

		EasyTracker.getInstance().activityStart(this);
	}

	protected void onStop()
	{
		Log_d( "[RogueActivity.onStop]" );
		super.onStop();

		if( mGooglePurchaseObserver != null )
		{
			ResponseHandler.unregister( mGooglePurchaseObserver );
		}

		// Removes the callback added in onStart, so session changes after stop are not reported
		// through it.
		Session.getActiveSession().removeCallback( FacebookStatusCallback );
		
		EasyTracker.getInstance().activityStop(this);

		OtherEvent( "onStop" );
	}

	protected void onRestart()
	{
		Log_d( "[RogueActivity.onRestart]" );
		super.onRestart();

		OtherEvent( "onRestart" );
	}

	@Override
	public void onWindowFocusChanged( boolean bHasFocus )
	{
		// Focus changes are only forwarded, as "onWindowFocusChanged:TRUE" or
		// "onWindowFocusChanged:FALSE".
		if( bHasFocus )
		{
			Log_d( "[RogueActivity.onWindowFocusChanged] TRUE" );
			OtherEvent( "onWindowFocusChanged:TRUE" );
		}
		else
		{
			Log_d( "[RogueActivity.onWindowFocusChanged] FALSE" );
			OtherEvent( "onWindowFocusChanged:FALSE" );
		}
	}

	public boolean LaunchBrowser( String sUrl, String sReturnToGameLabel, String sBackLabel )
	{
		// Opens the in-app WebKitActivity with the URL and both button labels, then returns true.
		// A RESULT_BUY_ITEM result comes back through onActivityResult and is queued as a purchase
		// intent. A missing package context raises an Error instead.
		boolean bLaunched = false;

		Context context = null;
		try
		{
			context = this.createPackageContext( m_sPackageName, CONTEXT_INCLUDE_CODE );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			throw new Error( "createPackageContext failed" );
		}

		Intent myIntent = new Intent( context, WebKitActivity.class );
		myIntent.putExtra( "url", sUrl );
		myIntent.putExtra( "sReturnToGameLabel", sReturnToGameLabel );
		myIntent.putExtra( "sBackLabel", sBackLabel );

		startActivityForResult( myIntent, IntentTypes.VIEW_WEBPAGE );
		bLaunched = true;


		return bLaunched;
	}

	public void ViewURI( String sURI )
	{
		Log_d( "[RogueActivity.ViewURI] URI: %s", sURI );

		// Any failure, such as no handler for the URI, is swallowed, so the caller gets no signal.
		try
		{
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( sURI ) );
			startActivity( intent );
		}
		catch( Throwable e )
		{
		}
	}

	public boolean ShareMessage( String sSubject, String sMessage, String sTitle )
	{
		// A plain-text send wrapped in a chooser titled sTitle. It returns true without knowing
		// whether anything was shared.
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		intent.putExtra( Intent.EXTRA_SUBJECT, sSubject );
		intent.putExtra( Intent.EXTRA_TEXT, sMessage );

		Intent chooser = Intent.createChooser( intent, sTitle );
		this.startActivity( chooser );

		return true;
	}

	public boolean LaunchTstore()
	{
		return true;
	}

    private void ProcessBuyItemIntent(Intent pIntent)
    {
		// Missing extras arrive as null. ProcessQueuedIntents only calls this when PaymentMethod
		// is present, because InGameCashPurchase calls equals on it.
		String strPaymentMethod = pIntent.getStringExtra( "PaymentMethod" );
		String strCatalogItemOfferName = pIntent.getStringExtra( "CatalogItemOfferName" );
		String strUserID = pIntent.getStringExtra( "UserID" );
		String strCatalogEdition = pIntent.getStringExtra( "CatalogEdition" );
		String strExtraData = pIntent.getStringExtra( "ExtraData" );
		InGameCashPurchase( strPaymentMethod, strCatalogItemOfferName, strUserID, strCatalogEdition, strExtraData );
    }

	public void InGameCashPurchase( String strPaymentMethod, String strCatalogItemOfferName, String strUserID, String strCatalogEdition, String strExtraData )
	{
		// Saves the request fields for the Samsung flow, which reads them after an asynchronous
		// account step. It then builds the payload and dispatches on the method name. Each branch
		// is a separate if, so an unknown method name does nothing.
		Log_d( "[RogueActivity.InGameCashPurchase] (%s, %s, %s, %s, %s", strPaymentMethod, strCatalogItemOfferName, strUserID, strCatalogEdition, strExtraData );

		m_strLastCatalogItemOfferName = strCatalogItemOfferName;
		m_strLastUserID = strUserID;
		m_strLastCatalogEdition = strCatalogEdition;
		m_strLastExtraData = strExtraData;

		String strPayload;
		try
		{
			JSONObject j = new JSONObject();
			j.put( "UserID", strUserID );
			j.put( "Catalog", strCatalogEdition );

			// The payload holds only UserID and Catalog, printed with four-space indentation.
			strPayload = j.toString( 4 );
		}
		catch( JSONException e )
		{
			Log_e( e, "[RogueActivity.InGameCashPurchase] Exception generating JSONObject for in app billing" );
			return;
		}

		if( strPaymentMethod.equals( "android_market" ) )
		{
			// Without a billing service, which is only created when the store is enabled, this
			// branch reports nothing, not even PaymentRequested.
			if( mBillingService != null )
			{
				PaymentEvent( strPaymentMethod, "PaymentRequested", "" );
				if( mBillingService.requestPurchase( strCatalogItemOfferName, strPayload ) )
				{
					Log_d( "[RogueActivity.InGameCashPurchase] requestPurchase success" );
				}
				else
				{
					Log_d( "[RogueActivity.InGameCashPurchase] requestPurchase FAILED" );
				}
			}
		}

		if( strPaymentMethod.equals( "amazon_appstore" ) )
		{
			PaymentEvent( strPaymentMethod, "PaymentRequested", "" );
			String sRequestId = PurchasingManager.initiatePurchaseRequest( strCatalogItemOfferName );
			// The returned request id prefixes three keys in the current Amazon user's preference
			// file. For example, id "r1" stores r1_UserID, r1_Catalog and r1_OfferName for lookup
			// by that id later.
			SharedPreferences.Editor editor = getSharedPreferencesForCurrentAmazonUser().edit();
			editor.putString( String.format( "%s_UserID", sRequestId ), strUserID );
			editor.putString( String.format( "%s_Catalog", sRequestId ), strCatalogEdition );
			editor.putString( String.format( "%s_OfferName", sRequestId ), strCatalogItemOfferName );
			editor.commit();
		}

		if( strPaymentMethod.equals( "tstore" ) )
		{
			LaunchTstore();
		}

		if( strPaymentMethod.equals( "samsung_iap" ) )
		{
			PaymentEvent( strPaymentMethod, "PaymentRequested", "" );

		    Intent serviceIntent = new Intent("com.sec.android.iap.service.iapService");
		    // Counts as installed when some service answers the IAP service action. If none does,
		    // the user is sent to the store page for the IAP package and PaymentCancelled is
		    // reported.
		    boolean isIAPInstalled = !getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty();

		    if(isIAPInstalled)
		    {
		    	boolean valid = isValidIAPPackage(this);

		    	if (valid)
		    	{
		    		// Intent Value Initialization
		    		ComponentName samsungIapName = new ComponentName("com.sec.android.iap", "com.sec.android.iap.activity.AccountActivity");
		    		Intent intent = new Intent();
		    		intent.setComponent(samsungIapName);

		    		// The result arrives as SAMSUNG_AUTH in onActivityResult. That path binds the
		    		// service and then calls SamsungIapPurchase with the m_strLast fields saved
		    		// above.
		    		startActivityForResult(intent, IntentTypes.SAMSUNG_AUTH);
		    	}
		    	else
		    	{
		    		PaymentEvent( "samsung_iap", "PaymentError", "" );
		            new AlertDialog.Builder(this)
		            .setTitle("In-app purchase")
		            .setMessage("IAP Application installed in your device is not valid!!")
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		            	{
		                @Override
		                public void onClick(DialogInterface dialog, int which)
		                {
		                    dialog.dismiss();
		                    // Pressing OK on this dialog also finishes the activity.
		                    finish();
		                }
		            })
		            .show();
		    	}
		    }
		    else
		    {
		    	Intent intent = new Intent();
		    	intent.setData(Uri.parse("samsungapps://ProductDetail/com.sec.android.iap"));
		    	// FLAG_INCLUDE_STOPPED_PACKAGES only exists from API 12, hence the version split.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
		    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		    	} else {
		    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	}
		    	startActivity(intent);
		    	PaymentEvent( "samsung_iap", "PaymentCancelled", "" );
		    }
		}

		if( strPaymentMethod.equals( "ouya" ) )
		{
			// Only one purchase object may exist at a time. OnOuyaPaymentFinished clears it so the
			// next purchase can start.
			if( m_pOuyaPurchase != null )
			{
				Log_d( "[RogueActivity.InGameCashPurchase] An Ouya payment is in progress" );
				PaymentEvent( "ouya", "PaymentError", "A payment is in progress" );
			}
			else
			{
				m_pOuyaPurchase = new RogueOuyaPurchase( this, strCatalogItemOfferName );
			}
		}
	}

    public void OnOuyaPaymentFinished()
    {
    	Log_d( "[RogueActivity] (RogueOuyaPurchase) OnOuyaPaymentFinished" );
    	// Frees the single purchase slot checked in InGameCashPurchase.
    	m_pOuyaPurchase = null;
    }

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Log_d( String.format( "[RogueActivity.onActivityResult] %d, %d\n", requestCode, resultCode ) );

		// Dispatches on the request code, then passes every result on to the social session.
		switch( requestCode )
		{
		case IntentTypes.VIEW_WEBPAGE:
			Log_d( "[RogueActivity.onActivityResult] VIEW_WEBPAGE" );
			if( resultCode == WebKitActivity.RESULT_BUY_ITEM )
			{
				Log_d( "[RogueActivity.onActivityResult] RESULT_BUY_ITEM" );
				// Purchase requests from the web page are queued rather than run here.
				// ProcessQueuedIntents handles them in the next OnPostRender.
				QueueIntent(data);
			}
			break;

		case IntentTypes.TAKE_PICTURE:
			OnTakePicture(requestCode, resultCode, data);
			break;

		case IntentTypes.SAMSUNG_AUTH:
			// IntentTypes.SAMSUNG_AUTH was fired
			Log_d( "[Samsung] Start IntentTypes.SAMSUNG_AUTH" );
			// The IAP service is bound only after the account activity succeeds. The purchase
			// starts in onServiceConnected once init reports status 0.
			if( resultCode == Activity.RESULT_OK )
			{
				// Bind Samsung IAPConnector
				m_SamsungServiceConn = new ServiceConnection()
				{
				    @Override
				    public void onServiceDisconnected(ComponentName name)
				    {
				        // After a disconnect both references are null, so onDestroy skips
				        // unbindService.
				        m_SamsungServiceConn = null;
				        m_SamsungIAPConnector = null;
				    }
				    
				    @Override
				    public void onServiceConnected(ComponentName name, IBinder service)
				    {
				        m_SamsungIAPConnector = IAPConnector.Stub.asInterface(service);
						Bundle bundle = null;

				        try
				        {
				            // A RemoteException leaves bundle null, and then no payment event is
				            // sent for this attempt.
				            bundle = m_SamsungIAPConnector.init(0);
				        }
				        catch (RemoteException e)
				        {
				            Log_d("[SamsungIapPurchase] m_SamsungIAPConnector.init raised RemoteException.");
				            e.printStackTrace();
				        }

				        if (bundle != null) {
				            // Get ResultCode from Bundle as a return value
				        	int statusCode = bundle.getInt("STATUS_CODE");
				        	String errorString = bundle.getString("ERROR_STRING");
				            // Status 0 starts the purchase with the saved fields. -1001 becomes
				            // PaymentErrorNeedUpdate, and any other code becomes PaymentError.
				            if (statusCode == 0)
				            {
								Log_d( String.format( "[SamsungIapPurchase] %s - %s - %s - %s",
										m_strLastCatalogItemOfferName, m_strLastUserID,
										m_strLastCatalogEdition, m_strLastExtraData ) );
								SamsungIapPurchase( m_strLastCatalogItemOfferName,
										m_strLastUserID, m_strLastCatalogEdition, m_strLastExtraData );
				            }
				            else if (statusCode == -1001)
				            {
				                Log_d("[SamsungIapPurchase] PaymentErrorNeedUpdate");
						    	PaymentEvent( "samsung_iap", "PaymentErrorNeedUpdate", "" );
				            }
				            else
				            {
				                Log_d("[SamsungIapPurchase] m_SamsungIAPConnector.init failed (" + statusCode + ") (" + errorString + ")");
						    	PaymentEvent( "samsung_iap", "PaymentError", "" );
				            }
				        }
				    }
				};

			    Intent serviceIntent = new Intent("com.sec.android.iap.service.iapService");
			    serviceIntent.setPackage("com.sec.android.iap");
			    // setPackage limits the bind to the IAP package, and BIND_AUTO_CREATE starts its
			    // service if needed.
			    bindService(serviceIntent, m_SamsungServiceConn, Context.BIND_AUTO_CREATE);
			}
			else if( resultCode == Activity.RESULT_CANCELED )
			{
				// Cancelled from login popup page
				PaymentEvent( "samsung_iap", "PaymentCancelled", "" );
			}
			break;

		case IntentTypes.SAMSUNG_PURCHASE:
			// IntentTypes.SAMSUNG_PURCHASE was fired
			Log_d("[SamsungIapPurchase] IntentTypes.SAMSUNG_PURCHASE started (" + resultCode + ")");
            // Success needs RESULT_OK plus a STATUS_CODE extra of 0. A missing extra defaults to
            // 1, which counts as cancellation. For example, RESULT_OK without STATUS_CODE reports
            // PaymentCancelled, STATUS_CODE 3 reports PaymentError, and null data with RESULT_OK
            // reports PaymentError.
            if (resultCode == Activity.RESULT_OK && ((data != null)&&(data.getIntExtra("STATUS_CODE", 1) == 0)))
            {
				Log_d("[SamsungIapPurchase] SamsungIapPurchaseReturn");
				SamsungIapPurchaseReturn(data);
			}
			else
			{
				if((resultCode == Activity.RESULT_CANCELED) || ((data != null)&&(data.getIntExtra("STATUS_CODE", 1) == 1)))
				{
					Log_d("[SamsungIapPurchase] SamsungIapPurchaseReturn cancel");
			    	PaymentEvent( "samsung_iap", "PaymentCancelled", "" );
				}
				else
				{
					Log_d("[SamsungIapPurchase] SamsungIapPurchaseReturn error");
			    	PaymentEvent( "samsung_iap", "PaymentError", "" );
				}
			}
		    break;
		}

		// Runs for every request code, so the session's own login results are handled whatever the
		// switch matched.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Writes the active session's state into the outgoing bundle.
		Session.saveSession(session, outState);
	}

	public boolean LaunchIntent( String sAction, String sCategory )
	{
		// startActivity throws ActivityNotFoundException when nothing handles the action; unlike
		// ViewURI, this method does not catch it.
		Intent LaunchIntent = new Intent( sAction );

		if( sCategory != null )
		{
			LaunchIntent.addCategory( sCategory );
		}

		startActivity( LaunchIntent );

		return true;
	}

	public void BroadcastIntent( String sAction, String sExtraKey, String sExtraValue )
	{
		Intent intent = new Intent( sAction );

		// An empty key sends the broadcast with no extra at all.
		if( sExtraKey.length() > 0 )
		{
			intent.putExtra( sExtraKey, sExtraValue );
		}

		sendBroadcast( intent );
	}

	public boolean IsSystemMusicActive()
	{
		AudioManager manager = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
		return manager.isMusicActive();
	}

	public boolean IsNetworkConnected()
	{
		boolean bResult = false;

		// A SecurityException, thrown when the network state permission is missing, counts as not
		// connected.
		try
		{
			ConnectivityManager connMan = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
			if( connMan.getActiveNetworkInfo() != null && connMan.getActiveNetworkInfo().isConnected() )
			{
				bResult = true;
			}
		}
		catch( SecurityException e )
		{
		}

		return bResult;
	}

	public boolean HasNetworkStatePermission()
	{
		// Probes for the permission by calling the connectivity API and discards the connection
		// result. It returns false only when that call throws SecurityException.
		boolean bResult = false;

		try
		{
			ConnectivityManager connMan = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
			if( connMan.getActiveNetworkInfo() != null )
			{
				connMan.getActiveNetworkInfo().isConnected();
			}
			bResult = true;
		}
		catch( SecurityException e )
		{
		}

		return bResult;
	}

	public void InstallApk( String sApk )
	{
		// sApk is a URI to an apk file

		Intent LaunchIntent = new Intent( Intent.ACTION_VIEW );
		// The archive MIME type routes the URI to the system package installer.
		LaunchIntent.setDataAndType( Uri.parse( sApk ), "application/vnd.android.package-archive" );
		startActivity( LaunchIntent );
	}

	protected void CreateEditTextObject( View view )
	{
		// Builds the invisible text box that captures soft-keyboard input. All of its colours are
		// transparent and it starts as a 50x50 box at (-100,-100). Its focus and text listeners
		// are bound to this activity.
		m_EditTextBox = new OurEditTextBox( this ); 
		m_EditTextBox.m_Activity = this;

		OurEditTextBoxFocusListener FocusListener = new OurEditTextBoxFocusListener();
		FocusListener.m_Activity = this;
		m_EditTextBox.setOnFocusChangeListener( FocusListener );
		m_EditTextBox.setFocusableInTouchMode( true );

		// Make it invisible
		m_EditTextBox.setBackgroundColor( Color.TRANSPARENT );
		m_EditTextBox.setTextColor( Color.TRANSPARENT );
		m_EditTextBox.setHighlightColor( Color.TRANSPARENT );
		m_EditTextBox.setHintTextColor( Color.TRANSPARENT );
		m_EditTextBox.setLinkTextColor( Color.TRANSPARENT );

		OurEditTextBoxListener listener = new OurEditTextBoxListener();
		listener.m_Activity = this;
		m_EditTextBox.addTextChangedListener( listener );

		AbsoluteLayout Layout = (AbsoluteLayout)view;
		// AbsoluteLayout.LayoutParams takes width, height, x, y in that order.
		Layout.addView( m_EditTextBox, new AbsoluteLayout.LayoutParams( 50, 50, -100, -100 ) );

		m_EditTextBox.setOnEditorActionListener( new TextView.OnEditorActionListener() {

			public boolean onEditorAction( TextView textViewObj, int type, KeyEvent keyEvent )
			{
				boolean bResult = false;

				// Only the Done and Send actions finish input; other editor actions return false
				// and fall back to default handling.
				if( type == EditorInfo.IME_ACTION_DONE || type == EditorInfo.IME_ACTION_SEND )
				{
					OurEditTextBox textObj = (OurEditTextBox)textViewObj;

					// The text goes first, then the selection as "start,end". For example, "hello"
					// with the cursor at the end sends "OnSofttext:hello" and then
					// "onSelectionChanged:5,5".
					textObj.m_Activity.OtherEvent( "OnSofttext:" + textObj.getText().toString() );

					textObj.m_Activity.OtherEvent( "onSelectionChanged:" + textObj.getSelectionStart() + "," + textObj.getSelectionEnd() );

					textObj.m_Activity.HideSoftKeyboard();

					bResult = true;
				}

				return bResult;
			}

		} );
    }

	public void MoveEditTextObjectOffScreen()
	{
		// Parks the box at twice the layout width, or at -200 if the layout is gone; width 800
		// gives x 1600. The params are only reset when x actually changes.
		if( m_EditTextBox != null )
		{
			int nOffScreenX = -200;
			AbsoluteLayout pAbsLayoutView = m_AbsLayoutViewRef.get();
			if( pAbsLayoutView != null )
			{
				nOffScreenX = pAbsLayoutView.getWidth() * 2;
			}

			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)m_EditTextBox.getLayoutParams();
			if( params.x != nOffScreenX )
			{
				Log_d( "[RogueActivity.MoveEditTextObjectOffScreen] \tMoving EditTextBox to " + nOffScreenX + "\n" );

				params.x = nOffScreenX;
				m_EditTextBox.setLayoutParams( params );
			}
		}
	}


	public boolean HideSoftKeyboard()
	{
		// Hide the edit text box
		m_bIgnoreEditTextChanges = true;

		m_EditTextBox.clearFocus();
		m_EditTextBox.setText( "" );
		m_EditTextBox.setVisibility( View.INVISIBLE );

		// Only records a hide request; OnPostRender performs it through the input method manager.
		m_nShowSoftInput = 0;
		m_bIgnoreEditTextChanges = false;

		return true;
	}


	public boolean ShowSoftKeyboard( String sPreviousText, String sHintText, String sDoneLabel, String sType, int nLimit, boolean bForce, int nEditY, int nEditHeight )
	{
		Log_d( "[RogueActivity.ShowSoftKeyboard] " + sPreviousText + "," + sHintText + "," + sDoneLabel + "," + sType + "," + nLimit + "," + bForce + "," + nEditY + "," + nEditHeight );

		boolean bResult = false;
		// With focus already held and bForce false, nothing changes and the method returns false.
		if( m_EditTextBox.hasFocus() == true && bForce == false )
		{
			Log_d( "[RogueActivity.ShowSoftKeyboard] m_EditTextBox.hasFocus()" );
		}
		else
		{
			m_bIgnoreEditTextChanges = true;

			m_EditTextBox.setSingleLine(true);
			// Unknown type strings fall back to plain text. Only MultiLine turns single-line mode
			// off.
			if( sType.equals( "Password" ) )
			{
				m_EditTextBox.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
			}
			else if( sType.equals( "Email" ) )
			{
				m_EditTextBox.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
			}
			else if( sType.equals( "MultiLine" ) )
			{
				m_EditTextBox.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE );
				m_EditTextBox.setSingleLine( false );
			}
			else if( sType.equals( "Number" ) )
			{
				m_EditTextBox.setInputType( InputType.TYPE_CLASS_NUMBER );
			}
			else
			{
				m_EditTextBox.setInputType( InputType.TYPE_CLASS_TEXT );
			}

			// Support "Done" or "Send"
			if( sDoneLabel.equals( "Done" ) )
			{
				m_EditTextBox.setImeOptions( EditorInfo.IME_ACTION_DONE );
			}
			else if( sDoneLabel.equals( "Send" ) )
			{
				m_EditTextBox.setImeOptions( EditorInfo.IME_ACTION_SEND );
			}

			// Zero or negative limits fall back to 4096 characters.
			if( nLimit > 0 )
			{
				InputFilter[] filters = new InputFilter[ 1 ];
				filters[ 0 ] = new InputFilter.LengthFilter( nLimit );
				m_EditTextBox.setFilters( filters );
			}
			else
			{
				InputFilter[] filters = new InputFilter[ 1 ];
				filters[ 0 ] = new InputFilter.LengthFilter( 4096 );
				m_EditTextBox.setFilters( filters );
			}

			// Width is fixed at 100 and height is at least 100. For example, nEditHeight 40 gives
			// 100x100 and 150 gives 100x150.
			int nWidth = 100;
			int nHeight = nEditHeight;
			if( nHeight < nWidth )
			{
				nHeight = nWidth;
			}

			int nPosY = nEditY;
			// A negative Y docks the box at the bottom of the surface: height 480 with box height
			// 100 gives y 380. If the surface is gone, the negative value is kept.
			if( nPosY < 0 )
			{
				SurfaceView pSurfaceView = m_SurfaceViewRef.get();
				if( pSurfaceView != null )
				{
					nPosY = pSurfaceView.getHeight() - nHeight;
				}
			}
            
			AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams)m_EditTextBox.getLayoutParams();
			p.x = 0;
			p.y = nPosY;
			p.width = nWidth;
			p.height = nHeight;
			m_EditTextBox.setLayoutParams( p );

			m_EditTextBox.setHint( sHintText );
			m_EditTextBox.setVisibility( View.VISIBLE );
			m_EditTextBox.setText( sPreviousText ); 
			m_EditTextBox.requestFocus();

			// Asks OnPostRender to show the keyboard once the box has focus.
			m_nShowSoftInput = 1;
			m_bIgnoreEditTextChanges = false;

			bResult = true;
		}

		return bResult;
	}

	public void SetSoftKeyboardTextSelection( int nStart, int nEnd )
	{
		// The flag blocks re-entry while the selection is changing. Both ends are clamped to the
		// range 0 to length, so length 5 with (-2, 9) becomes (0, 5).
		if( !m_bIgnoreSelectionChanges )
		{
			m_bIgnoreSelectionChanges = true;

			// Clamp to valid range
			int nLength = m_EditTextBox.getText().length();

			if( nStart > nLength )
			{
				nStart = nLength;
			}
			if( nStart < 0 )
			{
				nStart = 0;
			}

			if( nEnd > nLength )
			{
				nEnd = nLength;
			}
			if( nEnd < 0 )
			{
				nEnd = 0;
			}

			if( nStart == 0 && nEnd == 0 )
			{
				// Workaround: move the selection off zero first so that resetting it to zero takes effect.
				if( m_EditTextBox.getText().length() > 0 )
				{
					// Needs at least one character; for empty text only the reset to zero below
					// runs.
					m_EditTextBox.setSelection( 1 );
				}

				m_EditTextBox.extendSelection( 0 );
				m_EditTextBox.setSelection( 0 );
			}

			else
			{
				m_EditTextBox.setSelection( nStart, nEnd );
			}

			m_bIgnoreSelectionChanges = false;
		}
	}


	@Override
	public Object onRetainNonConfigurationInstance()
	{
            // Notifies native and keeps no object, so a recreated activity gets null from
            // getLastNonConfigurationInstance.
            KeepApi();
            return null;
	}

	/** Implement the OnGestureListener */
	@Override
	public boolean onTouchEvent( MotionEvent me )
	{
		// The detector's listener callbacks here all return false, so it never claims the event
		// and the base class always sees it too.
		if( m_pGestureScanner != null && m_pGestureScanner.onTouchEvent( me ) )
		{
			return true;
		}

		return super.onTouchEvent( me );
	}

	@Override
	public boolean onDown( MotionEvent event )
	{
		return false;
	}

	@Override
	public boolean onFling( MotionEvent event1, MotionEvent event2, float velocityX, float velocityY )
	{
		return false;
	}

	@Override
	public void onLongPress( MotionEvent event )
	{
	}

	@Override
	public boolean onScroll( MotionEvent event1, MotionEvent event2, float distanceX, float distanceY )
	{
		// Only in single-touch mode: the scroll delta goes to native, followed by a move at the
		// second event's position.
		if( !wantsMultitouch )
		{
			OnTouchScroll( distanceX, distanceY );
			inputEvent( MotionEvent.ACTION_MOVE, event2.getX(), event2.getY(), event2 );
		}
		return false;
	}

	@Override
	public void onShowPress( MotionEvent event )
	{
	}

	@Override
	public boolean onSingleTapUp( MotionEvent event )
	{
		return false;
	}

	public boolean ShowMessageBox( String sMsg, String sTitle )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );

		DialogInterface.OnClickListener OkListener;

		// Only the exact title "Fatal Error" makes OK throw an Error from the click handler, which
		// ends the app. Any other title just closes the dialog. Returns true without waiting.
		if( "Fatal Error".equals( sTitle ) )
		{
			OkListener = new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.cancel();
					throw new Error( "Finish_Please!" );
				}
			};
		}
		else
		{
			OkListener = new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.cancel();
				}
			};
		}

		builder.setTitle( sTitle )
			.setMessage( sMsg )
			.setPositiveButton( "OK", OkListener )
			.show();

		return true;
	}


	public void Abort()
	{
		// Sends the user to the home screen before finishing, so nothing from this task stays in
		// front.
		Intent HomeIntent = new Intent();
		HomeIntent.setAction( Intent.ACTION_MAIN );
		HomeIntent.addCategory( Intent.CATEGORY_HOME );
		startActivity( HomeIntent );
		finish();
	}


	public void EmulateBackButton()
	{
		// Runs the same path as a hardware back press.
		onBackPressed();
	}

	public boolean CheckExternalStorage( boolean bWrite )
	{
		boolean bResult = true;

		// A mounted state passes both reads and writes, read-only passes reads only, and any other
		// state fails.
		String state = android.os.Environment.getExternalStorageState();
		if( !android.os.Environment.MEDIA_MOUNTED.equals( state ) )
		{
			if( Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) )
			{
				// We can only read the media
				if( bWrite )
				{
					// But we need to write
					bResult = false;
				}
			}
			else
			{
				// We can neither read nor write to media
				bResult = false;
			}
		}

		return bResult;
	}

	public String GetExternalStoragePath()
	{
		File fRoot = Environment.getExternalStorageDirectory();
		// Returns null only when the platform gives no root directory.
		return fRoot == null ? null : fRoot.getAbsolutePath();
	}

	public boolean WriteSharedFile( String sFilename, byte[] pData )
	{
		// return true if data was written to shared file (stored on sdcard)
		boolean bResult = false;

		// Writes under the shared directory while holding an exclusive lock, then forces the data
		// to storage. Returns true only when open, lock, write and close all succeed.
		if( CheckExternalStorage( true ) )
		{
			File fRoot = Environment.getExternalStorageDirectory();
			if( fRoot != null )
			{
				File fPath = new File( fRoot, SHARED_DIR );
				boolean bPathExists = true;
				if( !fPath.isDirectory() )
				{
					// mkdirs returning false means the directory could not be made, and nothing is
					// written.
					bPathExists = fPath.mkdirs();
				}

				if( bPathExists )
				{
					File fSharedFilePath = new File( fPath, sFilename );

					FileOutputStream os = null;
					FileLock lock = null;

	                try
					{
	                	os = new FileOutputStream( fSharedFilePath );

	                	lock = os.getChannel().lock();
	                	os.write( pData );
		                // force(false) flushes the file content but not its metadata.
		                os.getChannel().force( false );

	                	bResult = true;
	                }
					catch( IOException e )
					{
						bResult = false;
					}
					finally
					{
	                	// The lock is released before the stream closes. A close failure turns an
	                	// earlier success into false.
	                	if( lock != null && lock.isValid() )
	                	{
	                		try
	                		{
	                			lock.release();
	                		}
	                		catch( IOException e )
	                		{
	                		}
	                	}

						if( os != null )
						{
			                try
							{
								os.close();
								os = null;
							}
							catch( IOException e )
			                {
			                	bResult = false;
			                }
						}
					}
				}
			}
		}

		return ( bResult );
	}

	public byte[] ReadSharedFile( String sFilename )
	{
		// If successful return a byte stream of the file data otherwise return null
		byte[] bytes = null;

		// Returns null when storage is unavailable, when the directory or file is missing, when no
		// shared lock is obtained, or when a read or close fails. Otherwise it returns the whole
		// file.
		if( CheckExternalStorage( false ) )
		{
			File fRoot = Environment.getExternalStorageDirectory();
			if( fRoot != null )
			{
				File fPath = new File( fRoot, SHARED_DIR );
				if( fPath.isDirectory() )
				{
					fPath = new File( fPath, sFilename );
		
					FileInputStream inputStream = null;
					FileLock lock = null;

		            try
		            {
		            	byte[] pBuf = new byte[ 4096 ];
		            	ByteArrayOutputStream outputStream = new ByteArrayOutputStream( pBuf.length );
		    			inputStream = new FileInputStream( fPath );

		    			// Makes 100 tryLock attempts with 1 ms sleeps between them, 99 sleeps in
		    			// all. After the last failure the lock stays null and nothing is read.
		    			int nAbort = 100;
		    			while( true )
		    			{
		    				// Wait to acquire a shared lock for a max of ~100 ms (1 ms per attempt)
		                	lock = inputStream.getChannel().tryLock( 0, Long.MAX_VALUE, true );
		                	if( lock != null )
		                	{
		                		break;
		                	}

		        			if( --nAbort == 0 )
		        			{
		        				// Signal a failure
		        				break;
		        			}

		            		try
		            		{
		            			Thread.sleep( 1 );
		            		}
		            		catch( InterruptedException e )
		            		{
		            		}
		                }

						if( lock != null )
						{
							// Read the file into the buffer
							while( true )
							{
								int nRead = inputStream.read( pBuf );
								if( nRead <= 0 )
								{
									// An empty file gives a zero-length array, not null.
									bytes = outputStream.toByteArray();
									break;
								}

								outputStream.write( pBuf, 0, nRead );
							}
						}
					}
					catch( IOException e )
					{
						// Signal a failure
						bytes = null;
					}
					finally
					{
	                	if( lock != null && lock.isValid() )
	                	{
	                		try
	                		{
	                			lock.release();
	                			lock = null;
	                		}
	                		catch( IOException e )
	                		{
	                		}
	                	}

						if( inputStream != null )
						{
			                try
							{
								inputStream.close();
								inputStream = null;
							}
							catch( IOException e )
			                {
								// Signal a failure
			                	bytes = null;
			                }
						}
					}
				}
			}
		}

		return ( bytes );
	}

	public void SetFullScreen( boolean bFullScreen )
	{
		// Only records the request; UpdateFullScreen applies it from OnPostRender.
		if( bFullScreen != m_bNextFullScreen )
		{
			m_bNextFullScreen = bFullScreen;
		}
	}

	private void UpdateFullScreen()
	{
		// Acts only when the request differs from the applied state. It swaps the FULLSCREEN and
		// FORCE_NOT_FULLSCREEN window flags, then asks the surface to lay out again for its new
		// size.
		if( m_bNextFullScreen != m_bFullScreen )
		{
			m_bFullScreen = m_bNextFullScreen;

	        if( m_bFullScreen )
			{
	        	getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
	        	getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
	        }
			else
			{
	        	getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
			}

			SurfaceView pSurfaceView = m_SurfaceViewRef.get();
			if( pSurfaceView != null )
			{
				pSurfaceView.requestLayout();
			}
		}
	}

	// NvGlSurfaceView Callbacks
	@Override
	public void OnDeviceCreated()
	{
		// Reports device creation, then copies m_bTegra into m_bPromoteTegra. The configured value
		// is replaced on every device creation.
		Log_d( "[RogueActivity.OnDeviceCreated]" );
		OtherEvent( "OnDeviceCreated" );

		// If splash has not been deleted and the device is a Nvidia Tegra, show the Nvidia logo on the splash
		m_bPromoteTegra = m_bTegra;
		// The logo is only shown while the splash still exists.
		if( !s_bSplashDeleted && m_bTegra )
		{
			AbsoluteLayout pAbsLayoutView = m_AbsLayoutViewRef.get();
			if( pAbsLayoutView != null )
			{
				View pSplashNvidiaLogo = pAbsLayoutView.findViewWithTag( "SplashNvidiaLogo" );
				if( pSplashNvidiaLogo != null )
				{
					pSplashNvidiaLogo.setVisibility( View.VISIBLE );
				}
			}
		}
	}

	@Override
	public void OnDeviceLost()
	{
		Log_d( "[RogueActivity.OnDeviceLost]" );
		// Forwarded as "OnDeviceLost".
		OtherEvent( "OnDeviceLost" );
	}

	@Override
	public void OnPostRender()
	{
		// Deferred work runs here in a fixed order: fullscreen change, queued intents, a pending
		// new intent, the keyboard request, then stored payment events.
		UpdateFullScreen();

		ProcessQueuedIntents();
		if( m_NewIntent != null )
		{
			ProcessLaunchIntent( m_NewIntent );
			m_NewIntent = null;
		}

		// A one-shot request: 1 shows the keyboard and 0 hides it, and the value is reset to -1
		// once handled.
		if( m_nShowSoftInput != -1 )
		{
			if( m_EditTextBox != null )
			{
				InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				if( m_nShowSoftInput == 1 )
				{
					imm.showSoftInput( m_EditTextBox, 0 );
				}
				else if( m_nShowSoftInput == 0 )
				{
					imm.hideSoftInputFromWindow( m_EditTextBox.getWindowToken(), 0 );
				}
			}
			m_nShowSoftInput = -1;
		}

		if( m_bQueuedPaymentEvents )
		{
			ProcessPaymentEvents();
		}
	}

	public int CreateExternalAd( int nVisibility, int x, int y, int w, int h, String sKey )
	{
		Log_d( String.format( "[RogueActivity.CreateExternalAd] x: %d, y: %d, wh: %d x %d\n", x, y, w, h ) );
		// Passing -1 as the id makes CreateOrPositionExternalAd issue a new one.
		return ( CreateOrPositionExternalAd( nVisibility, x, y, w, h, sKey, -1 ) );
	}

	public void FreeExternalAd( int nID )
	{
		Log_d( "[RogueActivity.FreeExternalAd] id: %d\n", nID );

		// Only the most recently issued id matches. An older id, or a missing layout, leaves the
		// view in place.
		if( nID == m_nAdViewID )
		{
			if( m_pAdView != null )
			{
				AbsoluteLayout pAbsLayoutView = m_AbsLayoutViewRef.get();
				if( pAbsLayoutView != null )
				{
					pAbsLayoutView.removeView( m_pAdView );
					m_pAdView = null;
				}
			}
		}
	}

	public void PositionExternalAd( int nID, int nVisibility, int x, int y, int w, int h )
	{
		Log_d( String.format( "[RogueActivity.PositionExternalAd] x: %d, y: %d, wh: %d x %d\n", x, y, w, h ) );
		// The empty key only matters when no ad view exists yet.
		CreateOrPositionExternalAd( nVisibility, x, y, w, h, "", nID );
	}

	public int CreateOrPositionExternalAd( int nVisibility, int x, int y, int w, int h, String sKey, int nID )
	{
		AbsoluteLayout.LayoutParams adLayoutParams = null;

		// Integer.MIN_VALUE in any argument means: keep the current value, or use a default when
		// there is no view (visible, at 0,0, banner size scaled by density). The box is then sized
		// in density-independent units, the largest fitting ad size is chosen, and the ad is
		// centred in the box. Returns 0 when nothing fits.
		if( m_pAdView != null )
		{
			// Current settings
			adLayoutParams = (AbsoluteLayout.LayoutParams)m_pAdView.getLayoutParams();

			if( x == Integer.MIN_VALUE )
			{
				x = adLayoutParams.x;
			}
			if( y == Integer.MIN_VALUE )
			{
				y = adLayoutParams.y;
			}
			if( w == Integer.MIN_VALUE )
			{
				w = adLayoutParams.width;
			}
			if( h == Integer.MIN_VALUE )
			{
				h = adLayoutParams.height;
			}
			// If the view is INVISIBLE, nVisibility stays MIN_VALUE and the visibility step below
			// leaves it unchanged.
			if( nVisibility == Integer.MIN_VALUE )
			{
				if( m_pAdView.getVisibility() == View.GONE )
				{
					nVisibility = 0;
				}
				else if( m_pAdView.getVisibility() == View.VISIBLE )
				{
					nVisibility = 1;
				}
			}
		}
		else
		{
			// Defaults
			if( nVisibility == Integer.MIN_VALUE )
			{
				nVisibility = 1;
			}
			if( x == Integer.MIN_VALUE )
			{
				x = 0;
			}
			if( y == Integer.MIN_VALUE )
			{
				y = 0;
			}
			if( w == Integer.MIN_VALUE )
			{
				w = (int)( AdSize.BANNER.getWidth() * m_fAndroidScreenDensityScale );
			}
			if( h == Integer.MIN_VALUE )
			{
				h = (int)( AdSize.BANNER.getHeight() * m_fAndroidScreenDensityScale );
			}
		}

		// Example at density 1.5 with w 1200 and h 150: base is 800x100. If IAB_LEADERBOARD is
		// 728x90, it fits, so the adjust is 36 and 5; x grows by 54, y by 7, and the final size is
		// 1092x135.
		int nBaseW = (int)( w / m_fAndroidScreenDensityScale );
		int nBaseH = (int)( h / m_fAndroidScreenDensityScale );

		Log_d( "[RogueActivity.CreateOrPositionExternalAd] BaseSize: %d x %d\n", nBaseW, nBaseH );

		AdSize nSize;
		int nXAdjust;
		int nYAdjust;

		// The minus-one tolerance lets a box one unit short still match. With base width 727
		// against 728, the adjust is 0, because integer division truncates -1/2 to 0.
		if( nBaseW >= ( AdSize.IAB_LEADERBOARD.getWidth() - 1 ) && nBaseH >= ( AdSize.IAB_LEADERBOARD.getHeight() - 1 ) )
		{
			nSize = AdSize.IAB_LEADERBOARD;
			nXAdjust = ( nBaseW - AdSize.IAB_LEADERBOARD.getWidth() ) / 2;
			nYAdjust = ( nBaseH - AdSize.IAB_LEADERBOARD.getHeight() ) / 2;
			nBaseW = AdSize.IAB_LEADERBOARD.getWidth();
			nBaseH = AdSize.IAB_LEADERBOARD.getHeight();

			Log_d( "[RogueActivity.CreateOrPositionExternalAd] AdSize: IAB_LEADERBOARD\n" );
		}
		else if( nBaseW >= ( AdSize.IAB_MRECT.getWidth() - 1 ) && nBaseH >= ( AdSize.IAB_MRECT.getHeight() - 1 ) )
		{
			nSize = AdSize.IAB_MRECT;
			nXAdjust = ( nBaseW - AdSize.IAB_MRECT.getWidth() ) / 2;
			nYAdjust = ( nBaseH - AdSize.IAB_MRECT.getHeight() ) / 2;
			nBaseW = AdSize.IAB_MRECT.getWidth();
			nBaseH = AdSize.IAB_MRECT.getHeight();

			Log_d( "[RogueActivity.CreateOrPositionExternalAd] AdSize: IAB_MRECT\n" );
		}
		else if( nBaseW >= ( AdSize.IAB_BANNER.getWidth() - 1 ) && nBaseH >= ( AdSize.IAB_BANNER.getHeight() - 1 ) )
		{
			nSize = AdSize.IAB_BANNER;
			nXAdjust = ( nBaseW - AdSize.IAB_BANNER.getWidth() ) / 2;
			nYAdjust = ( nBaseH - AdSize.IAB_BANNER.getHeight() ) / 2;
			nBaseW = AdSize.IAB_BANNER.getWidth();
			nBaseH = AdSize.IAB_BANNER.getHeight();

			Log_d( "[RogueActivity.CreateOrPositionExternalAd] AdSize: IAB_BANNER\n" );
		}
		else if( nBaseW >= ( AdSize.BANNER.getWidth() - 1 ) && nBaseH >= ( AdSize.BANNER.getHeight() - 1 ) )
		{
			nSize = AdSize.BANNER;
			nXAdjust = ( nBaseW - AdSize.BANNER.getWidth() ) / 2;
			nYAdjust = ( nBaseH - AdSize.BANNER.getHeight() ) / 2;
			nBaseW = AdSize.BANNER.getWidth();
			nBaseH = AdSize.BANNER.getHeight();

			Log_d( "[RogueActivity.CreateOrPositionExternalAd] AdSize: BANNER\n" );
		}
		else
		{
			// The ad space isn't large enough for any of the supported ad sizes
			return ( 0 );
		}

		x += (int)( nXAdjust * m_fAndroidScreenDensityScale );
		y += (int)( nYAdjust * m_fAndroidScreenDensityScale );
		w = (int)( nBaseW *  m_fAndroidScreenDensityScale );
		h = (int)( nBaseH *  m_fAndroidScreenDensityScale );

		if( adLayoutParams == null )
		{
			adLayoutParams = new AbsoluteLayout.LayoutParams( w, h, x, y );
		}
		else
		{
			adLayoutParams.x = x;
			adLayoutParams.y = y;
			adLayoutParams.width = w;
			adLayoutParams.height = h;
		}

		AbsoluteLayout pAbsLayoutView = m_AbsLayoutViewRef.get();
		if( pAbsLayoutView == null )
		{
			return ( 0 );
		}

		// Do we already have an Adview ?
		if( m_pAdView == null )
		{
			// A new AdView is made only on the first call. Later calls reuse it with the size
			// class and key fixed at construction, and change only its layout.
			AdView pAdView = new AdView( this, nSize, sKey );
			m_pAdView = pAdView;
			if( m_pAdView == null )
			{
				return ( 0 );
			}

			pAdView.setAdListener( this );

			// Add the AdView to the activity and set its layout
			m_pAdView.setLayoutParams( adLayoutParams );
			pAbsLayoutView.addView( m_pAdView, adLayoutParams );

			// Final position
			m_pAdView.setLayoutParams( adLayoutParams );
		}
		else
		{
			m_pAdView.setLayoutParams( adLayoutParams );
			if( nID == -1 )
			{
				Log_d( "[RogueActivity.CreateOrPositionExternalAd] Re-using existing ad view\n" );
			}
		}

		// Visibility
		if( nVisibility == 0 )
		{
			m_pAdView.setVisibility( View.GONE );
		}
		else if( nVisibility == 1 )
		{
			m_pAdView.setVisibility( View.VISIBLE );
		}

		// Update overall layout
		pAbsLayoutView.invalidate();

		// Every create call advances the id, even when the view is reused. Older ids then stop
		// matching FreeExternalAd and SetExternalAdData.
		if( nID == -1 )
		{
			m_nAdViewID++;
			Log_d( "[RogueActivity.CreateOrPositionExternalAd] id: %d\n", m_nAdViewID );
			nID = m_nAdViewID;
		}

		return ( nID );
	}

	public void SetExternalAdData( int nID, String sJsonParameters )
	{
		// Builds an ad request from the JSON and loads it into the current view, but only when nID
		// is the latest id. Malformed JSON is logged and nothing is loaded.
		if( nID == m_nAdViewID )
		{
			if( m_pAdView != null )
			{
				// Start a request to the ad server
				try
				{
					AdRequest pAdRequest = new AdRequest();

					JSONObject j = new JSONObject( sJsonParameters );
					try
					{
						int nYear = j.getInt( "BirthYear" );
						int nMonth = j.getInt( "BirthMonth" );
						int nDay = j.getInt( "BirthDay" );
						// All three fields must be present as integers. For example, 2001, 3, 7
						// formats to "20010307".
						String strBirthday = String.format( "%04d%02d%02d", nYear, nMonth, nDay );
						pAdRequest.setBirthday( strBirthday );
					}
					catch( JSONException e )
					{
						// Birthday is optional so ignore
					}

					if( j.has( "Gender" ) )
					{
						AdRequest.Gender gender = AdRequest.Gender.MALE;
						String sGender = j.getString( "Gender" );
						// F or Female in any case gives female; every other value gives male.
						if( sGender.equalsIgnoreCase( "F" ) || sGender.equalsIgnoreCase( "Female" ) )
						{
							gender = AdRequest.Gender.FEMALE;
						}
						pAdRequest.setGender( gender );
					}

					if( j.has( "KeyWords" ) )
					{
						// Splits on single spaces, so double spaces produce an empty keyword.
						String[] slKeywords = j.getString( "KeyWords" ).split( " " );
						for( String str : slKeywords )
						{
							pAdRequest.addKeyword( str );
						}
					}

					AdView pAdView = (AdView)m_pAdView;
					pAdView.loadAd( pAdRequest );
				}
				catch( JSONException e )
				{
					Log_e( e, "[RogueActivity.SetExternalAdData] Exception parsing JSONObject" );
				}
			}
		}
	}

	// AdListener Methods
	@Override
	public void onDismissScreen( Ad ad )
	{
	}

	@Override
	public void onFailedToReceiveAd( Ad ad, AdRequest.ErrorCode error )
	{
		// Events from any other ad object are ignored.
		if( ad == m_pAdView )
		{
			AdEvent( "AdFailed" );
		}
	}

	@Override
	public void onLeaveApplication( Ad ad )
	{
	}

	@Override
	public void onPresentScreen( Ad ad )
	{
	}

	@Override
	public void onReceiveAd( Ad ad )
	{
		if( ad == m_pAdView )
		{
			AdEvent( "AdReceived" );
			// Redraws the view now that the ad has content.
			m_pAdView.invalidate();
		}
	}

	public void DeleteSplash()
	{
		Log_d( "[RogueActivity.DeleteSplash]" );
		// Set before the removal, so onResume repeats it for a recreated layout even if this
		// layout has no splash.
		s_bSplashDeleted = true;

		AbsoluteLayout pAbsLayoutView = m_AbsLayoutViewRef.get();
		if( pAbsLayoutView != null )
		{
			View pSplashView = pAbsLayoutView.findViewWithTag( "SplashView" );
			if( pSplashView != null )
			{
				pAbsLayoutView.removeView( pSplashView );
				Log_d( "[RogueAcivity.DeleteSplash] SplashView removed" );
			}
		}
	}

	// Launch the camera application, saving the picture to the private external files dir
	public boolean TakePicture()
	{
		// Saves the capture to a fixed NewCameraPicture.jpg in the private external files dir, so
		// each picture replaces the last. Returns false when there is no camera or the directory
		// cannot be made. The result is reported by OnTakePicture.
		boolean bResult = false;

		if( HasCamera() == true )
		{
			File fPath = new File( m_sPrivateExternalFilesDir );
			if( fPath.isDirectory() || fPath.mkdirs() ) 
			{
				File fSharedFilePath = new File( m_sPrivateExternalFilesDir, "NewCameraPicture.jpg" );
				if( fSharedFilePath != null )
				{
					Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
					Uri uri = Uri.fromFile( fSharedFilePath );
					intent.putExtra( MediaStore.EXTRA_OUTPUT, uri );
					startActivityForResult( intent, IntentTypes.TAKE_PICTURE );
					Log_d( "[RogueActivity.TakePicture] Intent sent\n" );
					bResult = true;
				}
			}
		}

		return bResult;
	}

	protected void OnTakePicture( int requestCode, int resultCode, Intent data )
	{
		Log_d( String.format( "[RogueActivity.OnTakePicture] %d\n", resultCode ) );
		// Native only learns success or failure; the file location is fixed by TakePicture.
		if( resultCode == Activity.RESULT_OK )
		{
			OtherEvent( "OnTakePictureOk" );
		}
		else
		{
			OtherEvent( "OnTakePictureFailed" );
		}
	}

	public void BeginAuthServiceConnect( String sService, String sAppID, String sPermissions )
	{
		// sAppID isn't used in this (facebook) implementation.
		//
		if( sService.equals( "facebook" ) )
		{
			Session session = Session.getActiveSession();
			// A session that is neither opened nor closed is opened for read with the parsed
			// permissions. Otherwise openActiveSession is used with the same status callback.
			if( !session.isOpened() && !session.isClosed() )
			{
				Log_d( String.format( "[RogueActivity.BeginAuthServiceConnect] calling session.openForRead Permissions: %s\n", sPermissions ) );
				Session.OpenRequest openRequest = new Session.OpenRequest( this ).setCallback( FacebookStatusCallback );

				// Splits on commas with any surrounding spaces, and empty pieces are dropped. For
				// example, "email , user_likes,," gives [email, user_likes].
				String[] saPermissions = sPermissions.split( "\\s*,\\s*" );
				List< String > slPermissions = new ArrayList< String >();
				for( String sPermission : saPermissions )
				{
					if( sPermission.length() > 0 )
					{
						slPermissions.add( sPermission );
					}
				}

				openRequest.setPermissions( slPermissions );
				session.openForRead( openRequest );
			}
			else
			{
				Log_d( String.format( "[RogueActivity.BeginAuthServiceConnect] Session already opened  Expires: %s\n", session.getExpirationDate().toString() ) );
				Session.openActiveSession( this, true, FacebookStatusCallback );
			}
		}
		else
		{
			// error
			OnAuthServiceConnectEvent( false, String.format( "unknown auth service requested: %s", sService ), sService, "" );
		}
	}

	public void AuthServiceLogout( String sService )
	{
		Log_d( String.format( "[RogueActivity.AuthServiceLogout]\n" ) );

		if( sService.equals( "facebook" ) )
		{
			Session session = Session.getActiveSession();
			// Closing also clears the cached token, so the next connect has to log in again.
			if( !session.isClosed() )
			{
				session.closeAndClearTokenInformation();
			}
		}
	}

	private void FacebookShowDialogWithoutNotificationBar( String sAction, Bundle params )
	{
		// Builds the web dialog for the action with a completion listener that reports by action
		// and then clears the dialog fields. A non-cancel error reports failure only for
		// apprequests. A cancel or a null result reports nothing.
		m_FacebookDialog = (new WebDialog.Builder( this, Session.getActiveSession(), sAction, params ))
			.setOnCompleteListener( new WebDialog.OnCompleteListener()
											{
												@Override
												public void onComplete( Bundle values, FacebookException error )
												{
													if( error != null && !( error instanceof FacebookOperationCanceledException ) )
													{
														Log_d( String.format( "[RogueActivity.FacebookShowDialogWithoutNotificationBar] network error\n" ) );
														if( m_sDialogAction == "apprequests" )
														{
															OnAuthServiceSendRequestEvent( false, "", "facebook", "" );
														}
													}
													else
													{
														if( values != null )
														{
															if( m_sDialogAction == "apprequests" )
															{
																// Recipients are the keys starting with "to"
																String sTo = "";
																Set< String > ks = values.keySet();
																Iterator< String > iterator = ks.iterator();
																boolean bFirst = true;
																// Bundle key order is not defined, so the joined
																// recipients can come in any order. For example,
																// to[0]=11 and to[1]=22 gives "11,22" or "22,11".
																while( iterator.hasNext() )
																{
																	String sKey = iterator.next();
																	if( sKey.startsWith( "to" ) )
																	{
																		if( bFirst )
																		{
																			bFirst = false;
																		}
																		else
																		{
																			sTo += ",";
																		}
																		sTo += values.getString( sKey );
																	}
																}

																String sRequest = values.getString( "request" );	// request id
																if( sRequest == null )
																{
																	sRequest = "";
																}

																Log_d( String.format( "[RogueActivity.FacebookShowDialogWithoutNotificationBar] apprequests: %s    to: %s\n", sRequest, sTo ) );
														    	OnAuthServiceSendRequestEvent( true, sRequest, "facebook", sTo );
															}
															else if( m_sDialogAction == "feed" )
															{
																String sPostId = values.getString( "post_id" );
																Log_d( String.format( "[RogueActivity.FacebookShowDialogWithoutNotificationBar] feed post_id: %s\n", sPostId ) );
														    	OnAuthServiceShareEvent( true, sPostId, "facebook", m_sShareType, m_sShareTarget );
															}
														}
													}

													// Cleared after every completion, so the next dialog
													// starts with no leftover action.
													m_FacebookDialog = null;
													m_sDialogAction = null;
													m_DialogParams = null;
												}
											}
											)
			.build();

		Window dialog_window = m_FacebookDialog.getWindow(); 
		// Fullscreen window flags are set before show, so the dialog opens without the status bar.
		dialog_window.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		m_sDialogAction = sAction;
		m_DialogParams = params;
		m_FacebookDialog.show();
	}

	public void AuthServiceSendRequest( String sService, String sMessage, String sTo )
	{
		if( sService.equals( "facebook" ) )
		{
			// The recipient string is passed to the dialog unchanged under "to".
			Bundle params = new Bundle();
			params.putString( "message", sMessage );
			params.putString( "to", sTo );

			FacebookShowDialogWithoutNotificationBar( "apprequests", params );
		}
	}

	private Bundle JsonToBundle( String sJsonParams )
	{
		// Copies each top-level key with getString, so numbers and nested values become their text
		// form; {"a":1} gives "1". Malformed JSON gives an empty bundle.
		Bundle BundleParams = new Bundle();
		try
		{
			JSONObject JsonParams = new JSONObject( sJsonParams );
			for( Iterator< String > iter = JsonParams.keys(); iter.hasNext(); )
			{
				String sKey = iter.next();
				String sValue = JsonParams.getString( sKey );
				Log_d( "[RogueActivity.JsonToBundle]  %s = %s\n", sKey, sValue );
				BundleParams.putString( sKey, sValue );
			}
		}
		catch( JSONException e )
		{
			Log_e( e, "[RogueActivity.JsonToBundle] Exception sJson: %s", sJsonParams );
		}

		return BundleParams;
	}

	/**
	 * Kept from AuthServiceShare until the feed dialog completes, then sent back with the share
	 * event.
	 */
	private String m_sShareType = "";
	private String m_sShareTarget = "";

	public void AuthServiceShare( String sService, String sJsonParams, String sType, String sTarget )
	{
		Log_d( "[RogueActivity.AuthServiceShare] Service: %s   sJsonParams%s\n", sService, sJsonParams );

		if( sService.equals( "facebook" ) )
		{
			// Only the facebook service stores these and opens the feed dialog.
			m_sShareType = sType;
			m_sShareTarget = sTarget;

			Bundle params = JsonToBundle( sJsonParams );

			FacebookShowDialogWithoutNotificationBar( "feed", params );
		}
	}

	public String GetLanguageCode()
	{
		// Returns a three-letter ISO 639-2 code such as "eng", not the two-letter form.
		return( Locale.getDefault().getISO3Language() );
	}

	public String GetCountryCode()
	{
		// Returns a three-letter ISO 3166 code such as "USA".
		return( Locale.getDefault().getISO3Country() );
	}

	public boolean HasCamera()
	{
		//	Android API level may prevent us using the "any" so we try features we know we want
		return( getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_ANY ) ||
				getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA ) );
	}

	String GetDevicePartner()
	{
		// Which partner did the Device ship with?
		String manufacturer = android.os.Build.MANUFACTURER;
		String partner = "";

		// Case-insensitive substring match on the manufacturer; any other maker gives an empty
		// string.
		if( manufacturer.toLowerCase().contains( "sony" ) )
		{
			partner = "Sony";
		}

		return( partner );
	}

	public String GetConfig()
	{
		// Key/Val pairs to override the baked config info.

		try
		{
			// Returns a pretty-printed JSON object of overrides. The model-name check wins over
			// the renderer check. Three renderer strings turn shadows off and set both texture
			// sizes to 512. Returns null only if building the JSON fails.
			JSONObject j = new JSONObject();

			j.put( "AndroidRequireTegra", m_bRequireTegra );
			j.put( "AndroidPromoteTegra", m_bPromoteTegra );
			j.put( "AndroidHasCamera", HasCamera() );

			j.put( "DevicePartner", GetDevicePartner() );

			String sModel = android.os.Build.MODEL;
			if( sModel.equals( "Droid" ) || sModel.equals( "Milestone" ) || sModel.equals( "SPH-M900" ) )
			{
				j.put( "ShadowsOffScreen", false );

				j.put( "Force32BitHardware", false );
			}
			else if( m_sGL_RENDERER != null && ( m_sGL_RENDERER.equals( "PowerVR SGX 540" )
						|| m_sGL_RENDERER.equals( "PowerVR SGX 530" )
						|| m_sGL_RENDERER.equals( "PowerVR SGX 531" ) ) )
			{
				j.put( "ShadowsOffScreen", false );

				// Downgrade textures
				j.put( "CardTextureSize", 512 );
				j.put( "GameTextureSize", 512 );
			}

			return( j.toString( 4 ) );
		}
		catch( JSONException e )
		{
			Log_e( e, "[RogueActivity.GetConfig] Exception generating JSONObject" );
		}

		return null;
	}


	//== In-App Billing
	public void OnNonceReceived( String sNonceData )
	{
		// Expects JSON with a numeric "nonce" and a string "notify_id", such as
		// {"nonce":42,"notify_id":"n1"}. Both go to BillingService in a GET_PURCHASE_INFORMATION
		// intent. Missing or malformed fields are only logged.
		if (sNonceData == null )
		{
			Log_d( "[RogueActivity.OnNonceReceived] NonceData is null\n" );
		}
		else
		{
			Log_d( String.format( "[RogueActivity.OnNonceReceived] NonceData:\n%s\n", sNonceData ) );

			try
			{
				JSONObject j = new JSONObject( sNonceData );
				long nNonce = j.getLong( "nonce" );
				String sNotifyID = j.getString( "notify_id" );

				Intent pIntent = new Intent( "com.melririx.rogue.GET_PURCHASE_INFORMATION" );
				pIntent.setClass( this, BillingService.class );
				pIntent.putExtra( "notification_id", sNotifyID );
				pIntent.putExtra( "nonce", nNonce );
				startService( pIntent );
			}
			catch( JSONException e )
			{
				Log_e( e, "[RogueActivity.OnNonceReceived] Exception parsing nonce data" );
			}
		}
	}

	public void ConfirmPurchases( String sPurchaseData )
	{
		Log_d( String.format( "[RogueActivity.ConfirmPurchases] PurchaseData:\n%s\n", sPurchaseData ) );

		try
		{
			JSONObject j = new JSONObject( sPurchaseData );
			// Acts only on response "ok". A missing response or payment_method key throws
			// JSONException and is logged.
			if( !( j.getString( "response" ).equals( "ok" ) ) )
			{
				Log_d( "[RogueActivity.ConfirmPurchases] ERROR response from Server" );
			}
			else
			{
				String sPaymentMethod = j.getString( "payment_method" );

				if( sPaymentMethod.equals( "android_market" ) )
				{
					if( !j.has( "orders" ) )
					{
						Log_d( "[RogueActivity.ConfirmPurchases] ERROR response from Server (response ok, but no orders)" );
					}
					else
					{
						// Collects every order's notificationId into one array for a single
						// CONFIRM_NOTIFICATION. For example,
						// [{notificationId:"a"},{notificationId:"b"}] gives ["a","b"]. An order
						// without the field aborts before the service starts.
						ArrayList< String > pNotificationList = new ArrayList< String >();

						JSONArray pOrders = j.getJSONArray( "orders" );
						for( int nIndex = 0; nIndex < pOrders.length(); nIndex++ )
						{
							String strNotificationID = pOrders.getJSONObject( nIndex ).getString( "notificationId" );
							pNotificationList.add( strNotificationID );
						}

						// Confirm the purchases...
						String[] pNotificationArray = pNotificationList.toArray( new String[ pNotificationList.size() ] );
						Intent intent = new Intent( "com.melririx.rogue.CONFIRM_NOTIFICATION" );
						intent.setClass( this, BillingService.class );
						intent.putExtra( "notification_id", pNotificationArray );
						startService( intent );
					}
				}
				else if( sPaymentMethod.equals( "amazon_appstore" ) )
				{
					// This is actually the RequestID
					ConfirmPaymentEvent( j.getString( "request_id" ) );
				}
				else if( sPaymentMethod.equals( "samsung_iap" ) )
				{
					// This is actually the paymentId
					ConfirmPaymentEvent( j.getString( "request_id" ) );
				}
				else if( sPaymentMethod.equals( "ouya" ) )
				{
					ConfirmPaymentEvent( j.getString( "request_id" ) );
				}
			}
		}
		catch( JSONException e )
		{
			Log_e( e, "[RogueActivity.ConfirmPurchases] Exception parsing JSONObject" );
		}
	}

	public static String JoinStringArrayList( ArrayList< String > pList, String sGlue )
	{
		String sResult;
		// ["a","b","c"] with glue "," gives "a,b,c". A single item has no glue, and an empty list
		// gives "".
		int nSize = pList.size();

		if( nSize == 0 )
		{
			sResult = "";
		}
		else
		{
			StringBuilder out = new StringBuilder();
			out.append( pList.get( 0 ) );

			int nItem = 1;
			while( nItem < nSize )
			{
				out.append( sGlue ).append( pList.get( nItem ) );
				nItem++;
			}

			sResult = out.toString();
		}

		return sResult;
	}

	public void SetHasAmazonInAppBilling( boolean bHasAmazonInAppBilling, boolean bIsSandboxMode )
	{
		// GetSupportedPaymentMethods also needs the Amazon enable flag before it lists this store.
		m_bHasAmazonInAppBilling = bHasAmazonInAppBilling;
	}

	public String GetSupportedPaymentMethods()
	{
		// The order is fixed: android_market, amazon_appstore, samsung_iap, ouya, giving for
		// example "android_market,ouya". The ouya entry depends only on the enable flag, which
		// onCreate clears on other hardware.
		ArrayList< String > pList = new ArrayList< String >();

		if( m_bHasGoogleInAppBilling && m_bEnableGoogleInAppStore )
		{
			pList.add( "android_market" );
		}

		if( m_bHasAmazonInAppBilling && m_bEnableAmazonInAppStore )
		{
			pList.add( "amazon_appstore" );
		}

		if( m_bHasSamsungInAppBilling && m_bEnableSamsungInAppStore )
		{
			pList.add( "samsung_iap" );
		}

		if( m_bEnableOuyaInAppStore )
		{
			pList.add( "ouya" );
		}

		String r = JoinStringArrayList( pList, "," );
		Log_d( "[RogueActivity.GetSupportedPaymentMethods] %s", r );
		return ( r );
	}

	public void SetShowNotificationFlag( boolean bNotifications )
	{
		// Stored privately under "ShowNotificationFlag"; commit writes synchronously.
		SharedPreferences Preferences = getSharedPreferences( "NotificationFlags", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = Preferences.edit();
		editor.putBoolean( "ShowNotificationFlag", bNotifications );
		editor.commit();
	}

	//== Game Service
	public void SetupGameService( String sGameServiceInfo )
	{
		// Passes the static package name; the plugin also received this activity in onCreate.
		GameServicePlugin.SetupGameService( this, m_sPackageName, sGameServiceInfo );
	}

	public void PurchaseGame( String sMethod, String sName, String sDescription, float fPrice )
	{
		GameServicePlugin.PurchaseGame( this, sMethod, sName, sDescription, fPrice );
	}

	public void AwardAchievement( String sInternalName, String sDisplayName, String sPartnerId )
	{
		GameServicePlugin.AwardAchievement( this, sInternalName, sDisplayName, sPartnerId );
	}

	public void OpenGameServiceDashboard( String sPage, String sExtra )
	{
		GameServicePlugin.OpenGameServiceDashboard( sPage, sExtra );
	}

	public void PostScoreToGameService( String sLeaderboardId, int nScore )
	{
		GameServicePlugin.PostScoreToGameService( sLeaderboardId, nScore );
	}

	//== Intent queue
	static private ConcurrentLinkedQueue< Intent > s_pIntentQueue = new ConcurrentLinkedQueue< Intent >();

	/**
	 * The queue is static and thread-safe, so intents can be added from any thread.
	 * ProcessQueuedIntents drains it from OnPostRender.
	 */
	static public void QueueIntent( Intent pIntent )
	{
		s_pIntentQueue.add( pIntent );
	}

	private void ProcessQueuedIntents()
	{
		// Billing notify intents request a nonce with their notification_id. Intents with a
		// PaymentMethod extra start a purchase. Anything else is logged and dropped.
		while( s_pIntentQueue.size() > 0 )
		{
			Intent pIntent = s_pIntentQueue.remove();
			Log_d( "[RogueActivity.ProcessQueuedIntents] Intent: " + pIntent.toUri( 0 ) );

			// Dispatch based on action
			String sAction = pIntent.getAction();
	        if( sAction != null && sAction.equals( "com.android.vending.billing.IN_APP_NOTIFY" ) )
	        {
				String sNotifyID = pIntent.getStringExtra( "notification_id" );
				RequestNonce( "android_market", sNotifyID );
	        }
	        else
			{
				// Dispatch based on PaymentMethod
				String strPaymentMethod = pIntent.getStringExtra( "PaymentMethod" );
				if( strPaymentMethod == null )
				{
					Log_d( "[RogueActivity.ProcessQueuedIntents] Mystery intent" );
				}
				else
				{
			        ProcessBuyItemIntent( pIntent );
		        }
	        }
	    }
	}

	public void AnalyticsSetVar( String sVar, int nId, String sValue )
	{
		// nId selects the custom dimension; sVar is only logged.
		Log_d( "[RogueActivity.AnalyticsSetVar] %s(%d)=%s ", sVar, nId, sValue );
		EasyTracker.getTracker().setCustomDimension( nId, sValue );
	}

	public void AnalyticsTrackView( String sViewUrl, boolean bDispatch )
	{
		Log_d( "[RogueActivity.AnalyticsTrackView] %s", sViewUrl );
		EasyTracker.getTracker().sendView( sViewUrl );
		if( bDispatch )
		{
			// Forces an immediate send instead of waiting for the periodic dispatch.
			GAServiceManager.getInstance().dispatch();
		}
	}

	public void AnalyticsTrackSocial( String sService, String sAction, String sTarget )
	{
		Log_d( "[RogueActivity.AnalyticsTrackSocial] %s %s %s", sService, sAction, sTarget );
		EasyTracker.getTracker().sendSocial( sService, sAction, sTarget );
	}

	public void AnalyticsTrackPurchase( String sTransactionId, float fTotal, float fTax, String sProductSku,
										String sProductName, String sProductCategory, float fProductPrice, String sAffiliation )
	{
		// Amounts are converted to micros by multiplying by a million and truncating, so 4.99
		// gives roughly 4990000 (float rounding can shift the last digits). Shipping is zero, and
		// one item with quantity 1 is attached.
		Transaction myTrans = new Transaction.Builder( sTransactionId, (long)( 1000000.0f * fTotal ) ).
								setAffiliation( sAffiliation ).
								setTotalTaxInMicros( (long)( 1000000.0f * fTax ) ).
								setShippingCostInMicros( 0 ).
								build();
		myTrans.addItem(
						new Transaction.Item.Builder( sProductSku, sProductName, (long)( 1000000f * fProductPrice ), 1 ).
								setProductCategory( sProductCategory ).build() );
		EasyTracker.getTracker().sendTransaction( myTrans );
	}

	// Called when the game knows the config
	public void OnConfigLoaded( String sApp, String sConfig, String sBuild, String sPartner )
	{
		// Written into static fields, so the values outlive this activity instance.
		m_sAppNameSlug = sApp;
		m_sConfigName = sConfig;
		m_sBuild = sBuild;
		m_sPartner = sPartner;
	}

	public SharedPreferences getSharedPreferencesForCurrentAmazonUser()
	{
		// Uses the current Amazon user set by setCurrentAmazonUser as the preference file name, so
		// each user has a separate file.
		return( getSharedPreferences( m_sCurrentAmazonUser, Context.MODE_PRIVATE ) );
	}

	String getCurrentAmazonUser()
	{ 
		return m_sCurrentAmazonUser;
	}

	void setCurrentAmazonUser( String currentUser )
	{
		m_sCurrentAmazonUser = currentUser;
	}

	void QueuePaymentEvent( String sRequestId, String sPaymentMethod, String sEvent, String sJson )
	{
		// Stores one event as three keys sharing the request id prefix: id "p9" writes
		// p9_PaymentMethod, p9_Event and p9_Json. A second event with the same id replaces the
		// first. The keys stay until removed, and delivery waits for OnPostRender.
		Log_d( "[RogueActivity.QueuePaymentEvent] RequestId: %s  PaymentMethod: %s  Event: %s  Json: %s", sRequestId, sPaymentMethod, sEvent, sJson );
		SharedPreferences Preferences = getSharedPreferences( "PaymentEvents", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = Preferences.edit();
		editor.putString( String.format( "%s_PaymentMethod", sRequestId ), sPaymentMethod );
		editor.putString( String.format( "%s_Event", sRequestId ), sEvent );
		editor.putString( String.format( "%s_Json", sRequestId ), sJson );
		editor.commit();

		// Defer processing of payment event until OnPostRender
		m_bQueuedPaymentEvents = true;
	}

	void ConfirmPaymentEvent( String sRequestId )
	{
		// Removes every key whose text before the last underscore equals the id. The regex splits
		// only at the last underscore, so "a_b_Event" gives "a_b" and "Event", and ids may contain
		// underscores. Keys without an underscore are skipped.
		Log_d( "[RogueActivity.ConfirmPaymentEvent] RequestId: %s", sRequestId );

		SharedPreferences Preferences = getSharedPreferences( "PaymentEvents", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = Preferences.edit();
		Map< String, ? > prefsMap = Preferences.getAll();
		for( Map.Entry< String, ? > entry : prefsMap.entrySet() )
		{
			String[] saKeyParts = entry.getKey().split( "_(?=[^_]*$)" );
			if( saKeyParts.length == 2 )
			{
				String sEntryRequestId = saKeyParts[ 0 ];

				if( sRequestId.equals( sEntryRequestId ) )
				{
					editor.remove( entry.getKey() );
				}
			}
		}

		editor.commit();
	}

	void ProcessPaymentEvents()
	{
		// Cleared first, so an event queued while these are being handled sets it again for the
		// next OnPostRender.
		m_bQueuedPaymentEvents = false;

		SharedPreferences Preferences = getSharedPreferences( "PaymentEvents", Context.MODE_PRIVATE );
		Map< String, ? > prefsMap = Preferences.getAll();

		Log_d( "[RogueActivity.ProcessPaymentEvents] " );

		// Process Events...
		for( Map.Entry< String, ? > entry : prefsMap.entrySet() )
		{
			String[] saKeyParts = entry.getKey().split( "_(?=[^_]*$)" );
			int nLen = saKeyParts.length;

			Log_d( "\t\t %s=%s   Length: %d", entry.getKey(), entry.getValue(), nLen );

			if( saKeyParts.length == 2 )
			{
				String sRequestId = saKeyParts[ 0 ];
				String sKey = saKeyParts[ 1 ];

				Log_d( "\t\t\t %s %s", sRequestId, sKey );

				// Each stored id is handled once, through its _Event key; the other two keys are
				// read by ProcessPaymentEvent.
				if( sKey.equals( "Event" ) )
				{
					ProcessPaymentEvent( Preferences, sRequestId );
				}
			}
		}
	}

	void ProcessPaymentEvent( SharedPreferences Preferences, String sRequestId )
	{
		Log_d( "[RogueActivity.ProcessPaymentEvent] RequestId: %s", sRequestId );

		String sPaymentMethod = Preferences.getString( String.format( "%s_PaymentMethod", sRequestId ), "" );
		String sEvent = Preferences.getString( String.format( "%s_Event", sRequestId ), "" );
		String sJson = Preferences.getString( String.format( "%s_Json", sRequestId ), "" );

		Log_d( "[RogueActivity.ProcessPaymentEvent] sPaymentMethod: %s, sEvent: %s, sJson: %s", sPaymentMethod, sEvent, sJson );

		// Sends the stored event to native. Any event other than PaymentReceived is deleted at
		// once. PaymentReceived stays stored and is sent again on every later pass until
		// ConfirmPurchases confirms its id.
		PaymentEvent( sPaymentMethod, sEvent, sJson );

		if( !sEvent.equals( "PaymentReceived" ) )
		{
			// Remove the payment event
			ConfirmPaymentEvent( sRequestId );
		}
	}

	void OnGameTreeReady()
	{
        // Sets up GCM, handles the current launch intent, and, when the Ouya store is on, creates
        // a purchase object with a null offer name.
        InitGCM();
        ProcessLaunchIntent( null );

        if( m_bEnableOuyaInAppStore )
        {
            m_pOuyaPurchase = new RogueOuyaPurchase( this, null );
        }
	}

	void ProcessLaunchIntent( Intent newIntent )
	{
		// Compared by identity: passing the intent already set is ignored, while null processes
		// whatever intent is current. A sending_id extra is reported as "Tapped", and an
		// action_uri extra is opened with ViewURI.
		if( newIntent != getIntent() )
		{
			if( newIntent != null )
			{
				// New intent
				setIntent( newIntent );
			}

			Intent intent = getIntent();
			if( intent != null && intent.getExtras() != null )
			{
				String sSendingId = intent.getExtras().getString( "sending_id" );
				if( sSendingId != null )
				{
					OnNotificationEvent( "Tapped", sSendingId );
				}

				String sActionURI = intent.getExtras().getString( "action_uri" );
				if( sActionURI != null )
				{
					ViewURI( sActionURI );
				}
			}
		}
		else
		{
			Log_d( "[RogueActivity.ProcessLaunchIntent] Ignoring Dupe intent" );
		}
	}

	void InitGCM()
	{
		try
		{
			// These calls throw when the device or manifest cannot use GCM, and the method stops
			// there.
			GCMRegistrar.checkDevice( this );
			GCMRegistrar.checkManifest( this );
		}
		catch( UnsupportedOperationException e )
		{
			Log_e( e, "[RogueActivity.InitGCM] GCM not supported. UnsupportedOperationException" );
			return;
		}
		catch( IllegalStateException e )
		{
			Log_e( e, "[RogueActivity.InitGCM] GCM not supported. IllegalStateException" );
			return;
		}

		String sRegId = GCMRegistrar.getRegistrationId( this );
		// An empty id means no registration is stored, so registration is started. Its result is
		// not handled in this method.
		if( sRegId.equals( "" ) )
		{
			try
			{
				GCMRegistrar.register( this, "YOUR_GCM_SENDER_ID" );
			}
			catch( SecurityException e )
			{
				Log_e( e, "[RogueActivity.InitGCM] GCM not supported. SecurityException" );
			}
		}
		else
		{
			// Registration Id already registered
			OnGCMEvent( "SetRegistrationId", sRegId );
		}
	}

	private final BroadcastReceiver mGCMSendEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Expects an extras bundle holding "event" and "data" strings, and passes them on
			// unchanged.
			String sEvent = intent.getExtras().getString( "event" );
			String sData = intent.getExtras().getString( "data" );

			Log_d( "GCM mHandleMessageReceiver: Event:  %s   Data: %s", sEvent, sData );
			OnGCMEvent( sEvent, sData );
		}
	};

	static boolean IsInForeground()
	{
		// Static; set true in onResume and false in onPause.
		return m_bIsInForeground;
	}


	//== Samsung In-App Purchase && Authentication
	public static boolean isValidIAPPackage(Context _context)
	{
		// True only when the IAP package is installed and its first signature's hashCode equals
		// IAP_SIGNATURE_HASHCODE. Any exception, including a missing package, gives false.
		boolean result = true;

		Signature[] sigs;
		try {
			sigs = _context.getPackageManager()
					.getPackageInfo("com.sec.android.iap", PackageManager.GET_SIGNATURES).signatures;

			if (sigs[0].hashCode()!= IAP_SIGNATURE_HASHCODE) {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	public void SamsungIapPurchase(String strCatalogItemOfferName, String strUserID, String strCatalogEdition, String strExtraData)
    {
		// Expects strExtraData as "itemId,groupId"; "item7,group2" gives ITEM_ID item7 and
		// ITEM_GROUP_ID group2. Fewer than two fields throws ArrayIndexOutOfBoundsException.
		String[] slExtraDataList = strExtraData.split( "," );
		//The first element of the slExtraData
		String sItemId = slExtraDataList[0];
		//The second element of the slExtraData
		String sItemGroupId = slExtraDataList[1];

		Bundle bundle = new Bundle();
		bundle.putString("THIRD_PARTY_NAME", getPackageName());
		bundle.putString("ITEM_GROUP_ID", sItemGroupId);
		bundle.putString("ITEM_ID", sItemId);

		// Intent Initialization
		ComponentName SamsungIapName = new ComponentName("com.sec.android.iap",
				"com.sec.android.iap.activity.PaymentMethodListActivity");

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(SamsungIapName);
		intent.putExtras(bundle);

		Log_d("[SamsungIapPurchase] IntentTypes.SAMSUNG_PURCHASE (sItemGroupId=" + sItemGroupId + ", sItemId=" + sItemId + ")");
		// The result returns as SAMSUNG_PURCHASE in onActivityResult.
		startActivityForResult(intent, IntentTypes.SAMSUNG_PURCHASE);

	}
	
	public void SamsungIapPurchaseReturn(Intent data)
	{
		Bundle extras = data.getExtras();
		String THIRD_PARTY_NAME = extras.getString("THIRD_PARTY_NAME");
		int statusCode = extras.getInt("STATUS_CODE");
		String statusString = extras.getString("ERROR_STRING");
		String ITEMID = extras.getString("ITEM_ID");
		String purchaseData = extras.getString("RESULT_OBJECT");

		String paymentId = "";
		String purchaseId = "";

		try
		{
		    // Every field read here must exist, or the parse fails and PaymentError is sent.
		    JSONObject jObject = new JSONObject(purchaseData);
		    paymentId = jObject.getString("mPaymentId");
		    String itemDesc = jObject.getString("mItemDesc");
		    String price_string = jObject.getString("mItemPrice");
		    String currency_unit = jObject.getString("mCurrencyUnit");
		    String image_url = jObject.getString("mItemImageUrl");
		    String item_name = jObject.getString("mItemName");
		    String purchase_date = jObject.getString("mPurchaseDate");
		    Long purchase_date_long = Long.parseLong(jObject.getString("mPurchaseDate"));
		    purchaseId = jObject.getString("mPurchaseId");

		    String reserved1 = jObject.getString("mReserved1");
		    String seller_id = jObject.getString("mReserved2");
		    String download_url = jObject.getString("mItemDownloadUrl");
		    String skuId = jObject.getString("mItemId");
		    String price_string2 = jObject.getString("mItemPriceString");
		    String serverURL = jObject.getString("mVerifyUrl");
		    // mVerifyUrl "u?x=1" with purchase id "p" gives "u?x=1&purchaseID=p".
		    String verifyUrl = serverURL + "&purchaseID=" + purchaseId;

		    JSONObject j = new JSONObject();
			j.put("purchaseId", purchaseId);
			j.put("serverUrl", verifyUrl);
			j.put("paymentId", paymentId);

			String sJson = j.toString(4);

			// Keyed by payment id, so a later ConfirmPurchases whose request_id holds that payment
			// id removes it.
			QueuePaymentEvent( paymentId,"samsung_iap", "PaymentReceived", sJson );
		}catch (JSONException e)
		{
			PaymentEvent( "samsung_iap", "PaymentError", "" );
			e.printStackTrace();
		}
	}

	/**
	 * Implemented in native code. Every event and payment result above leaves Java through these
	 * methods.
	 */
	public native void PaymentEvent( String sPaymentMethod, String sEvent, String sJson );
	public native void RequestNonce( String sPaymentMethod, String sNotifyID );
	public native void OnNotificationEvent( String sEvent, String sSendingId );
	public native void OnGCMEvent( String sEvent, String sData );
	public native void OnGameServiceUserChanged( String sUser );
	public native void OnTouchScroll( float fDistanceX, float fDistanceY );
	public native void KeepApi();
	public native void OtherEvent( String sEvent );
	public static native void RenderAudio( short[] buffer );
	public native void AdEvent( String sEvent );
	public native void OnAwardAchievementFailure( String sInternalName );
	public native void OnAwardAchievementSuccess( String sInternalName );
	public native void OnAuthServiceConnectEvent( boolean bSuccess, String sMessage, String sService, String sToken );
	public native void OnAuthServiceSendRequestEvent(boolean bSuccess, String sRequest, String sService, String sTo );
	public native void OnAuthServiceShareEvent(boolean bSuccess, String sPostId, String sService, String sType, String sTarget );
	public native boolean ourmultitouchEvent( int nAction, int nActionIndex, int nInputs, float[] fCoords, int nStride, long nEventTime );

	@Override
	public native void cleanup();

	@Override
	public native boolean init();

	@Override
	public native boolean inputEvent( int nAction, float fX, float fY, MotionEvent event );

	@Override
	public native boolean keyEvent( int nAction, int nKeyCode, KeyEvent event );

	@Override
	public native boolean render( float fDrawTime, int nWidth, int nHeight, boolean bVisible );

	private class FacebookSessionStatusCallback
			implements Session.StatusCallback
	{
		@Override
		public void call( Session session, SessionState state, Exception exception )
		{
			// An opened session reports success with its access token. CLOSED_LOGIN_FAILED reports
			// failure with the exception message, or "Login failed." when there is none. Every
			// other state is only logged.
			if( session.isOpened() )
			{
				String sToken = session.getAccessToken();
				RogueActivity.Log_d( String.format( "[RogueActivity.FacebookSessionStatusCallback] Session opened  Expires: %s\n", session.getExpirationDate().toString() ) );
				OnAuthServiceConnectEvent( true, "", "facebook", sToken );
			}
			else if( state == SessionState.CLOSED_LOGIN_FAILED )
			{
				String sError = "Login failed.";
				if( exception != null && exception.getMessage() != null )
				{
					sError = exception.getMessage();
				}
				RogueActivity.Log_d( String.format( "[RogueActivity.FacebookSessionStatusCallback] CLOSED_LOGIN_FAILED Error: %s\n", sError ) );
				OnAuthServiceConnectEvent( false, sError, "facebook", "" );
			}
			else
			{
				String sError = "";
				if( exception != null && exception.getMessage() != null )
				{
					sError = exception.getMessage();
				}
				if( sError != null )
				{
					RogueActivity.Log_d( String.format( "[RogueActivity.FacebookSessionStatusCallback] state: %s Error: %s\n", state.name(), sError ) );
				}
				else
				{
					RogueActivity.Log_d( String.format( "[RogueActivity.FacebookSessionStatusCallback] state: %s\n", state.name() ) );
				}
			}
		}
	}

	private class GooglePurchaseObserver
			extends PurchaseObserver
	{
		/**
		 * Passes this activity and the main-thread handler to the base observer.
		 */
		public GooglePurchaseObserver( Handler handler )
		{
			super( RogueActivity.this, handler );
		}

		@Override
		public void onBillingSupported( boolean supported )
		{
			RogueActivity.Log_d( "[GooglePurchaseObserver] supported: " + supported );
		}

		@Override
		public void onPurchaseStateChange( PurchaseState purchaseState, String itemId,
										   int quantity, long purchaseTime, String developerPayload )
		{
			RogueActivity.Log_d( "[GooglePurchaseObserver] onPurchaseStateChange() itemId: " + itemId + " " + purchaseState );
		}

		@Override
		public void onPurchaseStateChangeRawData( String sSignedData, String sSignature )
		{
			// Sends the signed data and signature to native inside a PaymentReceived JSON. If
			// building the JSON fails, PaymentError is sent instead.
			try
			{
				JSONObject j = new JSONObject();
				j.put( "signed_data", sSignedData );
				j.put( "signature", sSignature );

				String sJson = j.toString( 4 );
				PaymentEvent( "android_market", "PaymentReceived", sJson );
			}
			catch( JSONException e )
			{
				RogueActivity.Log_e( e, "[GooglePurchaseObserver] Exception generating JSONObject for in app billing" );
				PaymentEvent( "android_market", "PaymentError", "" );
			}
		}

		@Override
		public void onRequestPurchaseResponse( RequestPurchase request, ResponseCode responseCode )
		{
			RogueActivity.Log_d( "[GooglePurchaseObserver] " + request.mProductId + ": " + responseCode );
			// RESULT_OK only logs. User cancel becomes PaymentCancelled, and every other code
			// becomes PaymentError.
			if( responseCode == ResponseCode.RESULT_OK )
			{
				RogueActivity.Log_d( "[GooglePurchaseObserver] purchase was successfully sent to server" );
			}
			else if( responseCode == ResponseCode.RESULT_USER_CANCELED )
			{
				RogueActivity.Log_d( "[GooglePurchaseObserver] user canceled purchase" );
				PaymentEvent( "android_market", "PaymentCancelled", "" );
			}
			else
			{
				RogueActivity.Log_d( "[GooglePurchaseObserver] purchase failed" );
				PaymentEvent( "android_market", "PaymentError", "" );
			}
		}

		@Override
		public void OnRemoteException( RequestPurchase request )
		{
			PaymentEvent( "android_market", "PaymentError", "" );
		}
	}

	/**
	 * -1 means nothing pending, 1 means show and 0 means hide; OnPostRender consumes it and resets
	 * it.
	 */
	public int m_nShowSoftInput = -1;
	public boolean m_bIgnoreEditTextChanges = false;
	public boolean m_bIgnoreSelectionChanges = false;
	public String m_sDataDir = "";
	public String m_sFilesDir = "";
	public String m_sExternalFilesDir = "";
	public String m_sPrivateExternalFilesDir = "";
	public String m_sAndroidID = "";
	public String m_sAndroidMacAddress = "";
	public String m_sAndroidBluetoothAddress = "";
	public String m_sAndroidOS = "";
	public String m_sAndroidModel = "";
	/**
	 * Set by the constructor to the newest instance.
	 */
	public static RogueActivity activity = null;
	private BillingService mBillingService = null;
	private Handler mHandler = null;
	private GooglePurchaseObserver mGooglePurchaseObserver = null;

	public boolean m_bHasGoogleInAppBilling = false;
	public boolean m_bHasAmazonInAppBilling = false;
	public boolean m_bHasSamsungInAppBilling = false;

	public static final int RPR_ANDROID_SCREEN_DENSITY_LOW = 0;
	public static final int RPR_ANDROID_SCREEN_DENSITY_MEDIUM = 1;
	public static final int RPR_ANDROID_SCREEN_DENSITY_HIGH = 2;

	/**
	 * Stays medium until GetSystemInfo maps a low, medium or high density.
	 */
	public int m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_MEDIUM;
	public float m_fAndroidScreenDensityScale = 1;
	public float m_fAndroidDisplayXDPI = 150;
	public float m_fAndroidDisplayYDPI = 150;
	public int m_nAndroidDisplayWidth = 0;
	public int m_nAndroidDisplayHeight = 0;
	public boolean m_bAndroidDisplayLandscape = false;
	public boolean m_bAndroidIsTablet = false;

	/**
	 * Marker meaning keep the current value or use the default in the ad placement calls.
	 */
	public static final int EXTERNALAD_DEFAULT = Integer.MIN_VALUE;

	/**
	 * Static so it survives activity recreation; read by onResume and OnDeviceCreated.
	 */
	private static boolean s_bSplashDeleted = false;
	public OurEditTextBox m_EditTextBox;
	private String m_sCurrentAmazonUser;

    public ServiceConnection m_SamsungServiceConn = null;
    public IAPConnector m_SamsungIAPConnector = null;
    public RogueOuyaPurchase m_pOuyaPurchase = null;
	/**
	 * Written by InGameCashPurchase and read in onServiceConnected after the account step.
	 */
	public String m_strLastCatalogItemOfferName = "";
	public String m_strLastUserID = "";
	public String m_strLastCatalogEdition = "";
	public String m_strLastExtraData = "";

	/**
	 * Set by onResume and QueuePaymentEvent, cleared by ProcessPaymentEvents.
	 */
	private boolean m_bQueuedPaymentEvents = false;
	/**
	 * Set by onNewIntent, then handled and cleared in OnPostRender.
	 */
	Intent m_NewIntent = null;
	private static boolean m_bIsInForeground = false;

	/**
	 * The applied fullscreen state; m_bNextFullScreen holds the requested one until
	 * UpdateFullScreen copies it.
	 */
	private boolean m_bFullScreen = false;
	private boolean m_bNextFullScreen = false;

	private GestureDetector m_pGestureScanner = null;
	private View m_pAdView = null;
	/**
	 * The last issued ad id. It starts at 0, so the first created ad gets 1, and a return of 0
	 * means failure.
	 */
	private int m_nAdViewID = 0;

	/**
	 * State of the dialog currently shown, cleared by its completion listener.
	 */
	private WebDialog m_FacebookDialog = null;
	private String m_sDialogAction = null;
	private Bundle m_DialogParams = null;
	private Session.StatusCallback FacebookStatusCallback = new FacebookSessionStatusCallback();
}
