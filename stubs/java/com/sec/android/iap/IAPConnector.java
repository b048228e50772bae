// Stand-in for Samsung's IAP service interface (com.sec.android.iap.IAPConnector), a billing host
// that is not served here: only the members the game calls. The Samsung IAP app, which implements
// it, is played by the host.
package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface
{
	Bundle init( int nMode ) throws RemoteException;

	abstract class Stub extends Binder implements IAPConnector
	{
		private static final String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

		public Stub()
		{
			attachInterface( this, DESCRIPTOR );
		}

		public static IAPConnector asInterface( IBinder binder )
		{
			return binder == null ? null : (IAPConnector)binder.queryLocalInterface( DESCRIPTOR );
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
