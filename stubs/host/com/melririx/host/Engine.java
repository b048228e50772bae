// Stand-in for the game's native engine, which is not here and is not rebuilt: a Robolectric shadow
// of RogueActivity that receives the calls to its native methods, logs each one under the tag
// "Engine" as Name(arg1, arg2, ...), arrays by their values, and returns plain values (true from
// init and render).
package com.melririx.host;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.melririx.rogue.RogueActivity;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements( RogueActivity.class )
public class Engine extends ShadowActivity
{
	public static final String TAG = "Engine";

	private static void call( String sName, Object... args )
	{
		StringBuilder sb = new StringBuilder( sName ).append( '(' );
		for( int i = 0; i < args.length; i++ )
		{
			sb.append( i == 0 ? "" : ", " ).append( String.valueOf( args[ i ] ) );
		}
		Log.i( TAG, sb.append( ')' ).toString() );
	}

	@Implementation
	public void PaymentEvent( String sPaymentMethod, String sEvent, String sJson )
	{
		call( "PaymentEvent", sPaymentMethod, sEvent, sJson );
	}

	@Implementation
	public void RequestNonce( String sPaymentMethod, String sNotifyID )
	{
		call( "RequestNonce", sPaymentMethod, sNotifyID );
	}

	@Implementation
	public void OnNotificationEvent( String sEvent, String sSendingId )
	{
		call( "OnNotificationEvent", sEvent, sSendingId );
	}

	@Implementation
	public void OnGCMEvent( String sEvent, String sData )
	{
		call( "OnGCMEvent", sEvent, sData );
	}

	@Implementation
	public void OnGameServiceUserChanged( String sUser )
	{
		call( "OnGameServiceUserChanged", sUser );
	}

	@Implementation
	public void OnTouchScroll( float fDistanceX, float fDistanceY )
	{
		call( "OnTouchScroll", fDistanceX, fDistanceY );
	}

	@Implementation
	public void KeepApi()
	{
		call( "KeepApi" );
	}

	@Implementation
	public void OtherEvent( String sEvent )
	{
		call( "OtherEvent", sEvent );
	}

	@Implementation
	public static void RenderAudio( short[] buffer )
	{
		call( "RenderAudio", Arrays.toString( buffer ) );
	}

	@Implementation
	public void AdEvent( String sEvent )
	{
		call( "AdEvent", sEvent );
	}

	@Implementation
	public void OnAwardAchievementFailure( String sInternalName )
	{
		call( "OnAwardAchievementFailure", sInternalName );
	}

	@Implementation
	public void OnAwardAchievementSuccess( String sInternalName )
	{
		call( "OnAwardAchievementSuccess", sInternalName );
	}

	@Implementation
	public void OnAuthServiceConnectEvent( boolean bSuccess, String sMessage, String sService, String sToken )
	{
		call( "OnAuthServiceConnectEvent", bSuccess, sMessage, sService, sToken );
	}

	@Implementation
	public void OnAuthServiceSendRequestEvent( boolean bSuccess, String sRequest, String sService, String sTo )
	{
		call( "OnAuthServiceSendRequestEvent", bSuccess, sRequest, sService, sTo );
	}

	@Implementation
	public void OnAuthServiceShareEvent( boolean bSuccess, String sPostId, String sService, String sType, String sTarget )
	{
		call( "OnAuthServiceShareEvent", bSuccess, sPostId, sService, sType, sTarget );
	}

	@Implementation
	public boolean ourmultitouchEvent( int nAction, int nActionIndex, int nInputs, float[] fCoords, int nStride, long nEventTime )
	{
		call( "ourmultitouchEvent", nAction, nActionIndex, nInputs, Arrays.toString( fCoords ), nStride, nEventTime );
		return false;
	}

	@Implementation
	public void cleanup()
	{
		call( "cleanup" );
	}

	@Implementation
	public boolean init()
	{
		call( "init" );
		return true;
	}

	@Implementation
	public boolean inputEvent( int nAction, float fX, float fY, MotionEvent event )
	{
		call( "inputEvent", nAction, fX, fY, event );
		return false;
	}

	@Implementation
	public boolean keyEvent( int nAction, int nKeyCode, KeyEvent event )
	{
		call( "keyEvent", nAction, nKeyCode, event );
		return false;
	}

	@Implementation
	public boolean render( float fDrawTime, int nWidth, int nHeight, boolean bVisible )
	{
		call( "render", fDrawTime, nWidth, nHeight, bVisible );
		return true;
	}
}
