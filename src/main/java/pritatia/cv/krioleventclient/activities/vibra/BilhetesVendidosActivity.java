/*
 * Shows the sold tickets of one event and lets the user pick some to pass on to the send screen.
 * onCreate reads the event id and name from the launching intent, wires the list and toolbar, then
 * issues one authenticated Volley GET. Its success listener parses the tickets and their orders
 * into ticketList, the same list the adapter holds, and then notifies the adapter. The send button
 * walks ticketList for entries marked selected and packs them, with the invoice number taken from
 * the response, into the next screen's intent. Toolbar up, back and a zero event id all leave
 * through goBackToActivity, which restarts VenderBilheteActivity with the same event id and name.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.vibra.BilheteVendidoAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.SelectedTicket;
import pritatia.cv.krioleventclient.models.TicketViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Lists the sold tickets of one event, identified by the EVENTO_ID extra, and forwards the ones
 * the user selects to the send screen, CheckoutVendedorCompletedActivity.
 */
public class BilhetesVendidosActivity extends AppCompatActivity {
    private static final String TAG = "BilhetesVendidos";
    private GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    private BilheteVendidoAdapter ticketAdapter;
    /**
     * Same instance handed to the adapter in setBilheteVendidoAdapter, so tickets appended in
     * onResponse appear after notifyDataSetChanged; assigning a new list here would leave the
     * adapter showing the old one.
     */
    private List<TicketViewModel> ticketList;
    private ProgressBar progressBar;
    private boolean isLoading = true;

    private int pastVisibleItems, visibleItemCount, totalItemCount;
    private int pageNumber = 1;
    private int previousTotal = 0;
    private int viewThreshold = 10;

    private Toolbar toolbar = null;

    private TextView textViewNoEventoFound = null;
    private TextView textViewLoadingData = null;
    private TextView textViewLoading = null;

    private String nomeEvento = null;
    /**
     * Zero stands for "no event": it is the default when the extra is absent, and
     * getBilhetesVendidos returns to the previous screen instead of querying.
     */
    private long eventoId = 0;

    private ImageView imageViewNoQrCode = null;
    private Button buttonGotoSendTicket = null;
    /**
     * Filled only by a successful response; until then the send button forwards a null
     * NUMERO_RECIBO.
     */
    private String invoiceNumber = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //inflate the layout containing the list of sold tickets
        setContentView(R.layout.activity_bilhetes_vendidos);

        // Must run first: setupToolbar, getBilhetesVendidos and the click listener below all use
        // views looked up there.
        initializeComponents();
        final Intent mIntent = getIntent();
        Bundle extras = mIntent.getExtras();
        eventoId = extras.getLong("EVENTO_ID", 0);
        nomeEvento = extras.getString("NOME_EVENTO", null);
        // Placed after nomeEvento is read because the toolbar subtitle shows it.
        setupToolbar();

        getBilhetesVendidos(this.eventoId);

        buttonGotoSendTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundles = new Bundle();
                List<SelectedTicket> selectedTickets = new ArrayList<>();
                long eventoId = 0, ticketId = 0, ticketDetailId = 0;
                int userEmissorId = 0;

                Intent mIntent = new Intent(getApplicationContext(), CheckoutVendedorCompletedActivity.class);
                // Builds one SelectedTicket per selected entry, while the scalar ids keep only the
                // last selected ticket's values; with tickets 1 and 3 selected, TICKET_ID carries
                // ticket 3's id.
                for (TicketViewModel ticket : ticketList) {
                    if(ticket.isSelected()) {
                        // Each ticket's eventoId was set from the activity field in onResponse, so
                        // this local ends up equal to that field.
                        eventoId = ticket.getEventoId();
                        userEmissorId = ticket.getUserId();
                        ticketId = ticket.getTicketId();
                        ticketDetailId = ticket.getTicketDetailId();
                        SelectedTicket model = new SelectedTicket();
                        model.setRealDateId(ticket.getRealDateId());
                        model.setTicketId(ticket.getTicketId());
                        model.setTicketDetailId(ticket.getTicketDetailId());
                        selectedTickets.add(model);
                    }
                }

