/*
 * Static entry points for game-service features: setup, game purchase, achievements, dashboard and
 * leaderboard scores. Every method body is empty, so calling any of them has no effect.
 */
package com.melririx.rogue;

import android.app.Activity;

public class GameServicePlugin {
	
	public static void OnActivityCreated( Activity pActivity ) { }
	
	public static void SetupGameService( Activity pActivity, String sPackageName, String sGameServiceInfo ) { }

	public static void PurchaseGame( Activity pActivity, String sMethod, String sName, String sDescription, float fPrice ) { }
	
	public static void AwardAchievement( Activity pActivity, String sInternalName, String sDisplayName, String sPartnerId ) {}
	
	public static void OpenGameServiceDashboard(  String sPage, String sExtra ) {}
	
	public static void PostScoreToGameService( String sLeaderboardId, int nScore ) {}
}
