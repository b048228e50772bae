// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), a billing host that
// is not served here: only the members the game calls.
package com.amazon.inapp.purchasing;

import java.util.HashSet;
import java.util.Set;

public final class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final String m_sRequestId;
	private final String m_sUserId;
	private final PurchaseUpdatesRequestStatus m_Status;
	private final Set< Receipt > m_Receipts;
	private final Offset m_Offset;
	private final boolean m_bMore;

	PurchaseUpdatesResponse( String sRequestId, String sUserId, PurchaseUpdatesRequestStatus status, Set< Receipt > receipts, Offset offset, boolean bMore )
	{
		m_sRequestId = sRequestId;
		m_sUserId = sUserId;
		m_Status = status;
		m_Receipts = receipts;
		m_Offset = offset;
		m_bMore = bMore;
	}

	public String getRequestId() { return m_sRequestId; }
	public String getUserId() { return m_sUserId; }
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return m_Status; }
	public Set< Receipt > getReceipts() { return m_Receipts; }
	/**
	 * Always an empty set in this stub, whereas the Amazon SDK reports the SKUs whose entitlements
	 * were revoked.
	 */
	public Set< String > getRevokedSkus() { return new HashSet< String >(); }
	public Offset getOffset() { return m_Offset; }
	public boolean isMore() { return m_bMore; }
}
