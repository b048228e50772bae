// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android), an analytics service
// that is not served here: only the members the game calls. There is no analytics server, so a
// dispatch hands the queued hits to the log (tag "GAV2").
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker
{
	private final Map< String, String > m_Values = new LinkedHashMap< String, String >();

	public void setCampaign( String sCampaign )
	{
		m_Values.put( "campaign", sCampaign );
	}

	public void setReferrer( String sReferrer )
	{
		m_Values.put( "referrer", sReferrer );
	}

	public void setCustomDimension( int nIndex, String sValue )
	{
		m_Values.put( "cd" + nIndex, sValue );
	}

	public void sendView( String sAppScreen )
	{
		send( "appview", "screen", sAppScreen );
	}

	public void sendSocial( String sNetwork, String sAction, String sTarget )
	{
		send( "social", "network", sNetwork, "action", sAction, "target", sTarget );
	}

	public void sendTransaction( Transaction transaction )
	{
		send( "transaction", "id", transaction.m_sId, "affiliation", transaction.m_sAffiliation,
			"total_micros", "" + transaction.m_nTotalMicros, "tax_micros", "" + transaction.m_nTaxMicros,
			"shipping_micros", "" + transaction.m_nShippingMicros );
		for( Transaction.Item item : transaction.m_Items )
		{
			send( "item", "id", transaction.m_sId, "sku", item.m_sSku, "name", item.m_sName, "category", item.m_sCategory,
				"price_micros", "" + item.m_nPriceMicros, "quantity", "" + item.m_nQuantity );
		}
	}

	private void send( String sType, String... sKeyValues )
	{
		Map< String, String > hit = new LinkedHashMap< String, String >();
		hit.put( "type", sType );
		for( int i = 0; i < sKeyValues.length; i += 2 )
		{
			hit.put( sKeyValues[ i ], sKeyValues[ i + 1 ] );
		}
		hit.putAll( m_Values );
		GAServiceManager.getInstance().queue( hit );
	}
}
