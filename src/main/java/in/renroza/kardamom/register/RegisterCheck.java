/*
 * Shows the terms screen and runs device registration from its button. When the terms box is
 * ticked, a click shows a progress dialog, asks for the device location with a 30-second limit,
 * and then runs an enrollment request with that location or with null. The request's text reply
 * picks the next step: a new screen in the main activity, an error dialog, or a popup that
 * collects company and enrollment keys. The popup stores the keys in fields and replays the button
 * click, so the whole flow reruns with them. Lock task mode is left before any screen change.
 */
package in.renroza.kardamom.register;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.kardamom.R;
import in.renroza.kardamom.helpers.LocationHelper;
import in.renroza.kardamom.helpers.PermissionHelper;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.pages.DeviceDetails;

/**
 * The permission callback lets a denied request be asked for again.
 */
public class RegisterCheck extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {
    private Context context;

    View view;
    CheckBox chkbox_agreeterms;
    Button button;

    /**
     * A new progress dialog is made on each click, and the response callback dismisses whichever
     * one is current.
     */
    SweetAlertDialog pd;

    /**
     * Both keys start empty and are set only by the enrollment popup. They go out with every later
     * request and are cleared after an incorrect-key reply, so the next attempt starts without
     * them.
     */
    String companykey = "";
    String enrollmentkey = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here and later cast to MainActivity, so the host activity must be of that type.
        context = getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.disclaimer_screen, container, false);

        button = view.findViewById(R.id.disclaimer_button);

        chkbox_agreeterms = view.findViewById(R.id.agree_terms);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkbox_agreeterms.isChecked()){
                    // Replies are compared ignoring case, so "Enrolled" takes the same branch as
                    // "enrolled". Any reply that matches no branch is shown as the text of an
                    // error dialog.
                    final EnrollDeviceRequest.EnrollResponse responseCallback = new EnrollDeviceRequest.EnrollResponse(){
                        @Override
                        public void onResponse(String response) {
                            pd.dismiss();
                            if(response.equalsIgnoreCase("licensepending")){
                                // Lock task mode is left before a screen change so the user is no
                                // longer pinned to this app once registration has an outcome.
                                if(isAppInLockTaskMode()) {
                                    ((MainActivity)context).stopLockTask();
                                }
                                ((MainActivity)getActivity()).startFragment(new PendingApproval(),false);
                            } else if(response.equalsIgnoreCase("pending")){
                                if(isAppInLockTaskMode()) {
                                    ((MainActivity)context).stopLockTask();
                                }
                                ((MainActivity)getActivity()).startFragment(new EnrollWizard(),false);
                            } else if(response.equalsIgnoreCase("enrolled")){
                                if(isAppInLockTaskMode()) {
                                    ((MainActivity)context).stopLockTask();
                                }
                                ((MainActivity)getActivity()).startFragment(new DeviceDetails(),false);
                            } else if(response.equalsIgnoreCase("no_company")){
                                // This branch asks for keys. The popup's OK button triggers this
                                // button again, so the progress dialog, location fetch and request
                                // all repeat.
                                showEnrollPopup();
                            } else if(response.equalsIgnoreCase("failed")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                builder.setTitle("Error");
                                builder.setMessage("Failed to register device. Contact support team !");

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else if(response.equalsIgnoreCase("no_internet")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                builder.setTitle("Error");
                                builder.setMessage("No Internet connection. Try again !!");

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else if(response.equalsIgnoreCase("incorrect_enrollment_key")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                builder.setTitle("Error");
                                builder.setMessage("Incorrect enrollment key !!");

                                AlertDialog dialog = builder.create();
                                dialog.show();

                                // The keys are cleared so that a wrong pair is not sent again on
                                // the next click.
                                companykey = "";
                                enrollmentkey = "";
                            } else{
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                builder.setTitle("Error");
                                builder.setMessage(response);

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    };
                    try {
                        // The progress dialog must exist before the location helper is made and
                        // the fetch starts, because the response callback dismisses it.
                        pd = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
                        pd.setTitleText("Registering . . .");
                        pd.setCancelable(false);
                        pd.show();

                        final LocationHelper helper = new LocationHelper(getActivity());

                        // 30000L is 30 seconds. Each callback stops the fetch before it starts the
                        // request, and a timeout sends the request with a null location.
                        helper.fetchLocation(30000L, new LocationHelper.LocationResponse() {
                            @Override
                            public void onLocationAquired(Location location) {
                                helper.stopFetch();
                                new EnrollDeviceRequest(getActivity(), location, companykey, enrollmentkey, responseCallback).execute();
                            }

                            @Override
                            public void onTimeout() {
                                // The superclass timeout handling runs before the fallback
                                // request.
                                super.onTimeout();
                                helper.stopFetch();
                                // Continue without location
                                new EnrollDeviceRequest(getActivity(), null, companykey, enrollmentkey, responseCallback).execute();
                            }
                        });
                    } catch (Exception e) {
                        // Any exception while setting up the dialog or the location fetch still
                        // sends the request, without a location.
                        e.printStackTrace();
                        new EnrollDeviceRequest(getActivity(), null, companykey, enrollmentkey, responseCallback).execute();
                    }
                } else {
                    // With the box unticked, nothing is sent and only this toast appears.
                    Toast.makeText(context, "Please agree to Terms and Conditions !!", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * Collects the company and enrollment keys in a dialog and reruns registration with them.
     */
    private void showEnrollPopup() {
        final Dialog enrollDialog = new Dialog(context);
        enrollDialog.setContentView(R.layout.enrollment_popup);

        final EditText text_companykey = enrollDialog.findViewById(R.id.enrollment_popup_company_key);
        final EditText text_enrollmentkey = enrollDialog.findViewById(R.id.enrollment_popup_enrollment_key);
        TextView okButton = enrollDialog.findViewById(R.id.enrollment_popup_ok_btn);
        TextView cancelButton = enrollDialog.findViewById(R.id.enrollment_popup_cancel_btn);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keys are stored before they are checked, so an empty entry still replaces
                // the earlier value.
                companykey = text_companykey.getText().toString();
                enrollmentkey = text_enrollmentkey.getText().toString();

                // The company key is checked first. If both fields are empty, only the company-key
                // toast is shown.
                if(companykey != null && companykey.equalsIgnoreCase("")){
                    Toast.makeText(context, "Please enter company key", Toast.LENGTH_SHORT).show();
                } else if(enrollmentkey != null && enrollmentkey.equalsIgnoreCase("")){
                    Toast.makeText(context, "Please enter enrollment key", Toast.LENGTH_SHORT).show();
                } else{
                    // The replayed click runs the full handler, which still needs the terms box
                    // ticked. If the box is unticked, only the terms toast appears.
                    button.callOnClick();
                    enrollDialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel closes the dialog and leaves the stored keys unchanged.
                enrollDialog.dismiss();
            }
        });

        enrollDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the app-wide permission request code is handled, and only the first result is read.
        // For example, if the first permission is granted and a later one is denied, this still
        // counts as granted.
        if (requestCode == PermissionHelper.REQUEST_ALL_APP_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Permissions Granted!", Toast.LENGTH_SHORT).show();
            } else {
                // After a denial, the helper is asked to check and request the permissions again.
                PermissionHelper.CheckAndRequestPermissions(getActivity());
                Toast.makeText(context, "Permission Denied!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On API 23 and above, the mode state is used, and any state other than NONE counts as pinned.
     * On API 21–22, the boolean call is used. Older releases have no lock task mode, so they
     * return false.
     */
    public boolean isAppInLockTaskMode()
    {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return am.isInLockTaskMode();
        }
        else
        {
            return false;
        }
    }
}
