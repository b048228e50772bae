/*
 * Sets RogueActivity's static settings for this game's package, then loads the native rogue
 * library.
 */
package com.melririx.videopoker_ouya_free;

import com.melririx.rogue.RogueActivity;

public class VideoPokerActivity extends RogueActivity
{
	static
	{
		m_sPackageName = "com.melririx.videopoker_ouya_free";
		m_nFacebookAppID = R.string.facebook_app_id;
		m_bEnableOuyaInAppStore = true;
		System.loadLibrary( "rogue" );
	}
}
