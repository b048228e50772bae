// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), a billing host that
// is not served here: only the members the game calls.
package com.amazon.inapp.purchasing;

public final class Receipt
{
	private final String m_sSku;
	private final Item.ItemType m_Type;
	private final String m_sPurchaseToken;

	Receipt( String sSku, Item.ItemType type, String sPurchaseToken )
	{
		m_sSku = sSku;
		m_Type = type;
		m_sPurchaseToken = sPurchaseToken;
	}

	public String getSku() { return m_sSku; }
	public Item.ItemType getItemType() { return m_Type; }
	public String getPurchaseToken() { return m_sPurchaseToken; }
	public SubscriptionPeriod getSubscriptionPeriod() { return null; }

	@Override
	public String toString()
	{
		return m_sSku + " " + m_Type + " " + m_sPurchaseToken;
	}
}
