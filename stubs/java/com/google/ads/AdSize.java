// Stand-in for the AdMob SDK (com.google.ads), an ad service that is not served here: only the
// members the game calls. No ad server is reached; a request is answered from its own values.
// Sizes are in dp.
package com.google.ads;

public class AdSize
{
	public static final AdSize BANNER = new AdSize( 320, 50 );
	public static final AdSize IAB_BANNER = new AdSize( 468, 60 );
	public static final AdSize IAB_MRECT = new AdSize( 300, 250 );
	public static final AdSize IAB_LEADERBOARD = new AdSize( 728, 90 );

	private final int m_nWidth;
	private final int m_nHeight;

	public AdSize( int nWidth, int nHeight )
	{
		m_nWidth = nWidth;
		m_nHeight = nHeight;
	}

	public int getWidth()
	{
		return m_nWidth;
	}

	public int getHeight()
	{
		return m_nHeight;
	}
}
