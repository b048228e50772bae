// Stand-in for the OUYA ODK (tv.ouya.console.api), a billing host that is not served here: only the
// members the game calls.
package tv.ouya.console.api;

public class Purchasable
{
	final String m_sProductId;
	final String m_sEncryptedKey;
	final String m_sIv;
	final String m_sBlob;

	public Purchasable( String sProductId )
	{
		this( sProductId, null, null, null );
	}

	public Purchasable( String sProductId, String sEncryptedKey, String sIv, String sBlob )
	{
		m_sProductId = sProductId;
		m_sEncryptedKey = sEncryptedKey;
		m_sIv = sIv;
		m_sBlob = sBlob;
	}
}
