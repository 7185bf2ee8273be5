package pritatia.cv.krioleventclient.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.erros.ErroService;

/**
 * The POST the VibraPay wallet screens send: JSON body, "Authorization: Bearer" token, a long
 * timeout and no retry, so a payment, charge or transfer is never sent twice.
 */
public final class PedidoVibraPay {

    private PedidoVibraPay() {
    }

    /**
     * Shows the progress dialog ("Aguarde...") and sends the body to the URL. On an answer the dialog
     * is dismissed and the answer handed to sucesso. On a failure the dialog is dismissed, a Toast
     * says "VibraPay encontrou um erro. Tente novamente!", and a server error's body is reported
     * with ErroService.
     */
    public static void enviar(Context context, String url, JSONObject corpo, String token,
                              ProgressDialog progressDialog, Response.Listener<JSONObject> sucesso) {
        progressDialog.setMessage("Aguarde...");
        progressDialog.show();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, corpo, response -> {
            progressDialog.dismiss();
            sucesso.onResponse(response);
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(context, VibraConfig.VibraPayErrorMessage, Toast.LENGTH_LONG).show();
            NetworkResponse response = error.networkResponse;
            if (error instanceof ServerError && response != null) {
                try {
                    String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    ErroService.getInstance(context).sendError(String.valueOf(new JSONObject(res)), 0);
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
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
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }
}
