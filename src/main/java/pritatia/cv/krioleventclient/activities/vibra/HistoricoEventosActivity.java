/*
 * Lists past events fetched from the server and lets the adapter open each one. onCreate wires a
 * RecyclerView to HistoricoEventoAdapter over an eventos list and calls getHistorico once. The
 * response's "eventos" array is parsed into Evento objects appended to that list, and then
 * notifyDataSetChanged refreshes the view. The request carries no Authorization header, and this
 * screen makes no login check. Up and Back both call goHome.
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

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.vibra.HistoricoEventoAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The events already held, from the server; a card opens the event's details and gallery. Up and
 * Back go home.
 */
public class HistoricoEventosActivity extends AppCompatActivity {

    private Toolbar toolbar = null;
    private ProgressBar progressBar = null;
    private RecyclerView recyclerView = null;
    /**
     * getHistorico appends to this list and then calls notifyDataSetChanged on the adapter built
     * with it.
     */
    private ArrayList<Evento> eventos;
    private HistoricoEventoAdapter historicoEventoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico_eventos);

        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress_bar);
        // Tints the indeterminate spinner through a multiply color filter on its drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.MULTIPLY);
        recyclerView = findViewById(R.id.recycler_view);
        eventos = new ArrayList<>();
        historicoEventoAdapter = new HistoricoEventoAdapter(this, eventos);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(historicoEventoAdapter);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Histórico de Eventos");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        getHistorico();
    }

    private void getHistorico() {
        String url = "https://www.eventos.example/api/historicoEventos/get";
        progressBar.setVisibility(View.VISIBLE);

        // No getHeaders override, so the request goes out without a token.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                // The formatters are created for each response. startDay is read as a local
                // date-time with no zone and printed as day, short month name and year in the
                // default locale.
                SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
                try {
                    JSONArray lista = new JSONObject(response).getJSONArray("eventos");
                    for (int i = 0; i < lista.length(); i++) {
                        JSONObject json = lista.getJSONObject(i);
                        Evento evento = new Evento();
                        evento.setId(json.getLong("id"));
                        evento.setNome(Html.fromHtml(json.getString("nome")).toString());
                        evento.setLugar(Html.fromHtml(json.getString("lugar")).toString());
                        // A startDay in another shape throws ParseException, which ends the loop
                        // with the events parsed so far.
                        evento.setData_realization(formatter.format(formattedDate.parse(json.getString("startDay"))));
                        evento.setFlyer(VibraConfig.imageUrl + json.getString("flyer"));
                        eventos.add(evento);
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
                // Runs even after a failure, so events added before it still appear.
                historicoEventoAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Only an error response from the server that has a JSON body is forwarded to
                // ErroService; other failures just get the toast.
                Toast.makeText(getApplicationContext(), VibraConfig.VibraErrorMessage, Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;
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
        });
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Does not call super. Back behaves like Up and opens MainActivity, even if another screen
     * lies beneath.
     */
    @Override
    public void onBackPressed() {
        goHome();
    }

    /**
     * Starts MainActivity and finishes this screen, so it does not stay on the back stack.
     */
    private void goHome() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
