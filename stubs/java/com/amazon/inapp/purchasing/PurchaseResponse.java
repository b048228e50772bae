// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), a billing host that
// is not served here: only the members the game calls.
package com.amazon.inapp.purchasing;

public final class PurchaseResponse
{
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED, NOT_SUPPORTED }

	private final String m_sRequestId;
	private final String m_sUserId;
	private final PurchaseRequestStatus m_Status;
	private final Receipt m_Receipt;

	PurchaseResponse( String sRequestId, String sUserId, PurchaseRequestStatus status, Receipt receipt )
	{
		m_sRequestId = sRequestId;
		m_sUserId = sUserId;
		m_Status = status;
		m_Receipt = receipt;
	}

	public String getRequestId() { return m_sRequestId; }
	public String getUserId() { return m_sUserId; }
	public PurchaseRequestStatus getPurchaseRequestStatus() { return m_Status; }
	public Receipt getReceipt() { return m_Receipt; }
}
