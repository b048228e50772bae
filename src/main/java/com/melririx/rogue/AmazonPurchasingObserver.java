/*
 * Receives callbacks from the Amazon in-app purchasing SDK and runs each response in its own
 * AsyncTask, which updates RogueActivity. The chain starts in onSdkAvailable, which asks for the
 * user id. GetUserIdAsyncTask stores that id and then requests purchase updates from the offset
 * saved for that user. PurchaseUpdatesAsyncTask saves each new offset, asks for further pages
 * while more remain, and then has the activity process its queued payment events. Purchase
 * responses become queued payment events: a successful purchase queues "PaymentReceived" with a
 * JSON receipt, and an invalid SKU or failed purchase queues "PaymentError".
 */
package com.melririx.rogue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchasingObserver extends BasePurchasingObserver {
   private static final String TAG = "AmazonPurchasingObserver";
   private static final String START_DATE = "startDate";
   /**
    * Preference key holding the last purchase-updates offset. Readers default to Offset.BEGINNING,
    * so a user with nothing saved gets their whole history.
    */
   private static final String OFFSET = "offset";
   /**
    * Owns the current user id, the per-user preferences and the payment-event queue that every
    * task here reads or writes.
    */
   private final RogueActivity baseActivity;
   
   /**
    * Records the user id in the background and yields true only for a SUCCESSFUL status.
    */
   private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
		@Override
		protected Boolean doInBackground(GetUserIdResponse... params)
		{
	   		GetUserIdResponse getUserIdResponse = params[0];
	   		Boolean bSuccess;
	   		GetUserIdResponse.GetUserIdRequestStatus status = getUserIdResponse.getUserIdRequestStatus();
	   		
	   		if (status == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL){
				String userId = getUserIdResponse.getUserId();
				// This must be stored before onPostExecute runs, because it reads the id back to
				// choose which preferences file holds the offset.
				AmazonPurchasingObserver.this.baseActivity.setCurrentAmazonUser(userId);
				bSuccess = true;
			} else {
				Log.v(TAG,"onGetUserIdResponse: Unable to get user ID.");
				bSuccess = false;
			}
	   		return bSuccess;
		} // doInBackground
		
		/**
		 * Runs on the UI thread after doInBackground. On success it starts the purchase-updates
		 * sync; on failure no sync is requested.
		 */
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			if (result.booleanValue() == true){
				PurchasingManager.initiatePurchaseUpdatesRequest(
						Offset.fromString(
								baseActivity.getApplicationContext().getSharedPreferences(
										baseActivity.getCurrentAmazonUser(),
										Context.MODE_PRIVATE)
								.getString(AmazonPurchasingObserver.OFFSET, Offset.BEGINNING.toString())));
			}
		}
   }

	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
	   	@Override
		protected Void doInBackground(ItemDataResponse... params)
	   	{
	   		ItemDataResponse itemDataResponse = params[0];
	   		switch (itemDataResponse.getItemDataRequestStatus()) {
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				// Skus that you can not use because they are not
				// available from the Appstore.
				for (final String s : itemDataResponse.getUnavailableSkus()) {
					Log.v(TAG, "Unavailable SKU:" + s);
				}
				// Falls through to log the available items as well.
			case SUCCESSFUL:
				// Log the item data of all valid SKUs.
				final Map<String, Item> items = itemDataResponse.getItemData();
				for (final String key : items.keySet()) {
					final Item item = items.get(key);
					Log.v(TAG, String.format(
							"Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
							item.getTitle(), item.getItemType(),
							item.getSku(), item.getPrice(),
							item.getDescription()));
				}
				break;
	
			case FAILED:
				break;
	
			}
			return null;
	   	} // doInBackground
	}
	
	
	/**
	 * Maps a purchase status to a payment event. It yields true only for SUCCESSFUL and
	 * ALREADY_ENTITLED, and its onPostExecute does nothing beyond the base call.
	 */
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
		@Override
		protected Boolean doInBackground(PurchaseResponse... params)
		{
			SharedPreferences settings = getSharedPreferencesForCurrentUser();
			PurchaseResponse purchaseResponse = params[0];
			String sCurrentAmazonUser=baseActivity.getCurrentAmazonUser();
			// The response can belong to a different user than the stored one. In that case the
			// current user is switched and that user's purchase updates are requested, so their
			// receipts sync as well.
			if (!purchaseResponse.getUserId().equals(sCurrentAmazonUser)){
				baseActivity.setCurrentAmazonUser(purchaseResponse.getUserId());
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(settings.getString(OFFSET, Offset.BEGINNING.toString())));
			}
			settings.edit();
			String sRequestId = purchaseResponse.getRequestId();
			Boolean bTransactionComplete;
			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				// Queue the receipt as a payment event for the game.
				AmazonPurchasingObserver.this.ProcessReceipt(sRequestId, sCurrentAmazonUser, purchaseResponse.getReceipt());
				bTransactionComplete=true;
				break;
	
			// Counts as complete but queues no event.
			case ALREADY_ENTITLED:
				bTransactionComplete=true;
				break;

			case INVALID_SKU:
				// Report the invalid sku as a payment error.
				Log.v(TAG, "Invalid Sku for request " + purchaseResponse.getRequestId());
				baseActivity.QueuePaymentEvent(sRequestId, "amazon_appstore", "PaymentError", "");
				bTransactionComplete=false;
				break;
	
			case FAILED:
				// Report the failed purchase as a payment error.
				Log.v(TAG, "Failed purchase for request" + purchaseResponse.getRequestId());
				baseActivity.QueuePaymentEvent(sRequestId, "amazon_appstore", "PaymentError", "");
				bTransactionComplete=false;
				break;
	
			// Unsupported or unknown statuses queue no event and report the transaction as
			// incomplete.
			case NOT_SUPPORTED:
			default:
				bTransactionComplete=false;
				break;
			}
			return bTransactionComplete;
		} // doInBackground
		
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
		}	
	} // PurchaseAsyncTask class
	
	
	/**
	 * Saves the paging offset after each updates page and keeps requesting pages until none
	 * remain.
	 */
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
	   	@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params)
	   	{
	   		PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
	   		SharedPreferences settings = getSharedPreferencesForCurrentUser();
	   		SharedPreferences.Editor editor = settings.edit();
	   		
	   		String sCurrentAmazonUser = baseActivity.getCurrentAmazonUser();
	   		// A false result still reaches onPostExecute, so queued payment events are processed
	   		// even here.
	   		if (!purchaseUpdatesResponse.getUserId().equals(sCurrentAmazonUser)) {
				// Do not use receipts for another user.
				return false;
			}
	   		
			for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
				Log.v(TAG, "Revoked Sku:" + sku);
			}
			boolean bTransactionComplete;
			final PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status
				= purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus();
			switch (status) {				
			case SUCCESSFUL:
				for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
				}									
				// Persist the offset to be used the next time you call PurchasingManager.initiatePurchaseUpdatesRequest
				Offset newOffset = purchaseUpdatesResponse.getOffset();
				// Committed before the next page is requested, so a restart resumes from this
				// offset rather than re-reading old pages.
				editor.putString(OFFSET, newOffset.toString()); 
				editor.commit();
				
				// If there is more data to get make another call with the new offset
				if (purchaseUpdatesResponse.isMore()) {
					Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
					// The response to this request comes back through onPurchaseUpdatesResponse
					// into a new task. The chain ends when isMore() is false.
					PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
				}
				bTransactionComplete=true;
				break;

			// Failure paths save no offset, so the next sync starts again from the previously
			// stored one.
			case FAILED:
				bTransactionComplete=false;
			case NOT_SUPPORTED:
			default:
				bTransactionComplete=false;
			}

			return bTransactionComplete;
	   	}
	   	/**
	   	 * Runs on the UI thread whatever the result, so queued payment events are processed after
	   	 * every updates response.
	   	 */
	   	protected void onPostExecute(Boolean result){
	   		super.onPostExecute(result);	
	   		// Attempt to process the payment.
	        AmazonPurchasingObserver.this.baseActivity.ProcessPaymentEvents();
			
	   	} // onPostExecute()
	}
	
	public AmazonPurchasingObserver(final RogueActivity actBaseActivity) {
		super(actBaseActivity);
		baseActivity = actBaseActivity;
	}

	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		Log.v(TAG, "onItemDataResponse recieved");		
		Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
		
		new ItemDataAsyncTask().execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
		Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());

		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}

	/**
	 * Start of the whole chain: it records SDK availability and the sandbox flag, then requests
	 * the user id, which arrives in onGetUserIdResponse.
	 */
	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		baseActivity.SetHasAmazonInAppBilling(true, isSandboxMode);
		PurchasingManager.initiateGetUserIdRequest();
	}
	
    private void printReceipt(final Receipt receipt) {
        Log.v(TAG,String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
                receipt.getItemType(),
                receipt.getSku(),
                receipt.getSubscriptionPeriod()));
    }

    private SharedPreferences getSharedPreferencesForCurrentUser() {
    	return baseActivity.getSharedPreferencesForCurrentAmazonUser();
    }    

    /**
     * Builds the receipt payload by combining receipt fields with three values saved earlier under
     * keys prefixed by the request id; for request "abc" the catalog is read from "abc_Catalog".
     * Any missing saved value becomes "". Subscription dates are added only when present. On a
     * JSONException it logs and returns without queueing an event. Otherwise the JSON, indented by
     * four spaces, is queued as "PaymentReceived".
     */
    private void ProcessReceipt(final String sRequestId, String sUserId, final Receipt receipt) {
    		SharedPreferences settings = getSharedPreferencesForCurrentUser();
		String sData;
		try {
			JSONObject json = new JSONObject();
			json.put("plaza_user_id", settings.getString(String.format("%s_UserID",sRequestId), ""));
			json.put("catalog", settings.getString(String.format("%s_Catalog", sRequestId), ""));
			json.put("offer_name", settings.getString(String.format("%s_OfferName",sRequestId), ""));
			json.put("request_id", sRequestId);
			json.put("sku", receipt.getSku());			
			json.put("item_type", receipt.getItemType().toString());
			json.put("user_id", sUserId);
			json.put("purchase_token", receipt.getPurchaseToken());
			
			if (receipt.getSubscriptionPeriod() != null){
				if (receipt.getSubscriptionPeriod().getStartDate() != null)
					json.put("subscription_start_date", receipt.getSubscriptionPeriod().getStartDate().toString());
				if (receipt.getSubscriptionPeriod().getEndDate() != null)
					json.put("subscription_end_date", receipt.getSubscriptionPeriod().getEndDate().toString());
			}
		sData = json.toString(4);
		}
		catch (JSONException e) {
			RogueActivity.Log_e(e, "[ProcessPurchaseResponse] Exception generating JSONObject for in app billing");
			return;
		}

		Log.v(TAG,"Successful purchase for request " + sRequestId + " receipt: " + receipt.toString());
		this.baseActivity.QueuePaymentEvent(sRequestId, "amazon_appstore", "PaymentReceived", sData);
		printReceipt(receipt);
    }
}
