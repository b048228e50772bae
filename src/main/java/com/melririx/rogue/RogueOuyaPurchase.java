/*
 * Runs one OUYA store session for the game. The constructor reports a request when an offer name
 * is given, then asks for the gamer UUID. The UUID callback builds the shared RSA key and then
 * either buys the offer or, when the name is null, restores receipts. A purchase looks up the
 * product, then sends an AES-encrypted request whose AES key is wrapped with the RSA key; its
 * decrypted result is reported and followed by a receipt query. Receipts are decrypted, sorted
 * newest first and reported one by one on the UI thread, after which OnOuyaPaymentFinished closes
 * the session; most failure paths also end there through PaymentErrorEvent.
 */
package com.melririx.rogue;

import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.OuyaEncryptionHelper;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Product;
import tv.ouya.console.api.Purchasable;
import tv.ouya.console.api.Receipt;

class RogueOuyaPurchase
{
  public RogueActivity m_pRogueActivity;
  /**
   * Static, so it is built once from the base64 application key and reused by later instances;
   * null means it was never built or building failed, and OnGamerUUIDReceived then retries.
   */
  public static PublicKey m_pPublicKey = null;
  /**
   * Set only by the UUID success callback, which runs before any purchase or receipt step, so
   * those steps can put it into their JSON and transaction ids.
   */
  public String m_strGamerUUID = null;
  /**
   * Null selects receipt-restore mode and non-null selects purchase mode; it also decides whether
   * PaymentErrorEvent sends an error event at all.
   */
  public String m_strCatalogItemOfferName = null;
  /**
   * Filled by the catalog lookup; RequestPurchase does nothing while it is null.
   */
  public Product m_pProduct = null;

  /**
   * The PaymentRequested event is sent before the asynchronous UUID request starts, so the game
   * sees the request before any result or error.
   */
  public RogueOuyaPurchase(RogueActivity pRogueActivity, String strCatalogItemOfferName)
  {
    RogueActivity.Log_d("[RogueOuyaPurchase] strCatalogItemOfferName = %s", strCatalogItemOfferName);

    m_pRogueActivity = pRogueActivity;
    m_strCatalogItemOfferName = strCatalogItemOfferName;

    if (m_strCatalogItemOfferName != null)
      PaymentRequestedEvent();

    fetchGamerUUID();
  }

