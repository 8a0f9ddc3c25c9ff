/*
 * Static helpers for a location-update preference, file copying, notifications and an FTP upload
 * of the app's "kardamom" database. The preference pair reads and writes one boolean in the
 * default SharedPreferences. UploadtoFtpServer is an AsyncTask: onPreExecute builds the local and
 * remote paths, doInBackground copies the database into the cache directory and then uploads it,
 * and onPostExecute reports the result with a toast. sendNotification sets up the notification
 * channel before building a notification on "channel_01".
 */
package in.renroza.kardamom.listeners;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.kardamom.AdminReceiver;
import in.renroza.kardamom.R;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.firebase.KardamomFMS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.jibble.simpleftp.SimpleFTP;

public class Utils
{
    /**
     * Returns the same fixed title whatever context is passed.
     */
    static String getLocationTitle(Context context) {
        return "location_updated";
    }

    /**
     * Preference key used by both the getter and the setter below; the spelling must stay
     * identical in both places.
     */
    static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates";

    /**
     * Returns true if requesting location updates, otherwise returns false.
     *
     * @param context The {@link Context}.
     */
    static boolean requestingLocationUpdates(Context context) {
        // Returns false until setRequestingLocationUpdates has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    /**
     * Stores the location updates state in SharedPreferences.
     * @param requestingLocationUpdates The location updates state.
     */
    static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        // apply() writes asynchronously, but the in-memory preference is updated at once, so an
        // immediate read sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }

    /**
     * Returns the {@code location} object as a human readable string.
     * @param location  The {@link Location}.
     */
    static String getLocationText(Location location) {
        // Example: latitude 12.5 and longitude 77.25 give "(12.5, 77.25)".
        return location == null ? "Unknown location" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    /**
     * Paths are joined by plain concatenation, so inputPath and outputPath must end with a
     * separator; ("…/databases/", "kardamom", "…/cache/") writes "…/cache/kardamom". Errors are
     * logged and not rethrown.
     */
    public static void copyFile(String inputPath, String inputFile, String outputPath) {

        InputStream in = null;
        OutputStream out = null;

        try {

            //create output directory if it doesn't exist
            File dir = new File(outputPath);
            if (!dir.exists())
            {
                dir.mkdirs();
            }


            in = new FileInputStream(inputPath + inputFile);
            out = new FileOutputStream(outputPath + inputFile);

            // Copies in 1024-byte chunks; read returns -1 at end of file, and only the bytes
            // actually read are written each time.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // write the output file
            out.flush();
            out.close();

        }

        catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        }

        catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

    }

    /**
     * Runs as an AsyncTask so that the network work in doInBackground stays off the main thread,
     * while onPreExecute and onPostExecute run on the main thread.
     */
    public static class UploadtoFtpServer extends AsyncTask<String, Boolean, Boolean> {

        SimpleFTP ftp = null;
        Context mContext;
        public static String renrozaFTP_URL = "files.example";
        public static String renrozaFTP_User = "FTP_USER_PLACEHOLDER";
        public static String renrozaFTP_password = "FTP_PASSWORD_PLACEHOLDER";

        String currentDBPath = null;
        String serverDBPath = null;

        SweetAlertDialog dialog;

        public UploadtoFtpServer(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Absolute path of the live "kardamom" database; this file, not the cache copy, is
            // what stor uploads.
            currentDBPath = mContext.getDatabasePath("kardamom").getParent() + File.separator +"kardamom";

            String imei ="unknown";

            try {
                // Falls back to "unknown" when DeviceDB has no row or the row lacks
                // registered_imei.
                imei= new DeviceDB(mContext).select().getJSONObject(0).getString("registered_imei");
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            // The name is built from the IMEI and the current epoch milliseconds, e.g.
            // "kardamom_unknown_<millis>_db.sqlite".
            serverDBPath = "kardamom_"+imei+"_" + (new Date().getTime()) + "_db.sqlite";
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                try {
                    // A failed copy is only logged, so the upload below still runs.
                    copyFile(mContext.getDatabasePath("kardamom").getParent() + File.separator, "kardamom", mContext.getCacheDir()+ File.separator);
                }
                catch(Exception e)
                {

                    e.printStackTrace();
                }
                // Any exception from connecting, changing directory or storing is caught below and
                // makes the task return false.
                ftp = new SimpleFTP();

                // Connect to an FTP server on port 21.
                ftp.connect(renrozaFTP_URL, 21, renrozaFTP_User, renrozaFTP_password);

                // Set binary mode.
                ftp.bin();

                // Change to the working directory on the FTP server.
                ftp.cwd("kardamom_kardamom_logs");

                // Upload the database file.
                ftp.stor(new FileInputStream(new File(currentDBPath)), serverDBPath);

                // Quit from the FTP server.
                ftp.disconnect();
                return true;
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Closes the progress dialog if one is set when the task is cancelled.
            if (dialog != null)
                dialog.cancel();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // The toast text depends only on the result returned by doInBackground.
                if(result)
                    Toast.makeText(mContext, "Uploaded to FTP", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(mContext, "Failed to upload to FTP", Toast.LENGTH_LONG).show();
                if (dialog != null)
                    dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * The channel helper runs first, before the builder refers to "channel_01".
     */
    public static void sendNotification(Context context, String title, String message) {


        KardamomFMS.createNotificationChannel(context);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "channel_01");

        // Messages under 15 characters are shown as plain content text; longer ones use
        // BigTextStyle so the full text can expand. "Device locked" (13 characters) takes the
        // plain path.
        if(message.length()<15){
            notificationBuilder.setSmallIcon(R.drawable.ic_kardamom)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri);
        }else {
            notificationBuilder.setSmallIcon(R.drawable.ic_kardamom)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle(notificationBuilder).bigText(message))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri);
        }
        notificationBuilder.setColor(Color.parseColor("#162B58"));
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

        // A fixed notification ID means each new notification replaces the previous one with that
        // ID.
        notificationManager.notify(AdminReceiver.DEFAULT_NOTIFICATION, notificationBuilder.build());
    }
}
