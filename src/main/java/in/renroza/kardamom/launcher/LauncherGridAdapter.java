/*
 * Supplies a grid with one cell per resolved launcher activity, each showing a short label and
 * that activity's own icon. getCount, getItem and getView all read the list given to the
 * constructor or to setData directly, so that list must not change while the grid shows it.
 * setData swaps in a new list and asks the grid to redraw. getView reuses recycled cells through a
 * holder kept in each view's tag, then fills the label and icon from PackageManager.
 */
package in.renroza.kardamom.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.renroza.kardamom.R;

import java.util.List;

public class LauncherGridAdapter extends BaseAdapter {
    Context context;
    List<ResolveInfo> launchApps;
    private LayoutInflater mInflater;

    public LauncherGridAdapter(Context context, List<ResolveInfo> gridArray) {
        super();
        this.context = context;
        launchApps = gridArray;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Nothing is copied: the adapter keeps the caller's list, and notifyDataSetChanged makes the
     * attached grid call getCount and getView again.
     */
    public void setData(List<ResolveInfo> gridArray) {
        launchApps = gridArray;
        notifyDataSetChanged();
    }

    /**
     * Resolves the exact activity by component, so the icon is the activity's own rather than the
     * package's; a component that no longer resolves gets the default activity icon.
     */
    public static Drawable getActivityIcon(Context context, String packageName, String className) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        ResolveInfo info = pm.resolveActivity(intent, 0);
        return info == null ? pm.getDefaultActivityIcon() : info.loadIcon(pm);
    }

    @Override
    public int getCount() {
        return launchApps.size();
    }

    @Override
    public Object getItem(int position) {
        return launchApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot rather than an app and changes
        // meaning after setData.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no recycled cell, so a new one is inflated and its
        // child views are found once.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.home_launcher_grid_item, null);
            holder.image = convertView.findViewById(R.id.home_launcher_griditem_image);
            holder.name = convertView.findViewById(R.id.home_launcher_griditem_name);
            // Storing the holder in the tag lets the else branch reuse the cell without repeating
            // the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ResolveInfo appObject = launchApps.get(position);
        PackageManager pm = context.getPackageManager();
        // Starts empty so that when the package lookup fails, the cell shows a blank label rather
        // than failing on null.
        String tempName = "";
        try {
            // Two activities, matched case-insensitively on class name, get fixed names. Every
            // other entry shows the label of its whole application, not of the activity.
            if (appObject.activityInfo.name.equalsIgnoreCase("in.renroza.kardamom.weblyt.WebBrowserActivity"))
                tempName = "WebLyt";
            else if (appObject.activityInfo.name.equalsIgnoreCase("in.renroza.kardamom.filelyt.FileManagerActivity"))
                tempName = "FileLyt";
            else {
                ApplicationInfo ai = pm.getApplicationInfo(appObject.activityInfo.packageName, PackageManager.GET_META_DATA);
                tempName = (String) pm.getApplicationLabel(ai);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Labels longer than 8 characters are cut to their first 8 plus "...". For example,
        // "Calculator" (10 characters) becomes "Calculat...", while "Settings" (8 characters)
        // stays whole.
        if (tempName.length() > 8) {
            holder.name.setText(tempName.substring(0, 8) + "...");
        } else {
            holder.name.setText(tempName);
        }
        // The icon is resolved from the exact component each time a cell is bound, so two
        // activities from one package can show different icons.
        holder.image.setImageDrawable(
                getActivityIcon(context, appObject.activityInfo.packageName, appObject.activityInfo.name));

        return convertView;
    }

    /**
     * Holds a cell's two child views so that a recycled cell can be refilled without looking them
     * up again.
     */
    class ViewHolder {
        ImageView image;
        TextView name;
    }

}
