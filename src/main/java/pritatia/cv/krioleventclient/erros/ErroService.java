/*
 * Keeps one lazily created instance holding the application context. sendError wraps the given
 * text and user id in a JSON object and posts it through the shared Volley queue with listeners
 * that do nothing, so the caller never learns the outcome. getDeviceName only delegates to
 * VibraStub.
 */
package pritatia.cv.krioleventclient.erros;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Sends error reports to the server without waiting for an answer; failures are ignored.
 */
public class ErroService {
    private static ErroService mInstance;
    private Context mCtx;

    private ErroService(Context context) {
        // The application context is kept so the long-lived instance does not hold on to an
        // activity.
        mCtx = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot each create an instance; the context of the first call is
     * the one kept.
     */
    public static synchronized ErroService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ErroService(context);
        }
        return mInstance;
    }

    public void sendError(String json, int userId) {
        JSONObject object = new JSONObject();
        try {
            object.put("Erro", json);
            object.put("UserId", userId);
        } catch (JSONException e) {
            // If the body cannot be built, nothing is sent.
            return;
        }
        // The URL is VibraConfig.apiUrl followed by "erroService/post"; no auth header is added.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, VibraConfig.apiUrl + "erroService/post", object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        VolleySingleton.getInstance(mCtx).addToRequestQueue(request);
    }

    public String getDeviceName() {
        return VibraStub.getDeviceName();
    }
}
