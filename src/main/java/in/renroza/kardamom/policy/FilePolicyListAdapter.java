/*
 * Feeds a ListView with one row per entry of a JSON array of file policies. Each row shows the
 * entry's file_name and type text and an icon telling whether that file is present on the device.
 * The array is held by reference and indexed by list position, so getCount, getItem and getView
 * all read the same entries. Rows are inflated once and then reused through a Viewholder stored as
 * the view's tag.
 */
package in.renroza.kardamom.policy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.renroza.kardamom.R;
import in.renroza.kardamom.helpers.DeviceHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class FilePolicyListAdapter extends BaseAdapter{

    Context context;
    JSONArray files;
    private LayoutInflater mInflater;

    public FilePolicyListAdapter(Context context,JSONArray files ) {
        this.context=context;
        this.files=files;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return files.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return files.getJSONObject(position);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When the entry at this position is not a JSON object, a Boolean false comes back instead
        // of an entry, so a caller cannot assume every item is a JSONObject.
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        Viewholder holder = null;
        // A null convertView means no recycled row is available, so one is inflated and its three
        // child views are cached in a holder tag. Otherwise the tag set here is read back, so
        // every view passed back in must have come from this method.
        if (convertView == null) {
            holder = new Viewholder();
            convertView = mInflater.inflate(R.layout.file_policy_listitem, null);
            holder.name = convertView.findViewById(R.id.file_policy_name);
            holder.type = convertView.findViewById(R.id.file_policy_type);
            holder.status=convertView.findViewById(R.id.file_policy_status);
            convertView.setTag(holder);
        } else {

            holder = (Viewholder) convertView.getTag();
        }


        try {

            // file_name and type are required keys; a missing one throws JSONException, which is
            // caught below and leaves the row showing whatever the recycled view last held.
            String file_name=files.getJSONObject(position).getString("file_name");
            String type=files.getJSONObject(position).getString("type");
            // Reads "url" and discards it; an entry without one reads as empty.
            files.getJSONObject(position).optString("url");

            holder.name.setText(file_name);
            holder.type.setText(type);


            // The icon is decided each time getView runs by asking DeviceHelper whether a file
            // with this name exists, so it is re-checked whenever the row is drawn again.
            if(DeviceHelper.CheckFileExists(context,file_name)){
                holder.status.setImageResource(R.drawable.ic_success);
            }
            else{
                holder.status.setImageResource(R.drawable.ic_failed);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return convertView;
    }


    class Viewholder {
        TextView name;
        TextView type;
        ImageView status;
    }
}
