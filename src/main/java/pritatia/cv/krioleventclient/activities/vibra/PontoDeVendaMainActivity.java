/*
 * Shows a point-of-sale screen for one event. onCreate reads the event id and name from the
 * launching intent, sets up the toolbar, and requests the event's sales data from the ticketing
 * API using the stored user's bearer token. On success the response body is logged and the
 * progress bar is hidden. On error a toast appears, and a server error body that parses as JSON is
 * passed to ErroService. The toolbar's back arrow, and an event id of zero, both return to
 * VenderBilheteActivity and finish this screen.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.models.SelectedTicketViewModel;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.models.TicketSoldViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class PontoDeVendaMainActivity extends AppCompatActivity {
    private static final String TAG = "Details";
    private Toolbar toolbar = null;
    private Button buttonVenderBilhetes = null;
    private TextView nomeEvento = null;
    private TextView description = null;
    private TextView textViewPrice = null;
    private ImageView imageViewflyer = null;
    private TableLayout table_datas;
    private ProgressBar progressBar;

    /**
     * These static lists can be read from other classes, but initializeComponents replaces them
     * with new empty lists each time this activity is created, so earlier contents are no longer
     * referenced here.
     */
    public static ArrayList<RealizationDate> realizationDatesList;
    public static ArrayList<Ticket> ticketList;
    private ProgressDialog progressDialog;
    private ArrayList<TicketSoldViewModel> _soldTickets;
    private ArrayList<RealizationDate> realizationDates;
    private ArrayList<Ticket> _tickets;
    private ArrayList<TicketSoldViewModel> ticketSolds;
    public static ArrayList<SelectedTicketViewModel> selectedTicket;
    /**
     * Unlike the other static lists, this one is created only once when the class loads and is
     * never reset in initializeComponents, so its contents persist across instances.
     */
    public static List<Spinner> spinnerList = new ArrayList<>();
    private TableLayout tabelaDataRealizacao;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ponto_de_venda_main);
        // This must run before setSupportActionBar, because the toolbar field stays null until
        // findViewById assigns it.
        initializeComponents();

        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar has run, so the
        // order of these two lines matters.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras, so the launcher must always
        // supply them.
        Bundle extras = intent.getExtras();

        // When the extra is absent the id defaults to 0, which getEventoDetails treats as no
        // event.
        long eventoId = extras.getLong("EVENTO_ID", 0);
        String nomeEvento = extras.getString("NOME_EVENTO", null);
        getSupportActionBar().setTitle("Bilhetes Vendidos");
        getSupportActionBar().setSubtitle(nomeEvento);
        getEventoDetails(eventoId);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });


    }

    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);
        table_datas = findViewById(R.id.table_realization_dates);
        realizationDatesList = new ArrayList<>();
        ticketList = new ArrayList<>();
        progressBar = findViewById(R.id.progress_bar);
        ticketSolds = new ArrayList<>();
        _tickets = new ArrayList<>();
        selectedTicket = new ArrayList<>();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        _tickets = new ArrayList<>();
        realizationDates = new ArrayList<>();
        _soldTickets = new ArrayList<>();
        tabelaDataRealizacao = findViewById(R.id.tabela_data_realizacao);
        buttonVenderBilhetes = findViewById(R.id.button_vender_bihetes);
        nomeEvento = findViewById(R.id.details_nome_evento);
        imageViewflyer = findViewById(R.id.details_flyer);
        description = findViewById(R.id.evento_description);
        textViewPrice = findViewById(R.id.details_price);
    }



    public void getEventoDetails(long eventoId) {
        // Zero is the default id from onCreate. Returning here stops a request from being sent for
        // no event.
        if(eventoId == 0) {
            goBack();
            return;
        }

        Utilizador utilizador = UserSharedPreferenceManager.getInstance(PontoDeVendaMainActivity.this).getUser();
        // The token is captured by the getHeaders override below, so it is the value read at
        // request time and is not re-read on retries.
        String token = utilizador.getToken();

        String URL = "https://www.ticketing.example/api/bilhetePontoDeVendaService/get?id=" + eventoId;

        // Both listeners hide the bar again, so it stops whether the request succeeds or fails.
        progressBar.setVisibility(View.VISIBLE);
        Log.i(TAG, URL);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, response);
                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(),"Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;
                // Only a ServerError with a response body is reported. Timeouts and connection
                // failures get the toast alone.
                if (error instanceof ServerError && response != null) {
                    try {
                        // The charset comes from the response's Content-Type header and falls back
                        // to utf-8 when the header has none.
                        String res = new String(response.data,HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
                        // String.valueOf re-serialises the parsed object, so only bodies that are
                        // valid JSON reach ErroService. Other bodies end in the JSONException
                        // branch.
                        ErroService.getInstance(getApplicationContext()).sendError(String.valueOf(obj),0);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The Authorization header carries the user's token in Bearer form. The
                // Content-Type header is sent even though a GET has no body.
                Map<String, String>  params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization","Bearer "+token);
                return params;
            }
        };

        // The request runs asynchronously through the shared Volley queue. Its listeners are
        // invoked back on the main thread, where touching progressBar is allowed.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }



    private void goBack() {
        // A fresh VenderBilheteActivity is started with no extras, and finish removes this screen
        // from the back stack.
        Intent intent = new Intent(getApplicationContext(), VenderBilheteActivity.class);
        startActivity(intent);
        finish();
    }

}
