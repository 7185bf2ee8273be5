/*
 * Sends the given FCM token to the server for the stored user. It reads the saved user, stops when
 * the user id is not positive, and builds a JSON body with the token and an app id. It then queues
 * a POST on the shared Volley queue, with the user's access token as a bearer header. The response
 * is only logged and the error callback does nothing, so nothing records whether registration
 * succeeded.
 */
package pritatia.cv.krioleventclient.servicos;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.AppUtilizado;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class RegisterFCMTokenOnServer {

    private Context context;
    private static final String TAG = "FcmToken";

    public RegisterFCMTokenOnServer(Context _context) {
        this.context = _context;
    }

    public void sendTokenToServer(final String _fcmToken) {

        Utilizador _user = UserSharedPreferenceManager.getInstance(context).getUser();

        // token and userId are final so the anonymous request can still read them in getHeaders
        // after this method returns.
        final String token = _user.getToken();
        final int userId = _user.getId();

        // Stops before any network work when the stored id is 0 or negative.
        if (userId <= 0) {
            return;
        }
        String URL = "https://www.ticketservice.example/api/registerUserFcmTokenService/post";

        Log.i(TAG, URL);
        Log.i(TAG, _fcmToken);

        JSONObject dados = new JSONObject();

        try {
            // If a put throws, the exception is swallowed and the request is still sent with
            // whatever keys were added.
            dados.put("Token", _fcmToken);
            dados.put("AppId", AppUtilizado.VibraCliente);
        } catch (Exception e) {
            e.getStackTrace();
        }
        Log.i(TAG, String.valueOf(dados));
        JsonObjectRequest _request = new JsonObjectRequest(Request.Method.POST, URL, dados, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, String.valueOf(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);

                return params;
            }
        };
        // The arguments are a 12.5 s initial timeout, 1 retry and a backoff multiplier of 1, so the
        // retry keeps the same timeout.
        _request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Adicionar a Fila
        VolleySingleton.getInstance(context).addToRequestQueue(_request);

    }

}
