// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), a billing host that
// is not served here: only the members the game calls.
package com.amazon.inapp.purchasing;

public final class Item
{
	public enum ItemType { CONSUMABLE }

	private final String m_sSku;
	private final ItemType m_Type;
	private final String m_sPrice;
	private final String m_sTitle;
	private final String m_sDescription;

	Item( String sSku, ItemType type, String sPrice, String sTitle, String sDescription )
	{
		m_sSku = sSku;
		m_Type = type;
		m_sPrice = sPrice;
		m_sTitle = sTitle;
		m_sDescription = sDescription;
	}

	public String getSku() { return m_sSku; }
	public ItemType getItemType() { return m_Type; }
	public String getPrice() { return m_sPrice; }
	public String getTitle() { return m_sTitle; }
	public String getDescription() { return m_sDescription; }
}
