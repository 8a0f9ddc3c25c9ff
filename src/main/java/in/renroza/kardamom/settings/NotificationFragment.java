/*
 * Shows stored notification history. All NotificationHistoryDB rows are read once, when the view
 * is created, and are handed to NotificationListAdapter. Records saved later appear only after the
 * view is created again.
 */
package in.renroza.kardamom.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.NotificationHistoryDB;

import org.json.JSONArray;

public class NotificationFragment extends Fragment{
    Context context;
    ListView notificationListView;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host activity serves as the context for both the database and the adapter.
        context =  getActivity();

        view = inflater.inflate(R.layout.notification_list, container, false);

        notificationListView = view.findViewById(R.id.notification_fragment_list);

        JSONArray notificationHistory = new NotificationHistoryDB(context).select();

        NotificationListAdapter adapter = new NotificationListAdapter(context,notificationHistory);

        notificationListView.setAdapter(adapter);

        return view;
    }
}
