package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;

/**
 * Lists hidden package names, one row per package.
 */
public class HiddenAppDB extends BaseDB {
    public HiddenAppDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "hidden_app";
    }

    public void addHiddenApp(String pkg) {
        ContentValues cv = new ContentValues();
        cv.put("package", pkg);
        // No duplicate check, so adding the same package twice stores two rows.
        CreateRecord(cv);
    }

    public void removeHiddenApp(String pkg) {
        // Removes every row for the package.
        delete("package=?", new String[]{pkg});
    }
}
