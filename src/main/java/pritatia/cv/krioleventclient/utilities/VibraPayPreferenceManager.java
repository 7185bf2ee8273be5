/*
 * Keeps the payment login flag and merchant id in one private SharedPreferences file behind a
 * process-wide singleton. getInstance builds the instance from the application context on the
 * first call and returns the same one afterwards. Setters write with apply, which updates the
 * in-memory values at once and saves to disk asynchronously. Getters fall back to false and 0 when
 * nothing is stored.
 */
package pritatia.cv.krioleventclient.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class VibraPayPreferenceManager {
    private static final String PREF_NAME = "VibraPayAppPrefs";
    public static final String KEY_IS_LOGGED_IN = "is_logged_in" ;
    public static final String COMERCIANTE_ID = "comerciante_id";
    private static VibraPayPreferenceManager instance;
    private SharedPreferences sharedPreferences;
    /**
     * Private, so the only way to get an instance is through getInstance.
     */
    private VibraPayPreferenceManager(Context context) {
        // Garante que não haverá vazamento de contexto
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads making the first call cannot build two instances. Once one
     * exists, any later context argument is ignored.
     */
    public static synchronized VibraPayPreferenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new VibraPayPreferenceManager(context);
        }
        return instance;
    }
    public void setComercianteId(Integer comercianteId) {
        // putInt takes an int, so a null comercianteId throws NullPointerException while unboxing.
        sharedPreferences.edit().putInt(COMERCIANTE_ID, comercianteId).apply();
    }
    public void setLogin(boolean isLoggedIn) {
        sharedPreferences.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public Integer getComercianteId() {
        // Returns 0 when no id has been stored or after clear.
        return sharedPreferences.getInt(COMERCIANTE_ID,0);
    }

    public boolean isLoggedIn() {
        return sharedPreferences.getBoolean(KEY_IS_LOGGED_IN, false); // Por padrão, não está logado
    }

    // Método para limpar todas as preferências
    public void clear() {
        // Removes both the login flag and the merchant id in one commit.
        sharedPreferences.edit().clear().apply();
    }

}
