/*
 * Feeds a GridView from a JSONArray of site rows, one cell per array element, labelled with each
 * row's name. Each cell is then overlaid with the icon and title that WebViewFragment cached in
 * default SharedPreferences under the row name plus "data" or "title". A site therefore shows its
 * favicon and page title once it has been opened.
 */
package in.renroza.kardamom.weblyt;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.renroza.kardamom.R;

import org.json.JSONArray;
import org.json.JSONException;

public class WebBrowserGridAdapter extends BaseAdapter {
    Context context;
    JSONArray urldata;
    private LayoutInflater mInflater;
    /**
     * Shared across getView calls: it holds the name of the row last rendered and serves as the
     * preference key prefix.
     */
    String name="";

    public WebBrowserGridAdapter(Context context,JSONArray urldata){
        this.context=context;
        this.urldata=urldata;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return urldata.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return urldata.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns Boolean false instead of a JSONObject when the position cannot be read.
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled cell already carries its ViewHolder in its tag, so the id lookups happen only
        // when a cell is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.web_browser_grid_item, null);
            holder.image = convertView.findViewById(R.id.web_browser_griditem_image);
            holder.name = convertView.findViewById(R.id.web_browser_griditem_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            name=urldata.getJSONObject(position).getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.name.setText(name);
        // Cleared first because a recycled cell still shows the previous row's icon; a row with no
        // cached icon stays blank.
        holder.image.setImageDrawable(null);

        try{
            /*Set saved icon and title*/
            SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
            // "false" marks a missing value both here and in WebViewFragment, which writes these
            // keys.
            String savedIcon = sharedPreferences.getString(name+"data", "false");
            String savedTitle = sharedPreferences.getString(name+"title", "false");
            if(!savedIcon.equalsIgnoreCase("false")){
                byte[] iconBytes = Base64.decode(savedIcon, Base64.DEFAULT);
                Bitmap iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                // decodeByteArray returns null for bytes that are not an image, and the cell then
                // stays blank.
                if (iconBitmap != null)
                    holder.image.setImageBitmap(iconBitmap);
            }
            if(!savedTitle.equalsIgnoreCase("false")){
                holder.name.setText(savedTitle);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }

    class ViewHolder {
        ImageView image;
        TextView name;
    }
}
