/*
 * Lets a logged-in user confirm the tickets reserved in the local database for one event and
 * submit them as an order. onCreate first checks the session, then opens the DbAdapter, reads the
 * event and the reserved tickets, and has displaySummary fill the table while it adds up
 * totalPrice and totalTickets. The finish button calls placeOrder. It checks the form, builds a
 * JSON body from the same selectedTickets plus an isFree flag taken from totalPrice, and posts it
 * through the shared Volley queue. The response then opens either ComprasActivity or the payment
 * page. The DbAdapter opened in initializeComponents is closed in onDestroy.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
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

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.SelectedTicketViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.AppUtilizado;
import pritatia.cv.krioleventclient.utilities.CallingActivity;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.TipoBilhete;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Client checkout: shows the tickets reserved in the local database with their total and the
 * buyer's details, and posts the order. A free order is issued at once and the purchases open; a
 * paid one is paid on the web payment page.
 */
public class CheckoutActivity extends AppCompatActivity {
    /**
     * Opened in initializeComponents and closed in onDestroy; it stays null when onCreate leaves
     * early at the login check.
     */
    private DbAdapter dbAdapter;
    private List<SelectedTicketViewModel> selectedTickets;
    /**
     * Sum of the subtotals added by displaySummary. Zero marks a free order, which drives both the
     * total label and the IsFree and Tipo fields of the request. It is only ever added to, so the
     * figures are right only if displaySummary runs once per instance.
     */
    private double totalPrice = 0;
    /**
     * Sum of the quantities of every reserved ticket, whatever its tipo, so it can differ from the
     * number of priced units.
     */
    private int totalTickets = 0;
    /**
     * Groups thousands with the default locale's separator and drops the fraction, rounding
     * half-even: 1234.5 prints as 1,234 in an English locale.
     */
    private NumberFormat formatter = new DecimalFormat("#,###");
    private TableLayout table_datas = null;
    private TextView textViewTotalPrice = null;
    private TextView numberOfTicket = null;
    private EditText nomeCompleto = null;
    private EditText enderecoEmail = null;
    private EditText telefone = null;
    private Button buttonFinalizar = null;
    /**
     * Not cancelable, so the user cannot dismiss it while the order is in flight; only the two
     * request callbacks dismiss it.
     */
    private ProgressDialog progressDialog = null;
    private Toolbar toolbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        // The order needs the stored user's id and token, so a user without a session goes to
        // LoginActivity with this screen's marker. onCreate returns before any view or database
        // setup.
        if (!UserSharedPreferenceManager.getInstance(getApplicationContext()).isLoggedIn()) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("calling-activity", CallingActivity.CHECKOUUT_ACTIVITY);
            startActivity(intent);
            finish();
            return;
        }

        // Must run before the action bar calls and any view access below, because it binds every
        // view field and opens the database.
        initializeComponents();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Finalizar Compra");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Final so the click listener can pass this same event to placeOrder.
        final Evento _evento = dbAdapter.getEvento();
        getSupportActionBar().setSubtitle(_evento.getNome());

        // Read once. placeOrder sends this same list, so the order matches the rows shown.
        selectedTickets = dbAdapter.getTicketsReservados();
        // Must run before the two labels below, since it is what fills totalPrice and
        // totalTickets.
        displaySummary();
        // A zero total shows the free label instead of a formatted amount with the currency.
        textViewTotalPrice.setText(totalPrice == 0 ? VibraConfig.Gratis : formatter.format(totalPrice) + VibraConfig.Moeda);
        numberOfTicket.setText(String.valueOf(totalTickets));

        // Prefills the buyer fields from the stored user; the user can edit them before ordering.
        Utilizador user = UserSharedPreferenceManager.getInstance(getApplicationContext()).getUser();
        nomeCompleto.setText(user.getNome());
        enderecoEmail.setText(user.getEmail());
        telefone.setText(user.getTelefone());

        buttonFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder(_evento);
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    private void initializeComponents() {
        dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        toolbar = findViewById(R.id.toolbar);
        table_datas = findViewById(R.id.table_datas);
        textViewTotalPrice = findViewById(R.id.totalPrice);
        numberOfTicket = findViewById(R.id.number_of_ticket);
        nomeCompleto = findViewById(R.id.reservacao_nome_completo);
        enderecoEmail = findViewById(R.id.reservacao_endereco_email);
        telefone = findViewById(R.id.reservacao_telefone);
        buttonFinalizar = findViewById(R.id.button_finalizar);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
    }

    /**
     * One row per reserved ticket: quantity, subtotal, name. The subtotal follows the cart: tipo 0
     * is priced per unit, any other tipo once.
     */
    private void displaySummary() {
        // Starts from an empty table, so each call shows only the current list.
        table_datas.removeAllViews();
        for (SelectedTicketViewModel ticket : selectedTickets) {
            // Example: an INDIVIDUAL ticket at 500 with quantity 3 gives 1500, while another tipo
            // at 2000 with quantity 4 gives 2000 and still adds 4 to totalTickets.
            double subtotal = ticket.getTipo() == TipoBilhete.INDIVIDUAL ? ticket.getPrice() * ticket.getQuantity() : ticket.getPrice();
            totalPrice += subtotal;
            totalTickets += ticket.getQuantity();

            // Each row holds quantity, subtotal and name in that order; the padding values are in
            // pixels.
            TableRow row = new TableRow(this);
            TextView quantityTicket = new TextView(this);
            quantityTicket.setText(String.valueOf(ticket.getQuantity()));
            quantityTicket.setPadding(10, 0, 30, 0);
            TextView precoTicket = new TextView(this);
            precoTicket.setText(subtotal == 0 ? VibraConfig.Gratis : formatter.format(subtotal) + VibraConfig.Moeda);
            precoTicket.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
            TextView nomeTicket = new TextView(this);
            nomeTicket.setText(ticket.getNome());
            nomeTicket.setPadding(30, 0, 20, 0);
            row.addView(quantityTicket);
            row.addView(precoTicket);
            row.addView(nomeTicket);
            row.setPadding(20, 20, 20, 20);
            table_datas.addView(row);
        }
    }

    private void placeOrder(final Evento evento) {
        // Trimmed, so a field holding only spaces counts as empty.
        String nome = nomeCompleto.getText().toString().trim();
        String email = enderecoEmail.getText().toString().trim();
        String phone = telefone.getText().toString().trim();

        // Checks stop at the first failure, marking and focusing that field. The phone is not
        // checked.
        if (TextUtils.isEmpty(nome)) {
            nomeCompleto.setError("O nome é obrigatório!");
            nomeCompleto.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(email)) {
            enderecoEmail.setError("O endereço e-mail é obrigatório!");
            enderecoEmail.requestFocus();
            return;
        }
        // Stops an order with no tickets, as when the database held no reserved tickets.
        if (selectedTickets.size() == 0) {
            Toast.makeText(getApplicationContext(), "A lista de compras está vazia.", Toast.LENGTH_LONG).show();
            return;
        }

        Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
        final String token = user.getToken();
        // An exact comparison works here because totalPrice is only a sum of prices, so a cart of
        // zero-priced tickets adds up to exactly 0.
        boolean isFree = totalPrice == 0;

        // The body has three parts: Shipping with buyer and event data, Ticket with one entry per
        // reserved ticket, and RealizationDate with one entry per distinct date.
        JSONObject obj = new JSONObject();
        try {
            JSONObject objectShiping = new JSONObject();
            objectShiping.put("Email", email);
            objectShiping.put("Fullname", nome);
            objectShiping.put("UserId", user.getId());
            objectShiping.put("EventoId", evento.getId());
            objectShiping.put("NomeEvento", evento.getNome());
            objectShiping.put("ConcelhoId", 1);
            objectShiping.put("IsFree", isFree);
            objectShiping.put("Phone", phone);
            objectShiping.put("UserEmissorId", evento.getUserId());
            // The free flag picks which order type the server receives.
            objectShiping.put("Tipo", isFree ? VibraConfig.Reservation : VibraConfig.Normal);
            objectShiping.put("IP", VibraStub.getIPAddress(getApplicationContext()));
            objectShiping.put("Navegador", VibraStub.getDeviceName());
            objectShiping.put("AppUtilizado", AppUtilizado.VibraCliente);
            obj.put("Shipping", objectShiping);

            JSONArray arrayTickets = new JSONArray();
            JSONArray arrayRealDates = new JSONArray();
            // Records the date ids already written, so each date appears once in RealizationDate.
            // Example: tickets on dates 7, 7 and 9 give three Ticket entries but two date entries.
            List<Long> dateIds = new ArrayList<>();
            for (SelectedTicketViewModel ticket : selectedTickets) {
                JSONObject objectTicket = new JSONObject();
                objectTicket.put("Id", ticket.getTicketId());
                objectTicket.put("RealizationDateId", ticket.getDateId());
                objectTicket.put("EventuId", evento.getId());
                objectTicket.put("Quantity", ticket.getQuantity());
                // Sends the per-ticket price as stored, not the subtotal computed in
                // displaySummary.
                objectTicket.put("UnitPrice", ticket.getPrice());
                arrayTickets.put(objectTicket);

                if (!dateIds.contains(ticket.getDateId())) {
                    dateIds.add(ticket.getDateId());
                    JSONObject objectDates = new JSONObject();
                    objectDates.put("Id", ticket.getDateId());
                    objectDates.put("EventuId", evento.getId());
                    objectDates.put("IsFree", isFree);
                    objectDates.put("UtilizadorId", user.getId());
                    objectDates.put("AssentoNumerado", false);
                    arrayRealDates.put(objectDates);
                }
            }
            obj.put("Ticket", arrayTickets);
            obj.put("RealizationDate", arrayRealDates);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://www.eventos.example/api/checkoutService/post";
        progressDialog.setMessage("Processar compra...");
        // The dialog stays up until one of the two callbacks dismisses it.
        if (!progressDialog.isShowing()) progressDialog.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismisses first, so the dialog closes on every response path, including
                        // the parse failures caught below.
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        try {
                            if (response.getBoolean("success")) {
                                long orderId = response.getLong("orderId");
                                // Branches on the total the server returns, not on the local
                                // isFree, so the server decides whether payment is still needed.
                                if (response.getDouble("total") == 0) {
                                    // Issued at once: the tickets are in the purchases.
                                    Intent intent = new Intent(getApplicationContext(), ComprasActivity.class);
                                    // Clearing the task removes the checkout and cart screens, so
                                    // Back from the purchases does not return to an order that was
                                    // already issued.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // Paid on the web payment page; the tickets come once it is paid.
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(VibraConfig.urlPagamentoMovel + "?id=" + orderId));
                                    // Opens the payment page with the order id in its query. This
                                    // activity is not finished, so returning from the page lands
                                    // back on the checkout.
                                    startActivity(intent);
                                }
                            } else {
                                // The server message may contain HTML markup, so it is turned into
                                // plain text for the toast.
                                Toast.makeText(getApplicationContext(), Html.fromHtml(response.getString("message")).toString(), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        // Every failure gets the generic toast; only an error response from the
                        // server that has a body is also reported.
                        Toast.makeText(getApplicationContext(), VibraConfig.VibraErrorMessage, Toast.LENGTH_LONG).show();
                        NetworkResponse response = error.networkResponse;
                        // ServerError covers HTTP error statuses from the server; a timeout or a
                        // lost connection has no networkResponse and is not reported.
                        if (error instanceof ServerError && response != null) {
                            try {
                                // Decodes with the charset named in the response headers, falling
                                // back to UTF-8. A body that is not a JSON object throws
                                // JSONException, and nothing is sent to ErroService.
                                String res = new String(response.data,
                                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                ErroService.getInstance(getApplicationContext()).sendError(String.valueOf(new JSONObject(res)), 0);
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
                // Uses the token captured when placeOrder ran; Volley reads these headers when it
                // sends the request.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };
        // The timeout is five times Volley's default of 2500 ms, giving 12500 ms, with zero
        // retries, so the POST is never resent automatically.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity; goBack then opens the cart and calls
        // finish again.
        super.onBackPressed();
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned at the login check before initializeComponents ran.
        if (dbAdapter != null) dbAdapter.close();
    }

    /** The cart finishes when it is left, so it is opened again for the same reservation. */
    private void goBack() {
        Intent intent = new Intent(getApplicationContext(), CartActivity.class);
        startActivity(intent);
        finish();
    }
}
