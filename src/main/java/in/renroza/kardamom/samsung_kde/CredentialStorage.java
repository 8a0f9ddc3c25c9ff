/*
 * Saves enrollment credentials, the launch payload, a login URL and two Google setup flags as
 * key/value entries in the private preference file DEMO_MDM_DATA. Each instance method opens that
 * file afresh through the stored Context. Each setter writes with commit, so a getter called right
 * afterwards sees the new value. storeAppPayload also parses the payload for a login URL, saves it
 * through setLoginUrl and copies it into MainActivity.LOGIN_SERVER_URL. Two static helpers keep
 * timestamps in the default preference file instead, so their keys never mix with the instance
 * values.
 */
package in.renroza.kardamom.samsung_kde;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import in.renroza.kardamom.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialStorage {
    /**
     * Name of the file behind every instance getter and setter; renaming it leaves values already
     * saved on a device behind in the old file.
     */
    private static final String MY_PREFS_NAME = "DEMO_MDM_DATA";
    private SharedPreferences mSharedPreferences;
    private Context mContext;

    /**
     * The context is kept for every later preference lookup, so it has to stay usable for as long
     * as this object is.
     */
    public CredentialStorage(Context mContext) {
        this.mContext = mContext;
    }

    public void storeUserName(String name) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username_mdm_demo", name);
        // commit writes synchronously and blocks until the data is saved, which lets a caller
        // store a value and act on it right away.
        editor.commit();
    }

    public String getUserName() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        // Returns "" when nothing was stored, so an unset name looks the same as an empty one; the
        // password, secret and payload getters behave alike.
        return sharedPreferences.getString("username_mdm_demo", "");
    }

    public void storePassword(String password) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("password_mdm_demo", password);
        editor.commit();
    }

    public String getPassword() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString("password_mdm_demo", "");
    }

    public void storeAppSecret(String appSecret){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("appsecret_mdm_demo", appSecret);
        editor.commit();
    }

    public String getAppSecret(){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString("appsecret_mdm_demo", "");
    }

    public void storeAppPayload(String appPayload){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        // The raw payload is saved further down whether or not parsing succeeds, so a malformed
        // payload is still kept.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            JSONObject jsonObject = new JSONObject(appPayload);
            // The nested form wins: for {"mdmProfileCustomData":"{\"loginurl\":\"u\"}"} the custom
            // data is read as a string and parsed a second time to reach "u". If that inner object
            // has no loginurl, getString throws JSONException, so neither copy of the URL changes.
            if(jsonObject.has("mdmProfileCustomData")){
                setLoginUrl(new JSONObject(jsonObject.getString("mdmProfileCustomData")).getString("loginurl"));
                MainActivity.LOGIN_SERVER_URL = new JSONObject(jsonObject.getString("mdmProfileCustomData")).getString("loginurl");
            }else if(jsonObject.has("loginurl")){
                setLoginUrl(jsonObject.getString("loginurl"));
                MainActivity.LOGIN_SERVER_URL = jsonObject.getString("loginurl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("apppayLoad_mdm_demo", appPayload);
        editor.commit();
    }

    public String getAppPayload(){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString("apppayLoad_mdm_demo", "");
    }

    /**
     * Reads the default preference file, not DEMO_MDM_DATA. Returns the text "false" when the key
     * was never set and null only if reading throws.
     */
    public static String getLastUpdateTime(Context context, String key) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString(key,"false");
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the current time under the caller's key, formatted in UTC with
     * MainActivity.DATE_FORMAT. Returns false if formatting or writing threw, for example on an
     * invalid pattern.
     */
    public static Boolean setLastUpdateTime(Context context, String key) {
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat(MainActivity.DATE_FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateTime = sdf.format(new Date());

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, dateTime);
            editor.commit();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public Boolean getGoogleSetup() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isGoogleSetup",false);
    }

    public void setGoogleSetup(Boolean val) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isGoogleSetup", val);
        editor.commit();
    }

    public Boolean getGoogleUserAdded() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isGoogleUserAdded",false);
    }

    public void setGoogleUserAdded(Boolean val) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isGoogleUserAdded", val);
        editor.commit();
    }

    public String getLoginUrl() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        // The default is the four-letter string "null", not a null reference, so a caller that
        // checks for null will not notice that the URL is missing.
        return sharedPreferences.getString("loginurl","null");
    }

    public void setLoginUrl(String val) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("loginurl", val);
        editor.commit();
    }
}
