// Stand-in for the OUYA ODK (tv.ouya.console.api), a billing host that is not served here: only the
// members the game calls.
package tv.ouya.console.api;

import android.os.Bundle;

public interface OuyaResponseListener< T >
{
	void onSuccess( T result );
	void onFailure( int nErrorCode, String sErrorMessage, Bundle optionalData );
	void onCancel();
}
