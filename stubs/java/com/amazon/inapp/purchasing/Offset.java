// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), a billing host that
// is not served here: only the members the game calls.
// An offset is the position in the user's list of receipts.
package com.amazon.inapp.purchasing;

public final class Offset
{
	public static final Offset BEGINNING = new Offset( 0 );

	final int m_nPosition;

	Offset( int nPosition )
	{
		m_nPosition = nPosition;
	}

	public static Offset fromString( String sOffset )
	{
		return "BEGINNING".equals( sOffset ) ? BEGINNING : new Offset( Integer.parseInt( sOffset ) );
	}

	@Override
	public String toString()
	{
		return m_nPosition == 0 ? "BEGINNING" : Integer.toString( m_nPosition );
	}
}
