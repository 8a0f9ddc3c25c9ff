/*
 * Shows a screen of cards, one per kind of policy violation, each visible only while its check
 * fails, and leaves the screen through the activity's back action when no card applies. The checks
 * run once in onCreateView: the password flag comes from AdminHelper, and the data limit and
 * permission checks come from DeviceHelper. The required-app card is always hidden. The cards act
 * as shortcuts: password opens the system screen for setting a new password, required apps opens
 * PolicyDetails, and permissions routes by the stored registration status.
 */
package in.renroza.kardamom.policy;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.register.EnrollWizard;

public class PolicyViolation extends Fragment{

    View view=null;
    Context context;


    CardView password;
    CardView datalimit;
    CardView requiredapp;
    CardView permissions;
    String registration="";

    /**
     * These boxed flags all start false; required_app_violation is never set true here, so it
     * never keeps the screen open.
     */
    Boolean password_violation=false;
    Boolean data_violation=false;
    Boolean required_app_violation=false;
    Boolean permission_violation=false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view=inflater.inflate(R.layout.policy_violation,container,false);
        context=getActivity();

        password=view.findViewById(R.id.password_violation);
        datalimit=view.findViewById(R.id.datalimit_violation);
        requiredapp = view.findViewById(R.id.requiredapp_violation);
        permissions = view.findViewById(R.id.permission_violation);


        if(AdminHelper.passwordsufficent){
            password_violation=false;
            password.setVisibility(View.GONE);
        }
        else {
            password_violation=true;
            password.setVisibility(View.VISIBLE);

        }

        if(DeviceHelper.checkDeviceDataLimitExceeded(context)){
            data_violation=true;
            datalimit.setVisibility(View.VISIBLE);

        }
        else{
            data_violation=false;
            datalimit.setVisibility(View.GONE);
        }




        requiredapp.setVisibility(View.GONE);



        if(DeviceHelper.PermissionViolation(context)){
            permission_violation=true;
            permissions.setVisibility(View.VISIBLE);
        }
        else{
            permission_violation=false;
            permissions.setVisibility(View.GONE);
        }



        password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivityForResult(intent, 333);

            }
        });

        requiredapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                ((MainActivity) getActivity()).startFragment(new PolicyDetails(), true);


            }
        });


        DeviceDB db=new DeviceDB(context);


        try {
            // Reads the status column of the first DeviceDB row; if there is no row or the read
            // fails, registration stays empty and the permissions card goes back instead of
            // opening EnrollWizard.
            registration=db.select().getJSONObject(0).getString("status");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        permissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // An enrolled device re-runs EnrollWizard, and any other status just goes
                    // back. The host must be a MainActivity, or the cast throws and the exception
                    // is only logged.
                    if(registration.equalsIgnoreCase("enrolled")) {
                        ((MainActivity) getActivity()).startFragment(new EnrollWizard(), true);
                    }
                    else{
                        ((MainActivity) getActivity()).onBackPressed();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });



        try {
            // nothing left to show: leave this screen
            if (!password_violation && !data_violation && !required_app_violation && !permission_violation) {

                ((MainActivity) getActivity()).onBackPressed();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }


        return view;
    }
}
