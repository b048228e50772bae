// Stand-in for the AdMob SDK (com.google.ads), an ad service that is not served here: only the
// members the game calls. No ad server is reached; a request is answered from its own values.
package com.google.ads;

public interface Ad
{
}
