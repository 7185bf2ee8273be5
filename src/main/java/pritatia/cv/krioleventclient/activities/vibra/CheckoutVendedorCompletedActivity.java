/*
 * onCreate reads the event and order extras and fills an editable message from the event name and
 * the stored user's name. The button reads the SELECTED_TICKET list and USER_EMISSOR_ID, sets
 * pendentes to the count, and calls sendTicket once per ticket. sendTicket validates the shared
 * form fields and queues one JSON POST per ticket. Each successful response decrements pendentes,
 * and only the last one dismisses the dialog and opens BilhetesVendidosActivity in a cleared task.
 * A refusal, parse error or network error hides the dialog and shows a toast, leaving the screen
 * open.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.SelectedTicket;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Screen that sends the selected sold tickets to a buyer by email and phone. The tickets
 * (SELECTED_TICKET) and the event come from the launching intent's extras.
 */
public class CheckoutVendedorCompletedActivity extends AppCompatActivity {
    private static final String TAG = "EnviarBilhete";
    private ProgressDialog progressDialog = null;
    private Toolbar toolbar = null;
    private Button btnEnviarTicket = null;
    private TextView textViewMensagem = null;
    private TextView textViewTelefone = null;
    private TextView textViewEmail = null;
    /**
     * Read from the intent and reused for the subtitle, the next screen's extras and the back
     * navigation.
     */
    private String nomeEvento = null;
    /**
     * Sent in each request body and passed back on navigation; it is 0 when the EVENTO_ID extra is
     * missing.
     */
    private long eventoId = 0;
    /** Sends not yet answered with success: the next screen opens when it reaches 0. */
    private int pendentes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_vendedor_completed);

        initializeComponents();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Enviar Bilhete");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        long orderId = extras.getLong("ID_ORDER", 0);
        eventoId = extras.getLong("EVENTO_ID", 0);
        nomeEvento = extras.getString("NOME_EVENTO", null);

        getSupportActionBar().setSubtitle(nomeEvento);

        Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();

        // Only the default text, built once; sendTicket reads the view's current text, so whatever
        // is in the field when the button is clicked is what gets sent.
        textViewMensagem.setText("Caro(a),\n\n" + "Queira encontrar em anexo o seu bilhete electrónico para o evento: " + nomeEvento + "\n\nCumprimentos,\n" + user.getNome());

        btnEnviarTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras are read again on every click instead of being kept in fields.
                Intent intent = getIntent();
                Bundle extras = intent.getExtras();

                // One send per selected ticket. The fields are the same for all, so a failed
                // check fails for each and nothing is posted.
                List<SelectedTicket> selectedTickets = extras.getParcelableArrayList("SELECTED_TICKET");
                // Defaults to 0 when the extra is missing.
                int userEmissorId = extras.getInt("USER_EMISSOR_ID", 0);
                // Set before any request is queued, since responses arrive later and decrement it;
                // a second click resets it to the full count, and an empty list sends nothing.
                pendentes = selectedTickets.size();
                for (SelectedTicket selected : selectedTickets) {
                    sendTicket(selected.getTicketId(), selected.getTicketDetailId(), userEmissorId);
                }
            }
        });
    }

    private void initializeComponents() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        toolbar = findViewById(R.id.toolbar);
        btnEnviarTicket = findViewById(R.id.btn_enviar_bilhete);
        textViewMensagem = findViewById(R.id.input_mensagem__bilhete);
        textViewTelefone = findViewById(R.id.text_view_telefone);
        textViewEmail = findViewById(R.id.input_email_bilhete);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackToActivity();
            }
        });
    }

    /**
     * Validates the form and builds a body for a single ticket, then queues it; each call shows
     * the shared dialog, which showDialog opens only once.
     */
    private void sendTicket(long ticketId, long ticketDetailId, int userEmissorId) {
        String telefone = textViewTelefone.getText().toString();
        String email = textViewEmail.getText().toString();
        String mensagem = textViewMensagem.getText().toString();

        if(TextUtils.isEmpty(email)) {
            textViewEmail.setError("Por favor insira o endereço e-mail.");
            textViewEmail.requestFocus();
            return;
        }

        // The whole text must match, and the field is not trimmed, so an address with a trailing
        // space is rejected.
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            textViewEmail.setError("Por favor insira um endereço e-mail válido.");
            textViewEmail.requestFocus();
            return;
        }


        // The phone is only checked for being non-empty; its format is not validated.
        if(TextUtils.isEmpty(telefone)) {
            textViewTelefone.setError("Por favor escreva o número de telefone.");
            textViewTelefone.requestFocus();
            return;
        }


        if (TextUtils.isEmpty(mensagem)) {
            textViewMensagem.setError("Por favor escreva a mensagem.");
            textViewMensagem.requestFocus();
            return;
        }

        // The user and token are read again for each ticket sent.
        Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
        String token = user.getToken();

        JSONObject object = new JSONObject();
        try {
            object.put("Email", email);
            object.put("UserId", user.getId());
            object.put("Mensagem", mensagem);
            object.put("TicketId", ticketId);
            object.put("TicketDetailId", ticketDetailId);
            object.put("EventoId", eventoId);
            object.put("Telefone",  telefone);
            // org.json removes the key when put receives a null value, so SecurityCode is not in
            // the body.
            object.put("SecurityCode",  null);
            object.put("UserEmissorId",  userEmissorId);

        } catch (Exception e) {
            e.getStackTrace();
        }

        progressDialog.setMessage("Aguarde...");
        showDialog();

        String url = "https://www.bilhetes.example/api/revendedorSendTicketService/post";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // A missing success key throws and ends in the generic error toast
                            // below.
                            boolean success = response.getBoolean("success");

                            if (success) {
                                // After a failed send pendentes never reaches 0, so the screen stays.
                                if (--pendentes > 0) {
                                    return;
                                }
                                // Reached only by the last successful response, so the dialog
                                // stays up while earlier sends are still in flight.
                                hideDialog();
                                Snackbar snackbar = Snackbar
                                        .make(findViewById(android.R.id.content), "Bilhete enviado com sucesso!", Snackbar.LENGTH_LONG);
                                snackbar.show();

                                Bundle bundles = new Bundle();
                                // The response's eventoId and this screen's event name become the
                                // next screen's EVENTO_ID and NOME_EVENTO.
                                bundles.putLong("EVENTO_ID", response.getLong("eventoId"));
                                bundles.putString("NOME_EVENTO", nomeEvento);
                                Intent intent = new Intent(getApplicationContext(), BilhetesVendidosActivity.class);
                                intent.putExtras(bundles);
                                // NEW_TASK together with CLEAR_TASK drops this screen and the back
                                // stack, so the tickets cannot be re-sent by going back.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                // The server refused this ticket: its message is shown, and
                                // pendentes stays above 0.
                                hideDialog();
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            hideDialog();
                            Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Any network, timeout or HTTP error lands here; pendentes is not
                        // decremented.
                        hideDialog();
                        Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        NetworkResponse response = error.networkResponse;

                        // Only a ServerError that has a body is reported; it is decoded with the
                        // header charset, UTF-8 by default, and only logged when it is not valid
                        // JSON.
                        if (error instanceof ServerError && response != null) {
                            try {
                                final String res = new String(response.data,
                                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                final JSONObject obj = new JSONObject(res);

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
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        // Five times Volley's default timeout, no retry (a timed-out send is not sent twice),
        // multiplier 1.0. The non-cancelable dialog waits for a callback.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    private void showDialog() {
        // The isShowing guard keeps the per-ticket calls from showing the dialog again.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        // Safe to call more than once, which matters because both refusals and errors call it.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Returns to VenderBilheteActivity with the event extras; unlike the success path it sets no
     * task flags, so the new screen is pushed on the existing stack before this one finishes.
     */
    private void goBackToActivity() {
        Bundle extras = new Bundle();
        extras.putLong("EVENTO_ID", eventoId);
        extras.putString("NOME_EVENTO", nomeEvento);

        Intent intent = new Intent(getApplicationContext(), VenderBilheteActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }
}
