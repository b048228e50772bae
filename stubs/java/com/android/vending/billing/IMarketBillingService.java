// Stand-in for the Market's in-app billing version 2 interface
// (com.android.vending.billing.IMarketBillingService), a billing host that is not served here. The
// Market, which implements it, is played by the host.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest( Bundle request ) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface( this, DESCRIPTOR );
		}

		public static IMarketBillingService asInterface( IBinder binder )
		{
			return binder == null ? null : (IMarketBillingService)binder.queryLocalInterface( DESCRIPTOR );
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
