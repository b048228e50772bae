// Stand-in for the Facebook SDK 3.x (com.facebook), a sign-in service that is not rebuilt here (the
// served 3.x AARs lack the public Settings.publishInstallAsync(Context, String) that the game calls):
// only the members the game calls.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException
{
	public FacebookOperationCanceledException( String sMessage )
	{
		super( sMessage );
	}
}
