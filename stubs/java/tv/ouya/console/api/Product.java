// Stand-in for the OUYA ODK (tv.ouya.console.api), a billing host that is not served here: only the
// members the game calls.
package tv.ouya.console.api;

public class Product
{
	private final String m_sIdentifier;

	Product( String sIdentifier )
	{
		m_sIdentifier = sIdentifier;
	}

	public String getIdentifier() { return m_sIdentifier; }
}
