// Stand-in for the AdMob SDK (com.google.ads), an ad service that is not served here: only the
// members the game calls. No ad server is reached; a request is answered from its own values.
package com.google.ads;

public interface AdListener
{
	void onDismissScreen( Ad ad );
	void onFailedToReceiveAd( Ad ad, AdRequest.ErrorCode error );
	void onLeaveApplication( Ad ad );
	void onPresentScreen( Ad ad );
	void onReceiveAd( Ad ad );
}
