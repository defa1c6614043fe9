/*
 * Tests of MerchantSettings.fetchMerchantInfo, which reads merchant details into the given
 * preferences and into AppState. Both tests swap the AsyncTask executor for Runnable::run so the
 * background step runs inline, then idle the main looper so the result step runs. One points the
 * API at an address where the request fails and expects the stored values to be kept and loaded
 * into AppState. The other uses the Clover stubs and expects the merchant name, owner, owner
 * email, gateway id and phone to be saved.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.clover.sdk.util.CloverAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import agenda.util.AppState;
import stubs.CloverStubs;

@RunWith(RobolectricTestRunner.class)
public class MerchantSettingsTest {

    @Test
    public void keepsStoredValuesWhenTheRequestFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("merchant", 0);
        // These stored values are what the failed request must leave in place and copy into
        // AppState.
        prefs.edit().putString("merchantName", "Salon A").putString("ownerName", "Ann")
                .putString("ownerId", "OWN1").putString("merchantMID", "5551").putString("ownerEmail", "ann@salon.test").apply();
        // An address on port 1, where the request fails.
        AppState.apiBaseUrl = "https://localhost:1";
        AppState.merchantId = "MER1";
        // Runs each task body on the calling thread, so the request has finished when
        // fetchMerchantInfo returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new MerchantSettings(app, prefs).fetchMerchantInfo();
        shadowOf(Looper.getMainLooper()).idle();
        // Even though the request failed, AppState is filled from the stored preferences.
        assertEquals("Salon A", AppState.merchantName);
        assertEquals("5551", AppState.merchantMid);
        assertEquals("Ann", prefs.getString("ownerName", ""));
        assertEquals("ann@salon.test", prefs.getString("ownerEmail", ""));
        assertEquals("OWN1", prefs.getString("ownerId", ""));
        // A command of type 0 still goes to MainService after the failed request.
        assertEquals(0, new JSONObject(shadowOf(app).getNextStartedService().getStringExtra("json")).getInt("type"));
    }

    @Test
    public void storesMerchantOwnerAndGatewayFromTheMerchantReply() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloverStubs.install(app);
        // Authenticates against the stubs to get the base URL, token and merchant id that the
        // request is then built from.
        CloverAuth.AuthResult auth = CloverAuth.authenticate(app);
        AppState.apiBaseUrl = auth.authData.getString("base_url");
        AppState.accessToken = auth.authToken;
        AppState.merchantId = auth.merchantId;
        SharedPreferences prefs = app.getSharedPreferences("merchant", 0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new MerchantSettings(app, prefs).fetchMerchantInfo();
        // Runs the result step posted to the main looper, which writes the reply into prefs and
        // AppState.
        shadowOf(Looper.getMainLooper()).idle();
        // clover.json: merchant name, owner E1 Ann Lee, gateway mid, address phone
        assertEquals("Rosewood Hair Studio", prefs.getString("merchantName", ""));
        assertEquals("Ann Lee", prefs.getString("ownerName", ""));
        assertEquals("E1", prefs.getString("ownerId", ""));
        assertEquals("ann@rosewood.test", prefs.getString("ownerEmail", ""));
        assertEquals("4455667788", prefs.getString("merchantMID", ""));
        assertEquals("2175550100", AppState.merchantPhone);
    }
}
