/*
 * Shows a seller's checkout summary for the event stored in the local database and posts the sale
 * to the ticket service. onCreate reads the event and the reserved tickets from DbAdapter.
 * displaySummarySelectedTickets turns each reserved ticket into a table row and, in the same pass,
 * fills totalPrice, totalTickets and the _tickets and realizationDates lists that placeOrder
 * serialises, so placeOrder depends on the summary having been built first. The complete button
 * checks the security code and that the list is not empty, then sends one JSON POST with a bearer
 * token. A success opens BilhetesVendidosActivity with the returned order id in a cleared task,
 * and both back paths return to DetailsVenderBilheteActivity the same way.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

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
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.models.SelectedTicketViewModel;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.AppUtilizado;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class CheckoutVendedorActivity extends AppCompatActivity {
    private static final String TAG = "CheckoutVend";
    private DbAdapter dbAdapter;
    /**
     * Not passed through the intent: initializeComponents copies the reference from
     * DetailsVenderBilheteActivity's static field of the same name.
     */
    public static List<Ticket> ticketList;
    public static List<RealizationDate> realizationDatesList;
    /**
     * Holds one entry per reserved ticket, in the same order as _tickets, so a date shared by two
     * tickets appears twice in the posted RealizationDate array.
     */
    private ArrayList<RealizationDate> realizationDates;
    /**
     * Holds the order lines built by displaySummarySelectedTickets, one per reserved ticket;
     * placeOrder refuses to post while it is empty.
     */
    private ArrayList<Ticket> _tickets;
    public static ArrayList<SelectedTicketViewModel> selectedTicket;
    /**
     * Ids of reserved tickets whose price is exactly 0, gathered while the summary is built.
     */
    private ArrayList<Long> ticketIds;
    private ProgressDialog progressDialog = null;
    /**
     * Accumulated by displaySummarySelectedTickets and never reset, so it holds a correct total
     * only while the summary is built once per activity instance.
     */
    private double totalPrice = 0;
    private TextView textViewTotalPrice = null;
    private TableLayout table_datas = null;
    /**
     * Groups thousands and prints no decimals, using the default locale's symbols; callers append
     * "$00" as a fixed cents part, so 2500.0 shows as 2,500$00.
     */
    private NumberFormat formatter = new DecimalFormat("#,###");
    private TextView numberOfTicket = null;
    private Button btn_complete = null;
    private int totalTickets = 0;
    private EditText securityCode = null;
    private Toolbar toolbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_vendedor);

        // The same flags are reapplied in onWindowFocusChanged each time the window regains focus.
        hideSystemUI();
        // Must run before setSupportActionBar and before any dbAdapter call, because it assigns
        // the toolbar and opens the database.
        initializeComponents();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Finalizar Venda");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The event comes from the local database, not from the intent; its id, name and owner are
        // captured as finals so the click listener can use them.
        Evento _evento = dbAdapter.getEvento();
        final long eventoId = _evento.getId();
        final String nomeEvento = _evento.getNome();
        final int userEmissorId = _evento.getUserId();

        getSupportActionBar().setSubtitle(_evento.getNome());

        // The reserved tickets go into a local list here; the static selectedTicket field keeps
        // the empty list that initializeComponents assigned.
        ArrayList<SelectedTicketViewModel> selectedTicket = dbAdapter.getTicketsReservados();
        displaySummarySelectedTickets(selectedTicket);

        // Set only after the summary has run, because totalPrice and totalTickets are filled by
        // displaySummarySelectedTickets.
        textViewTotalPrice.setText(formatter.format(totalPrice) + "$00");
        numberOfTicket.setText(String.valueOf(totalTickets));

        btn_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Each click builds and posts a fresh order; while a request is pending, the
            // non-cancelable dialog stays in front of the button.
            placeOrder(eventoId, nomeEvento, userEmissorId);
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * Hides the status and navigation bars. IMMERSIVE_STICKY lets a swipe show them briefly, and
     * the LAYOUT flags lay out content as if they were hidden, so the view does not resize when
     * they appear.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Opens the database and binds the views. table_datas ends up bound to R.id.table_datas
     * because the later assignments override the first one.
     */
    private void initializeComponents() {
        dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        toolbar = findViewById(R.id.toolbar);
        table_datas = findViewById(R.id.table_realization_dates);
        textViewTotalPrice = findViewById(R.id.totalPrice);
        table_datas = findViewById(R.id.table_datas);
        ticketIds = new ArrayList<>();
        securityCode = findViewById(R.id.security_code);
        realizationDates = new ArrayList<>();
        selectedTicket = new ArrayList<>();
        progressDialog = new ProgressDialog(this);
        // Cannot be dismissed by the user, so only the response and error callbacks hide it.
        progressDialog.setCancelable(false);
        _tickets = new ArrayList<>();
        ticketList = DetailsVenderBilheteActivity.ticketList;
        realizationDatesList = DetailsVenderBilheteActivity.realizationDatesList;

        textViewTotalPrice = findViewById(R.id.totalPrice);
        numberOfTicket = findViewById(R.id.number_of_ticket);
        table_datas = findViewById(R.id.table_datas);
        btn_complete = findViewById(R.id.btn_complete);
    }

    /**
     * Builds the order from the user stored in preferences, the typed security code and the lists
     * built by the summary, then queues a single POST.
     */
    private void placeOrder(long eventoId, String nomeEvento, int userEmissorId) {
        Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
        int userId = user.getId();
        String userEmail = user.getEmail();
        String token = user.getToken();

        String nomeUtilizador = user.getNome();
        String _securityCode = securityCode.getText().toString().trim();

        // Checked before the list, so an empty code is reported first; because of trim, a code of
        // only spaces counts as empty.
        if (TextUtils.isEmpty(_securityCode)) {
            securityCode.setError("O código de segurança é obrigatório!");
            securityCode.requestFocus();
            return;
        }

        // _tickets is empty when the database returned no reserved tickets.
        if(_tickets.size() == 0) {
            Toast.makeText(getApplicationContext(), "A lista de compras está vazia.", Toast.LENGTH_LONG).show();
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            // Shipping carries the buyer and seller data. Card and address fields are 0 or null,
            // and IsFree, Tipo and ConcelhoId are fixed values for every sale from this screen.
            JSONObject objectShiping = new JSONObject();
            objectShiping.put("Email", userEmail);
            objectShiping.put("Fullname", nomeUtilizador);
            objectShiping.put("SecurityCode", _securityCode);
            objectShiping.put("UserId", userId);
            // org.json removes the key when put receives a null value, so this and the other null
            // fields are absent from the posted JSON.
            objectShiping.put("PostalCode", null);
            objectShiping.put("EventoId", eventoId);
            objectShiping.put("NomeEvento", nomeEvento);
            objectShiping.put("CardId", 0);
            objectShiping.put("CardName", null);
            objectShiping.put("Month", 0);
            objectShiping.put("ExpireYear", 0);
            objectShiping.put("CSC", null);
            objectShiping.put("ConcelhoId", 1);
            objectShiping.put("Cidade", null);
            objectShiping.put("IsFree", true);
            objectShiping.put("Morada", null);
            objectShiping.put("Phone", user.getTelefone());
            objectShiping.put("UserEmissorId", userEmissorId);
            objectShiping.put("Tipo", 3);
            objectShiping.put("IP", VibraStub.getIPAddress(getApplicationContext()));
            objectShiping.put("Navegador", VibraStub.getDeviceName());
            objectShiping.put("AppUtilizado", AppUtilizado.VibraCliente);

            obj.put("Shipping", objectShiping);

            JSONArray arrayTickets = new JSONArray();
            // Each entry is one order line; every line gets this screen's event id under the key
            // EventuId.
            for (Ticket ticket : _tickets) {
                JSONObject objectTicket = new JSONObject();
                objectTicket.put("Id", ticket.getId());
                objectTicket.put("RealizationDateId", ticket.getRealizationDateId());
                objectTicket.put("EventuId", eventoId);
                objectTicket.put("Quantity", ticket.getQuantity());
                objectTicket.put("UnitPrice", ticket.getPrice());

                arrayTickets.put(objectTicket);
            }
            obj.put("Ticket", arrayTickets);

            JSONArray arrayRealDates = new JSONArray();
            // IsFree is whatever displaySummarySelectedTickets copied from the stored date, and it
            // stays unset when no stored date matched.
            for (RealizationDate date : realizationDates) {
                JSONObject objectDates = new JSONObject();
                objectDates.put("Id", date.getId());
                objectDates.put("EventuId", eventoId);
                objectDates.put("IsFree", date.getIsFree());
                objectDates.put("UtilizadorId", 0);
                objectDates.put("AssentoNumerado", false);

                arrayRealDates.put(objectDates);
            }
            obj.put("RealizationDate", arrayRealDates);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Five times Volley's default timeout, no retry (a timed-out sale is not sent twice),
        // backoff multiplier 1.0. The non-cancelable dialog stays up until a callback arrives.
        RetryPolicy mRetryPolicy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        String url = "https://www.bilhetes.example/api/venderBilheteService/post";
        progressDialog.setMessage("Processar venda...");
        showDialog();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Dismissed before branching, so the dialog is gone on success, refusal
                        // and parse error alike.
                        hideDialog();
                        try {
                            boolean success = response.getBoolean("success");

                            if (success) {
                                // A missing or non-numeric orderId throws here and falls into the
                                // generic error toast, even though the server reported success.
                                long orderId = response.getLong("orderId");
                                Bundle extras = new Bundle();
                                extras.putLong("EVENTO_ID", eventoId);
                                extras.putLong("ID_ORDER", orderId);
                                extras.putString("NOME_EVENTO", nomeEvento);
                                Intent intent = new Intent(getApplicationContext(), BilhetesVendidosActivity.class);
                                intent.putExtras(extras);
                                // NEW_TASK together with CLEAR_TASK drops this screen and the rest
                                // of the back stack, so pressing back on the sold-tickets screen
                                // cannot return to an already submitted checkout.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                // The server refused the sale: its message is shown and the screen
                                // stays open, so the user can change the code and press again.
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        hideDialog();
                        Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        NetworkResponse response = error.networkResponse;

                        // Only a ServerError that has a body is reported. The body is decoded with
                        // the charset from its headers, UTF-8 when none is given, and it is only
                        // logged when it is not valid JSON.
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

        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        // The retry policy is set before the request is added, because the queue may dispatch it
        // immediately.
        jsonObjectRequest.setRetryPolicy(mRetryPolicy);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Clears and redraws the table from the reserved tickets while appending to the totals and the
     * parallel _tickets and realizationDates lists. For example, lines of 2×500 and 1×1000 give
     * rows showing 1,000$00 each, totalPrice 2000 and totalTickets 3.
     */
    private void displaySummarySelectedTickets(final ArrayList<SelectedTicketViewModel> selectedTickets) {
        // Only the table rows are cleared; the totals and lists keep what was appended before.
        table_datas.removeAllViews();
        int rowIndexData = 0;
        // The stored dates are read once and used below to look up IsFree for each ticket's date.
        ArrayList<RealizationDate> datasGuardadas = dbAdapter.getRealizationDates();
        for (int j = 0; j < selectedTickets.size(); j++) {
            SelectedTicketViewModel ticket = selectedTickets.get(j);
            TableRow rowTicketData = new TableRow(this);
            TextView nomeTicket = new TextView(this);
            nomeTicket.setPadding(30,0,20,0);
            nomeTicket.setText(ticket.getNome());

            int quantity = ticket.getQuantity();
            double preco = ticket.getPrice();

            // An exact comparison, so only tickets priced exactly zero are recorded.
            if (preco == 0) {
                ticketIds.add(ticket.getTicketId());
            }

            // The int quantity is promoted to double, so the subtotal keeps any fractional price.
            double subtotal = quantity * preco;
            totalPrice += subtotal;

            TextView quantityTicket = new TextView(this);
            quantityTicket.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            quantityTicket.setPadding(10,0,30,0);
            quantityTicket.setText(String.valueOf(quantity));

            totalTickets += quantity;

            TextView precoTicket = new TextView(this);
            precoTicket.setText(formatter.format(subtotal) + "$00");
            precoTicket.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);

            // The explicit indices set the column order to quantity, subtotal, name, regardless of
            // the order in which the views were created.
            rowTicketData.addView(quantityTicket,  0);
            rowTicketData.addView(precoTicket, 1);
            rowTicketData.addView(nomeTicket, 2);

            rowTicketData.setPadding(20, 20, 20, 20);
            table_datas.addView(rowTicketData, rowIndexData++);

            // Copies only the fields that placeOrder posts for each order line.
            Ticket bilhete = new Ticket();
            RealizationDate _date = new RealizationDate();
            bilhete.setId(ticket.getTicketId());
            bilhete.setRealizationDateId(ticket.getDateId());
            bilhete.setQuantity(ticket.getQuantity());
            bilhete.setPrice(ticket.getPrice());

            _date.setId(ticket.getDateId());
            _date.setEventoId(ticket.getEventoId());
            // IsFree comes from the date as the details screen stored it.
            for (RealizationDate data : datasGuardadas) {
                // If several stored dates share the id, the last match wins.
                if (data.getId() == ticket.getDateId()) {
                    _date.setIsFree(data.getIsFree());
                }
            }
            realizationDates.add(_date);
            _tickets.add(bilhete);
        }
    }

    private void showDialog() {
        // The isShowing guard makes repeated calls harmless.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * super finishes the activity, and goBack then starts the details screen; goBack reads the
     * event while the database is still open, before close runs.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBack();
        dbAdapter.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbAdapter.close();
    }

    @Override
    public void onPause(){
        super.onPause();
        dbAdapter.close();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The isOpen check skips a second open on the first resume, since initializeComponents
        // already opened the database.
        if (!dbAdapter.isOpen()) {
            dbAdapter.open();
        }
    }

    /**
     * Reads the event from the database again, so it needs the adapter open, then restarts the
     * details screen in a cleared task with the event's id and name.
     */
    private void goBack() {
        Evento _event = dbAdapter.getEvento();

        Bundle bundles = new Bundle();
        bundles.putLong("EVENTO_ID", _event.getId());
        bundles.putString("NOME_EVENTO", _event.getNome());
        Intent intent = new Intent(getApplicationContext(), DetailsVenderBilheteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(bundles);
        startActivity(intent);
        finish();
    }
}
