/*
 * Runs alarm work off the main thread. AlarmFunctions.alarmStuff is called only when the app
 * database exists and DeviceDB holds at least one row. Any exception is logged, and the task
 * result is null in every case.
 */
package in.renroza.kardamom.services;

import android.content.Context;
import android.os.AsyncTask;

import in.renroza.kardamom.database.DatabaseHelper;
import in.renroza.kardamom.database.DeviceDB;

public class PerformAlarmTask extends AsyncTask<String, Void, String> {

    private static final int IMAGE_NOTIFICATION = 716;
    /**
     * Kept for the task's lifetime. DataSyncAlarmService passes the application context.
     */
    Context context;

    String registration = "not_registered";

    public PerformAlarmTask(Context context){

        this.context = context;

    }

    @Override
    protected String doInBackground(String... params) {

        try {

            boolean doesDatabaseExist = DatabaseHelper.doesDatabaseExist(context);

            if (doesDatabaseExist == true) {

                DeviceDB deviceDb = new DeviceDB(context);

                // An empty device table means there is no device record yet, so the alarm work is
                // skipped.
                if(deviceDb.select().length() > 0) {
                    AlarmFunctions alarmFunctions = new AlarmFunctions();
                    alarmFunctions.alarmStuff(context);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }


}
