/*
 * Shows one event and its tickets, grouped by realization date, so a seller can choose quantities;
 * it then asks the server whether those quantities are available before opening the vendor cart.
 * onCreate reads the event id from the intent, and initializeComponents resets the static lists
 * and empties the local database tables. getEventoDetails then fetches one JSON response and hands
 * its parts, in order, to saveRealizationDates, saveBilhetesInfo, displayEventoDetails,
 * saveBilhetesAlreadyVendidos and displayBilhetesDisponiveis. Each quantity spinner carries a
 * SelectedTicketViewModel tag and is collected in spinnerList. venderBilhetes reads those
 * spinners, stores the chosen tickets as reserved rows and calls checkTicketAvailability, which
 * posts the choices and starts CartVendedorActivity on success.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import pritatia.cv.krioleventclient.models.SpinnerModel;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.models.TicketSoldViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.EstadoRealizationDate;
import pritatia.cv.krioleventclient.utilities.Periodicidade;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStaticValues;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class DetailsVenderBilheteActivity extends AppCompatActivity {
    private static final String TAG = "Details";
    private Toolbar toolbar = null;
    private Button buttonVenderBilhetes = null;
    /**
     * Groups thousands and prints no fraction digits, using the default locale's symbols. With a
     * comma separator, 1234.0 becomes "1,234", and the code then appends "$00" to give "1,234$00".
     */
    private NumberFormat formatter = new DecimalFormat("#,###");
    private TextView nomeEvento = null;
    private TextView description = null;
    private TextView textViewPrice = null;
    private ImageView imageViewflyer = null;
    /**
     * Opened in initializeComponents and closed in onPause, onDestroy and onBackPressed. The
     * response callback and venderBilhetes reopen it first because a pause may have closed it.
     */
    private DbAdapter dbAdapter;
    /**
     * Replaced with a new list in initializeComponents and filled by saveRealizationDates in
     * server order. displayBilhetesDisponiveis walks it to build one block per date. It is public
     * static, so other classes can reach it.
     */
    public static  ArrayList<RealizationDate> realizationDatesList;
    private  TableLayout table_datas = null;
    /**
     * Sold quantity per ticket id, filled by saveBilhetesAlreadyVendidos.
     * displayBilhetesDisponiveis reads it for the "sold/total" label and the sold-out test.
     */
    private ArrayList<TicketSoldViewModel> ticketSolds;
    /**
     * Tickets with a quantity above zero from the latest venderBilhetes call.
     * checkTicketAvailability posts this list, and a failed check clears it.
     */
    private ArrayList<Ticket> _tickets;
    private ArrayList<TicketSoldViewModel> _soldTickets;
    /**
     * One entry is added per selected ticket, not per distinct date, so a date with two chosen
     * tickets appears twice in the posted RealizationDate array.
     */
    private ArrayList<RealizationDate> realizationDates;
    /**
     * Every ticket of every date from the response. The display picks the tickets of each date by
     * matching realizationDateId against that date's id.
     */
    public static  ArrayList<Ticket> ticketList;
    public static ArrayList<SelectedTicketViewModel> selectedTicket;
    /**
     * Made non-cancelable in initializeComponents, so the user cannot dismiss it while the
     * availability check is running.
     */
    private ProgressDialog progressDialog;
    /**
     * Shown when the details request starts and hidden when a response arrives.
     */
    private ProgressBar progressBar;
    private  TableLayout  tabelaDataRealizacao;
    /**
     * Static, so it outlives this activity instance. initializeComponents empties it, so
     * venderBilhetes reads only this screen's spinners.
     */
    public static List<Spinner> spinnerList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initializeComponents, because every findViewById
        // there looks up views in it.
        setContentView(R.layout.activity_details_vender_bilhete);
        hideSystemUI();
        // Must run before setSupportActionBar, since the toolbar field is only assigned inside
        // initializeComponents.
        initializeComponents();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent =getIntent();
        Bundle extras = intent.getExtras();
        // A missing extra yields 0, which getEventoDetails treats as "no event" and answers by
        // returning to the list screen.
        long eventoId = extras.getLong("EVENTO_ID", 0);
        // This local value shadows the nomeEvento TextView field. It only feeds the toolbar
        // subtitle, while the TextView later receives the name decoded from the server response.
        String nomeEvento = extras.getString("NOME_EVENTO",null);

        getSupportActionBar().setTitle("Vender Bilhetes");
        getSupportActionBar().setSubtitle(nomeEvento);

        //BUSCAR DETALHES DO EVENTO E BILHETES
        getEventoDetails(eventoId);

        buttonVenderBilhetes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                venderBilhetes();
            }
        });
        // Navigation goes through goBack, which explicitly starts VenderBilheteActivity and
        // finishes this one, rather than relying on the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. A swipe shows them briefly,
     * and they hide again without any further call.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }


    /**
     * Re-applies the flags whenever the window regains focus, for example after a dialog or the
     * spinner dropdown closes, so the bars hide again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);
        table_datas =findViewById(R.id.table_realization_dates);
        // Both static lists are replaced, so a new instance never displays dates or tickets left
        // over from an earlier screen.
        realizationDatesList  = new ArrayList<>();
        ticketList = new ArrayList<>();
        spinnerList.clear();

        //Barra de progresso
        progressBar = findViewById(R.id.progress_bar);

        ticketSolds = new ArrayList<>();
        _tickets = new ArrayList<>();
        selectedTicket = new ArrayList<>();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        //Lista de bilhetes selecionados
        _tickets = new ArrayList<>();
        realizationDates = new ArrayList<>();
        _soldTickets = new ArrayList<>();
        //Layout da tabela das datas
        tabelaDataRealizacao = findViewById(R.id.tabela_data_realizacao);

        // Opens the database and empties the reserved, ticket, date, sold and event tables. This
        // must happen before the response is saved, so that getEvento in venderBilhetes returns
        // this event and the reserved counts start from zero.
        dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        dbAdapter.deleteBilhesReservadosTableRecords();
        dbAdapter.deleteBilhesTableRecords();
        dbAdapter.deleteRealizationDatesReservadosTableRecords();
        dbAdapter.deleteRealizationDatesTableRecords();
        dbAdapter.deleteBilhetesVendidosTableTableRecords();
        dbAdapter.deleteEventoTableTableRecords();

        buttonVenderBilhetes = findViewById(R.id.button_vender_bihetes);
        nomeEvento = findViewById(R.id.details_nome_evento);
        imageViewflyer = findViewById(R.id.details_flyer);
        description = findViewById(R.id.evento_description);
        textViewPrice = findViewById(R.id.details_price);
    }

    public void getEventoDetails(long eventoId) {
        // 0 is the default that onCreate passes when the EVENTO_ID extra is absent.
        if (eventoId == 0) {
            goBack();
            return;
        }
        // The stored user's token is captured here and sent as a Bearer header by getHeaders
        // below.
        Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
        String token = user.getToken();

        String url = "https://www.ticketing.example/api/VenderBilheteService/getDetails?id=" + eventoId + "&tu=3&t=1";
        progressBar.setVisibility(View.VISIBLE);

        Log.i(TAG, url);
        StringRequest
                request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                // onPause closes the adapter, so it may be closed when the response arrives.
                if (!dbAdapter.isOpen()) {
                    dbAdapter.open();
                }

                try {
                    // All four keys are read before anything is saved. If any one is missing, the
                    // JSONException skips every save and display step, and the screen stays empty.
                    JSONObject evento = new JSONObject(response).getJSONObject("evento");
                    JSONArray realDates = new JSONObject(response).getJSONArray("realizationDates");
                    JSONArray bilhetes = new JSONObject(response).getJSONArray("bilhetes");
                    JSONArray soldTickets = new JSONObject(response).getJSONArray("ticketSold");

                    //salvar as datas da realizacao
                    saveRealizationDates(realDates);

                    //Salvar no banco as tods informacoes
                    ArrayList<Double> priceList = saveBilhetesInfo(bilhetes);

                    //Mostrar os detalhes do evento
                    displayEventoDetails(evento, priceList);

                    //Salvar no banco os informacoes das bilhetes avulsos
                    saveBilhetesAlreadyVendidos(soldTickets);


                    displayBilhetesDisponiveis();
                }  catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Every failure shows a toast. Only a ServerError with a body goes further: the
                // body is decoded with the charset from its headers (UTF-8 if none is given),
                // parsed as JSON and forwarded to ErroService. A body that is not JSON is only
                // printed.
                Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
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
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when it sends the request, so each attempt carries the JSON
                // content type and the token captured above.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        // Queued through the shared VolleySingleton queue with Volley's default timeout and retry
        // policy.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Each entry is added to the ticketSolds field, to the returned list and to the database. For
     * example, {idTicket: 7, quantity: 3} records that ticket 7 has 3 sold. A malformed entry
     * stops the loop, and the entries before it are kept.
     */
    private ArrayList<TicketSoldViewModel> saveBilhetesAlreadyVendidos(JSONArray soldTickets) {
        int length = soldTickets.length();
        ArrayList<TicketSoldViewModel> bilhetesVendidos = new ArrayList<>();

        for (int t = 0; t < length; t++) {
            try {
                JSONObject jsonTicket = soldTickets.getJSONObject(t);
                TicketSoldViewModel ticketSold = new TicketSoldViewModel();
                ticketSold.setIdTicket(jsonTicket.getLong("idTicket"));
                ticketSold.setQuantity(jsonTicket.getInt("quantity"));
                ticketSolds.add(ticketSold);
                bilhetesVendidos.add(ticketSold);

                dbAdapter.addTicketsVendido(ticketSold.getIdTicket(), ticketSold.getQuantity());

            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return bilhetesVendidos;
    }

    private void displayEventoDetails(JSONObject objectEvento, ArrayList<Double>priceList) {
        Evento evento = new Evento();
        try {

            //DECODIFICAR O NOME DO EVENTOS (CARACTERES SPECIAIS)
            String decodedNome = android.text.Html.fromHtml(objectEvento.getString("nome")).toString();
            nomeEvento.setText(decodedNome);

            String flyer = objectEvento.getString("flyer");

            RequestOptions requestOptions = new RequestOptions();
            // The flyer is center-cropped, and the app logo is shown while the image loads and if
            // loading fails.
            requestOptions.centerCrop()
                    .placeholder(R.drawable.logo_vibra)
                    .error(R.drawable.logo_vibra);

            Glide.with(getApplicationContext()).load("https://www.ticketing.example/flyers/" + flyer).apply(requestOptions).into(imageViewflyer);

            String encodedDescription = objectEvento.getString("description");

            //QUANDO O EVENTO TEM UMA BREVE DESCRICAO BILHETE VEEM "........" PARA INDICAR QUE NAO HA NADA
            // ASSIM DEVE-SE ALTERAR PARA QUE A DESCRICAO FIQUE VAZIA
            if (encodedDescription.length() < VibraStaticValues.TAMANHO_VALOR_NULO) {
                encodedDescription = "";
            }
            description.setText(encodedDescription);

            // These setters run only if every read above them succeeded. After a JSONException,
            // evento keeps its default values, and addEvento at the end still stores them.
            evento.setUserId(objectEvento.getInt("utilizadorId"));
            evento.setFlyer(flyer);
            evento.setNome(decodedNome);
            evento.setId(objectEvento.getLong("id"));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With non-negative prices, the sum is 0 only when every ticket is free. An empty price
        // list also sums to 0, which sends it to the "Grátis" branch and keeps get(0) below from
        // running on an empty list.
        double totalPrice = 0;
        for (double p : priceList) {
            totalPrice = totalPrice + p;
        }

        //SE SOMA DOS VALORES DOS BILHETES CORRESPONDER A ZERO, LOGO OS BILHETES SAO GRATIS
        if (totalPrice == 0) {
            textViewPrice.setText("Grátis");
        } else {
            //MOSTRAR O PRECO MINIMO E MAXIMO
            Collections.sort(priceList);
            NumberFormat formatter = new DecimalFormat("#,###");
            double minPrice = priceList.get(0);
            double maxPrice = priceList.get(priceList.size() - 1);

            String min = formatter.format(minPrice) + "$00";
            String max = formatter.format(maxPrice) + "$00";
            if (min.equals(max)) {
                textViewPrice.setText(min);
            } else textViewPrice.setText(min + " — " + max);
        }
        //SALVAR O EVENTO NO BANCO SQLITE
        dbAdapter.addEvento(evento.getId(), evento.getUserId(), evento.getNome(), 0, 0, evento.getFlyer(), null);
    }

    /**
     * Builds each Ticket from the JSON, HTML-decodes its name and description, adds it to
     * ticketList and to the database, and collects its unitPrice. A malformed entry stops the loop
     * and skips every later ticket. Because the price is added only after all fields were read,
     * priceList and ticketList stay the same length.
     */
    private ArrayList<Double> saveBilhetesInfo(JSONArray arrayBilhetes) {
        int length = arrayBilhetes.length();
        ArrayList<Double> priceList = new ArrayList<>();

        for (int t = 0; t < length; t++) {
            try {
                JSONObject jsonTicket = arrayBilhetes.getJSONObject(t);
                Ticket ticket = new Ticket();
                ticket.setId(jsonTicket.getLong("id"));

                String nome = jsonTicket.getString("nome");
                ticket.setTipo(jsonTicket.getInt("tipo"));
                ticket.setNome(android.text.Html.fromHtml(nome).toString());

                ticket.setRealizationDateId(jsonTicket.getLong("realizationDateId"));
                ticket.setQuantity(jsonTicket.getInt("quantity"));
                ticket.setAlertLimite(jsonTicket.getInt("alertLimite"));

                //DECODIFICAR A DESCRICAO DO BILHETE (CARACTERES SPECIAIS)
                String description = jsonTicket.getString("description");
                String decodedDescription = android.text.Html.fromHtml(description).toString();

                //QUANDO O BILHETE TEM UMA BREVE DESCRICAO BILHETE VEEM "........" PARA INDICAR QUE NAO HA NADA
                // ASSIM DEVE-SE ALTERAR PARA QUE A DESCRICAO FIQUE VAZIA
                if (decodedDescription.length() < VibraStaticValues.TAMANHO_VALOR_NULO) {
                    decodedDescription = "";
                }
                ticket.setDescription(decodedDescription);
                ticket.setPrice(jsonTicket.getDouble("unitPrice"));
                ticket.setMaxAllowed(jsonTicket.getInt("maxAllowed"));

                priceList.add(jsonTicket.getDouble("unitPrice"));
                ticketList.add(ticket);
                dbAdapter.addTickets(ticket.getId(), ticket.getNome(), ticket.getRealizationDateId(), ticket.getQuantity(), ticket.getAlertLimite(), ticket.getDescription(), ticket.getPrice(), ticket.getMaxAllowed(), ticket.getTipo());

            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return priceList;
    }

    private void saveRealizationDates(JSONArray realDates) {
        // The first pattern parses the server timestamps. The second produces the display label,
        // such as a weekday, day, month and year in the default locale.
        SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy");
        // The try surrounds the whole loop, so a bad field or an unparseable date ends processing
        // of the remaining dates. Dates already added stay in the list and the database.
        try {
            for (int i = 0; i < realDates.length(); i++) {
                JSONObject jsondata = realDates.getJSONObject(i);
                RealizationDate _date = new RealizationDate();
                _date.setId(jsondata.getLong("id"));
                _date.setConcelhoId(jsondata.getInt("concelhuId"));

                Date initDate = formattedDate.parse(jsondata.getString("startDay"));
                Date endDate = formattedDate.parse(jsondata.getString("dataFim"));

                _date.setStartDate(formatter.format(initDate));
                _date.setDataFim(formatter.format(endDate));
                String encodedLugar = jsondata.getString("lugar");

                //DECODIFICAR A descricao do lugar (CARACTERES SPECIAIS)
                String decodedLugar = android.text.Html.fromHtml(encodedLugar).toString();

                _date.setLugar(decodedLugar);
                //SE O PERIODO qUE ELA FICARA ACESSIVEL AO EVENTO FOR DIARIO

                int periodicidade = jsondata.getInt("periodicidade");
                // For a daily date, the start label becomes a range, "start a end", and that range
                // is both displayed and stored.
                if (periodicidade == Periodicidade.DIARIO)
                    _date.setStartDate(formatter.format(initDate) + " a " + formatter.format(endDate));

                int modo = jsondata.getInt("modo");
                _date.setModo(jsondata.getInt("modo"));

                _date.setStartHour(jsondata.getString("startHour"));
                _date.setEndHour(jsondata.getString("endHour"));
                _date.setEventoId(jsondata.getLong("eventuId"));

                //Estado da data de relizacao
                _date.setStatus(jsondata.getInt("status"));
                _date.setIsFree(jsondata.getBoolean("isFree"));


                realizationDatesList.add(_date);

                // The database takes an int, so the isFree flag is mapped to GRATIS or PAGO before
                // saving.
                int is_free = 0;
                if (_date.getIsFree())
                    is_free = VibraStaticValues.GRATIS;
                else
                    is_free = VibraStaticValues.PAGO;


                dbAdapter.addRealizationDates(_date.getId(), _date.getConcelhoId(), _date.getStartDate(),
                        _date.getDataFim(), periodicidade, modo, _date.getLugar(),
                        _date.getStartHour(), _date.getEndHour(), _date.getEventoId(),_date.getStatus(),is_free);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }

    private void displayBilhetesDisponiveis() {
        Context context = getApplicationContext();
        //PARAMETROS DA TABELA DA DATA DE REALIZACAO DO EVENTO
        TableLayout.LayoutParams tableParamsData =  new TableLayout.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        // Width 0 with weight 1 lets the name column take whatever width the fixed price column
        // (120) and quantity column (150) leave over.
        TableRow.LayoutParams rowParamsData =  new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

        //PARAMETROS DA TABELA DOS BILHETES
        TableLayout.LayoutParams tableParamsBilhete =  new TableLayout.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        TableRow.LayoutParams rowParamsBilhete =  new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

        TableLayout.LayoutParams rowParamsPreco =  new TableLayout.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        TableRow.LayoutParams rowParamsQty =  new TableRow.LayoutParams(150, TableRow.LayoutParams.WRAP_CONTENT, 0.0f);
        TableRow.LayoutParams rowParamsQuantity =  new TableRow.LayoutParams(150, TableRow.LayoutParams.WRAP_CONTENT, 0.0f);

        TableRow.LayoutParams rowParamsPrice =  new TableRow.LayoutParams(120, TableRow.LayoutParams.WRAP_CONTENT, 0.0f);
        rowParamsQuantity.setMargins(10, 15,0,15);
        rowParamsQty.setMargins(10, 0,0,15);
        rowParamsPrice.setMargins(10, 15,0,15);


        //DISPLAY AVAILABLE GRATUITO TO SELL
        for (int i = 0; i< realizationDatesList.size(); i++) {
            int dataStatus = realizationDatesList.get(i).getStatus();
            long dateId = realizationDatesList.get(i).getId();

            // A gray separator goes before every date but the first, so each date is set apart.
            if (i>0) {
                View view = new View(context);
                view.setBackgroundResource(R.color.colorGray);
                view.setMinimumHeight(5);
                view.setPadding(0, 20, 0, 20);
                TableLayout.LayoutParams viewParams =  new TableLayout.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                viewParams.setMargins(0,20,0,20);
                view.setLayoutParams(viewParams);
                table_datas.addView(view);
            }
            //////////////////////TABLE ROWS LAYOUTS//////////////////
            TableRow rowRealizationDate = new TableRow(context);
            TableRow rowLugar = new TableRow(context);

            //TITLE
            TextView columnData = new TextView(context);
            String _dataRealizacao = realizationDatesList.get(i).getStartDate() + "     "
                    + realizationDatesList.get(i).getStartHour() + " — " + realizationDatesList.get(i).getEndHour();

            // A cancelled date gets " (Cancelado)" appended in smaller red text, and its spinners
            // are disabled further down.
            if (EstadoRealizationDate.Cancelado == dataStatus) {
                _dataRealizacao = _dataRealizacao + " (Cancelado)";
                columnData.setTextColor(Color.RED);
                columnData.setTextSize(12);
            }
            else
                columnData.setTextColor(Color.BLACK);
            columnData.setTypeface(null, Typeface.BOLD);
            columnData.setAllCaps(true);
            columnData.setText(_dataRealizacao);
            columnData.setLayoutParams(rowParamsData);

            //LUGAR DE REALIZACAO DATA
            TextView columnLugar = new TextView(context);
            columnLugar.setAllCaps(true);
            columnLugar.setTextColor(Color.BLACK);
            columnLugar.setTextSize(12);
            columnLugar.setPadding(20, 20, 0, 0);

            //SE A DATA REALIZACAO FOR DO TIPO/MODO ONLINE
           if (realizationDatesList.get(i).getModo() == VibraStaticValues.ONLINE)
               columnLugar.setText("Online");
           else if (realizationDatesList.get(i).getModo() == VibraStaticValues.PRESENCIAL_AND_ONLINE)
               columnLugar.setText("Presencial e Online");
           else columnLugar.setText(realizationDatesList.get(i).getLugar());

           columnLugar.setLayoutParams(rowParamsData);

            rowRealizationDate.addView(columnData);
            rowLugar.addView(columnLugar);

            rowLugar.setLayoutParams(tableParamsData);
            rowRealizationDate.setLayoutParams(tableParamsData);

            //ADICIONAR INFORMACOES SOBRE O LUGAR E DATA REALIZACAO
            table_datas.addView(rowRealizationDate);
            table_datas.addView(rowLugar);


            //////////////////TICKETS////////////////////////
            TableRow rowTicket = new TableRow(context);
            TableLayout tableLayoutTicket = new TableLayout(context);
            TableRow rowTicketHeader = new TableRow(context);
            //COLUNA Nome do Bilhete
            TextView headerNome = new TextView(context);
            headerNome.setTypeface(null, Typeface.BOLD);
            headerNome.setText("BILHETE");
            headerNome.setTextColor(Color.BLACK);
            headerNome.setLayoutParams(rowParamsBilhete);

            //COLUNA Preco do Bilhete
            TableRow.LayoutParams rowParamsPreco1 =  new TableRow.LayoutParams(150, TableRow.LayoutParams.WRAP_CONTENT, 0.0f);
            TextView headerPrice = new TextView(context);
            headerPrice.setTypeface(null, Typeface.BOLD);
            headerPrice.setText("PREÇO");
            headerPrice.setTextColor(Color.BLACK);
            headerPrice.setGravity(Gravity.RIGHT);
            headerPrice.setLayoutParams(rowParamsPreco1);

            //COLUNA Quantidade do Bilhete
            TextView headerQty = new TextView(context);
            headerQty.setGravity(Gravity.CENTER);
            headerQty.setTypeface(null, Typeface.BOLD);
            headerQty.setText("QTD");
            headerQty.setTextColor(Color.BLACK);
            headerQty.setLayoutParams(rowParamsQty);

            rowTicketHeader.setLayoutParams(tableParamsBilhete);
            rowTicketHeader.addView(headerNome);
            rowTicketHeader.addView(headerPrice);
            rowTicketHeader.addView(headerQty);

            //ADICIONAR CABECALHO DOS BILHETES
            tableLayoutTicket.addView(rowTicketHeader);

            for (int j =0; j < ticketList.size(); j++) {
                // A ticket is listed under a date only when its realizationDateId equals that
                // date's id. Tickets appear in ticketList order.
                if(ticketList.get(j).getRealizationDateId() == dateId) {
                    //ADICIONAR NOME, DESCRICAO E QUANTIDADE GRATUITO
                    TableRow rowTicketData = new TableRow(context);
                    LinearLayout linearLayout = new LinearLayout(context);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);

                    TableRow.LayoutParams linearParams =  new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                    linearParams.topMargin =15;
                    linearParams.bottomMargin =15;
                    linearLayout.setLayoutParams(linearParams);

                    //NOME DOS BILHETES
                    TextView nomeTicket = new TextView(context);
                    nomeTicket.setTextColor(Color.BLACK);
                    nomeTicket.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    nomeTicket.setPadding(0, 15, 0, 5);

                    //DESCRICAO DOS BILHETES
                    TextView descriptionTicket = new TextView(context);
                    descriptionTicket.setTextColor(getResources().getColor(R.color.colorGreen));
                    descriptionTicket.setTextSize(14);
                    descriptionTicket.setText(ticketList.get(j).getDescription());
                    descriptionTicket.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    //VERIFICAR SE O BILHETES ESTA ESGOTADO
                    int vendido = 0;
                    boolean esgotado = false;
                    String nome_ticket = ticketList.get(j).getNome();
                    // Sold counts are looked up only for active dates. For any other status,
                    // vendido stays 0 and the ticket is never marked sold out.
                    if (dataStatus == EstadoRealizationDate.Activo) {
                        for (int x = 0; x < ticketSolds.size(); x++) {
                            if (ticketSolds.get(x).getIdTicket() == ticketList.get(j).getId()) {
                                vendido = ticketSolds.get(x).getQuantity();
                                // Sold out once the sold quantity reaches the ticket's quantity.
                                // With 100 sold of 100, the row shows "(100/100)" and "Esgot." in
                                // place of the spinner. With 40 sold, it shows "(40/100)" and a
                                // spinner.
                                if (ticketSolds.get(x).getQuantity() >= ticketList.get(j).getQuantity()) {
                                    esgotado = true;
                                    nomeTicket.setPadding(0, 0, 0, 5);
                                    break;
                                }
                            }
                        }
                    }

                    nomeTicket.setText(nome_ticket + " (" + vendido + "/" + ticketList.get(j).getQuantity() + ")");

                    //TEXTO DE ESGOTADO
                    TableRow.LayoutParams rowParamsEsgotado =  new TableRow.LayoutParams(150, TableRow.LayoutParams.WRAP_CONTENT, 0.0f);
                    rowParamsEsgotado.setMargins(10, 15,0,15);
                    TextView esgotadoTicket = new TextView(context);
                    esgotadoTicket.setTextColor(getResources().getColor(R.color.colorRed));

                    esgotadoTicket.setGravity(Gravity.CENTER);
                    esgotadoTicket.setText("Esgot.");
                    esgotadoTicket.setLayoutParams(rowParamsEsgotado);

                    //CAMPO PRECO DO BILHETE
                    TextView precoTicket = new TextView(context);
                    precoTicket.setGravity(Gravity.RIGHT);
                    precoTicket.setTextColor(Color.BLACK);
                    precoTicket.setLayoutParams(rowParamsPrice);

                    double preco = ticketList.get(j).getPrice();

                    // A price of 0 shows "Grátis". Any other price goes through the shared
                    // formatter, so 2500.0 shows as "2,500$00" with a comma separator.
                    if (preco == 0) {
                        precoTicket.setText("Grátis");
                    } else {
                        //formatar o preco em menor forma ex: 25.0 em 25
                        precoTicket.setText(formatter.format(preco) + "$00");
                    }

                    // The spinner is built, and added to spinnerList, even for sold-out tickets. A
                    // sold-out ticket's spinner is never shown, so it stays on its first item,
                    // "0", and venderBilhetes skips it.
                    Spinner spinner = spinnerQuantity(ticketList.get(j).getMaxAllowed(), (i + j),ticketList.get(j).getId(),
                            ticketList.get(j).getRealizationDateId(), preco,ticketList.get(j).getNome(), ticketList.get(j).getTipo());
                    spinner.setGravity(Gravity.CENTER);
                    // A cancelled date's spinner stays disabled on "0", so none of its tickets can
                    // be selected.
                    if (EstadoRealizationDate.Cancelado == dataStatus ) {
                        spinner.setEnabled(false);

                    }
                    spinner.setLayoutParams(rowParamsQuantity);

                    linearLayout.addView(nomeTicket);
                    linearLayout.addView(descriptionTicket);

                    rowTicketData.addView(linearLayout);
                    rowTicketData.addView(precoTicket);
                    if (esgotado)
                        rowTicketData.addView(esgotadoTicket);
                    else
                        rowTicketData.addView(spinner);
                    rowTicketData.setLayoutParams(tableParamsBilhete);

                    tableLayoutTicket.addView(rowTicketData);
                }
            }

            tableLayoutTicket.setPadding(0, 30, 0, 5);
            rowTicket.setLayoutParams(tableParamsBilhete);
            tableLayoutTicket.setLayoutParams(rowParamsBilhete);
            rowTicket.addView(tableLayoutTicket);

            table_datas.addView(rowTicket);
        }
    }




    private void venderBilhetes() {
        // Clears the previous attempt's selections so that repeated taps do not add up.
        selectedTicket.clear();
        selectedTicket.removeAll(selectedTicket);
        _tickets.clear();
        realizationDates.clear();

        // onPause closes the adapter, so it is reopened before the reserved tables are emptied and
        // rewritten.
        if (!dbAdapter.isOpen()) {
            dbAdapter.open();
        }
        dbAdapter.deleteBilhesReservadosTableRecords();
        dbAdapter.deleteRealizationDatesReservadosTableRecords();

        // The event id comes from the row that displayEventoDetails saved. It is stamped on every
        // selected ticket and date.
        long _eventoId = dbAdapter.getEvento().getId();
        for(int x =0; x<spinnerList.size(); x++) {
            SelectedTicketViewModel model = (SelectedTicketViewModel) spinnerList.get(x).getTag();
            // Reads the chosen count from the selected item's text. The tag holds the ticket,
            // date, price and type that spinnerQuantity attached.
            int selectedQuantity = Integer.valueOf(spinnerList.get(x).getSelectedItem().toString());

            // Only counts above zero are recorded. Choosing 2 of ticket 7 on date 3 adds one
            // Ticket with quantity 2, one date-3 entry and one reserved row of each kind.
            if (selectedQuantity > 0) {
                Ticket bilhete = new Ticket();
                bilhete.setId(model.getTicketId());
                bilhete.setRealizationDateId(model.getDateId());
                bilhete.setEventuId(_eventoId);
                bilhete.setQuantity(selectedQuantity);
                bilhete.setPrice(model.getPrice());
                bilhete.setNome(model.getNome());
                bilhete.setTipo(model.getTipo());
                RealizationDate _date = new RealizationDate();
                _date.setId(model.getDateId());
                _date.setEventoId(_eventoId);

                realizationDates.add(_date);
                _tickets.add(bilhete);
                //guardando os bilhetes reservados
                dbAdapter.addTicketsReservados(model.getTicketId(), model.getNome(), model.getDateId(), selectedQuantity, 0, null, model.getPrice(),0, model.getTipo());
                dbAdapter.addRealizationDatesReservados(model.getDateId(), null, null, 0, 0, null, null, null, _eventoId,0,0);
            }
        }
        // The decision is based on the reserved rows in the database rather than on _tickets. Zero
        // rows means nothing was chosen, and the user is asked to pick a quantity.
        int quantity = dbAdapter.getNumberOfTicketsReservados();
        if (quantity > 0) {
            checkTicketAvailability();

        } else {
            String message = "Escolha a quantidade de bilhete antes de continuar.";
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    private void checkTicketAvailability() {
        //SEM BILHETES SELECIONADOS NAO HA NADA A VERIFICAR
        if(_tickets.size() == 0)
            return;

        Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
        long _eventoId = dbAdapter.getEvento().getId();
        int userId =  user.getId();
        String token = user.getToken();

        // The body holds Shipping {UserId, EventoId}, a Ticket array with id, date, event,
        // quantity and unit price, and a RealizationDate array that always sends AssentoNumerado
        // false. If a put fails, the exception is only printed and the body is sent as far as it
        // was built.
        JSONObject obj = new JSONObject();
        try {

            JSONObject objectShiping = new JSONObject();
            objectShiping.put("UserId", userId);
            objectShiping.put("EventoId", _eventoId);

            obj.put("Shipping", objectShiping);

            //ADICIONAR BILHETES
            JSONArray arrayTickets = new JSONArray();
            for (Ticket ticket : _tickets) {
                JSONObject objectTicket = new JSONObject();
                objectTicket.put("Id", ticket.getId());
                objectTicket.put("RealizationDateId", ticket.getRealizationDateId());
                objectTicket.put("EventuId", ticket.getEventuId());
                objectTicket.put("Quantity", ticket.getQuantity());
                objectTicket.put("UnitPrice", ticket.getPrice());

                arrayTickets.put(objectTicket);
            }

            obj.put("Ticket", arrayTickets);


            JSONArray arrayRealDates = new JSONArray();
            for (RealizationDate date : realizationDates) {
                JSONObject objectDates = new JSONObject();

                objectDates.put("Id", date.getId());
                objectDates.put("EventuId",date.getEventoId());
                objectDates.put("UtilizadorId", userId);
                objectDates.put("AssentoNumerado", false);

                arrayRealDates.put(objectDates);
            }

            obj.put("RealizationDate", arrayRealDates);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The non-cancelable dialog blocks the screen until one of the listeners hides it.
        progressDialog.setMessage("Verificar quantidade de bilhetes...");
        showDialog();
        // The timeout is five times Volley's default of 2500 ms, so each attempt waits up to 12500
        // ms. Retries and backoff keep Volley's defaults.
        RetryPolicy mRetryPolicy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        String url = "https://www.ticketing.example/api/CheckTicketAvailability/post";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hideDialog();
                        try {
                            boolean success = response.getBoolean("success");
                            // On success the cart screen opens, and this activity stays in the
                            // back stack. The reserved rows written by venderBilhetes are still in
                            // the database at that point.
                            if (success) {

                                Intent intent = new Intent(getApplicationContext(), CartVendedorActivity.class);
                                startActivity(intent);
                            } else {
                                // On refusal, only the in-memory selections are cleared. The
                                // reserved rows remain until the next venderBilhetes call deletes
                                // them. The server's message is HTML-decoded before it is shown.
                                _tickets.clear();
                                realizationDates.clear();

                                String errorMessage = response.getString("message");
                                String decodedMessage = android.text.Html.fromHtml(errorMessage).toString();
                                Toast.makeText(getApplicationContext(), decodedMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog is hidden first so the user can retry. Server error bodies
                        // are forwarded to ErroService in the same way as in getEventoDetails.
                        hideDialog();
                        Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        NetworkResponse response = error.networkResponse;
                        if (error instanceof ServerError && response != null) {
                            try {
                                String res = new String(response.data,
                                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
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
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);

                return params;
            }
        };

        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        jsonObjectRequest.setRetryPolicy(mRetryPolicy);

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Builds a dropdown whose options run from 0 to maxValue inclusive: maxAllowed 4 gives the
     * five choices 0 through 4, and 0 gives only "0". The first item, 0, is selected by default.
     * The tag carries the ticket data that venderBilhetes reads back. The local selectedTicket
     * shadows the static field of the same name.
     */
    private Spinner spinnerQuantity(int maxValue, int id, long ticketId, long dateId, double price, String nome, int tipo) {
        Spinner spinner = new Spinner(this,Spinner.MODE_DROPDOWN);
        spinner.setBackgroundResource(R.drawable.spinner_background2);
        List<SpinnerModel> spinnerData =  new ArrayList<>();

        SelectedTicketViewModel selectedTicket  = new SelectedTicketViewModel();
        selectedTicket.setId(id);
        selectedTicket.setDateId(dateId);
        selectedTicket.setTicketId(ticketId);
        selectedTicket.setPrice(price);
        selectedTicket.setNome(nome);
        selectedTicket.setTipo(tipo);
        selectedTicket.setMaxAllowed(maxValue);


        // The id is the sum of the date and ticket indexes passed by the caller.
        spinner.setId(id);
        spinner.setTag(selectedTicket);
        spinner.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        for (int i = 0; i <= maxValue; i++){
            spinnerData.add(new SpinnerModel(i, String.valueOf(i)));
        }

        ArrayAdapter<SpinnerModel> spinnerAdapter =  new ArrayAdapter<SpinnerModel>(this, android.R.layout.simple_spinner_item, spinnerData);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        // Registering the spinner in spinnerList is what lets venderBilhetes find it.
        spinnerList.add(spinner);
        return spinner;
    }


    @Override
    public void onBackPressed() {
        // The static lists are cleared before leaving so no later screen sees them. goBack then
        // opens the event list explicitly, and the database is closed last.
        spinnerList.clear();
        ticketList.clear();
        super.onBackPressed();
        goBack();
        dbAdapter.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the database on every pause. The code paths that touch it after a pause check
        // isOpen and reopen it first.
        dbAdapter.close();
    }

    @Override
    protected void onDestroy() {
        spinnerList.clear();
        ticketList.clear();
        super.onDestroy();
        dbAdapter.close();

    }


    private void showDialog() {
        // The checks make a repeated show or dismiss do nothing, so hideDialog is harmless in both
        // listeners even if the dialog is already gone.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void goBack() {
        // Always returns to the seller's event list by starting it explicitly, then finishes this
        // screen so it is removed from the back stack.
        Intent intent = new Intent(getApplicationContext(), VenderBilheteActivity.class);
        startActivity(intent);
        finish();
    }
}
