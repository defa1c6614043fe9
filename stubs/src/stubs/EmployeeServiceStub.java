/*
 * Stand-in for the Clover device's employee service (IEmployeeService, action EMPLOYEE_SERVICE_V3), not
 * Clover code: a binder that answers transaction 1, the logged-in employee (clover.json's
 * activeEmployee), in the reply layout the app's clover.employee.EmployeeService proxy reads.
 */
package stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.employees.Employee;

/**
 * Only transaction 1 is answered here; every other code falls to Binder.onTransact, unlike the
 * device's employee service, which answers its other calls too.
 */
public class EmployeeServiceStub extends Binder {

    EmployeeServiceStub() {
        attachInterface(null, "com.clover.sdk.v3.employees.IEmployeeService");
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(getInterfaceDescriptor());
        ResultStatus status = new ResultStatus();
        Object employee = CloverStubs.call(status,
                () -> CloverStubs.find("employees", CloverStubs.data.getString("activeEmployee")));
        reply.writeNoException();
        reply.writeInt(employee == null ? 0 : 1);
        if (employee != null) new Employee(employee.toString()).writeToParcel(reply, 0);
        reply.writeInt(1);
        status.writeToParcel(reply, 0);
        return true;
    }
}
