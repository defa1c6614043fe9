/*
 * Defines a Binder interface with one remote call that fetches app billing info. Stub.asInterface
 * returns the in-process implementation when the binder has one. Otherwise it wraps the binder in
 * a Proxy that writes each call into a Parcel and reads the reply.
 */
package clover.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.apps.AppBillingInfo;

public interface AppsService extends IInterface {
  AppBillingInfo getBillingInfo(ResultStatus status) throws RemoteException;

  public abstract class Stub extends Binder implements AppsService {
    public static AppsService asInterface(IBinder object) {
      if (object == null) return null;
      // The descriptor has to equal the one written in each transaction, or the two sides won't
      // match.
      IInterface iin = object.queryLocalInterface("com.clover.sdk.v3.apps.IAppsService");
      return (iin != null && iin instanceof AppsService)
          ? (AppsService) iin
          : new AppsService.Stub.Proxy(object);
    }

    public static AppsService getDefaultImpl() {
      return AppsService.Stub.Proxy.sDefaultImpl;
    }

    private static class Proxy implements AppsService {
      private IBinder mRemote;
      public static AppsService sDefaultImpl;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      @Override
      public AppBillingInfo getBillingInfo(ResultStatus status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        AppBillingInfo _result;
        try {
          data.writeInterfaceToken("com.clover.sdk.v3.apps.IAppsService");
          // Transaction code 3 must match the code the service side dispatches on for this method.
          boolean _status = this.mRemote.transact(3, data, reply, 0);
          // When transact returns false and a default implementation is set, the call goes to that
          // implementation instead.
          if (!_status && AppsService.Stub.getDefaultImpl() != null) {
            return AppsService.Stub.getDefaultImpl().getBillingInfo(status);
          }

          // Rethrows any exception the remote side wrote into the reply.
          reply.readException();
          // The reply holds a flag int followed by the billing info when the flag is nonzero, then
          // a second flag before the status fields. The reads must keep this order.
          _result =
              reply.readInt() != 0 ? AppBillingInfo.CREATOR.createFromParcel(reply) : null;
          if (reply.readInt() != 0) {
            status.readFromParcel(reply);
          }
        } finally {
          // Runs on every path, including the early return, so both parcels are always recycled.
          reply.recycle();
          data.recycle();
        }

        return _result;
      }
    }
  }
}
