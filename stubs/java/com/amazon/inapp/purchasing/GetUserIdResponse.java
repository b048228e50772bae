// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), a billing host that
// is not served here: only the members the game calls.
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse
{
	public enum GetUserIdRequestStatus { SUCCESSFUL }

	private final String m_sRequestId;
	private final GetUserIdRequestStatus m_Status;
	private final String m_sUserId;

	GetUserIdResponse( String sRequestId, GetUserIdRequestStatus status, String sUserId )
	{
		m_sRequestId = sRequestId;
		m_Status = status;
		m_sUserId = sUserId;
	}

	public String getRequestId() { return m_sRequestId; }
	public GetUserIdRequestStatus getUserIdRequestStatus() { return m_Status; }
	public String getUserId() { return m_sUserId; }
}
