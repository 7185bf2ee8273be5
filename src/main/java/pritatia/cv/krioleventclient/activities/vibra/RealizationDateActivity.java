/*
 * Loads one event's details for the ticket-sale flow and mirrors them into the local SQLite store
 * through DbAdapter. On creation it opens the database and empties the event, date, ticket and
 * reserved/sold tables. It then requests the event's details from the API, passing the event id,
 * the user id and two fixed query flags. The response is processed in order: first the event
 * (which sets its name, the toolbar title and the organiser id), then the realization dates
 * (joined to municipality names, formatted, and listed in a one-column RecyclerView), then the
 * tickets, and finally the flyer image. eventoId and nomeEvento are static and are handed back to
 * VenderBilheteActivity by goBack.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.vibra.EntradaSaidaRealizationDateAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.Periodicidade;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStaticValues;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class RealizationDateActivity extends AppCompatActivity {

    private static final String TAG = "RealDates";
    /**
     * Being static, this value outlives the instance and is shared by all instances. onCreate
     * overwrites it from the intent each time.
     */
    public static long eventoId = 0;
    public static String nomeEvento = null;
    private RecyclerView recyclerView = null;
    private EntradaSaidaRealizationDateAdapter realizationDateAdapter = null;
    private ProgressBar progressBar = null;
    private GridLayoutManager gridLayoutManager = null;
    private Toolbar toolbar = null;
    private DbAdapter dbAdapter = null;
    /**
     * This is assigned from the event's utilizadorId in saveEventoInfoDetails and stays 0 until a
     * response has been parsed.
     */
    private int utilizadorId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //força modo vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_realization_date);
        initializeComponents();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // A missing extra defaults to 0. Unlike the point-of-sale screen, there is no zero check
        // here, so the request is still sent.
        eventoId = extras.getLong("EVENTO_ID", 0);
        nomeEvento = extras.getString("NOME_EVENTO", null);

        // The title is set again after the response arrives, using the HTML-decoded name from the
        // server.
        getSupportActionBar().setTitle(nomeEvento);
        Log.i(TAG,eventoId+" did evento");
        getEventoDetails(eventoId);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

    }



    /**
     * Each creation wipes the cached tables, so the store only ever holds data from this screen's
     * latest request.
     */
    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.recycler_view);
        dbAdapter = new DbAdapter(this);
        // The database must be open before the delete calls, and it stays open until onPause,
        // onBackPressed or onDestroy closes it.
        dbAdapter.open();
        dbAdapter.deleteBilhesReservadosTableRecords();
        dbAdapter.deleteBilhesTableRecords();
        dbAdapter.deleteEventoTableTableRecords();
        dbAdapter.deleteRealizationDatesTableRecords();
        dbAdapter.deleteRealizationDatesReservadosTableRecords();
        dbAdapter.deleteBilhetesVendidosTableTableRecords();
    }

    private void getEventoDetails(long _eventoId) {
        Utilizador utilizador = UserSharedPreferenceManager.getInstance(RealizationDateActivity.this).getUser();
        String token = utilizador.getToken();
        // The URL is built from the static eventoId rather than the _eventoId parameter. The two
        // values match because onCreate passes eventoId in.
        String  URL = "https://www.ticketing.example/api/VenderBilheteService/getDetails?id=" +
                eventoId+"&"+
                "uid="+utilizador.getId()+"&"+
                "tu=3"+"&"+
                "t=2";

        progressBar.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                // onPause closes the database, so it may be closed when the response arrives.
                if (!dbAdapter.isOpen()) {
                    dbAdapter.open();
                }

                try {
                    // Any missing key throws JSONException. Every step after it is then skipped,
                    // including the flyer.
                    JSONObject evento = new JSONObject(response).getJSONObject("evento");
                    // Each of these lines parses the whole response string again before picking
                    // out its key.
                    JSONArray realDates = new JSONObject(response).getJSONArray("realizationDates");
                    JSONArray bilhetes = new JSONObject(response).getJSONArray("bilhetes");
                    JSONArray concelhos = new JSONObject(response).getJSONArray("concelhos");
                    // The event is saved first because this sets nomeEvento, the toolbar title and
                    // the utilizadorId that the adapter gets.
                    saveEventoInfoDetails(evento);
                    // The list of dates is handed straight to the adapter. Its rows were already
                    // written to the database inside saveRealizationDates.
                    setRealizationDateAdapter(saveRealizationDates(realDates,concelhos));
                    saveTicketsInfo(bilhetes);
                    ImageView flyer = findViewById(R.id.flyer_evento);
                    // The flyer value is a file name, which is appended to the flyers path when
                    // the image is loaded below.
                    String  image_url = evento.getString("flyer");

                    // The logo is shown while the image loads and also replaces it if loading
                    // fails.
                    RequestOptions requestOptions = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.logo_vibra_100)
                        .error(R.drawable.logo_vibra_100);

                    // Glide is bound to the application context here, so the load is not tied to
                    // this activity's lifecycle.
                    Glide.with(getApplicationContext()).load("https://www.ticketing.example/flyers/"+ image_url).apply(requestOptions).into(flyer);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(),"Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;
                // The reporting is the same as on the point-of-sale screen. Only a ServerError
                // that carries a body is forwarded, and only if that body parses as JSON.
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data,HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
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
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization","Bearer "+token);
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }


    /**
     * Each call builds a new adapter and layout manager. A span count of 1 puts one date per row.
     */
    public void setRealizationDateAdapter(List<RealizationDate> list) {
        // The adapter receives utilizadorId as it stands at this moment, so saveEventoInfoDetails
        // must run first.
        realizationDateAdapter = new EntradaSaidaRealizationDateAdapter(this, list, utilizadorId);
        gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(realizationDateAdapter);
    }

    /**
     * Any missing field stops this method partway through, and addEvento and the title update are
     * then skipped. The exception is caught here, though, so the caller still goes on to process
     * dates and tickets.
     */
    private void saveEventoInfoDetails(JSONObject evento) {
        Evento _evento = new Evento();
        try {
            String nome = evento.getString("nome");
            // Names arrive HTML-encoded. For example "Rock &amp; Jazz" becomes "Rock & Jazz".
            String decodedNome = Html.fromHtml(nome).toString();
            nomeEvento = decodedNome;
            _evento.setNome(decodedNome);
            _evento.setId(evento.getLong("id"));
            _evento.setUserId(evento.getInt("utilizadorId"));
            utilizadorId = _evento.getUserId();
            String image_url = evento.getString("flyer");
            _evento.setFlyer(image_url);
            _evento.setDescription(evento.getString("description"));

            /*
             save detailed info for this evento on sqlite db
             */
            dbAdapter.addEvento(_evento.getId(),_evento.getUserId(), _evento.getNome(),0, 0, _evento.getFlyer(),_evento.getDescription());
            // nomeEvento now holds the decoded name, and goBack later passes that same name on.
            getSupportActionBar().setTitle(nomeEvento);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the dates that were parsed successfully before the first failure. Each of them has
     * already been stored by addRealizationDates.
     */
    private List<RealizationDate> saveRealizationDates(JSONArray realDates,JSONArray concelhos) {
        int lengthConcelho = concelhos.length();
        int lengthDate = realDates.length();
        List<RealizationDate> realDateList = new ArrayList<>();
        RealizationDate _date;
        JSONObject jsondata;
        JSONObject jsonConcelho;
        // The first pattern reads the API's timestamp, and the second keeps only the day, the
        // abbreviated month name in the default locale, and the year.
        final SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
        final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
        for(int i=0; i< lengthDate; i++) {
            try {
                jsondata = realDates.getJSONObject(i);
                _date = new RealizationDate();
                _date.setId(jsondata.getLong("id"));
                _date.setConcelhoId(jsondata.getInt("concelhuId"));
                // Every municipality is scanned, so the last match wins. If nothing matches, the
                // date keeps its default municipality name.
                for(int c = 0; c < lengthConcelho; c++) {
                    jsonConcelho = concelhos.getJSONObject(c);
                    if(_date.getConcelhoId() == jsonConcelho.getInt("id")) {
                        _date.setNomeConcelho(Html.fromHtml(jsonConcelho.getString("nome")).toString());
                    }

                }
                final Date initDate = formattedDate.parse(jsondata.getString("startDay"));
                final Date endDate = formattedDate.parse(jsondata.getString("dataFim"));
                _date.setStartDate(formatter.format(initDate));
                _date.setDataFim(formatter.format(endDate));
                int periodicidade = jsondata.getInt("periodicidade");
                // For daily periodicity the start field displays the whole range as "start a end",
                // while dataFim still holds the end date on its own.
                if(periodicidade == Periodicidade.DIARIO) {
                    _date.setStartDate(formatter.format(initDate)+" a "+formatter.format(endDate));
                }
                // This stays null when modo matches none of the three known modes, and null is
                // then what gets stored.
                String lugarTexto= null;
                int modo = jsondata.getInt("modo");
                _date.setPeriodicidade(periodicidade);
                _date.setModo(modo);
                if(modo == VibraStaticValues.PRESENCIAL) {
                    String encodedLugar = jsondata.getString("lugar");
                    // For in-person dates the text shows the decoded venue, a blank line, and then
                    // the municipality name.
                    lugarTexto = Html.fromHtml(encodedLugar).toString()+"\n\n"+_date.getNomeConcelho();
                }else if(modo == VibraStaticValues.ONLINE) {
                    lugarTexto = "Online";
                }else if(modo == VibraStaticValues.PRESENCIAL_AND_ONLINE) {
                    lugarTexto = "Presencial e Online";
                }
                _date.setLugar(lugarTexto);
                _date.setStartHour(jsondata.getString("startHour"));
                _date.setEndHour(jsondata.getString("endHour"));
                _date.setEventoId(jsondata.getLong("eventuId"));
                _date.setStatus(jsondata.getInt("status"));
                _date.setIsFree(jsondata.getBoolean("isFree"));
                // The boolean is converted into the integer constants that the database column
                // stores.
                int is_free = _date.getIsFree() ? VibraStaticValues.GRATIS : VibraStaticValues.PAGO;

                /*
                 save all data loaded for this data
                */

                dbAdapter.addRealizationDates(_date.getId(),
                        _date.getConcelhoId(),
                        _date.getStartDate(),
                        _date.getDataFim(),
                        periodicidade,
                        modo,
                        _date.getLugar(),
                        _date.getStartHour(),
                        _date.getEndHour(),
                        _date.getEventoId(),
                        _date.getStatus(),
                        is_free);

                realDateList.add(_date);

            } catch (JSONException e) {
                e.printStackTrace();
                // The break stops the whole loop, so dates after a malformed entry are neither
                // saved nor listed, while earlier ones remain.
                break;
            } catch (ParseException e) {
                e.printStackTrace();
                break;
            }

        }
        return realDateList;
    }

    /**
     * Each ticket goes straight to the database and no list is kept. The first malformed entry
     * ends the loop and drops the tickets that follow it.
     */
    private void saveTicketsInfo(JSONArray bilhetes) {
        int tamanho = bilhetes.length();
        JSONObject jsonTicket;
        Ticket _ticket;
        for(int t=0; t<tamanho; t++) {
            try {
                jsonTicket = bilhetes.getJSONObject(t);
                _ticket = new Ticket();
                _ticket.setId(jsonTicket.getLong("id"));
                String encodedName = jsonTicket.getString("nome");
                String decodedName = Html.fromHtml(encodedName).toString();
                _ticket.setNome(decodedName);
                _ticket.setTipo(jsonTicket.getInt("tipo"));
                _ticket.setRealizationDateId(jsonTicket.getLong("realizationDateId"));
                _ticket.setQuantity(jsonTicket.getInt("quantity"));
                _ticket.setAlertLimite(jsonTicket.getInt("alertLimite"));
                String encodedDescription = jsonTicket.getString("description");
                String decodedDescription = Html.fromHtml(encodedDescription).toString();
                _ticket.setDescription(decodedDescription);
                // unitPrice is read as a double and stored unchanged, with no rounding.
                _ticket.setPrice(jsonTicket.getDouble("unitPrice"));
                _ticket.setMaxAllowed(jsonTicket.getInt("maxAllowed"));
                _ticket.setEventuId(jsonTicket.getLong("eventuId"));

                /*
                 save tickes info to db
                */
                dbAdapter.addTickets(_ticket.getId(),
                        _ticket.getNome(),
                        _ticket.getRealizationDateId(),
                        _ticket.getQuantity(),
                        _ticket.getAlertLimite(),
                        _ticket.getDescription(),
                        _ticket.getPrice(),
                        _ticket.getMaxAllowed(),
                        _ticket.getTipo());

            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity. The database is then closed, and goBack
        // starts VenderBilheteActivity explicitly.
        super.onBackPressed();
        dbAdapter.close();
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause normally runs before this point and has already closed the database, so this is
        // a second close on the same adapter.
        dbAdapter.close();
    }

    /**
     * The database is closed on pause as well as on destroy, so close can run more than once for
     * one instance. A response that arrives later reopens it.
     */
    @Override
    public void onPause() {
        super.onPause();
        dbAdapter.close();
    }

    private void goBack() {
        // The static id and name are passed back so that VenderBilheteActivity receives the event
        // this screen showed.
        Bundle extras = new Bundle();
        extras.putLong("EVENTO_ID", eventoId);
        extras.putString("NOME_EVENTO", nomeEvento);
        Intent intent = new Intent(getApplicationContext(), VenderBilheteActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }
}
