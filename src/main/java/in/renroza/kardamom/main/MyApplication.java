package in.renroza.kardamom.main;

import android.app.Application;
import android.os.StrictMode;

/**
 * The application class. getInstance gives the running instance, which UncaughtExceptionHandler
 * uses to schedule the restart after a crash.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The app hands file:// Uris to ACTION_VIEW (MainActivity's pinned app install,
        // FileManagerActivity); an empty VM policy keeps Android 7+ from refusing them.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
