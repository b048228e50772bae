// Stand-in for the OUYA ODK (tv.ouya.console.api), a billing host that is not served here: only the
// members the game calls.
// The store's answers come sealed: "blob" is the answer encrypted with AES/CBC under a fresh key and
// "iv"; "key" is that AES key encrypted with the developer's private RSA key, so that only the
// app's public key opens it.
package tv.ouya.console.api;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OuyaEncryptionHelper
{
	static SimpleDateFormat dateFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US );
		format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return format;
	}

	static JSONObject seal( JSONObject answer, Key rsaKey, byte[] aesKey, byte[] iv ) throws GeneralSecurityException, IOException, JSONException
	{
		Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
		cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( aesKey, "AES" ), new IvParameterSpec( iv ) );
		byte[] blob = cipher.doFinal( answer.toString().getBytes( "UTF-8" ) );
		Cipher rsa = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		rsa.init( Cipher.ENCRYPT_MODE, rsaKey );
		return new JSONObject().put( "key", Base64.encodeToString( rsa.doFinal( aesKey ), Base64.NO_WRAP ) )
			.put( "iv", Base64.encodeToString( iv, Base64.NO_WRAP ) ).put( "blob", Base64.encodeToString( blob, Base64.NO_WRAP ) );
	}

	static byte[] open( Key rsaKey, String sKey, String sIv, String sBlob ) throws GeneralSecurityException
	{
		Cipher rsa = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		rsa.init( Cipher.DECRYPT_MODE, rsaKey );
		byte[] aesKey = rsa.doFinal( Base64.decode( sKey, Base64.DEFAULT ) );
		Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
		cipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec( aesKey, "AES" ), new IvParameterSpec( Base64.decode( sIv, Base64.DEFAULT ) ) );
		return cipher.doFinal( Base64.decode( sBlob, Base64.DEFAULT ) );
	}

	private static JSONObject open( JSONObject response, PublicKey publicKey ) throws GeneralSecurityException, IOException, JSONException
	{
		return new JSONObject( new String( open( publicKey, response.getString( "key" ), response.getString( "iv" ), response.getString( "blob" ) ), "UTF-8" ) );
	}

	/** Returns the uuid of the purchase request that the store answered. */
	public String decryptPurchaseResponse( JSONObject response, PublicKey publicKey ) throws ParseException, JSONException, IOException, GeneralSecurityException
	{
		return open( response, publicKey ).getString( "uuid" );
	}

	public List< Receipt > decryptReceiptResponse( JSONObject response, PublicKey publicKey ) throws ParseException, JSONException, IOException, GeneralSecurityException
	{
		JSONArray array = open( response, publicKey ).getJSONArray( "receipts" );
		List< Receipt > receipts = new ArrayList< Receipt >();
		for( int i = 0; i < array.length(); i++ )
		{
			JSONObject receipt = array.getJSONObject( i );
			receipts.add( new Receipt( receipt.getString( "identifier" ), receipt.getInt( "priceInCents" ), dateFormat().parse( receipt.getString( "purchaseDate" ) ) ) );
		}
		return receipts;
	}
}
