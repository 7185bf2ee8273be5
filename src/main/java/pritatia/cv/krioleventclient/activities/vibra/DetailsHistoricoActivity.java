/*
 * Shows the details of one past event. onCreate reads the "ID" extra, sets up the toolbar and a
 * four-column image grid, then calls getEventoDetails; its Volley GET response fills the title,
 * description, flyer, a table of realization dates and the gallery. The list `images` is the same
 * instance the adapter holds, so the response handler appends to it and then calls
 * notifyDataSetChanged, and a tap on a grid cell passes that list to a slideshow dialog.
 * initializeComponents must run before setupToolbar and the request, since both use the views and
 * lists it assigns. eventoId, eventoName and the two model lists are static, so they outlive any
 * single instance.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.vibra.GalariaImagemAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.ImageModel;
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.utilities.SlideshowDialogFragment;
import pritatia.cv.krioleventclient.utilities.VibraStaticValues;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class DetailsHistoricoActivity extends AppCompatActivity{

    private static final String TAG = "Detalhes";

    /**
     * Static, so it is overwritten by each onCreate with the id from the launching intent.
     */
    public static long eventoId = 0;
    /**
     * Set by setEventoDetails to the HTML-decoded name; stays null, or keeps the previous event's
     * name, until a response carrying "nome" is parsed.
     */
    public static String eventoName = null;
    private TableLayout table_datas;

    /**
     * Replaced with a new empty list in initializeComponents, so each new instance starts empty;
     * displayRealizationDates appends one entry per date it parses successfully.
     */
    public static ArrayList<RealizationDate> realizationDatesList;
    public static ArrayList<Ticket> ticketList;
    private ProgressBar progressBar = null;
    private Toolbar toolbar = null;
    private RecyclerView recyclerViewGalaria;
    /**
     * The same list object is passed to the adapter in initializeComponents, so entries added here
     * appear in the grid once the adapter is notified.
     */
    private ArrayList<ImageModel> images;
    private GalariaImagemAdapter galleryAdapter;
    private ImageView imageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_historico);

        // Must come first: setupToolbar uses the toolbar field, which is null until
        // initializeComponents looks it up.
        initializeComponents();
        setupToolbar();
        Intent intent  = getIntent();
        // A missing "ID" extra gives the default 0, which getEventoDetails treats as invalid and
        // answers by going to MainActivity.
        eventoId = intent.getExtras().getLong("ID", 0);

        // Four columns, so for example ten gallery images fill two full rows and two cells of a
        // third.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 4);
        recyclerViewGalaria.setLayoutManager(mLayoutManager);
        recyclerViewGalaria.setItemAnimator(new DefaultItemAnimator());
        recyclerViewGalaria.setAdapter(galleryAdapter);
        recyclerViewGalaria.addOnItemTouchListener(new GalariaImagemAdapter.RecyclerTouchListener(getApplicationContext(),
                recyclerViewGalaria, new GalariaImagemAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The whole list and the tapped position go into the bundle, so the slideshow can
                // open on the tapped image; position 2 starts on the third image.
                Bundle bundle = new Bundle();
                bundle.putSerializable("images", images);
                bundle.putInt("position", position);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                SlideshowDialogFragment newFragment = SlideshowDialogFragment.newInstance(getApplicationContext());
                newFragment.setArguments(bundle);
                newFragment.show(ft, "slideshow");
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));


        // Sent last, after the adapter is attached, so the notifyDataSetChanged in the response
        // handler reaches a grid that is already bound.
        getEventoDetails(eventoId);

    }


    /**
     * The up arrow starts the history list as a new activity and finishes this one, so this screen
     * is not left on the back stack.
     */
    private void setupToolbar(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HistoricoEventosActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void initializeComponents(){
        table_datas = findViewById(R.id.table_realization_dates);
        realizationDatesList = new ArrayList<>();
        ticketList = new ArrayList<>();
        progressBar = findViewById(R.id.progress_bar_details);
        // Tints the indeterminate spinner an opaque red by multiplying it with that colour.
        progressBar.getIndeterminateDrawable().setColorFilter(0xffCC0000, android.graphics.PorterDuff.Mode.MULTIPLY);
        toolbar = findViewById(R.id.toolbar);
        images = new ArrayList<>();
        imageView = findViewById(R.id.flyer);
        recyclerViewGalaria = findViewById(R.id.recycler_view_galaria);
        // Holds a reference to images, not a snapshot, so later appends to images are what the
        // grid shows.
        galleryAdapter = new GalariaImagemAdapter(getApplicationContext(), images);
    }


    /**
     * Loads one event by id and hands each part of the JSON reply to the matching display step;
     * the spinner is shown before the request and hidden in whichever listener runs.
     */
    public void getEventoDetails(long id){

        // A non-positive id, including the 0 default when "ID" is absent, goes home without a
        // request.
        if(id <= 0){
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // The id is appended as the only query parameter.
        String url = "https://www.eventos.example/api/historicoEventos/getDetails?id="+ id;

        progressBar.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so the spinner goes away even when the reply cannot be
                // parsed.
                progressBar.setVisibility(View.GONE);
                JSONObject evento;
                JSONArray realizationDates;
                JSONArray concelhos;
                JSONArray galarias;
                try {
                    // Keys are read in the order evento, galarias, realizationDates, concelhos,
                    // and any missing one throws before display starts; a reply without
                    // "concelhos" therefore shows no dates, no details and no gallery.
                    evento = new JSONObject(response).getJSONObject("evento");
                    galarias = new JSONObject(response).getJSONArray("galarias");
                    realizationDates = new JSONObject(response).getJSONArray("realizationDates");
                    concelhos = new JSONObject(response).getJSONArray("concelhos");
                    // Dates are drawn before the details; a failure inside either is caught there
                    // and does not stop the gallery loop.
                    displayRealizationDates(realizationDates, concelhos);
                    setEventoDetails(evento);
                    int length = galarias.length();
                    // Each gallery entry becomes one ImageModel whose three sizes all point to the
                    // same file under the flyers path, with an empty name.
                    for(int i=0; i<length; i++){
                        ImageModel image = new ImageModel();
                        JSONObject data = galarias.getJSONObject(i);
                        image.setName("");
                        image.setSmall("https://www.eventos.example/flyers/" + data.getString("urlImagem"));
                        image.setMedium("https://www.eventos.example/flyers/" + data.getString("urlImagem"));
                        image.setLarge("https://www.eventos.example/flyers/" + data.getString("urlImagem"));
                        image.setModo(100);
                        images.add(image);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Outside the try, so the grid is refreshed even after a parse failure, showing
                // whatever images were added before it.
                galleryAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // The toast appears for every failure, whether or not the error is reported below.
                Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;
                // Only server errors with a body are reported: the body is decoded with the
                // charset from the headers (UTF-8 if none), parsed as JSON and sent to
                // ErroService; a body that is not JSON throws and nothing is sent.
                if (error instanceof ServerError && response != null){
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
                        ErroService.getInstance(getApplicationContext()).sendError(obj + "", 0);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (JSONException e2){
                        e2.printStackTrace();
                    }
                }
            }
        });

        // Queued on the shared request queue; Volley delivers both listeners on the main thread,
        // which is why they can update views directly.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Fields are read in order and the first missing one aborts the rest: without "flyer",
     * eventoName is already set but no view, title or image is updated.
     */
    private void setEventoDetails(JSONObject evento){
        Evento eventoModel = new Evento();
        try {
            String nome = evento.getString("nome");
            // Html.fromHtml turns entities into text, so a stored "A &amp; B" is shown as "A & B".
            eventoName = Html.fromHtml(nome).toString();
            eventoModel.setNome(eventoName);
            eventoModel.setId(evento.getLong("id"));
            eventoModel.setUserId(evento.getInt("utilizadorId"));
            String flyerUrl = evento.getString("flyer");
            eventoModel.setFlyer(flyerUrl);
            TextView details_nome_evento = findViewById(R.id.details_nome_evento);
            details_nome_evento.setText(eventoName);
            TextView description = findViewById(R.id.evento_description);
            description.setText(evento.getString("description"));
            getSupportActionBar().setTitle(eventoName);
            // The placeholder is shown until the flyer loads or if loading fails.
            Glide.with(getApplicationContext())
                    .load("https://www.eventos.example/flyers/" + flyerUrl)
                    .placeholder(R.drawable.user)
                    .into(imageView);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setImageZoom(String croppedFlyer, String originalFlyer, String nomeEvento) {
        ImageModel image = new ImageModel();
        image.setSmall("https://www.eventos.example/flyers/" + croppedFlyer);
        image.setMedium("https://www.eventos.example/flyers/" + croppedFlyer);
        image.setLarge("https://www.eventos.example/flyers/" + originalFlyer);
        image.setModo(100);
        image.setName(nomeEvento);
        images.add(image);
    }

    /**
     * For each date object, looks up its concelho name, formats the days, picks a place text from
     * the mode, appends a RealizationDate to the static list and adds three rows to the table:
     * date, hours and place.
     */
    private void displayRealizationDates(JSONArray realizationDates, JSONArray concelhos){
        Context context = getApplicationContext();

        TableRow tableRowData;
        TableRow tableRowHora;
        TableRow tableRowLugar;
        int lengthConcelho = concelhos.length();
        int length = realizationDates.length();

        // Only the day part of this parse reaches the screen; the hours shown come from the
        // separate startHour and endHour fields.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");

        for(int i = 0; i<length; i++){
            try {

                // A divider goes before every entry but the first, so each date is set apart. The
                // divider is added before this entry is parsed, so it stays even if the entry then
                // fails.
                if(i > 0){
                    View view = new View(context);
                    view.setBackgroundResource(R.color.colorView);
                    view.setMinimumHeight(4);
                    view.setPadding(20,30,20,30);
                    TableLayout.LayoutParams paramView = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    paramView.setMargins(20, 10,20, 10);
                    view.setLayoutParams(paramView);
                    table_datas.addView(view);
                }

                JSONObject jsondata = realizationDates.getJSONObject(i);
                RealizationDate realizationDate = new RealizationDate();
                realizationDate.setId(jsondata.getLong("id"));
                realizationDate.setConcelhoId(jsondata.getInt("concelhuId"));

                // Scans every concelho for each date; if several share the id the last one wins,
                // and if none matches the name is left unset and shows as such in the place text.
                for(int j=0; j<lengthConcelho; j++){
                    JSONObject jsonConcelho = concelhos.getJSONObject(j);
                    if(realizationDate.getConcelhoId() == jsonConcelho.getInt("id")){
                        realizationDate.setNomeConcelho(Html.fromHtml(jsonConcelho.getString("nome")).toString());
                    }
                }

                // A value not matching the pattern throws ParseException, which ends the whole
                // loop below.
                Date dataInicio = dateFormat.parse(jsondata.getString("startDay"));
                Date dataFim = dateFormat.parse(jsondata.getString("dataFim"));
                SimpleDateFormat dateFormatText = new SimpleDateFormat("dd MMM yyyy");
                realizationDate.setStartDate(dateFormatText.format(dataInicio));
                realizationDate.setDataFim(dateFormatText.format(dataFim));
                int periodicidade = jsondata.getInt("periodicidade");
                int modo = jsondata.getInt("modo");
                realizationDate.setPeriodicidade(periodicidade);
                realizationDate.setModo(modo);
                // Stays null for any mode other than the three handled constants, and the place
                // row then shows no text.
                String lugar = null;
                if(modo == VibraStaticValues.PRESENCIAL){
                    lugar = Html.fromHtml(jsondata.getString("lugar")).toString() + " ("+realizationDate.getNomeConcelho()+")";
                }else if(modo == VibraStaticValues.ONLINE){
                    lugar = "Online";
                }else if(modo == VibraStaticValues.PRESENCIAL_AND_ONLINE ){
                    lugar = "Presencial e Online";
                }
                realizationDate.setLugar(lugar);
                realizationDate.setStartHour(jsondata.getString("startHour"));
                realizationDate.setEndHour(jsondata.getString("endHour"));
                realizationDate.setEventoId(jsondata.getLong("eventuId"));
                realizationDate.setStatus(jsondata.getInt("status"));
                realizationDate.setIsFree(jsondata.getBoolean("isFree"));
                realizationDatesList.add(realizationDate);

                int tipo = VibraStaticValues.GRATIS;
                if(realizationDate.getIsFree()){
                    tipo = VibraStaticValues.GRATIS;
                }else {
                    tipo = VibraStaticValues.PAGO;
                }
                //Create a TableRow dynamiclly
                tableRowData = new TableRow(context);
                tableRowHora = new TableRow(context);
                tableRowLugar = new TableRow(context);

                TextView textViewData = new TextView(context);
                // Width 0 with weight 0.9 lets the text take nine tenths of the row, next to the
                // 0.1-weighted icon column.
                TableRow.LayoutParams paramsData = new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, 0.9f);
                paramsData.setMargins(0,5,0,5);
                // A one-time date shows only its start day; any other periodicity shows start and
                // end days joined by a dash.
                String data = periodicidade == VibraStaticValues.UMA_VEZ ? dateFormatText.format(dataInicio) : dateFormatText.format(dataInicio) + " — " + dateFormatText.format(dataFim);
                textViewData.setText(data);
                textViewData.setAllCaps(true);
                textViewData.setTextColor(Color.BLACK);
                textViewData.setLayoutParams(paramsData);
                textViewData.setTextSize(15);

                TableRow.LayoutParams paramsIcon = new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, 0.1f);
                paramsIcon.setMargins(0,5,0,10);
                ImageView imageViewData = new ImageView(context);
                imageViewData.setImageResource(R.drawable.calendar16);
                imageViewData.setLayoutParams(paramsIcon);
                imageViewData.setPadding(0, 5,0, 5);
                tableRowData.addView(imageViewData);
                tableRowData.addView(textViewData);

                // Uses the icon column's params so the hour text lines up under the date text.
                TextView textViewEmpty = new TextView(context);
                textViewEmpty.setText("");
                textViewEmpty.setLayoutParams(paramsIcon);
                textViewEmpty.setPadding(0, 3, 0, 10);

                TextView textViewHora = new TextView(context);
                TableRow.LayoutParams paramsHora = new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, 0.9f);
                paramsHora.setMargins(0, 3, 0, 10);
                // Each hour gets an "H" suffix, so "20" and "23" become "20H — 23H".
                textViewHora.setText(jsondata.getString("startHour") + "H" + " — " + jsondata.getString("endHour") + "H");
                textViewHora.setTextColor(ContextCompat.getColor(context, R.color.colorRedGray));
                textViewHora.setLayoutParams(paramsHora);
                tableRowHora.addView(textViewEmpty);
                tableRowHora.addView(textViewHora);

                TextView textViewLugar = new TextView(context);
                textViewLugar.setText(lugar);
                textViewLugar.setTextColor(Color.BLACK);
                // The same params object as the date text, so a margin change there also moves
                // this text.
                textViewLugar.setLayoutParams(paramsData);
                ImageView imageViewLugar = new ImageView(context);
                imageViewLugar.setImageResource(R.drawable.placemarker16);
                imageViewLugar.setLayoutParams(paramsIcon);
                imageViewLugar.setPadding(0, 5, 0, 0);
                tableRowLugar.addView(imageViewLugar);
                tableRowLugar.addView(textViewLugar);

                table_datas.addView(tableRowData);
                table_datas.addView(tableRowHora);
                table_datas.addView(tableRowLugar);

            } catch (JSONException e) {
                e.printStackTrace();
                break;
            } catch (ParseException ex){
                ex.printStackTrace();
                break;
            }
        }

    }

}
