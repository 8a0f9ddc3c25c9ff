/*
 * Shows the pending-approval screen and, when its reactivate button is tapped, sends a broadcast
 * with a fixed custom action. The broadcast is limited to the app's own package. The fragment does
 * no other work, and any reply to the broadcast is not handled here.
 */
package in.renroza.kardamom.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;

public class PendingApproval extends Fragment {

    View v = null;
    Context context;
    Handler h;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity is kept so the click listener can send the broadcast later, after this
        // method has returned.
        context = getActivity();
        v = inflater.inflate(R.layout.pending_approval, container, false);
        Button reactivate_btn = v.findViewById(R.id.pending_reactivate);
        reactivate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prepare the intent
                Intent intent = new Intent();
                intent.setAction("in.renroza.kardamom.SAMSUNG_REACTIVATE");
                // Naming the package makes the broadcast explicit, so only receivers inside this
                // app are delivered it.
                intent.setPackage("in.renroza.kardamom");
                context.sendBroadcast(intent);
            }
        });
        return v;
    }
}
