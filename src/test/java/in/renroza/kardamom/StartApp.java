/*
 * Launches the app under Robolectric the way a user would, then records what screen it settles on.
 * The management server starts on a free port, and CredentialStorage.setLoginUrl points the app at
 * it. The launcher activity is found through the package manager, and a loop then plays the
 * system's part: it grants requested permissions, approves the device-admin request and launches
 * each activity the app starts. After the app's background work has had time to finish, it prints
 * the activity, its fragments and the visible texts. It then saves the decor view as a PNG and
 * stops the server.
 */
package in.renroza.kardamom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import in.renroza.kardamom.samsung_kde.CredentialStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import mgmtserver.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs the app as a user starts it, with Robolectric as its host. The management server
 * stand-in comes up on loopback, the app's own login-URL setting points at it, and the launcher
 * activity from the manifest is launched; the screen that shows is printed with its texts and saved
 * as target/start-screen.png. Run with: mvn -q test -Dtest=StartApp (not a test; CI does not run it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Runs through JUnit only to get a Robolectric environment; it asserts nothing.
     */
    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; server.url() reports the one chosen.
        ManagementServer server = ManagementServer.start(0, new File("stubs/mgmtserver/server-data.json"));
        System.out.println("management server stand-in at " + server.url());
        new CredentialStorage(RuntimeEnvironment.getApplication()).setLoginUrl(server.url());

        // The launcher activity, as the manifest names it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, PackageManager.MATCH_ALL);
        String launcher = null;
        for (ResolveInfo info : found) {
            // The run relies on the manifest's launcher activity having a name ending in
            // SplashScreen; if several match, the last one wins.
            if (info.activityInfo.name.endsWith("SplashScreen")) launcher = info.activityInfo.name;
        }
        // setup() takes the activity through create, start and resume, so SplashScreen's
        // permission check has run before the loop.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
        // The host's part: the user allows what the app asks for, and the system opens the
        // activities it starts.
        Intent next;
        // getNextStartedActivity removes and returns one queued intent per pass, so the loop ends
        // once nothing new has been started.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // The same request can be seen again on a later pass; SplashScreen tolerates a
            // repeated answer because openMainActivity returns once finishing.
            if (asked != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
                // every permission is reported as granted.
                int[] granted = new int[asked.requestedPermissions.length];
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction())) {
                DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
                shadowOf(dpm).setActiveAdmin((ComponentName) next.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
                // receiveResult finds the request code used when the intent was started, so
                // SplashScreen's onActivityResult sees REQUEST_CODE_ENABLE_ADMIN with RESULT_OK.
                shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
            } else if (next.getComponent() != null) {
                // The new activity becomes the current one, so later permission requests and
                // results go to it; intents with neither the admin action nor a component are
                // dropped.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        // Fifty passes of 100 ms give background threads about five seconds of real time, while
        // tasks they post to the main looper still run.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("activity: " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("screen: " + f.getClass().getName());
            }
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Fixes the view tree at 720 by 1280 pixels so the drawing matches the bitmap, whatever
        // size the host window has.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Native graphics mode, set on the class, is what makes draw and compress produce real
        // pixels.
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start-screen.png");
        server.stop();
    }

    private static void printTexts(View view) {
        // Skips invisible and gone views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses are printed too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
