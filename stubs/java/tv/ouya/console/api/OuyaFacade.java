// Stand-in for the OUYA ODK (tv.ouya.console.api), a billing host that is not served here: only the
// members the game calls.
// This host is not OUYA hardware (the device's manufacturer tells). The store answers on the main
// looper: the signed-in gamer's uuid, a product for each identifier asked for, purchases and
// receipts. It holds the developer's private key, which opens the app's purchase requests and seals
// its answers; as shipped it has none. It answers unpaid: a purchase is cancelled at checkout
// unless a test's own call has made the product paid.
package tv.ouya.console.api;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OuyaFacade
{
	public static final int PRICE_IN_CENTS = 99;

	private static final OuyaFacade s_Instance = new OuyaFacade();

	private String m_sGamerUuid = null;
	private PrivateKey m_DeveloperKey = null;
	private final Set< String > m_PaidProducts = new HashSet< String >();
	private final JSONArray m_Receipts = new JSONArray();
	private final SecureRandom m_Random = new SecureRandom();

	public static OuyaFacade getInstance()
	{
		return s_Instance;
	}

	/** Store side: the gamer signed in to the store, or null. */
	public void setGamerUuid( String sGamerUuid )
	{
		m_sGamerUuid = sGamerUuid;
	}

	/** Store side: the developer's private key. */
	public void setDeveloperKey( PrivateKey key )
	{
		m_DeveloperKey = key;
	}

	/** Store side, a test's own call: the gamer pays for this product. */
	public void setPaid( String sIdentifier, boolean bPaid )
	{
		if( bPaid )
		{
			m_PaidProducts.add( sIdentifier );
		}
		else
		{
			m_PaidProducts.remove( sIdentifier );
		}
	}

	public void init( Context context, String sDeveloperId )
	{
	}

	public void shutdown()
	{
	}

	public boolean isRunningOnOUYAHardware()
	{
		return "OUYA".equalsIgnoreCase( Build.MANUFACTURER );
	}

	public void requestGamerUuid( final OuyaResponseListener< String > listener )
	{
		answer( new Runnable()
		{
			public void run()
			{
				if( m_sGamerUuid == null )
				{
					listener.onFailure( 2000, "Not signed in", Bundle.EMPTY );
				}
				else
				{
					listener.onSuccess( m_sGamerUuid );
				}
			}
		} );
	}

	public void requestProductList( final List< Purchasable > purchasables, final OuyaResponseListener< ArrayList< Product > > listener )
	{
		answer( new Runnable()
		{
			public void run()
			{
				ArrayList< Product > products = new ArrayList< Product >();
				for( Purchasable purchasable : purchasables )
				{
					products.add( new Product( purchasable.m_sProductId ) );
				}
				listener.onSuccess( products );
			}
		} );
	}

	public void requestPurchase( final Purchasable purchasable, final OuyaResponseListener< String > listener )
	{
		answer( new Runnable()
		{
			public void run()
			{
				try
				{
					JSONObject request = new JSONObject( new String( OuyaEncryptionHelper.open( m_DeveloperKey, purchasable.m_sEncryptedKey, purchasable.m_sIv, purchasable.m_sBlob ), "UTF-8" ) );
					if( !m_PaidProducts.contains( request.getString( "identifier" ) ) )
					{
						listener.onCancel();
						return;
					}
					m_Receipts.put( new JSONObject().put( "identifier", request.getString( "identifier" ) ).put( "priceInCents", PRICE_IN_CENTS )
						.put( "purchaseDate", OuyaEncryptionHelper.dateFormat().format( new Date() ) ) );
					listener.onSuccess( seal( new JSONObject().put( "uuid", request.getString( "uuid" ) ) ) );
				}
				catch( Exception e )
				{
					listener.onFailure( 2001, "Invalid purchase request: " + e, Bundle.EMPTY );
				}
			}
		} );
	}

	public void requestReceipts( final OuyaResponseListener< String > listener )
	{
		answer( new Runnable()
		{
			public void run()
			{
				try
				{
					listener.onSuccess( seal( new JSONObject().put( "receipts", m_Receipts ) ) );
				}
				catch( Exception e )
				{
					listener.onFailure( 2002, "Cannot answer: " + e, Bundle.EMPTY );
				}
			}
		} );
	}

	private String seal( JSONObject answer ) throws Exception
	{
		byte[] aesKey = new byte[ 16 ];
		byte[] iv = new byte[ 16 ];
		m_Random.nextBytes( aesKey );
		m_Random.nextBytes( iv );
		return OuyaEncryptionHelper.seal( answer, m_DeveloperKey, aesKey, iv ).toString();
	}

	private void answer( Runnable runnable )
	{
		new Handler( Looper.getMainLooper() ).post( runnable );
	}
}
