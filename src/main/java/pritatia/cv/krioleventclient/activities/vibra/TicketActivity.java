/*
 * Takes the event id ("ID") and name ("NOME_EVENTO") from the starting Intent and uses the name as
 * the toolbar title. It then sends one GET for that event's tickets, carrying the stored user's
 * token as a Bearer header. The reply's "bilhetes" array becomes Ticket objects appended to the
 * list shared with TicketAdapter, which is then told to redraw. A failure shows a toast and, for a
 * server error with a body, forwards the body to ErroService.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.vibra.TicketAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The logged-in user's tickets of the event in "ID", each with its QR code, titled with
 * "NOME_EVENTO".
 */
public class TicketActivity extends AppCompatActivity {

    private Toolbar toolbar = null;
    private ProgressBar progressBar = null;
    private RecyclerView recyclerView = null;
    /**
     * The adapter holds this same list, which getTickets fills in place before notifying.
     */
    private ArrayList<Ticket> tickets;
    private TicketAdapter ticketAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);

        toolbar = findViewById(R.id.toolbar_ticket);
        progressBar = findViewById(R.id.progress_bar_ticket);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.MULTIPLY);
        recyclerView = findViewById(R.id.recycler_view_ticket);
        tickets = new ArrayList<>();
        ticketAdapter = new TicketAdapter(this, tickets);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached before any request is made, so the later notify has a list to
        // redraw.
        recyclerView.setAdapter(ticketAdapter);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("NOME_EVENTO"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing "ID" extra gives 0, which is sent as id=0.
        getTickets(getIntent().getLongExtra("ID", 0));
    }

    private void getTickets(long eventoId) {
        // This screen expects a stored user. The token is read once here and captured for
        // getHeaders.
        final String token = UserSharedPreferenceManager.getInstance(this).getUser().getToken();
        String url = "https://www.eventos.example/api/ticketService/get?id=" + eventoId;
        progressBar.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // Tickets are added in reply order. A missing field stops the parse,
                            // and tickets added before it stay.
                            JSONArray bilhetes = new JSONObject(response).getJSONArray("bilhetes");
                            for (int i = 0; i < bilhetes.length(); i++) {
                                JSONObject json = bilhetes.getJSONObject(i);
                                Ticket ticket = new Ticket();
                                ticket.setId(json.getLong("id"));
                                // The ticket name is HTML-decoded, the same way as event names.
                                ticket.setNome(Html.fromHtml(json.getString("ticketName")).toString());
                                ticket.setQrCode(json.getString("ticketQrCode"));
                                ticket.setEntrada(json.getBoolean("entrada"));
                                tickets.add(ticket);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Notifies even after a parse failure, so the tickets read before the
                        // failure appear.
                        ticketAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), VibraConfig.VibraErrorMessage, Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;
                // Only a server error that carries a body is forwarded to ErroService, as JSON
                // text; a body that is not a JSON object is dropped.
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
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
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
