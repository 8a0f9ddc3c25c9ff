/*
 * Shows one grid cell per entry of an ordered settings map, using each key as the cell label and
 * each value as the name of a drawable for the icon. The keys are copied into an array in the
 * constructor and again in setData, so a grid position indexes the map in insertion order.
 * getCount, getItem and getView all read that array and the map together. Cells are recycled
 * through a holder kept in each view's tag, and the wifi cell shows the connected network name in
 * place of its key.
 */
package in.renroza.kardamom.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import in.renroza.kardamom.R;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.WifiHelper;

import java.util.LinkedHashMap;

public class SettingsGridAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    Context context;
    /**
     * Map keys in insertion order, so grid position n shows mKeys[n]. It must be rebuilt whenever
     * settingsmap is replaced.
     */
    private String[] mKeys;
    LinkedHashMap<String,String> settingsmap;

    public SettingsGridAdapter(Context context, LinkedHashMap<String,String> settingsmap) {
        this.context = context;
        this.settingsmap = settingsmap;
        //get the keys of the map
        mKeys = settingsmap.keySet().toArray(new String[settingsmap.size()]);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Child views cached in a cell's tag so that a recycled cell skips the view lookups.
     */
    class ViewHolder {
        ImageView image;
        TextView name;
        CardView cardView;
    }

    /**
     * The key array is rebuilt before notifying, because getView indexes mKeys by position and
     * must see the new map's keys.
     */
    public void setData(LinkedHashMap<String, String> settingsmap) {
        this.settingsmap = settingsmap;
        //get the keys of the map
        mKeys = settingsmap.keySet().toArray(new String[settingsmap.size()]);

        notifyDataSetChanged();
    }

    public int getCount() {
        return settingsmap.size();
    }

    /**
     * Position 0 returns the drawable name stored under the first inserted key.
     */
    public Object getItem(int position) {
        return settingsmap.get(mKeys[position]);
    }


    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        String key = mKeys[position];
        String value = getItem(position).toString();
        // A new cell is inflated only when there is no view to recycle; otherwise the holder is
        // taken from the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.settings_grid_item, null);
            holder.image = convertView.findViewById(R.id.settings_griditem_image);
            holder.name = convertView.findViewById(R.id.settings_griditem_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // set name
        holder.name.setText(key);
        // get the image value from drawable
        int res = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
        // getIdentifier gives 0 when no drawable has that name; the icon is then left as the
        // recycled view last showed it.
        if (res != 0){
            if (res > 0)
                holder.image.setImageDrawable(context.getDrawable(res));
        }
        // Removes any grey tint a recycled cell may carry from an earlier disconnected wifi cell.
        holder.image.clearColorFilter();
        // check for the wifi status
        if (key.equalsIgnoreCase("wifi")) {
            String wifi_ssid = WifiHelper.GetActiveWifiSSID(context);
            // An empty SSID means no connection: the icon is greyed and the label stays the key.
            if (wifi_ssid.equalsIgnoreCase("")) {
                holder.image.setColorFilter(context.getResources().getColor(R.color.dark_grey));
                holder.name.setText(key);
            } else {
                // Drops the first and last characters, so "\"HomeNet\"" is shown as HomeNet.
                wifi_ssid = wifi_ssid.substring(1, wifi_ssid.length()-1); // remove quotes
                holder.name.setText(wifi_ssid);
            }
        } else if (key.equalsIgnoreCase("mobile data")) {
            Boolean mobile_data_status = false;
            // A failure to read the mobile data status is printed, and the cell is returned as
            // already set.
            try {
                mobile_data_status = AdminHelper.getInstance(context).getMobileDataStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

}
