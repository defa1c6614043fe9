/*
 * Narrows the apps service callback to calls that return an App.
 */
package clover.app;

import com.clover.sdk.v3.apps.App;

abstract class AppCallback extends AppsServiceClient.ServiceCallback<App> {

  protected AppCallback() {}
}
