/*
 * Pins the app in lock task mode, then has the work-account support library prepare the device's
 * working environment while its progress is shown as a percentage. On success, it broadcasts a
 * restart action to its own package and closes. On failure, it shows the error and an exit button
 * that leaves lock task mode.
 */
package in.renroza.kardamom.register;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;

import in.renroza.kardamom.AdminReceiver;
import in.renroza.kardamom.R;

public class SetupScreen extends AppCompatActivity {

    ProgressBar progressBar;
    TextView progressText;
    Button buttonexit;

    Context mContext;

    private View mview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup_screen);

        // Kept so the anonymous callbacks below can reach this activity as a context.
        mContext = this;

        progressText = findViewById(R.id.progresstext);
        progressBar = findViewById(R.id.progressBar1);
        buttonexit = findViewById(R.id.buttonexit);

        // Pinning happens only if the app is not already in lock task mode. On Lollipop and above,
        // the app's own package is first allowed for lock task through the device policy manager,
        // with the admin receiver as the admin component.
        if(!isAppInLockTaskMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                dpm.setLockTaskPackages(new ComponentName(mContext, AdminReceiver.class), new String[]{mContext.getPackageName()});
            }

            startLockTask();
        }

        Log.e("permissions :", "SUCCESS");


        // The bar starts at zero until the library reports progress.
        progressBar.setProgress(0);
        AndroidForWorkAccountSupport afwSupport = new AndroidForWorkAccountSupport(mContext, AdminReceiver.getComponentName(mContext));


        afwSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
            @Override
            public void onProgressChange(float fraction) {
                super.onProgressChange(fraction);
                // The fraction runs from 0 to 1 and is scaled to a percent. For example, 0.456 ×
                // 100 = 45.6, which rounds to 46.
                progressBar.setProgress(Math.round(fraction * 100));
                progressText.setText("Updating Google Play Services : " + String.valueOf(Math.round(fraction * 100)) + "%");
            }

            @Override
            public void onSuccess() {
                Log.e("google play :", "SUCCESS");

                // The restart action is broadcast only to this package, and finish then closes
                // this screen.
                Intent intent = new Intent();
                intent.setAction("in.renroza.kardamom.RESTART_APP");
                intent.setPackage("in.renroza.kardamom");
                mContext.sendBroadcast(intent);
                finish();
            }

            @Override
            public void onFailure(WorkingEnvironmentCallback.Error errorCode) {
                Log.e("google play :", "FAILED");
                // On failure, the activity stays open and pinned, and the exit button becomes the
                // way out.
                Toast.makeText(mContext, "SetupScreen 4" +errorCode.toString(), Toast.LENGTH_LONG).show();
                buttonexit.setVisibility(View.VISIBLE);
            }
        });

        buttonexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only leaves lock task mode. The activity itself stays open.
                stopLockTask();
            }
        });
    }

    /**
     * Uses the same version checks as the registration fragment: the mode state on API 23 and
     * above, the boolean call on API 21–22, and false below that.
     */
    public boolean isAppInLockTaskMode()
    {
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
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
