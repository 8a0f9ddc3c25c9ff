package in.renroza.kardamom.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DevicePolicyDB;
import in.renroza.kardamom.firebase.KardamomFMS;

import org.json.JSONException;

/**
 * Foreground service that keeps an ownership notice posted. It is bound through LocalBinder.
 */
public class AlarmServiceForeground extends Service
{

    private NotificationManager mNotificationManager;

    private static final int NOTIFICATION_ID = 12345678;
    private static final String CHANNEL_ID = "channel_01";
    private static final String TAG = AlarmServiceForeground.class.getSimpleName();

    public final IBinder mBinder = new LocalBinder();
    public static boolean mBound = false;
    private Handler mServiceHandler;

    public class LocalBinder extends Binder
    {

        public AlarmServiceForeground getService()
        {
            return AlarmServiceForeground.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent)
    {

        return mBinder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        super.onStartCommand(intent, flags, startId);

        // The system does not restart the service after killing it. It only runs again when
        // started explicitly.
        return START_NOT_STICKY;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // Called from onCreate so the service enters the foreground as soon as it is created.
        startForeground(NOTIFICATION_ID, getNotification());

    }


    private Notification getNotification()
    {

        // The channel must exist before the notification on CHANNEL_ID is built and posted, or
        // newer Android versions will not show it.
        KardamomFMS.createNotificationChannel(getApplicationContext());

        DevicePolicyDB devicePolicyDB=new DevicePolicyDB(getApplicationContext());

        String phone="";
        String email="";

        try
        {

            // If either read fails, both values can stay "". The generic helpdesk text is used
            // only when both are empty.
            phone=devicePolicyDB.select().getJSONObject(0).getString("phone");
            email=devicePolicyDB.select().getJSONObject(0).getString("email");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        DeviceDB deviceDB=new DeviceDB(getApplicationContext());

        String companyKey="";

        try
        {

            // Left as "" when the read fails, so the title then ends with an empty company name.
            companyKey = deviceDB.select().getJSONObject(0).get("company_key").toString();

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }



        Notification notification;

        if (email.equalsIgnoreCase("") && phone.equalsIgnoreCase(""))
        {

            notification = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
                    .setContentTitle("This device belongs to "+companyKey.toUpperCase())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Please contact helpdesk@support.example for support")).setSmallIcon(R.drawable.ic_kardamom)
                    .setAutoCancel(true)
                    .build();

        }
        else
        {

            notification = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
                    .setContentTitle("This device belongs to "+companyKey.toUpperCase())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Please contact "+phone+" or "+email+" for support")).setSmallIcon(R.drawable.ic_kardamom)
                    .setAutoCancel(true)
                    .build();

        }


        return notification;
    }




}
