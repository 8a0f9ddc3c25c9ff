/*
 * Fills a list from the FileLogDB rows through FilePolicyListAdapter and wires the button that
 * starts FileManagerActivity; both are set up once in onCreateView.
 */
package in.renroza.kardamom.policy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.FileLogDB;
import in.renroza.kardamom.filelyt.FileManagerActivity;

/**
 * Fragment for file policy. It lists the policy's files with their marks and opens the file
 * manager screen.
 */
public class FilePolicy extends Fragment {
    View view=null;
    Context context;
    ListView filelistview;
    Button file_manager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.file_policy,container,false);


            context = getActivity();
            filelistview = view.findViewById(R.id.file_policy_list_view);
            file_manager = view.findViewById(R.id.file_manager);

            // The select result goes to the adapter unchanged, and the list is filled only when
            // the view is created.
            filelistview.setAdapter(new FilePolicyListAdapter(context, new FileLogDB(context).select()));

        file_manager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, FileManagerActivity.class);
                // CLEAR_TASK with NEW_TASK clears any task that already holds the file manager
                // before it starts, so the file manager becomes that task's root and Back does not
                // return through older screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        });

            return view;
    }
}
