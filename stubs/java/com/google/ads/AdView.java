// Stand-in for the AdMob SDK (com.google.ads), an ad service that is not served here: only the
// members the game calls. No ad server is reached; a request is answered from its own values.
// The view shows a plain placeholder: a grey box with the word "Ad".
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;

public class AdView extends View implements Ad
{
	private final AdSize m_Size;
	private final String m_sAdUnitId;
	private AdListener m_Listener;
	private final Paint m_Paint = new Paint();

	public AdView( Activity activity, AdSize size, String sAdUnitId )
	{
		super( activity );
		m_Size = size;
		m_sAdUnitId = sAdUnitId;
		setBackgroundColor( Color.rgb( 0x9e, 0x9e, 0x9e ) );
		m_Paint.setColor( Color.BLACK );
		m_Paint.setTextSize( 24 );
	}

	public void setAdListener( AdListener listener )
	{
		m_Listener = listener;
	}

	public void loadAd( final AdRequest request )
	{
		post( new Runnable()
		{
			public void run()
			{
				NetworkInfo info = ( (ConnectivityManager)getContext().getSystemService( Context.CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo();
				AdRequest.ErrorCode error = null;
				if( m_sAdUnitId == null || m_sAdUnitId.length() == 0 )
				{
					error = AdRequest.ErrorCode.INVALID_REQUEST;
				}
				else if( info == null || !info.isConnected() )
				{
					error = AdRequest.ErrorCode.NETWORK_ERROR;
				}
				Log.i( "AdView", "loadAd " + m_Size.getWidth() + "x" + m_Size.getHeight() + " " + request + " -> " + ( error == null ? "received" : error ) );
				if( m_Listener == null )
				{
					return;
				}
				if( error == null )
				{
					m_Listener.onReceiveAd( AdView.this );
				}
				else
				{
					m_Listener.onFailedToReceiveAd( AdView.this, error );
				}
			}
		} );
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );
		canvas.drawText( "Ad", 8, getHeight() / 2 + 8, m_Paint );
	}
}
