// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android), an analytics service
// that is not served here: only the members the game calls. There is no analytics server, so a
// dispatch hands the queued hits to the log (tag "GAV2").
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a transaction's id, total, affiliation, tax, shipping and items as plain fields set by the
 * builders, which Tracker.sendTransaction reads to queue one hit for the transaction and one per
 * item.
 */
public class Transaction
{
	final String m_sId;
	final long m_nTotalMicros;
	String m_sAffiliation;
	long m_nTaxMicros;
	long m_nShippingMicros;
	final List< Item > m_Items = new ArrayList< Item >();

	private Transaction( Builder builder )
	{
		m_sId = builder.m_sId;
		m_nTotalMicros = builder.m_nTotalMicros;
		m_sAffiliation = builder.m_sAffiliation;
		m_nTaxMicros = builder.m_nTaxMicros;
		m_nShippingMicros = builder.m_nShippingMicros;
	}

	public void addItem( Item item )
	{
		m_Items.add( item );
	}

	public static class Builder
	{
		private final String m_sId;
		private final long m_nTotalMicros;
		private String m_sAffiliation;
		private long m_nTaxMicros;
		private long m_nShippingMicros;

		public Builder( String sTransactionId, long nTotalCostInMicros )
		{
			m_sId = sTransactionId;
			m_nTotalMicros = nTotalCostInMicros;
		}

		public Builder setAffiliation( String sAffiliation )
		{
			m_sAffiliation = sAffiliation;
			return this;
		}

		public Builder setTotalTaxInMicros( long nMicros )
		{
			m_nTaxMicros = nMicros;
			return this;
		}

		public Builder setShippingCostInMicros( long nMicros )
		{
			m_nShippingMicros = nMicros;
			return this;
		}

		public Transaction build()
		{
			return new Transaction( this );
		}
	}

	public static class Item
	{
		final String m_sSku;
		final String m_sName;
		final long m_nPriceMicros;
		final long m_nQuantity;
		String m_sCategory;

		private Item( String sSku, String sName, long nPriceMicros, long nQuantity )
		{
			m_sSku = sSku;
			m_sName = sName;
			m_nPriceMicros = nPriceMicros;
			m_nQuantity = nQuantity;
		}

		public static class Builder
		{
			private final Item m_Item;

			public Builder( String sSku, String sName, long nPriceInMicros, long nQuantity )
			{
				m_Item = new Item( sSku, sName, nPriceInMicros, nQuantity );
			}

			public Builder setProductCategory( String sCategory )
			{
				m_Item.m_sCategory = sCategory;
				return this;
			}

			public Item build()
			{
				return m_Item;
			}
		}
	}
}
