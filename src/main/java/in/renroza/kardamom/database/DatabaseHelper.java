/*
 * Gives the app one SQLite file through a single shared SQLiteOpenHelper, which BaseDB.getDatabase
 * reaches through getInstance, so every table class uses the same connection. The schema lives in
 * TABLES. onCreate and onUpgrade both run CREATE TABLE IF NOT EXISTS over that list, so a version
 * bump adds any missing table but leaves existing tables and rows as they are. getInstance keeps
 * the helper tied to one application context and builds a new one when it is handed another.
 */
package in.renroza.kardamom.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database. Each table has an integer id key and the columns that its DB
 * class and the callers write and read.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "kardamom";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file. Columns added to an
     * entry of a table that already exists are not applied, because IF NOT EXISTS skips the whole
     * statement.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Read and written only inside the synchronized getInstance, so concurrent callers see one
     * helper.
     */
    private static DatabaseHelper instance;
    /**
     * The context this helper was built with; getInstance compares it by reference to decide
     * whether to replace the helper.
     */
    private final Context appContext;

    /**
     * Each entry is the text that follows "CREATE TABLE IF NOT EXISTS ": a table name and its
     * column list. The name must match the getTableName of its DB class, for example
     * "configuration_policy" for ConfigurationPolicyDB. Every table needs the id column, because
     * BaseDB selects, updates and deletes by "id = ?". The device_policy entry is joined from
     * several strings with +, so each piece must end in ", " to keep the column list valid.
     */
    private static final String[] TABLES = {
            "device (id INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, license_type TEXT, registered_imei TEXT, company_key TEXT, password TEXT, lat TEXT, lng TEXT, lost_status TEXT, lock_status TEXT, kiosk_status TEXT, klm_activated TEXT, elm_activated TEXT, update_now TEXT, registered_name TEXT, registered_id TEXT, sim1_id TEXT, sim2_id TEXT, updated_at TEXT)",
            "device_license (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT, status TEXT)",
            "device_apps (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, package_name TEXT, version TEXT, version_code INTEGER)",
            "device_location (id INTEGER PRIMARY KEY AUTOINCREMENT, lat TEXT, long TEXT, up_date TEXT)",
            "user (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, password TEXT, type TEXT)",
            "task (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id TEXT, type TEXT, file_name TEXT, url TEXT, mime_type TEXT, package_name TEXT, status TEXT)",
            "security_log (id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, log_level TEXT, value TEXT, log_time TEXT)",
            "activity_log (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, message_id TEXT, details TEXT, status TEXT, action_time TEXT, updated_at TEXT)",
            "action_log (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, message_id TEXT, details TEXT, status TEXT, action_time TEXT, updated_at TEXT)",
            "action_override (id INTEGER PRIMARY KEY AUTOINCREMENT, camera TEXT, usb TEXT, adb TEXT, hotspot TEXT)",
            "download_log (id INTEGER PRIMARY KEY AUTOINCREMENT, download_id INTEGER, file_name TEXT, package_name TEXT, task_id TEXT, file_log_id INTEGER)",
            "file_log (id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT, url TEXT, type TEXT, mime_type TEXT, action TEXT, package_name TEXT, status TEXT, updated_at TEXT, downloaded_at TEXT, installed_at TEXT)",
            "hidden_app (id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT)",
            "notification_history (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, message TEXT, post_time TEXT, package_name TEXT)",
            "permission (id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT, permissions TEXT)",
            "global_settings (id INTEGER PRIMARY KEY AUTOINCREMENT, notification_perm TEXT, overlay_perm TEXT, app_usage_perm TEXT, system_write_perm TEXT, user_name TEXT, user_company_id TEXT)",
            "app_policy (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, package_name TEXT, type TEXT, version TEXT, data_limit TEXT, url TEXT, updated_at TEXT, delete_unenroll TEXT, permission_policy TEXT, allow_screenpinning TEXT, allow_uninstall TEXT, status TEXT, download_id INTEGER)",
            "device_policy (id INTEGER PRIMARY KEY AUTOINCREMENT, sideload TEXT, debugging TEXT, usb TEXT, camera TEXT, flashing TEXT, mock_location TEXT, sim1_lock TEXT, sim2_lock TEXT, phone TEXT, email TEXT, mdm_mode TEXT, apk_url TEXT, package_name TEXT, pinned_app_version TEXT, updated_at TEXT, "
                    + "allow_factory_reset TEXT, allow_add_user TEXT, allow_remove_user TEXT, allow_install_apps TEXT, allow_uninstall_apps TEXT, allow_safe_boot TEXT, allow_home_key TEXT, allow_power_off TEXT, allow_incoming_calls TEXT, allow_outgoing_calls TEXT, allow_incoming_sms TEXT, allow_outgoing_sms TEXT, "
                    + "allow_mobile_data TEXT, allow_data_roaming TEXT, allow_developer_options TEXT, allow_ota TEXT, allow_settings TEXT, allow_admin_removable TEXT, enable_mobile_data TEXT, allow_bluetooth TEXT, allow_bluetooth_config TEXT, allow_tethering_config TEXT, allow_mobilenetwork_config TEXT, "
                    + "allow_cellbroadcast_config TEXT, mute_master_volume TEXT, allow_adjust_volume TEXT, allow_unmute_microphone TEXT, auto_time_required TEXT, allow_screen_capture TEXT, ksp_enabled TEXT, permission_policy TEXT, password_policy TEXT, system_update TEXT, verify_apps TEXT, maintenance_window_start TEXT, maintenance_window_end TEXT)",
            "geofence (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lat TEXT, lng TEXT, radius TEXT)",
            "geo_track_policy (id INTEGER PRIMARY KEY AUTOINCREMENT, enabled TEXT, interval INTEGER, min_distance INTEGER, priority TEXT, tracking_start TEXT, tracking_end TEXT, geofence_enable TEXT)",
            "emi (id INTEGER PRIMARY KEY AUTOINCREMENT, customer_id TEXT, application_id TEXT, name TEXT, frequency TEXT, interest_rate TEXT, loan_amount TEXT, emi TEXT, loan_tenure TEXT, payment_date TEXT, product TEXT)",
            "configuration_policy (id INTEGER PRIMARY KEY AUTOINCREMENT, user_sign_on TEXT, custom_settings TEXT, emmlyt_launcher TEXT, notification_access TEXT)",
            "sync_policy (id INTEGER PRIMARY KEY AUTOINCREMENT, policy_frequency INTEGER, device_frequency INTEGER, deviceapps_frequency INTEGER, activity_frequency INTEGER, location_frequency INTEGER, kardamom_apk_frequency INTEGER, max_offline_days INTEGER)",
            "wifi_policy (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, password TEXT)",
            "url_policy (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, protocol TEXT, allow_subdomain TEXT)",
    };

    /**
     * Private, so every caller goes through getInstance and shares one helper.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = context;
    }

    /**
     * One helper per application context. When the database file is gone (unenroll clears the
     * app data), the old helper is closed so that the next use creates the file again.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // The application context is preferred so the helper outlives any Activity passed in. The
        // given context is used only when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different context object closes the old helper, and with it its open database, before
        // the helper is replaced.
        if (instance != null && instance.appContext != appContext) {
            instance.close();
            instance = null;
        }
        // Building the helper does not open or create the file. SQLiteOpenHelper does that on the
        // first getWritableDatabase, which calls onCreate when the file is new.
        if (instance == null) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    /**
     * True once the database file has been created (at registration).
     */
    public static boolean doesDatabaseExist(Context context) {
        // Only the file is checked and the database is never opened. Calling this therefore never
        // creates the file, which going through getInstance().getWritableDatabase() would do.
        return context.getDatabasePath(DATABASE_NAME).exists();
    }

    /**
     * True when the database exists and holds a device row.
     */
    public static boolean isDeviceAdded(Context context) {
        // The exists check must run first. Without it, DeviceDB.select would open the database
        // through getDatabase and create an empty file just by asking. select gives an empty array
        // on any failure, so this is true only when at least one device row was actually read.
        return doesDatabaseExist(context) && new DeviceDB(context).select().length() > 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade run this same loop on a file that already holds some of the
        // tables.
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated or dropped. Existing tables keep their columns and rows, and only
        // tables missing from the file are created.
        onCreate(db);
    }
}
