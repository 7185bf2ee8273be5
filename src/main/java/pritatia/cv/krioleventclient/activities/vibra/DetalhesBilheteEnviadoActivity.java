/*
 * Shows the details of one ticket that was already sent, fetched from the server. onCreate binds
 * the views, reads the ticket, detail and event ids and the event name from the starting intent's
 * extras, sets up the toolbar and calls getDetalhesBilhete. That method sends a GET carrying the
 * three ids and the stored user's bearer token. On success it fills the five text views from the
 * "bilhete" object; otherwise it shows the server message or a generic error, and an error
 * response from the server also has its body forwarded to ErroService.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The details of a sold ticket already sent: to whom, their phone, when, and the message. The
 * ticket comes in the extras BilheteVendidoAdapter puts; the details come from the server.
 */
public class DetalhesBilheteEnviadoActivity extends AppCompatActivity {
    private static final String TAG = "DetalhesBilheteEnviado";
    private Toolbar toolbar = null;
    private ProgressBar progressBar;
    private TextView textViewTicket = null;
    private TextView textViewDestinatario = null;
    private TextView textViewTelefone = null;
    private TextView textViewDataEnvio = null;
    private TextView textViewMensagem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhes_bilhete_enviado);

        initializeComponents();
        // getExtras returns null when the intent carries none, so this screen must be started with
        // extras. Missing long keys fall back to 0.
        Bundle extras = getIntent().getExtras();
        long ticketId = extras.getLong("TICKET_ID", 0);
        long ticketDetailId = extras.getLong("TICKET_DETAIL_ID", 0);
        long eventoId = extras.getLong("EVENTO_ID", 0);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Bilhete Enviado");
        // With no NOME_EVENTO the subtitle is null, so none is shown.
        getSupportActionBar().setSubtitle(extras.getString("NOME_EVENTO", null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up only finishes, returning to whatever screen started this one.
                finish();
            }
        });

        getDetalhesBilhete(ticketId, ticketDetailId, eventoId);
    }

    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress_bar);
        textViewTicket = findViewById(R.id.txt_ticket);
        textViewDestinatario = findViewById(R.id.txt_destinatario);
        textViewTelefone = findViewById(R.id.text_view_telefone);
        textViewDataEnvio = findViewById(R.id.txt_data_envio);
        textViewMensagem = findViewById(R.id.text_view_mensagem);
    }

    private void getDetalhesBilhete(long ticketId, long ticketDetailId, long eventoId) {
        Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
        final String token = user.getToken();

        // id carries the detail id, tid the ticket id and eid the event id. Example: detail 12,
        // ticket 5 and event 3 give the query ?id=12&tid=5&eid=3.
        String url = "https://www.bilhetes.example/api/revendedorSendTicketService/get?id=" + ticketDetailId
                + "&tid=" + ticketId + "&eid=" + eventoId;
        progressBar.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(response);
                    // When success is false the server's message is shown as it is, and the views
                    // keep their layout text.
                    if (!object.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    JSONObject bilhete = object.getJSONObject("bilhete");
                    // Only the ticket name goes through HTML conversion; the other fields are
                    // shown raw after their fixed labels.
                    textViewTicket.setText(Html.fromHtml(bilhete.getString("ticketName")).toString());
                    textViewDestinatario.setText("Enviado para: " + bilhete.getString("email"));
                    textViewTelefone.setText("Telefone: " + bilhete.getString("telefone"));
                    // sharedDate is formatted through VibraStub before display.
                    textViewDataEnvio.setText("Enviado em: " + VibraStub.formatarData(bilhete.getString("sharedDate")));
                    textViewMensagem.setText(bilhete.getString("mensagem"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Every failure shows the toast; only an error response from the server that has a
                // JSON body also reaches ErroService.
                Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
                        ErroService.getInstance(getApplicationContext()).sendError(String.valueOf(obj), 0);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is the one read when the request was built.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
