/*
 * Filters and records notifications as they are posted. For each one, it reads the first
 * configuration-policy row. When "notification_access" is "true" in any case and
 * PermissionHelper.CheckNotification passes, notifications from packages outside the whitelist are
 * cancelled. Those from whitelisted packages are saved to NotificationHistoryDB as title, text,
 * post time and package name. The whitelist is rebuilt on every notification from required app
 * policies plus this app's own package.
 */
package in.renroza.kardamom.services;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.ConfigurationPolicyDB;
import in.renroza.kardamom.database.NotificationHistoryDB;
import in.renroza.kardamom.helpers.PermissionHelper;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        String packageName = sbn.getPackageName();
        Log.e("kardamomnotification", packageName);

        ConfigurationPolicyDB configurationPolicyDB = new ConfigurationPolicyDB(this);

        try {
            JSONArray configurationPolicies = configurationPolicyDB.select();
            // With an empty policy table this throws a JSONException, which is caught at the end,
            // so the notification is neither cancelled nor recorded.
            JSONObject kardamom_config_policy = configurationPolicies.getJSONObject(0);

            // A missing "notification_access" key also throws and ends processing through the
            // outer catch.
            if (kardamom_config_policy != null &&
                    kardamom_config_policy.getString("notification_access").equalsIgnoreCase("true")
                    && PermissionHelper.CheckNotification(NotificationListener.this)) {


                HashSet<String> whiteListedAppSet = getWhitelistedPackages();

                // Cancelling by key removes this single posted notification.
                if (!whiteListedAppSet.contains(sbn.getPackageName())) {
                    cancelNotification(sbn.getKey());
                } else {
                    Bundle extras = sbn.getNotification().extras;
                    // Extras may hold any CharSequence, so they are converted with toString. An
                    // absent title or text becomes an empty string.
                    String title = extras.get(Notification.EXTRA_TITLE) == null ? "" : extras.get(Notification.EXTRA_TITLE).toString();
                    String message = extras.get(Notification.EXTRA_TEXT) == null ? "" : extras.get(Notification.EXTRA_TEXT).toString();

                    // The post time is stored as a string of epoch milliseconds.
                    // NotificationListAdapter later reads it back with getLong, which parses
                    // numeric strings.
                    String post_time = String.valueOf(sbn.getPostTime());
                    String package_name = sbn.getPackageName();
                    // Whitelisted notifications whose title contains this phrase are kept on
                    // screen but not written to history.
                    if (!title.contains("This device belongs to")) {

                        JSONObject notificationRecord = new JSONObject();
                        try {
                            notificationRecord.put("title", title);
                            notificationRecord.put("message", message);
                            notificationRecord.put("post_time", post_time);
                            notificationRecord.put("package_name", package_name);
                            NotificationHistoryDB notificationHistoryDB = new NotificationHistoryDB(this);
                            notificationHistoryDB.updateNotifications(notificationRecord);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects the package_name of every AppPolicyDB row whose type is "required". If a row fails
     * to parse, the set built so far is returned without this app's own package.
     */
    private HashSet<String> getWhitelistedPackages() {

        JSONArray apps = new JSONArray();
        JSONObject requiredApp;
        HashSet<String> whiteListedAppSet = new HashSet<>();

        AppPolicyDB appPolicyDB = new AppPolicyDB(this);
        apps = appPolicyDB.select(
                "type = ?", new String[]{"required"}, null, null, null);

        try {
            for (int i = 0; i < apps.length(); i++) {
                requiredApp = apps.getJSONObject(i);
                whiteListedAppSet.add(requiredApp.getString("package_name"));
            }
            // Adding this app's own package keeps its own notifications from being cancelled
            // whenever the loop completes.
            whiteListedAppSet.add("in.renroza.kardamom");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return whiteListedAppSet;
    }


}
