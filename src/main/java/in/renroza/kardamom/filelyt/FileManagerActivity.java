package in.renroza.kardamom.filelyt;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.FileLogDB;
import in.renroza.kardamom.policy.FilePolicyListAdapter;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The file screen ("FileLyt" in the home launcher, also opened from FilePolicy): it lists the files
 * of the file policy (FileLogDB rows) and opens the one tapped from the app's download folder.
 */
public class FileManagerActivity extends AppCompatActivity {

    ListView fileListView;
    JSONArray files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager);

        fileListView = findViewById(R.id.file_manager_list_view);
        fileListView.setEmptyView(findViewById(R.id.file_manager_empty));
        files = new FileLogDB(this).select();
        fileListView.setAdapter(new FilePolicyListAdapter(this, files));
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openFile(files.optJSONObject(position));
            }
        });
    }

    /**
     * Opens the file with the app that handles its type; the type is the row's mime_type, else
     * guessed from the file name.
     */
    void openFile(JSONObject row) {
        if (row == null) {
            return;
        }
        String fileName = row.optString("file_name");
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.file_not_downloaded, fileName), Toast.LENGTH_LONG).show();
            return;
        }
        String mimeType = row.optString("mime_type");
        if (mimeType.equals("") || mimeType.equalsIgnoreCase("null")) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimeType != null ? mimeType : "*/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.file_no_app, fileName), Toast.LENGTH_LONG).show();
        }
    }
}
