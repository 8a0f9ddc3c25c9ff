/*
 * Adapts the JSONArray of stored notification records to a list. Each row shows the record's title
 * and message, along with the label and icon that PackageManager reports for its package and the
 * post date. Rows reuse inflated views through a ViewHolder kept in the view's tag, so
 * findViewById runs only once per inflated row.
 */
package in.renroza.kardamom.settings;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.renroza.kardamom.R;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    Context context;
    JSONArray notificationArray;

    /**
     * Keeps the given array reference. getCount and getView read it directly, so the row count is
     * the array's length when the list asks.
     */
    public NotificationListAdapter(Context context, JSONArray notificationHistory) {
        super();
        this.context = context;
        this.notificationArray = notificationHistory;
        this.mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return notificationArray.length();
    }

    @Override
    public Object getItem(int i) {
        try {
            return notificationArray.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the index holds no JSON object, the Boolean false is returned instead of a record.
        return false;
    }

    @Override
    public long getItemId(int i) {
        // Row ids are plain positions, so they do not stay stable if the array changes.
        return i;
    }

    @Override

    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;

        // A null convertView means no row can be recycled. The view is inflated, its child views
        // are looked up once, and they are stored in a holder attached as the tag.
        if(convertView==null){
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.notification_list_item, null);

            holder.icon = convertView.findViewById(R.id.notification_item_icon);
            holder.app_name = convertView.findViewById(R.id.notification_item_app_name);
            holder.title = convertView.findViewById(R.id.notification_item_title);
            holder.message = convertView.findViewById(R.id.notification_item_message);
            holder.ntf_date = convertView.findViewById(R.id.notification_item_date);
            holder.ntf_time = convertView.findViewById(R.id.notification_item_time);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            JSONObject notification = notificationArray.getJSONObject(i);
            holder.title.setText(notification.getString("title"));
            holder.message.setText(notification.getString("message"));

            String appName = getAppNameFromPkgName(context,notification.getString("package_name"));
            holder.app_name.setText(appName);
            // post_time was saved as a numeric string. getLong parses it into milliseconds for
            // getDate.
            String date = getDate(notification.getLong("post_time"));
            holder.ntf_date.setText(date);

            Drawable appIcon = null;
            // If the package has been uninstalled, this throws NameNotFoundException and the row
            // shows no icon.
            appIcon = context.getPackageManager().getApplicationIcon(notification.getString("package_name"));
            holder.icon.setImageDrawable(appIcon);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            holder.icon.setImageDrawable(null);
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Returns the label the package manager shows for the package, or an empty string if the
     * package is no longer installed.
     */
    public String getAppNameFromPkgName(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return (String) packageManager.getApplicationLabel(info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return "";
    }

    /**
     * Formats epoch milliseconds as day-month-year with a four-digit year, in the device's default
     * time zone. Locale.ENGLISH affects only the calendar's locale.
     */
    private String getDate(long timeStamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timeStamp);
        return DateFormat.format("dd-MM-yyyy", cal).toString();
    }



    /**
     * Caches the child views of one inflated row so recycled rows skip the lookups.
     */
    class ViewHolder{
        ImageView icon;
        TextView app_name;
        TextView title;
        TextView message;
        TextView ntf_date;
        TextView ntf_time;
    }
}
