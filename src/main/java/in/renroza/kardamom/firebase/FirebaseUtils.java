/*
 * Gets the device's Firebase push token and, when it is non-empty, posts it as firebase_token to
 * the server's updateFirebaseToken call on an AsyncTask. The one-argument form reads the token
 * itself; the two-argument form takes a token already known, as from a new-token callback.
 */
package in.renroza.kardamom.firebase;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import in.renroza.kardamom.main.ServerAPI;

import org.json.JSONObject;

/**
 * Sends the device's push token to the management server, which addresses its commands to it.
 */
public class FirebaseUtils {

    /**
     * Sends the current token. Without Firebase set up (no token) nothing is sent.
     */
    public static void RefreshFirebaseToken(Context context) {
        // Stays null when getToken throws, and the overload below then sends nothing.
        String token = null;
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        RefreshFirebaseToken(context, token);
    }

    public static void RefreshFirebaseToken(Context context, String token) {
        // Null and empty tokens stop here, so no task starts.
        if (token != null && !token.equalsIgnoreCase("")) {
            new UpdateToken(context, token).execute();
        }
    }

    public static class UpdateToken extends AsyncTask<Void, Void, Boolean> {

        Context mContext;
        String token;

        public UpdateToken(Context context, String token) {
            this.mContext = context;
            this.token = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject body = new JSONObject();
                body.put("firebase_token", token);
                JSONObject response = new ServerAPI().AuthenticatedRequest(mContext, "updateFirebaseToken", body, true);
                // True only for a reply whose statuscode is "200"; a null reply or any exception
                // gives false.
                return response != null && response.getString("statuscode").equalsIgnoreCase("200");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
