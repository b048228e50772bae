// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), a billing host that
// is not served here: only the members the game calls.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver
{
	public BasePurchasingObserver( Context context )
	{
	}

	public void onSdkAvailable( boolean bIsSandboxMode ) {}
	public void onGetUserIdResponse( GetUserIdResponse response ) {}
	public void onItemDataResponse( ItemDataResponse response ) {}
	public void onPurchaseResponse( PurchaseResponse response ) {}
	public void onPurchaseUpdatesResponse( PurchaseUpdatesResponse response ) {}
}