  private void fetchGamerUUID()
  {
    OuyaFacade.getInstance().requestGamerUuid(new CancelIgnoringOuyaResponseListener<String>() {
        @Override
        public void onSuccess(String result) {
          m_strGamerUUID = result;
          RogueActivity.Log_d("[RogueOuyaPurchase.fetchGamerUUID.onSuccess] Gamer UUID: %s", m_strGamerUUID);
          OnGamerUUIDReceived();
        }

        @Override
        public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
          // Is the user signed in?
          RogueActivity.Log_d("[RogueOuyaPurchase.fetchGamerUUID] fetch gamer UUID error (code " + errorCode + ": " + errorMessage + ")");
          // Any UUID failure is reported as "Not signed in", whatever its code, and reporting also
          // ends the session.
          PaymentErrorEvent("Not signed in");
        }
    });
  }

  public void PaymentRequestedEvent()
  {
    m_pRogueActivity.PaymentEvent("ouya", "PaymentRequested", "");
  }

  /**
   * Serialises the receipt fields into one JSON string; a JSON error turns the receipt into an
   * error event instead.
   */
  public void PaymentReceivedEvent(String sTransactionId, String sProduct, String sProductType, String sPurchaseDate, int nPriceInCents)
  {
    String sJson;

    RogueActivity.Log_d("[RogueOuyaPurchase.PaymentReceivedEvent] sTransactionId: %s, sProduct: %s", sTransactionId, sProduct);

    try
    {
      JSONObject OuyaReceiptObject = new JSONObject();
      OuyaReceiptObject.put("gamer_uuid", m_strGamerUUID);
      OuyaReceiptObject.put("transaction_id", sTransactionId);
      OuyaReceiptObject.put("product_id", m_strCatalogItemOfferName);
      OuyaReceiptObject.put("product_type", sProductType);
      OuyaReceiptObject.put("purchase_date", sPurchaseDate);
      OuyaReceiptObject.put("price_in_cents", nPriceInCents);

      sJson = OuyaReceiptObject.toString();
    }
    catch (JSONException e)
    {
      RogueActivity.Log_e(e, "[RogueActivity.OuyaInGameCashPurchase] Exception building JSON object");

      PaymentErrorEvent("");

      return;
    }

    // Unlike the other events, received payments go through QueuePaymentEvent together with their
    // transaction id.
    m_pRogueActivity.QueuePaymentEvent(sTransactionId, "ouya", "PaymentReceived", sJson);
  }

  public void PaymentCancelledEvent()
  {
    m_pRogueActivity.PaymentEvent("ouya", "PaymentCancelled", "");
    m_pRogueActivity.OnOuyaPaymentFinished();
  }

  public void PaymentErrorEvent(String strDetails)
  {
    // In receipt mode no error event is sent; the session is only finished.
    if (m_strCatalogItemOfferName != null)
      m_pRogueActivity.PaymentEvent("ouya", "PaymentError", strDetails);

    m_pRogueActivity.OnOuyaPaymentFinished();
  }

  /**
   * Decodes the base64 X.509 key bytes into an RSA PublicKey; on any exception the key stays null
   * and an error is reported, which OnGamerUUIDReceived detects.
   */
  public void InitPublicKey()
  {
    try
    {
      byte[] AppKey = Base64.decode(RogueActivity.m_sOuyaApplicationKey, Base64.DEFAULT);
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(AppKey);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      m_pPublicKey = keyFactory.generatePublic(keySpec);
    }
    catch (Exception e)
    {
      RogueActivity.Log_e(e, "[RogueOuyaPurchase.InitPublicKey] Exception generating Ouya Public Key");

      PaymentErrorEvent("");
    }    
  }

  public void OnGamerUUIDReceived()
  {
    if (m_pPublicKey == null)
    {
      InitPublicKey();

      // The failure was already reported inside InitPublicKey, so this only stops the flow.
      if (m_pPublicKey == null)
        return;
    }

    if (m_strCatalogItemOfferName == null)
      RequestReceipts();
    else
      RequestProduct();
  }

  public void RequestProduct()
  {
    List<Purchasable> pProductIdList = Arrays.asList(new Purchasable(m_strCatalogItemOfferName));

    RogueActivity.Log_d("[RogueOuyaPurchase.RequestProduct]");

    OuyaFacade.getInstance().requestProductList(pProductIdList, new CancelIgnoringOuyaResponseListener<ArrayList<Product>>() {
        @Override
        public void onSuccess(ArrayList<Product> products)
        {
          // A result with several products is only logged; the first entry is used.
          if (products.size() != 1)
            RogueActivity.Log_d("[RogueOuyaPurchase.RequestProduct.onSuccess] %d Products in result!", products.size());

          m_pProduct = products.get(0);

          RequestPurchase();
        }

        @Override
        public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
          RogueActivity.Log_d("[RogueOuyaPurchase.RequestProduct.onFailure] errorMessage: %s", errorMessage);

          PaymentErrorEvent(errorMessage);
        }
    });
  }

  /**
   * Keeps the product that was current when the purchase was sent, so the response can be checked
   * against the field at reply time.
   */
  private class OuyaPurchaseListener implements OuyaResponseListener<String>
  {
    private Product mProduct;

    OuyaPurchaseListener(Product product)
    {
      mProduct = product;
    }

    @Override
    public void onSuccess(String result)
    {
      String purchaseResponseString = result;

      try
      {
        RogueActivity.Log_d("[RogueOuyaPurchase.OuyaPurchaseListener.onSuccess] result: %s", result);

        OuyaEncryptionHelper helper = new OuyaEncryptionHelper();

        JSONObject purchaseResponse = new JSONObject(purchaseResponseString);
        // A response without both key and iv is rejected rather than read as plain JSON.
        if (!purchaseResponse.has("key") || !purchaseResponse.has("iv"))
        {
          RogueActivity.Log_d("[RogueOuyaPurchase.OuyaPurchaseListener.onSuccess] Unencrypted result: %s", result);

          PaymentErrorEvent("Invalid result");

          return;
        }

        // The decrypted value is used as the transaction id of the payment event.
        String ID = helper.decryptPurchaseResponse(purchaseResponse, m_pPublicKey);

        RogueActivity.Log_d("[RogueOuyaPurchase.OuyaPurchaseListener.onSuccess] Decrypted ID: %s", ID);

        // Rejects the result if m_pProduct has been cleared or now has a different identifier from
        // the product this listener was created with.
        if (m_pProduct == null || !m_pProduct.getIdentifier().equals(mProduct.getIdentifier()))
        {
          // Goes through this listener's own onFailure, so a mismatch is reported like a store
          // error.
          onFailure(3004, "Purchased product is not the same as purchase request product", Bundle.EMPTY);

          return;
        }

        // Reported as a consumable with an empty date and zero price; the receipt query that
        // follows keeps the session open until its listener finishes it.
        PaymentReceivedEvent(ID, m_pProduct.getIdentifier(), "consumable", "", 0);

        RequestReceipts();
      }
      catch (ParseException e)
      {
        onFailure(3004, e.getMessage(), Bundle.EMPTY);
      }
      catch (JSONException e)
      {
        onFailure(3004, e.getMessage(), Bundle.EMPTY);
      }
      catch (IOException e)
      {
        onFailure(3004, e.getMessage(), Bundle.EMPTY);
      }
      catch (GeneralSecurityException e)
      {
        onFailure(3004, e.getMessage(), Bundle.EMPTY);
      }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage, Bundle optionalData)
    {
      RogueActivity.Log_d("[RogueOuyaPurchase.OuyaPurchaseListener.onFailure] errorMessage: %s", errorMessage);

      PaymentErrorEvent(errorMessage);
    }

    @Override
    public void onCancel()
    {
      RogueActivity.Log_d("[RogueOuyaPurchase.OuyaPurchaseListener.onCancel]");

      PaymentCancelledEvent();
    }
  }

  public void RequestPurchase()
  {
    RogueActivity.Log_d("[RogueOuyaPurchase.RequestPurchase]");

    if (m_pProduct == null)
    {
      RogueActivity.Log_d("[RogueOuyaPurchase.RequestPurchase] m_pProduct is null!");
      return;
    }

    // Random transaction id sent along with the purchase request

    SecureRandom sr;

    try
    {
      sr = SecureRandom.getInstance("SHA1PRNG");
    }
    catch (GeneralSecurityException e)
    {
      RogueActivity.Log_e(e, "[RogueActivity.OuyaInGameCashPurchase] Exception creating SecureRandom object");

      PaymentErrorEvent("");

      return;
    }

    // Long.toHexString prints the value as unsigned without leading zeros, so -1 gives
    // "ouyaffffffffffffffff" and 255 gives "ouyaff".
    String sTransactionId = "ouya" + Long.toHexString(sr.nextLong());

    RogueActivity.Log_d("[RogueOuyaPurchase.RequestPurchase] sTransactionId = %s", sTransactionId);

    String purchaseRequestJson;

    try
    {
      JSONObject purchaseRequest = new JSONObject();
      purchaseRequest.put("uuid", sTransactionId);
      purchaseRequest.put("identifier", m_strCatalogItemOfferName);

      purchaseRequestJson = purchaseRequest.toString();
    }
    catch (JSONException e)
    {
      RogueActivity.Log_e(e, "[RogueActivity.OuyaInGameCashPurchase] Exception building JSON object");

      PaymentErrorEvent("");

      return;
    }

    // A fresh 16-byte key (AES-128) and 16-byte IV come from the same generator for each request.
    byte[] keyBytes = new byte[16];
    sr.nextBytes(keyBytes);
    SecretKey key = new SecretKeySpec(keyBytes, "AES");

    byte[] ivBytes = new byte[16];
    sr.nextBytes(ivBytes);
    IvParameterSpec iv = new IvParameterSpec(ivBytes);

    byte[] payload;
    Cipher cipher;

    try
    {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
      cipher.init(Cipher.ENCRYPT_MODE, key, iv);
      // PKCS5 padding rounds up to whole 16-byte blocks, so a 50-byte JSON string yields a 64-byte
      // payload.
      payload = cipher.doFinal(purchaseRequestJson.getBytes("UTF-8"));
    }
    catch (GeneralSecurityException e)
    {
      RogueActivity.Log_e(e, "[RogueActivity.OuyaInGameCashPurchase] Exception encrypting JSON data");

      PaymentErrorEvent("");

      return;
    }
    catch (UnsupportedEncodingException e)
    {
      RogueActivity.Log_e(e, "[RogueActivity.OuyaInGameCashPurchase] Exception encoding JSON data");

      PaymentErrorEvent("");

      return;
    }

    byte[] encryptedKey;

    try
    {
      // Only the AES key is wrapped with the RSA public key; the IV goes alongside unencrypted.
      cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
      cipher.init(Cipher.ENCRYPT_MODE, m_pPublicKey);
      encryptedKey = cipher.doFinal(keyBytes);
    }
    catch (GeneralSecurityException e)
    {
      RogueActivity.Log_e(e, "[RogueActivity.OuyaInGameCashPurchase] Exception encrypting JSON key");

      PaymentErrorEvent("");

      return;
    }

    // All three binary parts are base64-encoded with NO_WRAP, so the strings carry no line breaks.
    Purchasable purchasable = new Purchasable(
      m_strCatalogItemOfferName,
      Base64.encodeToString(encryptedKey, Base64.NO_WRAP),
      Base64.encodeToString(ivBytes, Base64.NO_WRAP),
      Base64.encodeToString(payload, Base64.NO_WRAP)
    );

    OuyaFacade.getInstance().requestPurchase(purchasable, new OuyaPurchaseListener(m_pProduct));
  }

  private class OuyaReceiptListener implements OuyaResponseListener<String>
  {
    @Override
    public void onSuccess(String receiptResponse)
    {
      RogueActivity.Log_d("[RogueOuyaPurchase.OuyaReceiptListener.onSuccess]");

      List<Receipt> receipts;
      OuyaEncryptionHelper helper = new OuyaEncryptionHelper();

      try
      {
        JSONObject response = new JSONObject(receiptResponse);
        // As with purchases, a response lacking key or iv is treated as invalid.
        if (!response.has("key") || !response.has("iv"))
        {
          RogueActivity.Log_d("[RogueOuyaPurchase.OuyaReceiptListener.onSuccess] Unencrypted receipt response");

          PaymentErrorEvent("Invalid result");

          return;
        }

        receipts = helper.decryptReceiptResponse(response, m_pPublicKey);
      }
      catch (ParseException e)
      {
        RogueActivity.Log_e(e, "[RogueOuyaPurchase.OuyaReceiptListener.onSucces] ParseException processing response");

        PaymentErrorEvent("Exception processing receipts");

        return;
      }
      catch (JSONException e)
      {
        RogueActivity.Log_e(e, "[RogueOuyaPurchase.OuyaReceiptListener.onSucces] JSONException processing response");

        PaymentErrorEvent("Exception processing receipts");

        return;
      }
      catch (GeneralSecurityException e)
      {
        RogueActivity.Log_e(e, "[RogueOuyaPurchase.OuyaReceiptListener.onSucces] GeneralSecurityException processing response");

        PaymentErrorEvent("Exception processing receipts");

        return;
      }
      catch (IOException e)
      {
        RogueActivity.Log_e(e, "[RogueOuyaPurchase.OuyaReceiptListener.onSucces] IOException processing response");

        PaymentErrorEvent("Exception processing receipts");

        return;
      }

      // Comparing rhs to lhs reverses the natural date order, so the newest receipt comes first.
      Collections.sort(receipts, new Comparator<Receipt>()
      {
        @Override
        public int compare(Receipt lhs, Receipt rhs)
        {
          return rhs.getPurchaseDate().compareTo(lhs.getPurchaseDate());
        }
      });

      final List<Receipt> list = receipts;

      // The events and the final finish run together on the UI thread, in sorted order.
      RogueOuyaPurchase.this.m_pRogueActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          RogueActivity.Log_d("[RogueOuyaPurchase.OuyaReceiptListener.onSuccess] %d receipts received", list.size());

          for (Receipt p : list)
          {
            String sIdentifier = p.getIdentifier();
            Date dPurchaseDate = p.getPurchaseDate();
            int nPriceInCents = p.getPriceInCents();

            // Purchase date is formatted like: yyyy-MM-dd HH:mm:ss

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sPurchaseDate = formatter.format(dPurchaseDate);

            RogueActivity.Log_d("[RogueOuyaPurchase.OuyaReceiptListener.onSuccess] Receipt: ID: %s, Date: %s, Price (cents): %d", sIdentifier, sPurchaseDate, nPriceInCents);

            // Built from the gamer UUID and the formatted purchase date, so the same receipt gets
            // the same id every time receipts are queried.
            String sTransactionId = "ouya" + m_strGamerUUID + "_" + sPurchaseDate;

            PaymentReceivedEvent(sTransactionId, sIdentifier, "entitlement", sPurchaseDate, nPriceInCents);
          }

          // Called once after the loop, including when the list is empty.
          RogueOuyaPurchase.this.m_pRogueActivity.OnOuyaPaymentFinished();
        }
      });      
    }

    @Override
    public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
      RogueActivity.Log_d("[RogueOuyaPurchase.OuyaReceiptListener.onFailure] %s", errorMessage);

      PaymentErrorEvent(errorMessage);
    }

    @Override
    public void onCancel() {
      RogueActivity.Log_d("[RogueOuyaPurchase.OuyaReceiptListener.onCancel]");

      PaymentCancelledEvent();
    }
  }

  public void RequestReceipts()
  {
    RogueActivity.Log_d("[RogueOuyaPurchase.RequestReceipts]");

    // Results arrive in OuyaReceiptListener, which both purchase success and receipt-restore mode
    // rely on.
    OuyaFacade.getInstance().requestReceipts(new OuyaReceiptListener());
  }
}
