// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), a billing host that
// is not served here: only the members the game calls.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public final class ItemDataResponse
{
	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private final String m_sRequestId;
	private final ItemDataRequestStatus m_Status;
	private final Set< String > m_UnavailableSkus;
	private final Map< String, Item > m_Items;

	ItemDataResponse( String sRequestId, ItemDataRequestStatus status, Set< String > unavailableSkus, Map< String, Item > items )
	{
		m_sRequestId = sRequestId;
		m_Status = status;
		m_UnavailableSkus = unavailableSkus;
		m_Items = items;
	}

	public String getRequestId() { return m_sRequestId; }
	public ItemDataRequestStatus getItemDataRequestStatus() { return m_Status; }
	public Set< String > getUnavailableSkus() { return m_UnavailableSkus; }
	public Map< String, Item > getItemData() { return m_Items; }
}
