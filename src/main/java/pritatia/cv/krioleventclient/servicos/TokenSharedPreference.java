/*
 * A singleton store for one FCM token string in a private SharedPreferences file. saveToken writes
 * the token, getToken reads it back or returns null if none was saved, and clearToken wipes the
 * file. The first getInstance call must supply a Context; later calls reuse the application
 * context kept from it.
 */
package pritatia.cv.krioleventclient.servicos;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenSharedPreference {
    /**
     * Name of the preferences file, while FCM_TOKEN is the key inside it.
     */
    public static final String VIBRA_FCM_TOKEN = "VIBRA_FCM_TOKEN";
    public static final String FCM_TOKEN = "FCM_TOKEN";
    private static Context mCtx;
    private static TokenSharedPreference mInstance;

    /**
     * Only the first caller's application context is kept. Contexts passed to later getInstance calls are
     * ignored.
     */
    private TokenSharedPreference(Context context) {
        mCtx = context.getApplicationContext();
    }

    /**
     * synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized TokenSharedPreference getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TokenSharedPreference(context);
        }
        return mInstance;
    }

    public void saveToken(String _token) {

        SharedPreferences _sharedPreferences = mCtx.getSharedPreferences(VIBRA_FCM_TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor _editor = _sharedPreferences.edit();
        _editor.putString(FCM_TOKEN, _token);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getToken right after this already sees the new token.
        _editor.apply();
    }

    public String getToken() {
        SharedPreferences _sharedPreferences = mCtx.getSharedPreferences(VIBRA_FCM_TOKEN, Context.MODE_PRIVATE);
        return _sharedPreferences.getString(FCM_TOKEN, null);
    }

    public void clearToken() {
        SharedPreferences _sharedPreferences = mCtx.getSharedPreferences(VIBRA_FCM_TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor _editor = _sharedPreferences.edit();
        // clear removes every key in this file, not just FCM_TOKEN.
        _editor.clear();
        _editor.apply();
    }
}
