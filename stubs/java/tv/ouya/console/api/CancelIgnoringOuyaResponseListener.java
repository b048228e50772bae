// Stand-in for the OUYA ODK (tv.ouya.console.api), a billing host that is not served here: only the
// members the game calls.
package tv.ouya.console.api;

public abstract class CancelIgnoringOuyaResponseListener< T > implements OuyaResponseListener< T >
{
	@Override
	public void onCancel()
	{
	}
}
