/*
 * Replaces the stored sign-on users with the array the server sends, one row per entry. The table
 * is never uploaded.
 */
package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device users who may sign on: username, the md5 of the password, and type ("admin" or not).
 */
public class UserDB extends BaseDB {
    public UserDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "user";
    }

    public boolean updateUser(JSONArray obj) throws Exception {
        // Cleared first, so users not in the new array are removed.
        this.deleteAll();

        for (int i = 0; i < obj.length(); i++) {
            JSONObject j = obj.getJSONObject(i);
            ContentValues cv = new ContentValues();
            // username and password are required. A missing one throws after the table was
            // cleared, leaving only the users inserted before it.
            cv.put("username", j.getString("username"));
            cv.put("password", j.getString("password"));
            // A missing type becomes "user", so every row has a type.
            if (j.has("type"))
                cv.put("type", j.getString("type"));
            else
                cv.put("type", "user");
            CreateRecord(cv);
        }
        return true;
    }
}
