// Stand-in for the Facebook SDK 3.x (com.facebook), a sign-in service that is not rebuilt here (the
// served 3.x AARs lack the public Settings.publishInstallAsync(Context, String) that the game calls):
// only the members the game calls.
// The dialog shows the dialog page in a WebView; the page ends by loading fbconnect://success?...
// (its values, or error=...) or fbconnect://cancel, and the listener gets that result once.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog
{
	public static final String REDIRECT_URI = "fbconnect://success";

	public interface OnCompleteListener
	{
		void onComplete( Bundle values, FacebookException error );
	}

	private OnCompleteListener m_Listener;

	WebDialog( Context context, Session session, String sAction, Bundle params )
	{
		super( context );
		Uri.Builder uri = Uri.parse( "https://m.facebook.com/dialog/" + sAction ).buildUpon();
		for( String sKey : params.keySet() )
		{
			uri.appendQueryParameter( sKey, params.getString( sKey ) );
		}
		uri.appendQueryParameter( "access_token", session.getAccessToken() );
		uri.appendQueryParameter( "redirect_uri", REDIRECT_URI );

		WebView webView = new WebView( context );
		webView.setWebViewClient( new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String sUrl )
			{
				if( !sUrl.startsWith( "fbconnect://" ) )
				{
					return false;
				}
				Uri result = Uri.parse( sUrl );
				Bundle values = new Bundle();
				for( String sKey : result.getQueryParameterNames() )
				{
					values.putString( sKey, result.getQueryParameter( sKey ) );
				}
				if( sUrl.startsWith( REDIRECT_URI ) && !values.containsKey( "error" ) )
				{
					complete( values, null );
				}
				else
				{
					complete( null, sUrl.startsWith( REDIRECT_URI ) ? new FacebookException( values.getString( "error" ) ) : new FacebookOperationCanceledException( "cancelled" ) );
				}
				dismiss();
				return true;
			}
		} );
		webView.loadUrl( uri.build().toString() );
		setContentView( webView );
		setOnCancelListener( new DialogInterface.OnCancelListener()
		{
			public void onCancel( DialogInterface dialog )
			{
				complete( null, new FacebookOperationCanceledException( "cancelled" ) );
			}
		} );
	}

	private void complete( Bundle values, FacebookException error )
	{
		OnCompleteListener listener = m_Listener;
		m_Listener = null;
		if( listener != null )
		{
			listener.onComplete( values, error );
		}
	}

	public static class Builder
	{
		private final WebDialog m_Dialog;

		public Builder( Context context, Session session, String sAction, Bundle params )
		{
			m_Dialog = new WebDialog( context, session, sAction, params );
		}

		public Builder setOnCompleteListener( OnCompleteListener listener )
		{
			m_Dialog.m_Listener = listener;
			return this;
		}

		public WebDialog build()
		{
			return m_Dialog;
		}
	}
}
