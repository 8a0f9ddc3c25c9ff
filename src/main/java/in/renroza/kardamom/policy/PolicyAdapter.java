/*
 * Feeds a ListView with one row per policy in a JSON array. Each row shows the entry's name and,
 * depending on the type string given at construction, a second text line and a status icon or a
 * progress spinner. The type selects one of four modes, checked in this order: empty hides version
 * and status, "required" checks whether the app is installed, "blacklisted" checks whether the
 * package is hidden, and any other value reports device data usage. Rows are inflated once and
 * reused through a Viewholder tag.
 */
package in.renroza.kardamom.policy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.renroza.kardamom.R;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.DeviceHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class PolicyAdapter extends BaseAdapter {

    Context context;
    JSONArray policies;
    private LayoutInflater mInflater;
    /**
     * Fixed for the adapter's life, so every row of one list takes the same branch in getView; it
     * must not be null, since getView calls equalsIgnoreCase on it.
     */
    String type;

    public PolicyAdapter(Context context, JSONArray policies,String type) {
        this.context=context;
        this.policies=policies;
        mInflater = LayoutInflater.from(context);
        this.type=type;
    }

    @Override
    public int getCount() {
        return policies.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return policies.getJSONObject(position);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns Boolean false rather than an entry when the position does not hold a JSON
        // object.
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        Viewholder holder = null;
        // Inflates and caches the four child views only when no recycled row is given; a reused
        // row must carry the holder set here as its tag.
        if (convertView == null) {
            holder = new Viewholder();
            convertView = mInflater.inflate(R.layout.app_policy_listitem, null);
            holder.name = convertView.findViewById(R.id.name);
            holder.version = convertView.findViewById(R.id.version);
            holder.status=convertView.findViewById(R.id.status);
            holder.progressBar=convertView.findViewById(R.id.progressbar);
            convertView.setTag(holder);
        } else {

            holder = (Viewholder) convertView.getTag();
        }


        try {
            holder.name.setText(policies.getJSONObject(position).getString("name"));

            // With an empty type only the name is shown, because the else branch hides version and
            // status; WifiPolicy builds its adapters this way.
            if(!type.equalsIgnoreCase("")){

                if(type.equalsIgnoreCase("required")) {
                    holder.version.setText(policies.getJSONObject(position).getString("version"));

                    // An installed app, as judged by CheckAppExists from package_name and the
                    // whole policy entry, shows the success icon. Otherwise a "status" of "in
                    // progress", matched without regard to case, swaps the icon for the spinner,
                    // and any other status, or no status key, shows the failed icon. Each
                    // sub-branch sets the visibility of both views, so a reused row never keeps
                    // the other state.
                    if (DeviceHelper.CheckAppExists(context, policies.getJSONObject(position).getString("package_name"), policies.getJSONObject(position))) {
                        holder.status.setImageResource(R.drawable.ic_success);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.status.setVisibility(View.VISIBLE);
                    } else {
                        if (policies.getJSONObject(position).has("status")) {
                            if (policies.getJSONObject(position).getString("status").equalsIgnoreCase("in progress")) {
                                holder.progressBar.setVisibility(View.VISIBLE);
                                holder.status.setVisibility(View.GONE);
                            } else {
                                holder.status.setImageResource(R.drawable.ic_failed);
                                holder.progressBar.setVisibility(View.GONE);
                                holder.status.setVisibility(View.VISIBLE);
                            }

                        } else {
                            holder.status.setImageResource(R.drawable.ic_failed);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.status.setVisibility(View.VISIBLE);
                        }


                    }
                }

                else if(type.equalsIgnoreCase("blacklisted")) {

                    // Any failure in the hidden-app lookup shows the failed icon.
                    try {

                        // Blacklisted rows carry no version text, and success here means
                        // AdminHelper reports the package as currently hidden.
                        holder.version.setText("");

                        if (AdminHelper.getInstance(this.context).isApplicationHidden(policies.getJSONObject(position).getString("package_name"))) {
                            holder.status.setImageResource(R.drawable.ic_success);

                        } else {
                            holder.status.setImageResource(R.drawable.ic_failed);

                        }

                    }
                    catch (Exception e){
                        e.printStackTrace();
                        holder.status.setImageResource(R.drawable.ic_failed);

                    }
                }
                else {
                    // Any other type reports device-wide data usage. When the limit is exceeded
                    // the row reads "Limit Exceeded" and the icon follows whether the package is
                    // hidden; otherwise every row reads "Normal Usage" with a success icon,
                    // whatever its package.
                    if(DeviceHelper.checkDeviceDataLimitExceeded(context)) {
                        holder.version.setText("Limit Exceeded");

                        try {
                            if (AdminHelper.getInstance(this.context).isApplicationHidden(policies.getJSONObject(position).getString("package_name"))) {
                                holder.status.setImageResource(R.drawable.ic_success);

                            } else {
                                holder.status.setImageResource(R.drawable.ic_failed);

                            }

                        }
                        catch (Exception e){
                            e.printStackTrace();
                            holder.status.setImageResource(R.drawable.ic_failed);

                        }

                    }
                    else{
                        holder.version.setText("Normal Usage");
                            holder.status.setImageResource(R.drawable.ic_success);
                    }
                }
            }

            else{
                // Only the required branch makes these views visible again; since type is fixed
                // per adapter, rows of an empty-type list stay hidden.
                holder.version.setVisibility(View.GONE);
                holder.status.setVisibility(View.GONE);

            }


        } catch (JSONException e) {
            // A missing name, version or package_name key stops the row's update here, leaving the
            // remaining views as the recycled row had them.
            e.printStackTrace();
        }


        return convertView;
    }


    class Viewholder {
        TextView name;
        TextView version;
        ImageView status;
        ProgressBar progressBar;
    }
}
