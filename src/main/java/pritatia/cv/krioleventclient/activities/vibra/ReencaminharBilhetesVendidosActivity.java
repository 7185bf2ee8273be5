/*
 * Finds the sold tickets of one event that match a search query, lists them, and passes the ones
 * the user picks to a checkout screen so they can be forwarded. onCreate reads the event id, event
 * name and an optional query from the intent extras. It builds the views and a one-column list
 * adapter over ticketList, and runs a search at once if a query was given. Each search clears
 * ticketList and sends an authenticated GET through the shared Volley queue. On success,
 * ticketList is filled from the "bilhetes" array, and each purchase date is taken from the
 * matching entry in "orders". When the forward button is pressed, each item's isSelected flag is
 * read to build the checkout intent. Going back by the toolbar or the back key restarts the sale
 * screen in a fresh task, with the same event id and name.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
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
import pritatia.cv.krioleventclient.models.EnderecoEmail;
import pritatia.cv.krioleventclient.models.SelectedTicket;
import pritatia.cv.krioleventclient.models.TicketViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class ReencaminharBilhetesVendidosActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Log tag used for the request URL and the raw response body.
     */
    private static final String TAG = "ForwadBilhetes";
    private RecyclerView recyclerView;
    /**
     * Handed to the adapter once in initializeComponents and then only cleared and refilled in
     * place, never reassigned, so every notify call below refers to this same list object.
     */
    private List<TicketViewModel> ticketList;
    private BilheteVendidoAdapter ticketAdapter;
    private GridLayoutManager gridLayoutManager;
    private boolean isLoading = true;
    private int pastVisibleItems;
    private int visibleItemCount;
    private int totalItemCount;
    private int pageNumber = 1;
    private int previousTotal = 0;
    private int viewThreshold = 10;
    private Toolbar toolbar = null;
    private ProgressBar progressBar;
    private TextView textViewNoEventoFound = null;
    private TextView textViewSearchByEmail = null;
    private TextView inputEnderecoEmail = null;
    private String nomeEvento = null;
    /**
     * Stays 0 when the intent has no EVENTO_ID. It is used in the search URL, stamped on every
     * parsed ticket and passed back to the sale screen.
     */
    private long eventoId = 0;
    private ImageView imageViewNoQrCode = null;
    private Button buttonGotoSendTicket = null;
    private Button buttonPesquisar = null;
    /**
     * Set from the "invoiceNumber" of the last response that parsed that far, and sent on as
     * NUMERO_RECIBO. It stays null until then.
     */
    private String invoiceNumber = null;

    SearchView editsearch;
    String[] animalNameList;
    ArrayList<EnderecoEmail> arraylist = new ArrayList<EnderecoEmail>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reencaminhar_bilhetes_vendidos);

        // VISTA no fullscreen
        hideSystemUI();
        initializeComponents();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Extras are read before setupToolbar because the toolbar subtitle uses nomeEvento.
        eventoId = extras.getLong("EVENTO_ID", 0);
        nomeEvento = extras.getString("NOME_EVENTO", null);
        String query = extras.getString("QUERY", "");
        setupToolbar();
        // A query supplied by the caller triggers the search straight away. An empty one leaves
        // the screen waiting for the user to type.
        if(query.length() != 0) {
            getBilhetesVendidosToBeResend(query);
        }
        buttonGotoSendTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundles = new Bundle();
                List<SelectedTicket> selectedTickets = new ArrayList<>();
                // These locals shadow the fields. After the loop they hold the values of the last
                // selected ticket in list order: if the tickets at positions 2 and 5 are selected,
                // TICKET_ID, TICKET_DETAIL_ID, EVENTO_ID and USER_EMISSOR_ID all come from
                // position 5.
                long eventoId = 0;
                long tid = 0;
                long tdid = 0;
                int utilizador = 0;
                Intent intent = new Intent(getApplicationContext(), CheckoutVendedorCompletedActivity.class);
                for(TicketViewModel ticket : ticketList) {
                    if(ticket.isSelected()) {
                        eventoId = ticket.getEventoId();
                        utilizador = ticket.getUserId();
                        tid = ticket.getTicketId();
                        tdid = ticket.getTicketDetailId();
                        SelectedTicket selectedTicket = new SelectedTicket();
                        selectedTicket.setRealDateId(ticket.getRealDateId());
                        selectedTicket.setTicketId(ticket.getTicketId());
                        selectedTicket.setTicketDetailId(ticket.getTicketDetailId());
                        selectedTickets.add(selectedTicket);
                    }
                }
                // With nothing selected only a toast is shown and no activity starts.
                if (selectedTickets.size() == 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            "Por favor, escolha os bilhetes antes de continuar.",
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    bundles.putLong("TICKET_ID", tid);
                    bundles.putLong("TICKET_DETAIL_ID", tdid);
                    bundles.putString("NOME_EVENTO", nomeEvento);
                    bundles.putString("NUMERO_RECIBO", invoiceNumber);
                    bundles.putLong("EVENTO_ID", eventoId);
                    bundles.putInt("USER_EMISSOR_ID", utilizador);
                    // The cast works because selectedTickets was created as an ArrayList. Every
                    // element in it is a SelectedTicket.
                    intent.putParcelableArrayListExtra(
                            "SELECTED_TICKET",
                            (ArrayList<? extends Parcelable>) selectedTickets
                    );
                    intent.putExtras(bundles);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Sticky immersive mode lets a swipe bring the bars back for a moment, after which the system
     * hides them again.
     */
    private void hideSystemUI() {
        // Oculta a barra de status e a barra de navegação
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Define o fullscreen como também o immersive
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    // Quando a janela ganha ou perde o foco
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are applied again whenever the window regains focus, for example after a
        // dialog closes or the user returns from another app.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);
        ticketList = new ArrayList<>();
        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.recycler_view);
        textViewNoEventoFound = findViewById(R.id.no_evento_found);
        textViewSearchByEmail = findViewById(R.id.text_view_search_by_email);
        imageViewNoQrCode = findViewById(R.id.no_qr_code);

        // Tints the indeterminate spinner by multiplying its drawable with the opaque ARGB colour
        // given.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.MULTIPLY);

        buttonGotoSendTicket = findViewById(R.id.button_goto_send_ticket);
        // The forward button stays hidden until a response with at least one ticket arrives.
        buttonGotoSendTicket.setVisibility(View.GONE);
        animalNameList = new String[]{"Lion", "Tiger", "Dog", "Cat", "Tortoise", "Rat", "Elephant", "Fox", "Cow", "Donkey", "Monkey"};


        editsearch = findViewById(R.id.search_view_endereco_email);
        editsearch.setOnQueryTextListener(this);
        // The search field takes focus so the user can type straight away.
        editsearch.requestFocus();
        editsearch.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Items are removed from the end backwards, so each index i is still valid when it
                // is removed and notified. Returning true tells SearchView that the close was
                // handled here, so its default behaviour does not run.
                for(int i = ticketList.size() - 1; i >= 0; i--) {
                    ticketList.remove(i);
                    ticketAdapter.notifyItemRemoved(i);
                }
                ticketAdapter.notifyDataSetChanged();
                return true;
            }
        });
        // The adapter is built last because it needs buttonGotoSendTicket, which must already be
        // looked up.
        setBilheteReservadoAdapter(ticketList);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        // This title is replaced by one holding the result count once a response parses.
        getSupportActionBar().setTitle("Encaminhar Bilhetes");
        getSupportActionBar().setSubtitle(nomeEvento);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's up arrow behaves like the back key.
                goBackToActivity();
            }
        });
    }

    private void getBilhetesVendidosToBeResend(String query) {
        // An empty query sends no request and only puts focus back on the search field.
        if(query.length() == 0) {
            editsearch.requestFocus();
        } else {
            // The stored user's token is captured here and sent in the Authorization header set in
            // getHeaders below.
            Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
            String token = user.getToken();

            String url = "https://www.eventix.example/api/managerBilheteReservadoService/get?id="+eventoId+"&to=3&q="+Uri.encode(query);
            Log.i(TAG, url);
            // The hint is hidden and the spinner shown until one of the two listeners hides the
            // spinner.
            textViewSearchByEmail.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Previous results are dropped from the backing list before the request is sent, and
            // the adapter is told at once.
            ticketList.clear();
            ticketAdapter.notifyDataSetChanged();
            StringRequest stringRequest = new StringRequest(
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i(TAG, String.valueOf(response));
                            // The spinner is hidden before parsing so it disappears even if the
                            // JSON turns out to be malformed.
                            progressBar.setVisibility(View.GONE);
                            try {
                                // The response must be an object holding a "bilhetes" array, an
                                // "orders" array and an "invoiceNumber". If any key is missing, a
                                // JSONException is thrown: the tickets read so far are shown and
                                // the error toast appears.
                                JSONArray array = new JSONObject(response).getJSONArray("bilhetes");
                                JSONArray orders = new JSONObject(response).getJSONArray("orders");
                                invoiceNumber = new JSONObject(response).getString("invoiceNumber");
                                int dataLength = array.length();
                                // set the title of the window

                                getSupportActionBar().setTitle("Encaminhar Bilhetes (" + dataLength + ")");
                                // An empty result shows the not-found text and image and hides the
                                // forward button. Any other count reverses all three.
                                if(dataLength == 0) {
                                    textViewNoEventoFound.setVisibility(View.VISIBLE);
                                    imageViewNoQrCode.setVisibility(View.VISIBLE);
                                    buttonGotoSendTicket.setVisibility(View.GONE);
                                } else {
                                    textViewNoEventoFound.setVisibility(View.GONE);
                                    imageViewNoQrCode.setVisibility(View.GONE);
                                    buttonGotoSendTicket.setVisibility(View.VISIBLE);
                                }

                                for (int i = 0; i < dataLength; i++) {
                                    JSONObject object = array.getJSONObject(i);

                                    TicketViewModel ticket = new TicketViewModel();
                                    // Each getX call throws if its key is missing or has the wrong
                                    // type. That ends the loop, and the tickets already added are
                                    // kept.
                                    ticket.setUserId( object.getInt("utilizadorId") );
                                    ticket.setId( object.getLong("id") );
                                    ticket.setRealDateId( object.getLong("dateId") );
                                    ticket.setTicketId( object.getLong("ticketId") );
                                    ticket.setTicketDetailId( object.getLong("ticketDetailId") );
                                    // Html.fromHtml turns markup and entities into plain text, for
                                    // example "&amp;" becomes "&".
                                    ticket.setTicketName(Html.fromHtml( object.getString("ticketName")).toString());
                                    ticket.setTicketQrCode(object.getString("ticketQrCode"));
                                    ticket.setEmail(object.getString("email"));
                                    ticket.setShared(object.getBoolean("shared"));
                                    // Every ticket starts unselected, so a fresh choice is needed
                                    // after each search before forwarding.
                                    ticket.setSelected(false);
                                    ticket.setSharedDate(VibraStub.formatarDataDiaMesAno(object.getString("createdDate")));
                                    // This local shadows the nomeEvento field, so the toolbar
                                    // subtitle and the extras passed on keep the name from the
                                    // intent.
                                    String nomeEvento = Html.fromHtml(object.getString("nome")).toString();
                                    ticket.setNomeEvento(nomeEvento);
                                    ticket.setModo(object.getInt("modo"));
                                    ticket.setUrl(object.getString("url"));
                                    ticket.setPeriodo(object.getInt("periodicidade"));
                                    ticket.setDataFim(object.getString("dataFim"));
                                    String flyer = object.getString("flyer");
                                    ticket.setFlyer(flyer);
                                    ticket.setStartDay(VibraStub.formatarDataDiaMesAno(object.getString("startDay")));
                                    ticket.setStartHour(object.getString("startHour"));
                                    ticket.setEndHour(object.getString("endHour"));
                                    String lugar = Html.fromHtml(object.getString("lugar")).toString();
                                    ticket.setLugar(lugar);
                                    JSONObject order = null;
                                    // Every order is scanned. A ticket whose "orderId" is 17 takes
                                    // its purchase date from the order whose "id" is 17. If
                                    // several orders match, the last one wins; if none match, no
                                    // purchase date is set.
                                    for(int j=0; j<orders.length(); j++) {
                                        order = orders.getJSONObject(j);
                                        if(object.getLong("orderId") == order.getLong("id")) {
                                            ticket.setDataCompra(VibraStub.formatarDataDiaMesAno(order.getString("orderDate")));
                                        }
                                    }

                                    // The event id comes from the intent extras, not from the
                                    // response.
                                    ticket.setEventoId(eventoId);
                                    ticketList.add(ticket);
                                }
                                // One full refresh is done after all items are added, instead of
                                // one per item.
                                ticketAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Refreshing here shows whatever tickets were added before the
                                // parse failed.
                                ticketAdapter.notifyDataSetChanged();
                                Toast.makeText(ReencaminharBilhetesVendidosActivity.this.getApplicationContext(), "Eventix encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The spinner is hidden and the toast shown for every failure. Only a
                            // ServerError that carries a response body goes further.
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(ReencaminharBilhetesVendidosActivity.this.getApplicationContext(), "Eventix encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                            NetworkResponse response = error.networkResponse;

                            if(error instanceof ServerError && response!=null){
                                try {
                                    // The body is decoded with the charset named in the response
                                    // headers, or UTF-8 if none is given.
                                    String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                                    JSONObject obj = new JSONObject(res);


                                    // The JSON error body is passed to ErroService with code 0. A
                                    // body that is not a JSON object only has its stack trace
                                    // printed.
                                    ErroService.getInstance(getApplicationContext()).sendError(String.valueOf(obj), 0);

                                } catch (UnsupportedEncodingException e1) {
                                    // Couldn't properly decode data to string
                                    e1.printStackTrace();
                                } catch (JSONException e2) {
                                    // returned data is not JSONObject?
                                    e2.printStackTrace();
                                }
                            }
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // The two-listener StringRequest constructor sends a GET. These headers add a
                    // JSON content type and the bearer token captured above.
                    params.put("Content-Type", "application/json; charset=utf-8");
                    params.put("Authorization", "Bearer " + token);
                    return params;
                }
            };

            // Volley runs the request off the main thread and delivers both callbacks on the main
            // thread, so the callbacks above can update views directly.
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
        }
    }

    public void setBilheteReservadoAdapter(List<TicketViewModel> list) {
        // A GridLayoutManager with one column lays the items out as a single vertical list.
        ticketAdapter = new BilheteVendidoAdapter(this, list, buttonGotoSendTicket, true);
        gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(ticketAdapter);
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity. goBackToActivity then opens the sale screen.
        super.onBackPressed();
        goBackToActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void goBackToActivity() {
        Bundle extras = new Bundle();
        extras.putLong("EVENTO_ID", eventoId);
        extras.putString("NOME_EVENTO", nomeEvento);
        Intent intent = new Intent(getApplicationContext(), VenderBilheteActivity.class);
        intent.putExtras(extras);
        // NEW_TASK with CLEAR_TASK clears the current task, so the sale screen becomes its root
        // and pressing back there does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false on an empty submit leaves the handling to SearchView. A non-empty query
        // runs the search, and clearing focus dismisses the keyboard.
        if(TextUtils.isEmpty(query)) {
            return false;
        } else {
            getBilhetesVendidosToBeResend(query);
            editsearch.clearFocus();
            return true;
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Text changes are ignored, so searching happens only when the query is submitted.
        return false;
    }
}
