/*
 * Connects to the apps service through ServiceConnector, using the action, package and version
 * given here. getServiceInterface wraps the binder with AppsService.Stub.asInterface.
 * getBillingInfo passes a callback to execute, and the callback receives the service and a
 * ResultStatus that the remote call fills.
 */
package clover.app;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.apps.AppBillingInfo;

import com.clover.sdk.v1.BindingException;
import com.clover.sdk.v1.ClientException;
import com.clover.sdk.v1.ServiceConnector;
import com.clover.sdk.v1.ServiceException;

public class AppsServiceClient extends ServiceConnector<AppsService> {

  public AppsServiceClient(Context context, Account account) {
    super(context, account, null);
  }

  @Override
  protected String getServiceIntentAction() {
    return "com.clover.sdk.app.intent.action.APPS_SERVICE";
  }

  @Override
  protected String getServiceIntentPackage() {
    return "com.clover.engine";
  }

  @Override
  protected int getServiceIntentVersion() {
    return 1;
  }

  public AppBillingInfo getBillingInfo()
      throws RemoteException, ServiceException, BindingException, ClientException {
    // The anonymous callback forwards to the proxy, which reads the billing info and updates
    // status from the reply.
    return execute(
        new ServiceCallback<AppBillingInfo>() {
          @Override
          public AppBillingInfo call(AppsService service, ResultStatus status)
              throws RemoteException {
            return service.getBillingInfo(status);
          }
        });
  }

  @Override
  protected AppsService getServiceInterface(IBinder binder) {
    // Returns null for a null binder, as asInterface does.
    return AppsService.Stub.asInterface(binder);
  }

  /**
   * Fixes the service type, so callbacks only declare their result type.
   */
  abstract static class ServiceCallback<T> implements ServiceConnector.ServiceCallable<AppsService, T> {}
}
