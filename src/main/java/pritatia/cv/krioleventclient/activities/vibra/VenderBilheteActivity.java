/*
 * Shows the events assigned to the logged-in reseller, fetched from the ticketing server in one
 * authenticated GET when the screen is created. initializeComponents binds the views and ties the
 * adapter to eventoList, and getEventosAtribuidos later fills that same list and notifies the
 * adapter, so the list must exist before any response arrives. Without a login no request is made:
 * this instance finishes after sending the user to LoginActivity with a marker naming this screen.
 * Server failures are reported to ErroService when their body parses as JSON.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.vibra.VenderBilheteAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.CallingActivity;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The reseller's home: the events assigned to the logged-in user. Each card's menu opens the
 * seller's screens for that event. Without a login, LoginActivity is opened and routes back here.
 */
public class VenderBilheteActivity extends AppCompatActivity {
    private static final String TAG = "VenderBilhete";
    private Toolbar toolbar = null;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView textViewNoEventoFound = null;
    /**
     * Shared with the adapter: the response handler adds to this exact list and then notifies the
     * adapter, so the list is never replaced.
     */
    private List<Evento> eventoList;
    private VenderBilheteAdapter eventoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vender_bilhete);

        initializeComponents();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Vender Bilhetes");
        // The subtitle is whatever event name the caller put in NOME_EVENTO. Without that extra
        // the value is null and no subtitle is shown.
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("NOME_EVENTO"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up always starts MainActivity and finishes this screen, whatever screen opened
                // it.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        if (!UserSharedPreferenceManager.getInstance(getApplicationContext()).isLoggedIn()) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("calling-activity", CallingActivity.VENDER_BILHETE_ACTIVITY);
            startActivity(intent);
            // This instance finishes at once, so after the login a new instance runs onCreate and
            // fetches the events.
            finish();
        } else {
            getEventosAtribuidos();
        }
    }

    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.recycler_view);
        textViewNoEventoFound = findViewById(R.id.no_evento_found);

        eventoList = new ArrayList<>();
        eventoAdapter = new VenderBilheteAdapter(this, eventoList);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(eventoAdapter);
    }

    private void getEventosAtribuidos() {
        Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
        final String token = user.getToken();

        // The user id goes in the query string. The bearer token added in getHeaders is what
        // authenticates the call.
        String url = "https://www.ticketing.example/api/VenderBilheteService/get?id=" + user.getId();
        progressBar.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                try {
                    // The reply is expected to be an object whose eventos array holds one object
                    // per assigned event.
                    JSONArray eventos = new JSONObject(response).getJSONArray("eventos");
                    for (int i = 0; i < eventos.length(); i++) {
                        JSONObject object = eventos.getJSONObject(i);
                        Evento evento = new Evento();
                        evento.setId(object.getLong("id"));
                        // The name arrives HTML-encoded and is decoded to plain text, so an entity
                        // such as &amp; becomes &.
                        evento.setNome(Html.fromHtml(object.getString("nome")).toString());
                        // The flyer field is a path, turned into a full image address by prefixing
                        // VibraConfig.imageUrl.
                        evento.setFlyer(VibraConfig.imageUrl + object.getString("flyer"));
                        evento.setData_realization(object.getString("dataAtribuicao"));
                        evento.setHashedEventoId(object.getString("hashedEventoId"));
                        evento.setHashedUserId(object.getString("hashedUserId"));
                        evento.setGerirEntradaSaida(object.getBoolean("gerirEntradaSaida"));
                        evento.setVenderBilhete(object.getBoolean("venderBilhete"));
                        eventoList.add(evento);
                    }
                } catch (JSONException e) {
                    // A missing or mistyped key stops the loop at that event. Events parsed before
                    // it stay in the list and are still shown.
                    e.printStackTrace();
                }
                // This runs after parsing even when parsing failed, so the empty-list message and
                // the adapter always match the list.
                textViewNoEventoFound.setVisibility(eventoList.isEmpty() ? View.VISIBLE : View.GONE);
                eventoAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                // Every failure is toasted; only a ServerError that carries a response is also
                // reported.
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        // The body is decoded with the charset named in the response headers, or
                        // UTF-8 when none is given. It must parse as a JSON object to be sent to
                        // ErroService; otherwise it is only logged.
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                // The token was read once, when the request was built, and is put into these
                // headers as a bearer credential.
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
