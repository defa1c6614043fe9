package clover.app;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.apps.AppBillingInfo;

import service.ClientException;
import service.ConnectionException;
import service.ServiceClient;
import service.ServiceException;

public class AppsServiceClient extends ServiceClient<AppsService> {

  public AppsServiceClient(Context context, Account account) {
    super(context, account, null);
  }

  @Override
  protected String getServiceAction() {
    return "com.clover.sdk.app.intent.action.APPS_SERVICE";
  }

  @Override
  protected String getServicePackage() {
    return "com.clover.engine";
  }

  @Override
  protected int getServiceVersion() {
    return 1;
  }

  public AppBillingInfo getBillingInfo()
      throws RemoteException, ServiceException, ConnectionException, ClientException {
    return call(
        new ServiceCallback<AppBillingInfo>() {
          @Override
          public AppBillingInfo invoke(AppsService service, ResultStatus status)
              throws RemoteException {
            return service.getBillingInfo(status);
          }
        });
  }

  @Override
  protected AppsService toService(IBinder binder) {
    return AppsService.Stub.asInterface(binder);
  }

  abstract static class ServiceCallback<T> implements ServiceClient.Callback<AppsService, T> {}
}
