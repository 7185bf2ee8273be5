package pritatia.cv.krioleventclient.servicos;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Background upkeep started by VibraAlarmReceiver: refreshes the stored tokens and, when a device
 * token has been stored, sends it to the server. Both calls only queue Volley requests, so the
 * service stops as soon as they are queued.
 */
public class VibraService extends Service {

    private static final String TAG = "VibraService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Context context = getApplicationContext();

        if (intent != null) {
            Log.i(TAG, "USER_ID " + intent.getIntExtra("USER_ID", 0));
        }

        UpdateToken.getInstance(context).update();

        String fcmToken = TokenSharedPreference.getInstance(context).getToken();
        if (fcmToken != null) {
            new RegisterFCMTokenOnServer(context).sendTokenToServer(fcmToken);
        }

        stopSelf(startId);

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
