/*
 * Replaces the URL policy with one row per entry of a server JSON array. SelectForUpload returns
 * null, so this table is never uploaded.
 */
package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per allowed web address (name), with its protocol and whether subdomains are allowed.
 */
public class UrlPolicyDB extends BaseDB {
    public UrlPolicyDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "url_policy";
    }

    public boolean updateUrlPolicy(JSONArray obj) throws Exception {
        // Rows are cleared before the loop, so an empty array leaves the table empty.
        this.deleteAll();

        for (int i = 0; i < obj.length(); i++) {
            JSONObject j = obj.getJSONObject(i);
            ContentValues cv = new ContentValues();
            // A missing name throws out of the loop, leaving only the entries inserted so far.
            // Missing protocol or allow_subdomain stays NULL and is absent from the rows select
            // returns.
            cv.put("name", j.getString("name"));
            if (j.has("protocol"))
                cv.put("protocol", j.getString("protocol"));
            if (j.has("allow_subdomain"))
                cv.put("allow_subdomain", j.getString("allow_subdomain"));
            CreateRecord(cv);
        }
        return true;
    }
}
