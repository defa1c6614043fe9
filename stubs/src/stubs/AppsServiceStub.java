/*
 * Stand-in for the Clover device's apps service (IAppsService, action APPS_SERVICE), not Clover code:
 * a binder that answers transaction 3, the app's billing info, in the reply layout the app's
 * clover.app.AppsService proxy reads. It answers unpaid unless a test sets CloverStubs.billing.
 */
package stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.clover.sdk.v1.ResultStatus;

public class AppsServiceStub extends Binder {

    AppsServiceStub() {
        attachInterface(null, "com.clover.sdk.v3.apps.IAppsService");
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 3) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(getInterfaceDescriptor());
        ResultStatus status = new ResultStatus();
        status.setStatus(ResultStatus.OK, "OK");
        reply.writeNoException();
        reply.writeInt(1);
        CloverStubs.billing.writeToParcel(reply, 0);
        reply.writeInt(1);
        status.writeToParcel(reply, 0);
        return true;
    }
}
