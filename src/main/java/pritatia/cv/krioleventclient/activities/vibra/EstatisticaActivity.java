/*
 * Lists the tickets sold for one event as a reseller statistic. onCreate binds the views and an
 * adapter over ticketList, reads the event id and name from the launching intent, and calls
 * getBilhetesVendidos once. That method sends an authenticated GET through the shared Volley
 * queue. On success, each entry of the response's "bilhetes" array becomes a TicketViewModel that
 * takes its purchase date from the matching entry of "orders" and is appended to ticketList, and
 * then the adapter is refreshed. On failure, the handler hides the loading views, shows a toast
 * and forwards a JSON server error body to ErroService.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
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
import pritatia.cv.krioleventclient.models.TicketViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class EstatisticaActivity extends AppCompatActivity {

    /**
     * Log tag for the request URL and the raw response.
     */
    private  static final String TAG = "StatRevendedor";
    private Toolbar toolbar = null;
    private TextView textViewNoEventoFound = null, textViewLoadingData = null;
    private ProgressBar progressBar;
    private String nomeEvento = null;
    /**
     * Set to 0 when the intent carries no EVENTO_ID; it goes into the request URL and is copied
     * into every ticket model.
     */
    private long eventoId = 0;
    private ImageView imageViewNoQrCode = null;
    /**
     * Backing list handed to the adapter in onCreate. Only the response handler adds to it and
     * nothing clears it, so each response appends.
     */
    private List<TicketViewModel> ticketList = new ArrayList<>();
    private BilheteVendidoAdapter ticketAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estatistica);
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress_bar);
        textViewLoadingData = findViewById(R.id.text_view_loading_data);
        textViewNoEventoFound = findViewById(R.id.no_evento_found);
        imageViewNoQrCode = findViewById(R.id.no_qr_code);
        // The sold tickets are listed in one column; there is no send button on this screen.
        ticketAdapter = new BilheteVendidoAdapter(this, ticketList, null, false);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(ticketAdapter);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // getExtras returns null when the intent has no extras, so this screen must be started
        // with a bundle. A missing EVENTO_ID then reads as 0, and a missing NOME_EVENTO leaves the
        // subtitle null.
        Bundle bundle = intent.getExtras();
        eventoId = bundle.getLong( "EVENTO_ID", 0 );
        nomeEvento = bundle.getString( "NOME_EVENTO", null );
        getSupportActionBar().setSubtitle(nomeEvento);
        // Runs after the adapter is attached and the action bar is set, because the response
        // handler updates both.
        getBilhetesVendidos(eventoId);

    }

    /**
     * Fetches the sold tickets for eventoId as the stored user. The user id goes in the query
     * string and the token in the Authorization header; token is final so the anonymous request
     * subclass below can read it. Volley delivers both callbacks on the main thread, so they can
     * touch views directly.
     */
    private void getBilhetesVendidos (long eventoId) {
        Utilizador user = UserSharedPreferenceManager.getInstance( this ).getUser();
        final String token = user.getToken();
        String url = "https://api.eventos.example/api/EstatisticaRevendedorService/get?id="+eventoId+"&uid="+user.getId();

        Log.i(TAG,url);
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i(TAG, String.valueOf(response));
                        progressBar.setVisibility(View.GONE);
                        textViewLoadingData.setVisibility(View.GONE);

                        try {
                            // Both arrays must be present. A missing key throws JSONException,
                            // which skips all parsing and leaves the list as it was before the
                            // call.
                            JSONArray bilhetesJsonArray = new JSONObject(response).getJSONArray("bilhetes");
                            JSONArray ordersJsonArray = new JSONObject(response).getJSONArray("orders");
                            int dataLength = bilhetesJsonArray.length();
                            // The title counts the entries of "bilhetes": with 3 entries it reads
                            // "Bilhetes Vendidos (3)", even if a later entry fails to parse.
                            getSupportActionBar().setTitle("Bilhetes Vendidos ("+dataLength+")");

                            // An empty array shows the placeholder text and image, and the loop
                            // below then adds nothing.
                            if (dataLength == 0){
                                textViewNoEventoFound.setVisibility(View.VISIBLE);
                                imageViewNoQrCode.setVisibility(View.VISIBLE);
                            }

                            for (int i = 0; i < dataLength; i++) {
                                JSONObject jsonObjectCurrentTicket = bilhetesJsonArray.getJSONObject(i);
                                TicketViewModel ticketViewModel = new TicketViewModel();
                                // Each getter throws JSONException on a missing key or a wrong
                                // type, which ends the loop at this ticket; tickets added before
                                // it stay in ticketList.
                                ticketViewModel.setUserId(jsonObjectCurrentTicket.getInt( "utilizadorId" ));
                                ticketViewModel.setId(jsonObjectCurrentTicket.getLong( "id" ));
                                ticketViewModel.setRealDateId(jsonObjectCurrentTicket.getLong( "dateId" ));
                                ticketViewModel.setTicketId(jsonObjectCurrentTicket.getLong( "ticketId" ));
                                ticketViewModel.setTicketDetailId(jsonObjectCurrentTicket.getLong( "ticketDetailId" ));
                                // Text fields may contain HTML markup or entities, and fromHtml
                                // reduces them to plain text, so "A &amp; B" becomes "A & B".
                                ticketViewModel.setTicketName( Html.fromHtml(jsonObjectCurrentTicket.getString("ticketName")).toString() );
                                ticketViewModel.setTicketQrCode( jsonObjectCurrentTicket.getString( "ticketQrCode" ));
                                ticketViewModel.setEmail(jsonObjectCurrentTicket.getString( "email" ));
                                ticketViewModel.setShared(jsonObjectCurrentTicket.getBoolean("shared"));
                                // Every ticket starts unselected.
                                ticketViewModel.setSelected(false);
                                ticketViewModel.setSharedDate(VibraStub.formatarDataDiaMesAno(jsonObjectCurrentTicket.getString("createdDate")));

                                ticketViewModel.setNomeEvento(Html.fromHtml(jsonObjectCurrentTicket.getString("nome")).toString());

                                ticketViewModel.setModo(jsonObjectCurrentTicket.getInt("modo"));
                                ticketViewModel.setUrl(jsonObjectCurrentTicket.getString("url"));
                                ticketViewModel.setPeriodo(jsonObjectCurrentTicket.getInt("periodicidade"));
                                ticketViewModel.setDataFim(jsonObjectCurrentTicket.getString("dataFim"));
                                ticketViewModel.setFlyer(jsonObjectCurrentTicket.getString("flyer"));
                                ticketViewModel.setStartDay(VibraStub.formatarDataDiaMesAno(jsonObjectCurrentTicket.getString("startDay")));
                                ticketViewModel.setStartHour(jsonObjectCurrentTicket.getString("startHour"));
                                ticketViewModel.setEndHour(jsonObjectCurrentTicket.getString("endHour"));

                                ticketViewModel.setLugar(Html.fromHtml(jsonObjectCurrentTicket.getString("lugar")).toString());

                                // Searches the orders linearly for the one whose id equals this
                                // ticket's orderId. With several matches the last one's date wins,
                                // and with none dataCompra is never set. The cost is tickets times
                                // orders: 50 tickets and 20 orders mean 1000 comparisons.
                                for (int j = 0; j<ordersJsonArray.length(); j++){
                                    JSONObject jsonObjectCurrentOrder = ordersJsonArray.getJSONObject(j);
                                    if (jsonObjectCurrentTicket.getLong("orderId") == jsonObjectCurrentOrder.getLong("id")){
                                        ticketViewModel.setDataCompra(VibraStub.formatarDataDiaMesAno(jsonObjectCurrentOrder.getString("orderDate")));
                                    }
                                }

                                // The event id comes from the activity, not the JSON, so every
                                // ticket carries the id this screen was opened with.
                                ticketViewModel.setEventoId(EstatisticaActivity.this.eventoId);
                                ticketList.add(ticketViewModel);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Also after a malformed ticket, so the tickets read before it are shown.
                        ticketAdapter.notifyDataSetChanged();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Hides the loading views as the success path does, so the spinner does
                        // not stay up after a failure.
                        progressBar.setVisibility(View.GONE);
                        textViewLoadingData.setVisibility(View.GONE);
                        Toast.makeText( getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG ).show();
                        NetworkResponse response = error.networkResponse;
                        // Only server errors that came with a response are reported. The body is
                        // decoded with the charset named in the response headers (UTF-8 if none),
                        // parsed as JSON and sent to ErroService with code 0; a body that is not a
                        // JSON object is only logged.
                        if (error instanceof ServerError && response != null) {
                            try {
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                JSONObject obj = new JSONObject(res);
                                ErroService.getInstance(getApplicationContext()).sendError( String.valueOf(obj), 0 );

                            } catch (UnsupportedEncodingException e1) {
                                // Couldn't properly decode data to string
                                e1.printStackTrace();
                            } catch (JSONException e2) {
                                // returned data is not JSONObject?
                                e2.printStackTrace();
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put( "Content-Type", "application/json; charset=utf-8" );
                params.put("Authorization", "Bearer "+token);
                return params;
            }

        };

        // Adds the request to the app-wide Volley queue. The call returns at once, and the
        // listeners above run when the response arrives.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);

    }

}
