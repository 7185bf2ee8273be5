/*
 * onCreate reads the flow name and the shop and merchant ids from the extras, sets a matching
 * title and instruction, and opens the scanner. The code that is read reaches codigoLido, which
 * picks between a GET in identificarMesa and a POST in enviarCodigo. Both requests go through
 * VolleySingleton with the stored user's bearer token, show the one shared progressDialog while
 * pending, and expect a JSON answer with success and message. A refusal or a network error lands
 * in mostrarErro and leaves the screen open for another read; a success moves on and finishes.
 */
package pritatia.cv.krioleventclient.util;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.wallet.HistoricoCarregadorActivity;
import pritatia.cv.krioleventclient.activities.wallet.ProdutoCategoriaActivity;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraPayPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Reads a code with the camera (zxing's scanner, through ScanContract) for the flow named in the
 * extra ACTIVITY: "IDENTIFICAR_MESA" reads a table's code, asks the server which table of the shop
 * (LOJA_ID) it is, and opens the categories in table mode; "PREMIO" delivers the prize the read
 * customer has won; "REEMBOLSO_VIBRAPAY_OU_PULSEIRA" refunds the read account's or bracelet's balance.
 */
public class CaptureCodigoPulseiraActivity extends AppCompatActivity {
    /**
     * Used only to log the table lookup URL.
     */
    private static final String TAG = "CapturaCodigo";

    private Toolbar toolbar;
    private TextView textViewTitle, textViewResposta;
    private Button buttonLerCodigo;
    /**
     * A single dialog shared by both requests; each listener dismisses it before doing anything
     * else.
     */
    private ProgressDialog progressDialog;

    /**
     * Empty by default; a value that matches none of the three flows gives the generic title and
     * instruction, and codigoLido then sends nothing.
     */
    private String activity = "";
    private int lojaId = 0;
    /**
     * Both ids fall back to 0 when the extras lack them and are then sent as 0, except that a
     * refund replaces comercianteId.
     */
    private int comercianteId = 0;

    /** The scanner hands the code back here; a cancelled scan has no contents. */
    private final ActivityResultLauncher<ScanOptions> leitorQr = registerForActivityResult(new ScanContract(), result -> {
        if (result.getContents() == null) {
            Toast.makeText(getApplicationContext(), "Leitura cancelada.", Toast.LENGTH_SHORT).show();
        } else {
            codigoLido(result.getContents());
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_codigo_pulseira);

        toolbar = findViewById(R.id.toolbar);
        textViewTitle = findViewById(R.id.text_view_title);
        textViewResposta = findViewById(R.id.text_view_resposta);
        buttonLerCodigo = findViewById(R.id.button_go_to_leitor_qr);
        progressDialog = new ProgressDialog(this);
        // Not cancellable, so the user cannot dismiss the wait while a request is in flight.
        progressDialog.setCancelable(false);

        // The launching intent must carry extras; otherwise getExtras returns null and the next
        // line throws.
        Bundle extras = getIntent().getExtras();
        activity = extras.getString("ACTIVITY", "");
        lojaId = extras.getInt("LOJA_ID", 0);
        comercianteId = extras.getInt("COMERCIANTE_ID", 0);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(titulo());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        textViewTitle.setText(instrucao());
        buttonLerCodigo.setOnClickListener(v -> lerCodigo());

        // Scans straight away only on first creation; after recreation the button starts the read.
        if (savedInstanceState == null) lerCodigo();
    }

    /**
     * Maps the flow name to a toolbar title, with a generic title for any other value.
     */
    private String titulo() {
        if ("IDENTIFICAR_MESA".equals(activity)) {
            return "Identificar Mesa";
        } else if ("PREMIO".equals(activity)) {
            return "Entregar Prémio";
        } else if ("REEMBOLSO_VIBRAPAY_OU_PULSEIRA".equals(activity)) {
            return "Reembolso";
        }
        return "Ler Código";
    }

    /**
     * Makes the same three-way choice as titulo, giving the text shown on screen and used as the
     * scanner prompt.
     */
    private String instrucao() {
        if ("IDENTIFICAR_MESA".equals(activity)) {
            return "Leia o código QR da mesa.";
        } else if ("PREMIO".equals(activity)) {
            return "Leia o código QR do cliente premiado.";
        } else if ("REEMBOLSO_VIBRAPAY_OU_PULSEIRA".equals(activity)) {
            return "Leia o código QR da conta VibraPay ou da pulseira.";
        }
        return "Leia o código QR.";
    }

    private void lerCodigo() {
        // Hides the last answer, so an old error is not left showing during a new scan.
        textViewResposta.setVisibility(View.GONE);
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt(instrucao());
        // The scanner beeps on each read; these flows play no separate answer sound.
        options.setBeepEnabled(true);
        leitorQr.launch(options);
    }

    /** The code read goes to the flow named in ACTIVITY. */
    private void codigoLido(String codigo) {
        if ("IDENTIFICAR_MESA".equals(activity)) {
            identificarMesa(codigo);
        } else if ("PREMIO".equals(activity) || "REEMBOLSO_VIBRAPAY_OU_PULSEIRA".equals(activity)) {
            // For a prize, the body is QrCode, LojaId and ComercianteId from the extras, posted to
            // entregarPremio; for a refund, the same body is built and then changed.
            JSONObject json = new JSONObject();
            String url = "https://www.payments.example/api/caixaService/entregarPremio";
            try {
                json.put("QrCode", codigo);
                json.put("LojaId", lojaId);
                json.put("ComercianteId", comercianteId);
                // put on an existing key replaces its value. For a refund, ComercianteId (say 7
                // from the extras) becomes the stored charger id, and the URL becomes the
                // reembolso call.
                if ("REEMBOLSO_VIBRAPAY_OU_PULSEIRA".equals(activity)) {
                    // The whole balance goes back through the charger stored when its screen was opened.
                    json.put("ComercianteId", VibraPayPreferenceManager.getInstance(this).getComercianteId());
                    url = "https://www.wallet-service.example/api/walletService/reembolso";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            enviarCodigo(url, json);
        }
    }

    /**
     * Sends the code with its flow's call; a success closes the screen (a refund reopens the
     * charger's history, which reloads its balance), a refusal shows the server's message.
     */
    private void enviarCodigo(String url, JSONObject json) {
        // The token is read when the request is built; getUser must return a stored user here,
        // since getToken is called on it directly.
        final String token = UserSharedPreferenceManager.getInstance(this).getUser().getToken();
        progressDialog.setMessage("Aguarde...");
        progressDialog.show();

        // The answer must carry success and message; a missing key ends in the catch below, with
        // the dialog already dismissed and nothing shown.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json, response -> {
            progressDialog.dismiss();
            try {
                // When success is false, the server's message is shown and the screen stays open
                // for another read.
                if (!response.getBoolean("success")) {
                    mostrarErro(response.getString("message"));
                    return;
                }
                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                if ("REEMBOLSO_VIBRAPAY_OU_PULSEIRA".equals(activity)) {
                    Intent intent = new Intent(getApplicationContext(), HistoricoCarregadorActivity.class);
                    // CLEAR_TOP removes the activities above an existing history screen in the
                    // task, this one included, before that screen is shown.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                // Both successful flows close the screen, so back does not return to the scanner.
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // A network or HTTP error gets a fixed message rather than one from the server.
            progressDialog.dismiss();
            mostrarErro("VibraPay encontrou um erro. Tente novamente!");
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The bearer header uses the token captured above, even if the stored token
                // changes while the request is queued.
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };
        // A prize or refund is not sent twice by a retry.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // With DEFAULT_TIMEOUT_MS at 2500, the timeout set above is 5 × 2500 = 12500 ms, and there
        // is no retry.
        VolleySingleton.getInstance(CaptureCodigoPulseiraActivity.this).addToRequestQueue(request);
    }

    private void identificarMesa(String codigo) {
        final String token = UserSharedPreferenceManager.getInstance(this).getUser().getToken();
        // lid carries the shop id and code carries the read text; with lojaId 0, the shop id sent
        // is 0.
        String url = "https://www.payments.example/api/caixaService/getMesaByCodigo?lid=" + lojaId + "&code=";
        try {
            // URL encoding keeps characters such as & or spaces in the code from breaking the
            // query; UTF-8 is always supported in Java, so the catch is not reached in practice.
            url += URLEncoder.encode(codigo, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, url);
        progressDialog.setMessage("Aguarde...");
        progressDialog.show();

        // A GET with no body; Volley's default retry policy applies here, unlike the POST in
        // enviarCodigo.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    if (!response.getBoolean("success")) {
                        mostrarErro(response.getString("message"));
                        return;
                    }
                    // lojaId and comercianteId are passed on unchanged, and the table's id and
                    // number come from the answer's mesaId and numeroMesa.
                    Bundle extras = new Bundle();
                    extras.putInt("LOJA_ID", lojaId);
                    extras.putInt("COMERCIANTE_ID", comercianteId);
                    extras.putInt("MESA_ID", response.getInt("mesaId"));
                    extras.putString("NUMERO_MESA", response.getString("numeroMesa"));

                    Intent intent = new Intent(getApplicationContext(), ProdutoCategoriaActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                    // Finishing here means that back from the categories skips this scanner.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                mostrarErro("VibraPay encontrou um erro. Tente novamente!");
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

        VolleySingleton.getInstance(CaptureCodigoPulseiraActivity.this).addToRequestQueue(request);
    }

    /**
     * Shows the message both in the view and as a toast; lerCodigo hides the view again on the
     * next read.
     */
    private void mostrarErro(String mensagem) {
        textViewResposta.setText(mensagem);
        textViewResposta.setVisibility(View.VISIBLE);
        Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
    }
}
