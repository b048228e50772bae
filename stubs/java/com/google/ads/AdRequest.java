// Stand-in for the AdMob SDK (com.google.ads), an ad service that is not served here: only the
// members the game calls. No ad server is reached; a request is answered from its own values.
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest
{
	public enum Gender { MALE, FEMALE }
	public enum ErrorCode { INVALID_REQUEST, NETWORK_ERROR }

	String m_sBirthday;
	Gender m_Gender;
	final Set< String > m_Keywords = new LinkedHashSet< String >();

	public void setBirthday( String sBirthday )
	{
		m_sBirthday = sBirthday;
	}

	public void setGender( Gender gender )
	{
		m_Gender = gender;
	}

	public void addKeyword( String sKeyword )
	{
		m_Keywords.add( sKeyword );
	}

	@Override
	public String toString()
	{
		return "birthday=" + m_sBirthday + " gender=" + m_Gender + " keywords=" + m_Keywords;
	}
}
