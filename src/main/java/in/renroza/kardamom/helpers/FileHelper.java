package in.renroza.kardamom.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import in.renroza.kardamom.database.FileLogDB;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Removes the APK downloaded for an app (saved as "package_name.apk" in the app's external
 * Downloads folder) once the app is installed, unless the file policy still lists that package.
 */
public class FileHelper {

    public static void checkAppFileandDelete(Context context, JSONObject app) {
        try {
            String packageName = app.getString("package_name");

            // An app not installed yet still needs its APK.
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }

            FileLogDB fileLogDB = new FileLogDB(context);
            JSONArray listed = fileLogDB.select("package_name = ?", new String[]{packageName}, null, null, null);
            if (listed != null && listed.length() > 0)
                return;

            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), packageName + ".apk");
            if (file.exists()) {
                Log.i("FileHelper", "deleting " + file.getAbsolutePath() + " " + file.delete());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void checkAppFilesandDelete(Context context, JSONArray apps) {
        if (apps == null)
            return;
        for (int i = 0; i < apps.length(); i++) {
            try {
                checkAppFileandDelete(context, apps.getJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
