package pritatia.cv.krioleventclient.util;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Reads a ticket's QR code with the camera (zxing's scanner, through ScanContract) and registers
 * it as an entry or exit of the ticket type in the extras; the answer is shown and sounded, and
 * the scanner opens again for the next ticket.
 */
public class BarcodeCaptureActivity extends AppCompatActivity {

    /** How long the answer stays in view before the scanner opens again. */
    private static final long PAUSA_PROXIMA_LEITURA = 1500;
    private Toolbar toolbar = null;
    private TextView textViewNomeTicket, textViewResultado;
    private LinearLayout linearLayoutProgressBar;
    private Button buttonLerCodigo;
    private long eventoId = 0, ticketId = 0, dateId = 0;
    private int entradaSaida = 1;
    private String nomeTicket = null;

    // The scanner hands back the code read, or null contents when it was closed without reading.
    private final ActivityResultLauncher<ScanOptions> leitorQr = registerForActivityResult(new ScanContract(),
            new ActivityResultCallback<ScanIntentResult>() {
                @Override
                public void onActivityResult(ScanIntentResult result) {
                    if (result.getContents() == null) {
                        Toast.makeText(BarcodeCaptureActivity.this, "Leitura cancelada.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    registarEntradaSaida(result.getContents());
                }
            });

    private final Runnable proximaLeitura = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) lerCodigoQr();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //força modo vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_barcode_capture);

        toolbar = findViewById(R.id.toolbar);
        textViewNomeTicket = findViewById(R.id.text_view_nome_ticket);
        textViewResultado = findViewById(R.id.text_view_resultado);
        linearLayoutProgressBar = findViewById(R.id.linear_layout_progress_bar);
        buttonLerCodigo = findViewById(R.id.button_go_to_leitor_qr);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        ticketId = extras.getLong("TICKET_ID", 0);
        dateId = extras.getLong("DATE_ID", 0);
        eventoId = extras.getLong("EVENTO_ID", 0);
        nomeTicket = extras.getString("NOME_TICKET", "");
        entradaSaida = extras.getInt("ENTRADA_SAIDA", 1);

        getSupportActionBar().setTitle(entradaSaida == 1 ? "Entrada" : "Saída");
        textViewNomeTicket.setText(nomeTicket);

        buttonLerCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewResultado.removeCallbacks(proximaLeitura);
                lerCodigoQr();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (savedInstanceState == null) lerCodigoQr();
    }

    private void lerCodigoQr() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt(nomeTicket);
        // The answer is sounded once the server has decided, not on reading.
        options.setBeepEnabled(false);
        leitorQr.launch(options);
    }

    private void registarEntradaSaida(final String qrCode) {
        final Utilizador user = UserSharedPreferenceManager.getInstance(BarcodeCaptureActivity.this).getUser();
        final String token = user.getToken();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EventoId", eventoId);
            jsonObject.put("TicketId", ticketId);
            jsonObject.put("RealDateId", dateId);
            jsonObject.put("QrCode", qrCode);
            jsonObject.put("Tipo", entradaSaida);
            jsonObject.put("UtilizadorId", user.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://www.events.example/api/managerEntradaSaidaService/post";
        linearLayoutProgressBar.setVisibility(View.VISIBLE);
        buttonLerCodigo.setEnabled(false);

        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        mostrarResposta(response.optBoolean("success"), response.optString("message"));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mostrarResposta(false, "Vibra encontrou um erro. Tente novamente!");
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

        // No retry: a second POST of the same scan would be answered as a repeated entry.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(strReq);
    }

    private void mostrarResposta(boolean sucesso, String mensagem) {
        linearLayoutProgressBar.setVisibility(View.GONE);
        buttonLerCodigo.setEnabled(true);
        textViewResultado.setText(mensagem);
        textViewResultado.setTextColor(ContextCompat.getColor(this, sucesso ? R.color.colorGreen : R.color.colorRed));
        Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();

        MediaPlayer ring = MediaPlayer.create(this, sucesso ? R.raw.beepok : R.raw.beepwrong);
        if (ring != null) {
            ring.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            ring.start();
        }

        textViewResultado.postDelayed(proximaLeitura, PAUSA_PROXIMA_LEITURA);
    }

    @Override
    protected void onDestroy() {
        textViewResultado.removeCallbacks(proximaLeitura);
        super.onDestroy();
    }
}
