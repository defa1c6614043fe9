/*
 * Checks the client side of EmployeeService's AIDL stub by passing asInterface a local Binder that
 * answers like the service. The fake onTransact records the transaction code and checks the
 * interface token. It then writes the reply in the order the proxy reads it: no exception, a
 * non-null flag and the Employee, then a non-null flag and the ResultStatus that fills the
 * caller's status argument.
 */
package clover.employee;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.employees.Employee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmployeeServiceTest {

    @Test
    public void getEmployeeReadsTheActiveEmployeeAndItsStatus() throws Exception {
        // A one-element array lets the anonymous Binder store the code it was called with.
        final int[] code = new int[1];
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int c, Parcel data, Parcel reply, int flags) {
                code[0] = c;
                data.enforceInterface("com.clover.sdk.v3.employees.IEmployeeService");
                reply.writeNoException();
                reply.writeInt(1);
                new Employee().setId("E1").setEmail("a@b.c").writeToParcel(reply, 0);
                ResultStatus ok = new ResultStatus();
                ok.setStatus(ResultStatus.OK, "done");
                reply.writeInt(1);
                ok.writeToParcel(reply, 0);
                return true;
            }
        };
        ResultStatus status = new ResultStatus();
        Employee e = EmployeeService.Stub.asInterface(remote).getEmployee(status);
        // getEmployee goes out as transaction code 1.
        assertEquals(1, code[0]);
        assertEquals("E1", e.getId());
        assertEquals("a@b.c", e.getEmail());
        // The status object passed in was filled from the reply's second parcelable.
        assertEquals("done", status.getStatusMessage());
    }
}
