package in.renroza.kardamom.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import in.renroza.kardamom.main.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists device location rows and packs them into per-day groups for upload.
 */
public class DeviceLocationDB extends BaseDB {
    /**
     * Last stored position, shared by all instances; it starts at 0,0, so the first fix is
     * measured against that point.
     */
    public static Double lastlat = 0.0, lastlng = 0.0;

    public DeviceLocationDB(Context c) {
        super(c);
    }

    @Override
    public String getTableName() {
        return "device_location";
    }

    /**
     * Stores one fix only if it lies more than 50 metres from the last stored one and no row has
     * the same up_date. It always returns true, even when nothing is written.
     */
    public boolean UpdateDeviceLocation(JSONObject obj) throws Exception {
        boolean ret = true;

        ContentValues cv = new ContentValues();

        //check if lat and load distance greater than 50 meters
        Location lastLoc = new Location("last");
        lastLoc.setLatitude(lastlat);
        lastLoc.setLongitude(lastlng);

        // Both keys must be present; a fix missing either one is dropped.
        if (obj.has("lat") && obj.has("long")) {
            Location newLoc = new Location("new");
            newLoc.setLatitude(obj.getDouble("lat"));
            newLoc.setLongitude(obj.getDouble("long"));

            // distanceTo gives metres, so a fix 40 m away is skipped and one 60 m away is stored.
            if (newLoc.distanceTo(lastLoc) > 50) {
                if (obj.has("lat")) {
                    cv.put("lat", obj.getString("lat"));
                    // The last position only moves when a row is about to be written, so slow
                    // drift adds up until it passes 50 m.
                    lastlat = obj.getDouble("lat");
                }
                if (obj.has("long")) {
                    cv.put("long", obj.getString("long"));
                    lastlng = obj.getDouble("long");
                }
                DateFormat df = new SimpleDateFormat(MainActivity.DATE_FORMAT);
                Date now = new Date();
                if (obj.has("up_date"))
                    cv.put("up_date", obj.getString("up_date"));
                else
                    cv.put("up_date", df.format(now));


                // up_date works as a unique key: a second fix with the same timestamp is not
                // inserted, even if its position differs.
                JSONArray arr = super.select("up_date=?", new String[]{cv.getAsString("up_date")}, null, null, null);
                if (arr.length() == 0) {
                    super.CreateRecord(cv);
                }
            }
        }
        return ret;
    }

    /**
     * Bulk insert without the distance filter and without touching lastlat and lastlng. A bad
     * element is logged and skipped, the rest still go in.
     */
    public boolean UpdateDeviceLocation(JSONArray obj) throws Exception {
        boolean ret = true;

        for (int i = 0; i < obj.length(); i++) {
        try {
            JSONObject j = obj.getJSONObject(i);
            ContentValues cv = new ContentValues();
            if (j.has("lat"))
                cv.put("lat", j.getString("lat"));
            if (j.has("long"))
                cv.put("long", j.getString("long"));

            DateFormat df = new SimpleDateFormat(MainActivity.DATE_FORMAT);
            Date now = new Date();
            if (j.has("up_date"))
                cv.put("up_date", j.getString("up_date"));
            else
                cv.put("up_date", df.format(now));


            JSONArray arr = super.select("up_date=?", new String[]{cv.getAsString("up_date")}, null, null, null);
            if (arr.length() == 0) {
                super.CreateRecord(cv);
            }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    protected JSONArray SelectForUpload() {
        //1. Select all items from database
        Long start = new Date().getTime();
        // Reads every stored row; nothing is filtered before grouping.
        DeviceLocationDB devDB = new DeviceLocationDB(mContext);
        JSONArray rows = devDB.select();

        JSONArray groups = new JSONArray();
        //2.For each item in the database, group them by day
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONObject row = rows.getJSONObject(i);
                @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat(MainActivity.DATE_FORMAT);
                Date date = df
                        .parse(row.getString("up_date"));

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, so a March date is stored as month 2.
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);

                // This is a linear search per row, so grouping costs O(rows × days).
                int index = CheckIfObjectExists(groups, year, month, day);
                // If index is greater than -1 then that means that groups already has an object which correspondent to the current year, month and day
                // So we just add the current item to the locations array of that object
                if (index > -1) {
                    JSONObject group = groups.getJSONObject(index);
                    JSONArray locarr = group.getJSONArray("locations");
                    locarr.put(row);
                }  // If index is -1 then that means that groups doesnt contain an object which correspondent to the current year, month and day
                // So we create one and add the item to it
                else if (index == -1) {
                    JSONObject group = new JSONObject();
                    group.put("year", year);
                    group.put("month", month);
                    group.put("day", day);
                    JSONArray locarr = new JSONArray();
                    locarr.put(row);
                    group.put("locations", locarr);
                    groups.put(group);
                } // This shouldnt happen
                else {
                    Log.e("DEVLOC:SelectForUpload", "Index not greater that -1");
                    Log.e("DEVLOC:SelectForUpload", row.toString());
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Long endSorting = new Date().getTime();
        Log.i("DevLocUpload:Sorting", Long.valueOf(endSorting - start).toString());
        return groups;
    }

    /**
     * Returns the index of the day group matching year, month and day, or -1 if none matches.
     */
    private int CheckIfObjectExists(JSONArray groups, int year, int month, int day) {
        for (int i = 0; i < groups.length(); i++) {
            try {
                JSONObject curObj = groups.getJSONObject(i);
                if (curObj.getInt("year") == year && curObj.getInt("month") == month && curObj.getInt("day") == day)
                    return i;
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
        return -1;
    }


    /**
     * Deletes every stored row whose up_date is not later than the first location in the uploaded
     * group.
     */
    public void CheckAndDelete(Context context, JSONObject currentObjectDB) {
        try {
            JSONArray locationList = currentObjectDB.getJSONArray("locations");
            // Only element 0 is read; an empty locations array throws and nothing is deleted.
            String loc_date = locationList.getJSONObject(0).getString("up_date");
            DeviceLocationDB devDB = new DeviceLocationDB(context);
            JSONArray curloc = devDB.select();

            StringBuilder ids = new StringBuilder();
            for (int k = 0; k < curloc.length(); k++) {
                try {
                    JSONObject curobj = curloc.getJSONObject(k);
                    if (CompareDates(loc_date, curobj.getString("up_date")))
                        ids.append("," + curobj.getString("id"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (ids.length() > 0) {
                // Removes the leading comma, so ",3,7" becomes "3,7".
                ids.deleteCharAt(0);
                devDB.delete(" id IN (" + ids + " )", null);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when d1 is at or after d2. Also true when either string fails to parse, so such rows
     * count as matches and get deleted.
     */
    private boolean CompareDates(String d1, String d2) {
        boolean ret = true;
        try {
            Calendar cal = Calendar.getInstance();

            @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat(MainActivity.DATE_FORMAT, Locale.ENGLISH);
            Date date1 = df
                    .parse(d1);
            Date date2 = df
                    .parse(d2);
            if (date1.getTime() < date2.getTime())
                ret = false;
        } catch (Exception ex) {
            ret = true;
        }

        return ret;
    }
}
