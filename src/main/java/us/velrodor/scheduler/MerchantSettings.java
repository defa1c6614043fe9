/*
 * Loads merchant and owner details into the shared AppState fields and keeps them in
 * SharedPreferences. MerchantFetchTask first seeds AppState from preferences, then overwrites it
 * from the merchant endpoint with owner, gateway and address expanded. onPostExecute writes back
 * only real values and then calls AppUtils.sendToService. savePhone is separate and writes
 * preferences directly.
 */
package us.velrodor.scheduler;

import agenda.util.AppState;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;

public class MerchantSettings  {

    private Context context=null;
    private SharedPreferences prefs = null;

    public MerchantSettings(Context c,SharedPreferences p) {
        context=c;
        prefs=p;
    }

    public void fetchMerchantInfo() {
        AsyncTask<Void, Void, Void> task = new MerchantFetchTask();
        task.execute();
    }

    /**
     * Numbers shorter than two characters are ignored. Otherwise the same number goes under both
     * merchantPhone and defaultMerchantPhone, and apply writes asynchronously.
     */
    public void savePhone(String number) {
        // if somehow number is too short, don't save it.
        if(number.length()<2) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("merchantPhone", number);
        editor.putString("defaultMerchantPhone", number);
        editor.apply();
    }


    private class MerchantFetchTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {

            try {

                // Because AppState is seeded from preferences first, a failed or empty reply
                // leaves the last saved values in place.
                AppState.merchantName = prefs.getString("merchantName", "");
                AppState.ownerName = prefs.getString("ownerName", "");
                AppState.ownerId = prefs.getString("ownerId", "");
                AppState.merchantMid = prefs.getString("merchantMID", "");
                AppState.ownerEmail = prefs.getString("ownerEmail", "");

                String urlSuffix = "/v3/merchants/"+AppState.merchantId;

                String result = AppUtils.httpGet(AppState.apiBaseUrl+urlSuffix+ "?expand=owner,gateway,address");

                // nothing returned, keep the stored values
                if (TextUtils.isEmpty(result)) {
                    return null;
                }

                JSONObject merchant = new JSONObject(result);

                if (merchant.has("name")) {
                    AppState.merchantName = merchant.getString("name");
                }

                if (merchant.has("owner")) {
                    // The owner value is read as a string and parsed again, as gateway and address
                    // are below.
                    JSONObject owner = new JSONObject(merchant.getString("owner"));
                    if (owner.has("name")) {
                        AppState.ownerName = owner.getString("name");
                    }

                    if (owner.has("id")) {
                        AppState.ownerId = owner.getString("id");
                    }

                    if (owner.has("email")) {
                        AppState.ownerEmail = owner.getString("email");
                    }
                }

                 // These placeholders are the same strings onPostExecute refuses to save, so they
                 // can reach AppState but never preferences.
                 if (null == AppState.ownerName) {
                    AppState.ownerName="OWNER";
                }

                if (null == AppState.ownerEmail) {
                    AppState.ownerEmail="owneremail";
                }

                 if (null == AppState.ownerId) {
                    AppState.ownerId="ownerId";
                 }
                // Without a gateway in the reply the mid is "FREE2", replacing the value read from
                // preferences; it is then saved, since only "MID" is excluded.
                AppState.merchantMid ="FREE2";

                if (merchant.has("gateway")) {
                    // A gateway without "mid" gives null here, which becomes "FREE0".
                    AppState.merchantMid = new JSONObject(merchant.getString("gateway")).optString("mid", null);

                    if (null == AppState.merchantMid) {
                        AppState.merchantMid="FREE0";
                    }

                    // Any mid containing "11111" is replaced by "FREE1".
                    if (AppState.merchantMid.contains("11111")) {
                        AppState.merchantMid="FREE1";
                    }
                }

                // The address fields and phone go only into AppState; onPostExecute saves none of
                // them.
                if (merchant.has("address")) {
                    JSONObject address = new JSONObject(merchant.getString("address"));

                    if (address.has("address1")) {
                        AppState.address1=address.getString("address1");
                    }

                    if (address.has("address2")) {
                        AppState.address2 = address.getString("address2");
                    }

                    if (address.has("address3")) {
                        AppState.address3 = address.getString("address3");
                    }

                    if (address.has("city")) {
                        AppState.city = address.getString("city");
                    }

                    if (address.has("state")) {
                        AppState.state = address.getString("state");
                    }

                    if (address.has("zip")) {
                        AppState.zip = address.getString("zip");
                    }

                    if (address.has("phoneNumber")) {
                        AppState.merchantPhone = address.getString("phoneNumber");
                    }
                }
            } catch (Exception e) {
                {
                    // ignore. Values read so far are kept.
                }
            }

            return null;
        }

        protected void onPostExecute(Void nothing) {
            SharedPreferences.Editor editor = prefs.edit();

            // Each value is saved only if it is non-null, non-empty and not its placeholder, so a
            // failed fetch cannot overwrite stored details with blanks.
            if (AppState.merchantName!=null && !AppState.merchantName.equals("") && AppState.merchantName.equals("MERCHANT")==false )
                editor.putString("merchantName",AppState.merchantName );

            if (AppState.ownerName!=null && !AppState.ownerName.equals("") && AppState.ownerName.equals("OWNER")==false )
                editor.putString("ownerName", AppState.ownerName);

            if (AppState.merchantMid!=null && !AppState.merchantMid.equals("") && AppState.merchantMid.equals("MID")==false )
                editor.putString("merchantMID",AppState.merchantMid);

            if (AppState.ownerEmail!=null && !AppState.ownerEmail.equals("") && AppState.ownerEmail.equals("owneremail")==false )
                editor.putString("ownerEmail", AppState.ownerEmail);

            if (AppState.ownerId!=null && !AppState.ownerId.equals("") && AppState.ownerId.equals("ownerId")==false )
                editor.putString("ownerId",AppState.ownerId);

            editor.apply();

            // Runs after every fetch, whether the request succeeded or not.
            AppUtils.sendToService(context, null, 0);


        }
    }

}
