// Stand-in for NVIDIA's GL activity framework (com.nvidia.devtech.NvGLES2Activity), a renderer that
// is not rebuilt here: there is no EGL, so eglContext and m_sGL_RENDERER stay null and m_bTegra
// false. It shows the game screen (layout "main"), hands the engine init() and cleanup(), drives
// frames from the main looper while resumed, and passes touches and keys on to the engine.
package com.nvidia.devtech;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Inflates layout "main", keeps weak references to it and its last SurfaceView child, calls init()
 * on create and cleanup() on destroy, and while resumed renders a frame every 33 ms on the main
 * looper with the elapsed seconds.
 */
public abstract class NvGLES2Activity extends Activity
{
	protected EGLContext eglContext = null;
	protected String m_sGL_RENDERER = null;
	protected boolean m_bTegra = false;
	protected boolean wantsMultitouch = false;
	protected Handler handler;
	protected WeakReference< SurfaceView > m_SurfaceViewRef = new WeakReference< SurfaceView >( null );
	protected WeakReference< AbsoluteLayout > m_AbsLayoutViewRef = new WeakReference< AbsoluteLayout >( null );

	private boolean m_bRunning = false;
	private long m_nLastFrame;
	private final Runnable m_Frame = new Runnable()
	{
		public void run()
		{
			if( !m_bRunning )
			{
				return;
			}
			long nNow = SystemClock.uptimeMillis();
			SurfaceView pSurfaceView = m_SurfaceViewRef.get();
			render( ( nNow - m_nLastFrame ) / 1000.0f, pSurfaceView.getWidth(), pSurfaceView.getHeight(), true );
			m_nLastFrame = nNow;
			OnPostRender();
			handler.postDelayed( this, 33 );
		}
	};

	public abstract boolean init();
	public abstract void cleanup();
	public abstract boolean render( float fDrawTime, int nWidth, int nHeight, boolean bVisible );
	public abstract boolean inputEvent( int nAction, float fX, float fY, MotionEvent event );
	public abstract boolean keyEvent( int nAction, int nKeyCode, KeyEvent event );

	public boolean multitouchEvent( int nAction, int nActionIndex, int nInputs, float[] fCoords, int nStride, MotionEvent motionEvent )
	{
		return false;
	}

	public void OnDeviceCreated() {}
	public void OnDeviceLost() {}
	public void OnPostRender() {}

	protected boolean systemInit()
	{
		return true;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		handler = new Handler();
		AbsoluteLayout pLayout = (AbsoluteLayout)getLayoutInflater().inflate( getResources().getIdentifier( "main", "layout", getPackageName() ), null );
		setContentView( pLayout );
		m_AbsLayoutViewRef = new WeakReference< AbsoluteLayout >( pLayout );
		for( int i = 0; i < pLayout.getChildCount(); i++ )
		{
			if( pLayout.getChildAt( i ) instanceof SurfaceView )
			{
				m_SurfaceViewRef = new WeakReference< SurfaceView >( (SurfaceView)pLayout.getChildAt( i ) );
			}
		}
		systemInit();
		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_bRunning = true;
		m_nLastFrame = SystemClock.uptimeMillis();
		OnDeviceCreated();
		handler.post( m_Frame );
	}

	@Override
	protected void onPause()
	{
		m_bRunning = false;
		handler.removeCallbacks( m_Frame );
		OnDeviceLost();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		cleanup();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		if( !wantsMultitouch )
		{
			return inputEvent( event.getAction(), event.getX(), event.getY(), event );
		}
		int nInputs = event.getPointerCount();
		float[] fCoords = new float[ nInputs * 2 ];
		for( int i = 0; i < nInputs; i++ )
		{
			fCoords[ i * 2 ] = event.getX( i );
			fCoords[ i * 2 + 1 ] = event.getY( i );
		}
		return multitouchEvent( event.getActionMasked(), event.getActionIndex(), nInputs, fCoords, 2, event );
	}

	@Override
	public boolean onKeyDown( int nKeyCode, KeyEvent event )
	{
		return keyEvent( event.getAction(), nKeyCode, event ) || super.onKeyDown( nKeyCode, event );
	}

	@Override
	public boolean onKeyUp( int nKeyCode, KeyEvent event )
	{
		return keyEvent( event.getAction(), nKeyCode, event ) || super.onKeyUp( nKeyCode, event );
	}
}
