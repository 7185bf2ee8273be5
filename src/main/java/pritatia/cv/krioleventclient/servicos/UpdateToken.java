/*
 * Refreshes the stored user's access token. update checks the saved login, then posts the current
 * access token, refresh token and a client marker to the refresh endpoint. When the response has
 * success true, it stores a copy of the user that carries the new token pair. ServerError
 * responses with a body are parsed as JSON and passed to ErroService, and other failures are
 * dropped. The static context set by the first getInstance call is shared by update and both
 * callbacks.
 */
package pritatia.cv.krioleventclient.servicos;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class UpdateToken {

    /**
     * Static so the anonymous callbacks can reach it as UpdateToken.context after update has
     * returned.
     */
    private static Context context;
    private static UpdateToken mInstance;
    private static String URL = "https://www.ticketservice.example/api/tokenService/refresh";
    private static final String TAG = "RefreshToken";

    /**
     * The context is static and is set only by the first getInstance call, to its application context.
     */
    private UpdateToken(Context _context) {
        context = _context.getApplicationContext();
    }

    public static synchronized UpdateToken getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UpdateToken(context);
        }
        return mInstance;
    }

    public void update() {

        boolean isLoggedIn = UserSharedPreferenceManager.getInstance(context).isLoggedIn();

        // With no saved login there are no tokens to send, so no request is made.
        if (!isLoggedIn) {
            return;
        }

        Utilizador _user = UserSharedPreferenceManager.getInstance(context).getUser();

        JSONObject object = new JSONObject();
        // If a put throws, the exception is swallowed and the request is still sent, possibly
        // missing some keys.
        try {
            object.put("AccessToken", _user.getToken());
            object.put("RefreshToken", _user.getRefreshToken());
            object.put("Via", VibraConfig.ViaCliente);
        } catch (Exception e) {
            e.getStackTrace();
        }

        Log.i(TAG, URL);

        JsonObjectRequest _request = new JsonObjectRequest(Request.Method.POST, URL, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String _newToken;
                String _refreshToken;
                Boolean _success;

                // All three keys are read before success is checked. If any of them is missing or
                // has the wrong type, a JSONException skips the save, and the stored user keeps
                // its old tokens.
                try {
                    _newToken = response.getString("accessToken");
                    _refreshToken = response.getString("refreshToken");
                    _success = response.getBoolean("success");

                    // A false success leaves the stored tokens unchanged.
                    if (_success) {
                        //vai apenas fazer o update do token
                        Utilizador user = UserSharedPreferenceManager.getInstance(UpdateToken.context).getUser();
                        // Copies every field from the stored user except the token and refresh
                        // token. The user is read again here rather than captured before the
                        // request, so the copy starts from the saved user as it is when the
                        // response arrives.
                        Utilizador _newUserTokenInfo = new Utilizador(user.getId(), user.getNome(), user.getEmail(), _newToken, user.getTelefone(), _refreshToken, user.getFoto(), user.getRoleId(), user.getHashId());
                        //saveing the user as new user
                        UserSharedPreferenceManager.getInstance(UpdateToken.context).userLogin(_newUserTokenInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                String res;
                // Only a ServerError that carries a network response is reported. Timeouts and
                // connection failures reach this callback with no report sent.
                if (error instanceof ServerError && response != null) {
                    try {
                        // Decodes the body with the charset named in the response headers, or
                        // utf-8 if none is named.
                        res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        // Now you can use any deserializer to make sense of data
                        JSONObject obj = new JSONObject(res);

                        // A body that is not a JSON object throws JSONException, so it is only
                        // printed and not reported.
                        ErroService.getInstance(context).sendError(String.valueOf(obj), 0);

                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        // returned data is not JSONObject?
                        e2.printStackTrace();
                    }
                }
            }
        });
        // The FCM registration's 12.5 s initial timeout, but no retry: a refresh that timed out
        // is not sent twice.
        _request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Adicionar a Fila
        VolleySingleton.getInstance(context).addToRequestQueue(_request);
    }


}
