/*
 * registar builds a JSON body from the event, ticket and date ids, the scanned code, the type and
 * the logged-in user's id. It POSTs that body through the shared Volley queue with the user's
 * bearer token. It then reports the result to the caller's Resposta as a success flag and a
 * message, and any network or HTTP failure arrives there as false with a fixed text. tocar is
 * separate, and the caller chooses whether to sound the result.
 */
package pritatia.cv.krioleventclient.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Registers a ticket's entry (tipo 1) or exit (tipo 2) with api/managerEntradaSaidaService/post,
 * for the screens that read the code from the camera or from an NFC chip, and sounds the answer.
 */
public final class RegistoEntradaSaida {

    /**
     * Called once for each registar, with either the server's answer or the failure text.
     */
    public interface Resposta {
        void mostrar(boolean sucesso, String mensagem);
    }

    /**
     * Not instantiable; both methods are static.
     */
    private RegistoEntradaSaida() {
    }

    public static void registar(Context context, long eventoId, long ticketId, long dateId, String qrCode, int tipo, final Resposta resposta) {
        final Utilizador user = UserSharedPreferenceManager.getInstance(context).getUser();
        final String token = user.getToken();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EventoId", eventoId);
            jsonObject.put("TicketId", ticketId);
            jsonObject.put("RealDateId", dateId);
            jsonObject.put("QrCode", qrCode);
            jsonObject.put("Tipo", tipo);
            // The user id and the token both come from the same stored user.
            jsonObject.put("UtilizadorId", user.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://www.events.example/api/managerEntradaSaidaService/post";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        // optBoolean gives false and optString gives an empty string when a key is
                        // missing, so an answer without these keys counts as a failure.
                        resposta.mostrar(response.optBoolean("success"), response.optString("message"));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley routes timeouts, lost connections and non-2xx statuses here, and
                        // all of them get the same text.
                        resposta.mostrar(false, "Vibra encontrou um erro. Tente novamente!");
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

        // No retry: a second POST of the same code would be answered as a repeated entry.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The application context is used so the queue does not hold on to the calling screen.
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);
    }

    /** beepok or beepwrong; the player is released when it has played. */
    public static void tocar(Context context, boolean sucesso) {
        // MediaPlayer.create returns null when the player cannot be made; in that case nothing
        // plays and no error is raised.
        MediaPlayer ring = MediaPlayer.create(context, sucesso ? R.raw.beepok : R.raw.beepwrong);
        if (ring != null) {
            ring.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            ring.start();
        }
    }
}
