// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), a billing host that
// is not served here: only the members the game calls.
package com.amazon.inapp.purchasing;

import java.util.Date;

public final class SubscriptionPeriod
{
	private final Date m_StartDate;
	private final Date m_EndDate;

	SubscriptionPeriod( Date startDate, Date endDate )
	{
		m_StartDate = startDate;
		m_EndDate = endDate;
	}

	public Date getStartDate() { return m_StartDate; }
	public Date getEndDate() { return m_EndDate; }
}
