package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.renroza.kardamom.main.ServerAPI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every table class. Rows go in as ContentValues and come out as a JSONArray of
 * JSONObjects keyed by column name; a NULL column is left out of its row, so has() tells
 * whether it was ever set. No rows give an empty array, never null.
 */
public abstract class BaseDB {
    protected Context mContext;

    public BaseDB(Context context) {
        this.mContext = context;
    }

    public abstract String getTableName();

    /**
     * The rows PushToServer sends, or null for a table that is never uploaded.
     */
    protected abstract JSONArray SelectForUpload();

    protected SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance(mContext).getWritableDatabase();
    }

    public JSONArray select() {
        return select(null, null, null, null, null);
    }

    public JSONArray select(int id) {
        return select("id = ?", new String[]{String.valueOf(id)}, null, null, null);
    }

    public JSONArray select(String where, String[] args, String groupBy, String having, String orderBy) {
        JSONArray rows = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = getDatabase().query(getTableName(), null, where, args, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                rows.put(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Returns the new row id, or -1 when the insert failed.
     */
    public long CreateRecord(ContentValues values) {
        try {
            return getDatabase().insert(getTableName(), null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int UpdateRecord(int id, ContentValues values) {
        return UpdateRecord(String.valueOf(id), values);
    }

    public int UpdateRecord(String id, ContentValues values) {
        try {
            return getDatabase().update(getTableName(), values, "id = ?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int delete(int id) {
        return delete("id = ?", new String[]{String.valueOf(id)});
    }

    public int delete(String where, String[] args) {
        try {
            return getDatabase().delete(getTableName(), where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int deleteAll() {
        return delete(null, null);
    }

    /**
     * Deletes the rows matching a where clause given as plain SQL (no arguments).
     */
    public void DeleteRaw(String where) {
        try {
            getDatabase().execSQL("DELETE FROM " + getTableName() + " WHERE " + where);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends SelectForUpload() to the server's "<table>/push" endpoint as {"data": rows} and
     * returns the server's answer (null when nothing was sent or the server was not reached).
     * Rows are not removed here; each caller decides from the answer.
     */
    public JSONObject PushToServer() {
        try {
            JSONArray rows = SelectForUpload();
            if (rows == null) {
                return null;
            }
            JSONObject body = new JSONObject();
            body.put("data", rows);
            return new ServerAPI().AuthenticatedRequest(mContext, getTableName() + "/push", body, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
