/*
 * Stores the signed-in user's profile and token fields, plus one Favorito record, in two private
 * SharedPreferences files reached through a lazily created singleton. userLogin writes the
 * profile, getUser reads it back with defaults for missing keys, and isLoggedIn treats a stored
 * email as the sign-in marker. logout clears only the profile file, so the Favorito record
 * survives it. Every write uses apply, which updates memory at once and saves to disk in the
 * background.
 */
package pritatia.cv.krioleventclient.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import pritatia.cv.krioleventclient.models.Favorito;
import pritatia.cv.krioleventclient.models.Utilizador;

public class UserSharedPreferenceManager {
    private static final String SHARED_PREF_NAME = "USER_VIBRA_MANAGER_SHARED_PREFERENCES";
    private static final String SHARED_PREF_FAVORITO = "USER_FAVORITO_PRODUTOS_PREFERENCES";
    private static final String KEY_NOME = "key_nome";
    private static final String KEY_EMAIL = "key_email";
    private static final String KEY_TOKEN = "key_token";
    private static final String KEY_REFRESH_TOKEN = "key_refresh_token";
    private static final String FAVORITO_ACTIVO = "favorito_activo";
    private static final String FAVORITO_ID = "favorito_id";
    private static final String USER_ID = "user_id";
    private static final String TELEFONE = "TELEFONE";
    private static final String FOTO = "FOTO";
    private static final String ROLE_ID = "ROLE_ID";
    private static final String HASH_ID = "HASH_ID";
    /**
     * Static and set only when the singleton is built; every method reads it, so getInstance must
     * run before any other call.
     */
    private static Context mCtx;
    private static UserSharedPreferenceManager mInstance;

    private UserSharedPreferenceManager(Context context) {
        mCtx = context.getApplicationContext();
    }

    /**
     * Only the first call's application context is kept. Later calls reuse it.
     */
    public static synchronized UserSharedPreferenceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserSharedPreferenceManager(context);
        }
        return mInstance;
    }

    /**
     * Each field is a separate key, so a read right after this sees the new user. Storing a null
     * string removes that key, so a user with a null email makes isLoggedIn report false.
     */
    public void userLogin(Utilizador user) {

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(USER_ID, user.getId());
        editor.putString(KEY_NOME, user.getNome());
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putString(KEY_TOKEN, user.getToken());
        editor.putString(KEY_REFRESH_TOKEN, user.getRefreshToken());
        editor.putString(TELEFONE, user.getTelefone());
        editor.putString(FOTO, user.getFoto());
        editor.putString(HASH_ID, user.getHashId());
        editor.putInt(ROLE_ID, user.getRoleId());
        editor.apply();
    }

    /**
     * Overwrites the single stored Favorito; only one id and active flag are kept at a time.
     */
    public void setUserFavorito(Favorito favorito) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_FAVORITO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(FAVORITO_ACTIVO, favorito.getActivo());
        editor.putInt(FAVORITO_ID, favorito.getId());
        editor.apply();
    }

    public boolean isLoggedIn() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Only the email key decides, so a profile with an email but no token still counts as
        // logged in.
        if (sharedPreferences.getString(KEY_EMAIL, null) != null) {
            return true;
        }
        return false;
    }

    public Utilizador getUser() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Missing keys fall back to 0 for ints and null for strings, so after logout this returns
        // a Utilizador with id 0 and null fields rather than null. The arguments follow the
        // constructor's order, with TELEFONE before KEY_REFRESH_TOKEN, which differs from the
        // order userLogin writes them in.
        return new Utilizador(
                sharedPreferences.getInt(USER_ID, 0),
                sharedPreferences.getString(KEY_NOME, null),
                sharedPreferences.getString(KEY_EMAIL, null),
                sharedPreferences.getString(KEY_TOKEN, null),
                sharedPreferences.getString(TELEFONE, null),
                sharedPreferences.getString(KEY_REFRESH_TOKEN, null),
                sharedPreferences.getString(FOTO, null),
                sharedPreferences.getInt(ROLE_ID, 0),
                sharedPreferences.getString(HASH_ID, null)
        );
    }

    public Favorito getUserFavorito() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_FAVORITO, Context.MODE_PRIVATE);
        // Returns id 0 and false when setUserFavorito was never called.
        return new Favorito(
                sharedPreferences.getInt(FAVORITO_ID, 0),
                sharedPreferences.getBoolean(FAVORITO_ACTIVO, false)
        );
    }

    public void logout() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes every key in the profile file at once; the Favorito file is untouched.
        editor.clear();
        editor.apply();
    }

}
