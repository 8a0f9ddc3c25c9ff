package in.renroza.kardamom.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import in.renroza.kardamom.database.DeviceAppsDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.helpers.DeviceHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * The app's link to its management server. findDevice and registerDevice go to the login server
 * (MainActivity.LOGIN_SERVER_URL); registerDevice names the instance (redirect_url) that
 * authenticate and every later request use. Requests are JSON over HTTP; the token from
 * authenticate signs each AuthenticatedRequest.
 */
public class ServerAPI {

    private static final String TAG = "ServerAPI";
    private static final int TIMEOUT = 30000;

    /**
     * The instance in use; read from the "serverurl" preference (saved at enrollment) when not set
     * in this run.
     */
    public static String InstanceURL = savedInstanceURL(MyApplication.getInstance());

    /**
     * False when the last request could not reach the server, so that a null answer means
     * "no internet" rather than a failed request.
     */
    public static boolean hasConnection = true;

    private static ServerAPI instance;
    private static String token = null;
    private static Context appContext = null;

    public ServerAPI() {
    }

    public static synchronized ServerAPI getInstance() {
        if (instance == null) {
            instance = new ServerAPI();
        }
        return instance;
    }

    /**
     * Asks the login server which company the device was assigned to. The answer holds "success":
     * an object with company_key and imei, or the string "Device not found.".
     */
    public JSONObject findDevice(Context context, String imei1, String imei2) {
        try {
            JSONObject body = new JSONObject();
            body.put("imei", imei1);
            body.put("imei2", imei2);
            return request(context, MainActivity.LOGIN_SERVER_URL, "findDevice", body, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers the device with the company on the login server. The "success" object carries
     * status, redirect_url, license_type and licenses.
     */
    public JSONObject registerDevice(String device_type, String imei, String company_key, String enrollment_key, DeviceHelper.DeviceInfo device_data, Location location, Context context) {
        try {
            JSONObject body = new JSONObject();
            body.put("device_type", device_type);
            body.put("imei", imei);
            body.put("company_key", company_key);
            body.put("enrollment_key", enrollment_key);
            if (device_data != null) {
                body.put("imei2", device_data.sim2Imei);
                body.put("brand", device_data.brand);
                body.put("manufacturer", device_data.manufacturer);
                body.put("model", device_data.model);
                body.put("os_version", device_data.os_version);
                body.put("app_version", device_data.app_version);
            }
            if (location != null) {
                body.put("lat", location.getLatitude());
                body.put("lng", location.getLongitude());
            }
            return request(context, MainActivity.LOGIN_SERVER_URL, "registerDevice", body, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Authenticates at the instance URL; the answer's jwt_token is kept (also in the default
     * preferences) and signs every later request. The answer also holds status, policy,
     * permissions, globalsettings and company.
     */
    public JSONObject authenticate(Context context, String url, String imei, String company_key) {
        try {
            InstanceURL = url;
            JSONObject body = new JSONObject();
            body.put("imei", imei);
            body.put("company_key", company_key);
            return authenticate(context, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Authenticates again at the stored instance, for a device enrolled earlier.
     */
    public JSONObject authenticate(Context context, String imei1, String imei2) {
        try {
            JSONObject body = new JSONObject();
            body.put("imei", imei1);
            body.put("imei2", imei2);
            try {
                JSONObject device = new DeviceDB(context).select().getJSONObject(0);
                body.put("imei", device.getString("registered_imei"));
                body.put("company_key", device.getString("company_key"));
            } catch (Exception e) {
                // not enrolled here yet: the IMEIs alone name the device
            }
            return authenticate(context, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private JSONObject authenticate(Context context, JSONObject body) throws Exception {
        JSONObject result = request(context, getInstanceURL(context), "authenticate", body, false);
        if (result != null && result.has("jwt_token")) {
            token = result.getString("jwt_token");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("jwt_token", token);
            editor.commit();
        }
        return result;
    }

    /**
     * Sends body (or an empty object) to the instance's endpoint, signed with the token. When
     * reauthenticate is set and the server refuses the token, the device authenticates once more
     * and the request is repeated.
     */
    public JSONObject AuthenticatedRequest(Context context, String endpoint, JSONObject body, boolean reauthenticate) {
        try {
            JSONObject result = request(context, getInstanceURL(context), endpoint, body, true);
            if (reauthenticate && result != null && result.optString("statuscode").equals("401")) {
                JSONObject auth = authenticate(context, "", "");
                if (auth != null && auth.has("jwt_token")) {
                    result = request(context, getInstanceURL(context), endpoint, body, true);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the installed apps table (DeviceAppsDB) to the server.
     */
    public JSONObject updateDeviceApps(Context context) {
        return new DeviceAppsDB(context).PushToServer();
    }

    /**
     * Tells the server the mobile number of SIM slot "number" (a removed SIM sends a blank
     * number). url is the instance saved at enrollment ("null" when none was saved).
     */
    public JSONObject updateMobile(String mobile, String imei, String url, String number) {
        try {
            Context context = appContext != null ? appContext : MyApplication.getInstance();
            if (url == null || url.equalsIgnoreCase("null") || url.equalsIgnoreCase("")) {
                url = getInstanceURL(context);
            }
            JSONObject body = new JSONObject();
            body.put("mobile", mobile);
            body.put("imei", imei);
            body.put("sim", number);
            return request(context, url, "updateMobile", body, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the device user's name and id; the answer holds "success" when stored.
     */
    public JSONObject updateUsernameandID(Context context, String username, String userid, String imei) {
        try {
            JSONObject body = new JSONObject();
            body.put("registered_name", username);
            body.put("registered_id", userid);
            body.put("imei", imei);
            return AuthenticatedRequest(context, "updateUsernameandID", body, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getInstanceURL(Context context) {
        if (InstanceURL == null) {
            InstanceURL = savedInstanceURL(context);
        }
        return InstanceURL;
    }

    private static String savedInstanceURL(Context context) {
        if (context == null) {
            return null;
        }
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("serverurl", "null");
        return saved.equalsIgnoreCase("null") ? null : saved;
    }

    /**
     * Posts body to base + "/" + endpoint and returns the answer's JSON object with "statuscode"
     * added (the HTTP status as a string). Returns null when the server can't be reached
     * (hasConnection false) or answers something that is not JSON.
     */
    private JSONObject request(Context context, String base, String endpoint, JSONObject body, boolean signed) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        String key = base + "/" + endpoint;
        long start = System.currentTimeMillis();
        JSONObject result = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            String jwt = getToken(context);
            if (signed && jwt != null) {
                connection.setRequestProperty("Authorization", "Bearer " + jwt);
            }
            byte[] data = (body == null ? new JSONObject() : body).toString().getBytes("UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            int code = connection.getResponseCode();
            hasConnection = true;
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : read(in);
            try {
                result = new JSONObject(text);
                if (!result.has("statuscode")) {
                    result.put("statuscode", String.valueOf(code));
                }
            } catch (Exception e) {
                Log.e(TAG, endpoint + " answered " + code + " without JSON");
                result = null;
            }
        } catch (MalformedURLException e) {
            // no server known yet (not enrolled): a failed request, not a lost connection
            Log.e(TAG, endpoint + ": " + e);
            hasConnection = true;
            result = null;
        } catch (IOException e) {
            Log.e(TAG, endpoint + ": " + e);
            hasConnection = false;
            result = null;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        count(context, key, System.currentTimeMillis() - start, result == null || result.optInt("statuscode", 200) >= 400);
        return result;
    }

    private static String getToken(Context context) {
        if (token == null && context != null) {
            token = PreferenceManager.getDefaultSharedPreferences(context).getString("jwt_token", null);
        }
        return token;
    }

    /**
     * Counts the request under the keys DeviceDetails shows: apirequests, apierrors, the URL,
     * "avgtime " + URL and "time " + URL (milliseconds).
     */
    private static synchronized void count(Context context, String key, long time, boolean failed) {
        if (context == null) {
            context = appContext;
        }
        if (context == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int requests = prefs.getInt(key, 0) + 1;
        int avgtime = (int) ((prefs.getInt("avgtime " + key, 0) * (long) (requests - 1) + time) / requests);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("apirequests", prefs.getInt("apirequests", 0) + 1);
        if (failed) {
            editor.putInt("apierrors", prefs.getInt("apierrors", 0) + 1);
        }
        editor.putInt(key, requests);
        editor.putInt("avgtime " + key, avgtime);
        editor.putInt("time " + key, (int) time);
        editor.commit();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
