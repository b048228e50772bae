// Stand-in for the OUYA ODK (tv.ouya.console.api), a billing host that is not served here: only the
// members the game calls.
package tv.ouya.console.api;

import java.util.Date;

public class Receipt
{
	private final String m_sIdentifier;
	private final int m_nPriceInCents;
	private final Date m_PurchaseDate;

	Receipt( String sIdentifier, int nPriceInCents, Date purchaseDate )
	{
		m_sIdentifier = sIdentifier;
		m_nPriceInCents = nPriceInCents;
		m_PurchaseDate = purchaseDate;
	}

	public String getIdentifier() { return m_sIdentifier; }
	public int getPriceInCents() { return m_nPriceInCents; }
	public Date getPurchaseDate() { return m_PurchaseDate; }
}
