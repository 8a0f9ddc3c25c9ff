package in.renroza.kardamom.pages;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import in.renroza.kardamom.R;
import in.renroza.kardamom.helpers.PermissionHelper;
import in.renroza.kardamom.main.MainActivity;

/**
 * The launcher activity. It asks for the app's permissions and device admin through
 * PermissionHelper and opens MainActivity once nothing is missing, or once the user has answered
 * the requests (MainActivity asks again for what was refused).
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        if (PermissionHelper.CheckAndRequestPermissions(this)) {
            openMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionHelper.REQUEST_ALL_APP_PERMISSIONS) {
            openMainActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PermissionHelper.REQUEST_CODE_ENABLE_ADMIN) {
            openMainActivity();
        }
    }

    /**
     * Both requests may answer; only the first one opens MainActivity.
     */
    private void openMainActivity() {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
