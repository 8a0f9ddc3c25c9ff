package in.renroza.kardamom.policy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;
import in.renroza.kardamom.main.MainActivity;

/**
 * The policy screen that DeviceDetails and PolicyViolation open: one button for each of the app,
 * device, Wi-Fi and file policies, each opening its screen in MainActivity with a back stack entry.
 */
public class PolicyDetails extends Fragment {

    View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.policy_details, container, false);

        openOnClick((Button) view.findViewById(R.id.policy_details_app), new AppPolicy());
        openOnClick((Button) view.findViewById(R.id.policy_details_device), new DevicePolicy());
        openOnClick((Button) view.findViewById(R.id.policy_details_wifi), new WifiPolicy());
        openOnClick((Button) view.findViewById(R.id.policy_details_file), new FilePolicy());

        return view;
    }

    private void openOnClick(Button button, final Fragment fragment) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).startFragment(fragment, true);
            }
        });
    }
}
