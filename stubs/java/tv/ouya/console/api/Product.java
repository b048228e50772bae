// Stand-in for the OUYA ODK (tv.ouya.console.api), a billing host that is not served here: only the
// members the game calls.
package tv.ouya.console.api;

public class Product
{
	private final String m_sIdentifier;
	private final int m_nPriceInCents;

	Product( String sIdentifier, int nPriceInCents )
	{
		m_sIdentifier = sIdentifier;
		m_nPriceInCents = nPriceInCents;
	}

	public String getIdentifier() { return m_sIdentifier; }
	public int getPriceInCents() { return m_nPriceInCents; }
}
