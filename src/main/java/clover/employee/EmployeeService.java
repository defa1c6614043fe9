/*
 * Defines a Binder interface with one remote call that fetches an Employee. Stub.asInterface
 * returns the in-process implementation when one exists. Otherwise it returns a Proxy that sends
 * transaction 1 and reads the employee and then the status from the reply.
 */
package clover.employee;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.employees.Employee;

public interface EmployeeService extends IInterface {
  Employee getEmployee(ResultStatus status) throws RemoteException;

  public abstract class Stub extends Binder implements EmployeeService {
    public static EmployeeService asInterface(IBinder object) {
      if (object == null) return null;
      // This descriptor is also the interface token written by the proxy, so the two must stay
      // equal.
      IInterface iin = object.queryLocalInterface("com.clover.sdk.v3.employees.IEmployeeService");
      return (iin != null && iin instanceof EmployeeService)
          ? (EmployeeService) iin
          : new EmployeeService.Stub.Proxy(object);
    }

    public static EmployeeService getDefaultImpl() {
      return EmployeeService.Stub.Proxy.sDefaultImpl;
    }

    private static class Proxy implements EmployeeService {
      private IBinder mRemote;
      public static EmployeeService sDefaultImpl;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      @Override
      public Employee getEmployee(ResultStatus status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        Employee _result;
        try {
          data.writeInterfaceToken("com.clover.sdk.v3.employees.IEmployeeService");
          // Transaction code 1 must match the code the service side dispatches on for getEmployee.
          boolean _status = this.mRemote.transact(1, data, reply, 0);
          // A false result from transact sends the call to the default implementation, when one is
          // set.
          if (!_status && EmployeeService.Stub.getDefaultImpl() != null) {
            return EmployeeService.Stub.getDefaultImpl().getEmployee(status);
          }

          // Rethrows any exception the remote side wrote before the result.
          reply.readException();
          // A zero flag means no employee was sent, and the method returns null. The second flag
          // says whether status fields follow.
          _result =
              reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(reply) : null;
          if (reply.readInt() != 0) {
            status.readFromParcel(reply);
          }
        } finally {
          // Both parcels are recycled on every path, including the early return and thrown
          // exceptions.
          reply.recycle();
          data.recycle();
        }

        return _result;
      }
    }
  }
}
