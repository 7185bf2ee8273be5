/*
 * Lists the current user's purchases, one entry per event, fetched from the server. onCreate
 * builds the RecyclerView and ComprasAdapter around one eventos list. It then either sends a user
 * without a session to LoginActivity or calls getCompras. getCompras requests the purchases by
 * user id with a bearer token, appends the parsed events to that list and calls the adapter's
 * addEventos. A failed request shows a toast, and an error response from the server also has its
 * body forwarded to ErroService.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Intent;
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
import pritatia.cv.krioleventclient.adapters.vibra.ComprasAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.CallingActivity;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The logged-in user's purchases, one row per event; a row opens the event's tickets.
 */
public class ComprasActivity extends AppCompatActivity {

    private Toolbar toolbar = null;
    private ProgressBar progressBar = null;
    private RecyclerView recyclerView = null;
    /**
     * The list handed to ComprasAdapter; getCompras appends to it and then calls addEventos.
     */
    private ArrayList<Evento> eventos;
    private ComprasAdapter comprasAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compras);

        toolbar = findViewById(R.id.toolbar_compras);
        progressBar = findViewById(R.id.progress_bar_compras);
        // Tints the indeterminate spinner through a multiply color filter on its drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.MULTIPLY);
        recyclerView = findViewById(R.id.recycler_view_compras);
        eventos = new ArrayList<>();
        comprasAdapter = new ComprasAdapter(this, eventos);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(comprasAdapter);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Minhas Compras");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up always starts MainActivity instead of going back, because this screen can be
                // reached from checkout with the task cleared and nothing beneath it.
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        });

        // This check comes after the views are built. Without a session the user goes to login
        // with this screen's marker, the screen finishes, and no request is made.
        if (!UserSharedPreferenceManager.getInstance(getApplicationContext()).isLoggedIn()) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("calling-activity", CallingActivity.COMPRAS_ACTIVITY);
            startActivity(intent);
            finish();
        } else {
            getCompras();
        }
    }

    private void getCompras() {
        // The user is read when the request is built: the id goes in the query string and the
        // token in the header.
        Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
        final String token = user.getToken();
        String url = "https://www.eventos.example/api/comprasService/get?id=" + user.getId();
        progressBar.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // Expects an object with an "eventos" array. Each item gives the id,
                            // the name with HTML stripped, a flyer path appended to the image
                            // base, and the purchase date.
                            JSONArray compras = new JSONObject(response).getJSONArray("eventos");
                            for (int i = 0; i < compras.length(); i++) {
                                JSONObject json = compras.getJSONObject(i);
                                Evento evento = new Evento();
                                evento.setId(json.getLong("id"));
                                evento.setNome(Html.fromHtml(json.getString("nome")).toString());
                                evento.setFlyer(VibraConfig.imageUrl + json.getString("flyer"));
                                // The purchase date is formatted by VibraStub and stored in the
                                // realization-date field that the adapter shows.
                                evento.setData_realization(VibraStub.formatarData(json.getString("dataCompra")));
                                eventos.add(evento);
                            }
                            // Checks the whole list, which starts empty, so the toast appears when
                            // the server returned no purchases.
                            if (eventos.isEmpty()) {
                                Toast.makeText(getApplicationContext(), "Ainda não tem compras.", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after both success and parse failure, so the adapter shows whatever
                        // was appended.
                        comprasAdapter.addEventos();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), VibraConfig.VibraErrorMessage, Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;
                // Only an error response from the server that carries a body is decoded and
                // forwarded; other failures just get the toast.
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
                // Sends only the Authorization header, since this GET has no body.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
