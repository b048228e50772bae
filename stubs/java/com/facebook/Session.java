// Stand-in for the Facebook SDK 3.x (com.facebook), a sign-in service that is not rebuilt here (the
// served 3.x AARs lack the public Settings.publishInstallAsync(Context, String) that the game calls):
// only the members the game calls.
// Opening for read starts the sign-in screen (action com.facebook.LOGIN) for a result; the host
// plays that screen and answers with an "access_token" (and "expires_in" seconds) or a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session
{
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";

	private static Session s_ActiveSession;

	private SessionState m_State = SessionState.CREATED;
	private String m_sToken;
	private Date m_ExpirationDate = new Date( 0 );
	private final List< StatusCallback > m_Callbacks = new ArrayList< StatusCallback >();

	public interface StatusCallback
	{
		void call( Session session, SessionState state, Exception exception );
	}

	public static class OpenRequest
	{
		private final Activity m_Activity;
		private StatusCallback m_Callback;
		private List< String > m_Permissions = new ArrayList< String >();

		public OpenRequest( Activity activity )
		{
			m_Activity = activity;
		}

		public OpenRequest setCallback( StatusCallback callback )
		{
			m_Callback = callback;
			return this;
		}

		public OpenRequest setPermissions( List< String > permissions )
		{
			m_Permissions = permissions;
			return this;
		}
	}

	public Session( Context context )
	{
	}

	public static Session getActiveSession()
	{
		return s_ActiveSession;
	}

	public static void setActiveSession( Session session )
	{
		s_ActiveSession = session;
	}

	public static Session openActiveSession( Activity activity, boolean bAllowLoginUI, StatusCallback callback )
	{
		Session session = new Session( activity );
		setActiveSession( session );
		session.addCallback( callback );
		// With bAllowLoginUI false this stub never opens the session, whereas the SDK can open it
		// from a cached token without the sign-in screen.
		if( bAllowLoginUI )
		{
			session.openForRead( new OpenRequest( activity ).setCallback( callback ) );
		}
		return session;
	}

	public static void saveSession( Session session, Bundle bundle )
	{
		bundle.putString( "com.facebook.Session.state", session.m_State.name() );
		bundle.putString( "com.facebook.Session.token", session.m_sToken );
		bundle.putLong( "com.facebook.Session.expires", session.m_ExpirationDate.getTime() );
	}

	public boolean isOpened()
	{
		return m_State == SessionState.OPENED;
	}

	public boolean isClosed()
	{
		return m_State == SessionState.CLOSED || m_State == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken()
	{
		return m_sToken;
	}

	public Date getExpirationDate()
	{
		return m_ExpirationDate;
	}

	public void addCallback( StatusCallback callback )
	{
		if( callback != null && !m_Callbacks.contains( callback ) )
		{
			m_Callbacks.add( callback );
		}
	}

	public void removeCallback( StatusCallback callback )
	{
		m_Callbacks.remove( callback );
	}

	public void openForRead( OpenRequest request )
	{
		addCallback( request.m_Callback );
		setState( SessionState.OPENING );
		Intent intent = new Intent( LOGIN_ACTION );
		intent.putStringArrayListExtra( "permissions", new ArrayList< String >( request.m_Permissions ) );
		request.m_Activity.startActivityForResult( intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE );
	}

	public boolean onActivityResult( Activity activity, int nRequestCode, int nResultCode, Intent data )
	{
		if( nRequestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || m_State != SessionState.OPENING )
		{
			return false;
		}
		String sToken = data == null ? null : data.getStringExtra( "access_token" );
		if( nResultCode == Activity.RESULT_OK && sToken != null )
		{
			m_sToken = sToken;
			m_ExpirationDate = new Date( System.currentTimeMillis() + 1000L * data.getLongExtra( "expires_in", 3600 ) );
			setState( SessionState.OPENED );
		}
		else
		{
			// Both a cancel and a failure end here with a null exception passed to the callbacks,
			// whereas the SDK passes an exception, such as FacebookOperationCanceledException for
			// a cancel.
			setState( SessionState.CLOSED_LOGIN_FAILED );
		}
		return true;
	}

	public void closeAndClearTokenInformation()
	{
		m_sToken = null;
		m_ExpirationDate = new Date( 0 );
		setState( SessionState.CLOSED );
	}

	private void setState( SessionState state )
	{
		m_State = state;
		for( StatusCallback callback : new ArrayList< StatusCallback >( m_Callbacks ) )
		{
			callback.call( this, state, null );
		}
	}
}
