/*
 * Starts VibraService each time this broadcast receiver is triggered, passing a USER_ID extra.
 */
package pritatia.cv.krioleventclient.servicos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VibraAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION = "VibraService";
    public static final int REQUEST_CODE = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Never reassigned, so the service always receives a USER_ID of 0 from this receiver.
        int _userId = 0;

        Intent i = new Intent(context, VibraService.class);
        i.putExtra("USER_ID", _userId);
        context.startService(i);
    }
}