                // With nothing selected the user gets a toast and stays on this screen.
                if(selectedTickets.size() == 0) {
                    Toast.makeText(getApplicationContext(), "Por favor, escolha os bilhetes antes de continuar.", Toast.LENGTH_LONG).show();
                    return;
                }

                bundles.putLong("TICKET_ID", ticketId);
                bundles.putLong("TICKET_DETAIL_ID", ticketDetailId);
                bundles.putString("NOME_EVENTO", nomeEvento);
                bundles.putString("NUMERO_RECIBO", invoiceNumber);
                bundles.putLong("EVENTO_ID", eventoId);
                bundles.putInt("USER_EMISSOR_ID", userEmissorId);
                // The list was created as an ArrayList, so the runtime cast succeeds;
                // putParcelableArrayListExtra needs that type.
                mIntent.putParcelableArrayListExtra("SELECTED_TICKET", (ArrayList<? extends Parcelable>) selectedTickets);
                mIntent.putExtras(bundles);
                startActivity(mIntent);
            }
        });
    }

    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);
        ticketList = new ArrayList<>();
        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.recycler_view);
        textViewNoEventoFound = findViewById(R.id.no_evento_found);
        imageViewNoQrCode = findViewById(R.id.no_qr_code);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, android.graphics.PorterDuff.Mode.MULTIPLY);
        // Looked up before setBilheteVendidoAdapter so the adapter receives the real button rather
        // than null.
        buttonGotoSendTicket = findViewById(R.id.button_goto_send_ticket);
        textViewLoadingData = findViewById(R.id.text_view_loading_data);
        // The adapter starts with the still-empty ticketList; rows arrive later from the network
        // response.
        setBilheteVendidoAdapter(ticketList);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setSubtitle(nomeEvento);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackToActivity();
            }
        });
    }

    private void getBilhetesVendidos(final long _eventoId) {
        if (_eventoId == 0) {
            goBackToActivity();
            return;
        }

        // The token is captured as a final local so the anonymous getHeaders override can read it
        // when Volley builds the request.
        final Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
        final String token = user.getToken();

        // The query carries the event id and the logged-in user's id, with an empty q parameter.
        String url = "https://www.service.example/api/managerBilheteReservadoService/get?id=" + _eventoId + "&uid=" + user.getId() + "&to=3&q=";
        progressBar.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both loading indicators are hidden before parsing, so they disappear even when
                // the body fails to parse.
                progressBar.setVisibility(View.GONE);
                textViewLoadingData.setVisibility(View.GONE);

                try {
                    // The body must hold bilhetes, orders and invoiceNumber; any missing key
                    // throws JSONException, which skips the rest of parsing but keeps tickets
                    // already added.
                    final JSONArray bilhetes = new JSONObject(response).getJSONArray("bilhetes");
                    final JSONArray orders = new JSONObject(response).getJSONArray("orders");
                    invoiceNumber = new JSONObject(response).getString("invoiceNumber");

                    final int data_length = bilhetes.length();

                    // The title shows the count, for example 4 tickets gives "Bilhetes Vendidos
                    // (4)".
                    getSupportActionBar().setTitle("Bilhetes Vendidos (" + data_length + ")");
                    // An empty array shows the empty-state text and image instead of rows.
                    if (data_length == 0) {
                        textViewNoEventoFound.setVisibility(View.VISIBLE);
                        imageViewNoQrCode.setVisibility(View.VISIBLE);
                    }

                    for (int i = 0; i < data_length; i++) {
                        JSONObject data = bilhetes.getJSONObject(i);

                        TicketViewModel ticket = new TicketViewModel();
                        ticket.setUserId(data.getInt("utilizadorId"));
                            ticket.setId(data.getLong("id"));
                            ticket.setRealDateId(data.getLong("dateId"));
                            ticket.setTicketId(data.getLong("ticketId"));
                            ticket.setTicketDetailId(data.getLong("ticketDetailId"));
                            // Html.fromHtml turns HTML entities into plain text, so "Rock &amp;
                            // Roll" is stored as "Rock & Roll".
                            ticket.setTicketName(Html.fromHtml(data.getString("ticketName")).toString());
                            ticket.setTicketQrCode(data.getString("ticketQrCode"));
                            ticket.setEmail(data.getString("email"));
                            ticket.setShared(data.getBoolean("shared"));
                            // Every ticket starts unselected; the adapter's row handling is what
                            // flips this flag, which the send button later reads.
                            ticket.setSelected(false);
                            ticket.setSharedDate(VibraStub.formatarDataDiaMesAno(data.getString("createdDate")));
                            final String encodedName = data.getString("nome");
                            final String decodedName = Html.fromHtml(encodedName).toString();
                            ticket.setNomeEvento(decodedName);
                            ticket.setModo(data.getInt("modo"));
                            ticket.setPeriodo(data.getInt("periodicidade"));
                            ticket.setDataFim(data.getString("dataFim"));
                            ticket.setFlyer(data.getString("flyer"));
                            ticket.setStartDay(VibraStub.formatarDataDiaMesAno(data.getString("startDay")));
                            ticket.setStartHour(data.getString("startHour"));
                            ticket.setEndHour(data.getString("endHour"));

                            final String encodedLugar = data.getString("lugar");
                            final String decodedLugar = Html.fromHtml(encodedLugar).toString();
                            ticket.setLugar(decodedLugar);

                            // Finds the purchase date by matching the ticket's orderId against
                            // each order's id; this scans all orders for every ticket, a ticket
                            // without a match keeps no purchase date, and if several orders match,
                            // the last one wins.
                            for (int j = 0; j < orders.length(); j++) {
                                JSONObject order = orders.getJSONObject(j);
                                if (data.getLong("orderId") == order.getLong("id")) {
                                    ticket.setDataCompra(VibraStub.formatarDataDiaMesAno(order.getString("orderDate")));
                                }
                            }
                            // Uses the activity's event id rather than a value from the JSON.
                            ticket.setEventoId(eventoId);
                            ticketList.add(ticket);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs outside the try, so rows parsed before a JSON error are still displayed.
                ticketAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure hides the loading indicators and shows a generic toast before
                // inspecting the error.
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, error.toString());
                textViewLoadingData.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Tiketa encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

                //getting the error response from the server
                NetworkResponse response = error.networkResponse;
                JSONObject obj;
                // Only a ServerError with a response body is reported: the body is decoded with
                // the charset from its headers (UTF-8 if none), parsed as JSON and forwarded to
                // ErroService with code 0; a body that is not JSON is only printed.
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                        //converting the string to a json object
                        obj = new JSONObject(res);
                        ErroService.getInstance(getApplicationContext()).sendError(String.valueOf(obj), 0);
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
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

        // Volley delivers both listeners on the main thread, which lets them touch views directly.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Each call replaces the adapter; a one-column GridLayoutManager lays the rows out as a single
     * vertical list.
     */
    public void setBilheteVendidoAdapter(List<TicketViewModel> list) {
        ticketAdapter = new BilheteVendidoAdapter(BilhetesVendidosActivity.this, list, buttonGotoSendTicket, false);
        gridLayoutManager = new GridLayoutManager(BilhetesVendidosActivity.this, 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(ticketAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, goBackToActivity reopens the sale screen with this
        // event's id and name.
        goBackToActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void goBackToActivity() {
        final Bundle extras = new Bundle();
        extras.putLong("EVENTO_ID", eventoId);
        extras.putString("NOME_EVENTO", nomeEvento);
        final Intent mIntent = new Intent(getApplicationContext(), VenderBilheteActivity.class);
        mIntent.putExtras(extras);
        // NEW_TASK with CLEAR_TASK makes VenderBilheteActivity the root of a fresh task,
        // discarding this screen and any screens beneath it.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mIntent);
        finish();
    }
}
