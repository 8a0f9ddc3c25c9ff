/*
 * Keeps a table of the installed packages as PackageManager reports them, and uploads all of it
 * through BaseDB.PushToServer. UpdateAppData clears the table and inserts one row per package, and
 * SelectForUpload returns every row.
 */
package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

import org.json.JSONArray;

/**
 * The apps installed on the device, rebuilt by UpdateAppData and sent whole by PushToServer.
 */
public class DeviceAppsDB extends BaseDB {
    public DeviceAppsDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        // Reads through a new instance with the same context. It is the same table, so the result
        // is what select() on this object gives.
        return new DeviceAppsDB(mContext).select();
    }

    @Override
    public String getTableName() {
        return "device_apps";
    }

    /**
     * Replaces the rows with the packages PackageManager reports now.
     */
    public boolean UpdateAppData() {
        try {
            PackageManager pm = mContext.getPackageManager();
            // The package list is fetched before deleteAll. If getInstalledPackages throws, the
            // old rows are kept.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            this.deleteAll();
            for (PackageInfo info : packages) {
                ContentValues cv = new ContentValues();
                cv.put("package_name", info.packageName);
                // When applicationInfo is null, the package name is used as the label.
                if (info.applicationInfo != null)
                    cv.put("name", pm.getApplicationLabel(info.applicationInfo).toString());
                else
                    cv.put("name", info.packageName);
                cv.put("version", info.versionName);
                // getLongVersionCode exists from API 28. Earlier versions read the int versionCode
                // field, and both go into the INTEGER column.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    cv.put("version_code", info.getLongVersionCode());
                else
                    cv.put("version_code", info.versionCode);
                CreateRecord(cv);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // false only when an exception escaped the loop; any rows inserted before it remain, so
        // the table may be partial.
        return false;
    }
}
