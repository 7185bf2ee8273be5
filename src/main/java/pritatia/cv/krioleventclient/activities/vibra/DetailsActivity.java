/*
 * Shows one event's details loaded from a web service, copies them into a local database and
 * builds the screen from them. onCreate sets up the views, empties the cached tables, reads the
 * event id from the intent and calls getEventoDetails. That method sends a GET request. Its
 * response handler fills, in order, the realization-date rows, the tickets with their price range,
 * the event details, the organizer and the sold-ticket counts, and then posts one visualization
 * record. The database is opened in initializeComponents and closed on pause, destroy and back.
 * The response handler reopens it when needed. Static fields keep the event id, name, dates and
 * tickets past the life of one instance.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.share.widget.ShareButton;
import com.github.chrisbanes.photoview.PhotoView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.ImageModel;
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.models.TicketSoldViewModel;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.VibraStaticValues;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Keeps the parsed event in static fields and the screen's views in instance fields. The request
 * callbacks use progressBar, table_datas and dbAdapter, so initializeComponents must assign them
 * before getEventoDetails runs.
 */
public class DetailsActivity extends AppCompatActivity {

    private static final String TAG = "Details";
    private TableLayout table_datas;
    private ProgressBar progressBar = null;
    private Button show_tickets = null;
    /**
     * Local database helper. It is opened in initializeComponents and closed by onPause, onDestroy
     * and onBackPressed. The response handler writes dates, tickets, sold counts and the event
     * through it.
     */
    private DbAdapter dbAdapter;
    private ShareButton shareButton = null;
    private YouTubePlayerView youTubePlayerView = null;
    private Toolbar toolbar = null;
    private TextView textViewPartilhar = null;

    /**
     * Static, so the value outlives this instance. onCreate sets it from the launching intent, and
     * showPopupMenu copies it into the Evento it builds. A value of 0 means no event was given.
     */
    public static long eventoId = 0;
    /**
     * initializeComponents replaces it with an empty list on every creation.
     * displayRealizationDates then appends one entry per parsed date, in response order.
     */
    public static ArrayList<RealizationDate> realizationDatesList;
    /**
     * Also reset in initializeComponents. Each ticket from the response is appended here and
     * written to the local tickets table.
     */
    public static ArrayList<Ticket> ticketList;
    /**
     * One entry per element of the response's "ticketSold" array, holding the ticket id and the
     * quantity sold.
     */
    private ArrayList<TicketSoldViewModel> ticketSolds;
    /**
     * Null until setEventoDetails stores the decoded name. A share menu opened before the response
     * arrives therefore carries a null name.
     */
    public static String eventoName = null;

    private ArrayList<ImageModel> images;
    private RecyclerView recyclerView;
    PhotoView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // Runs right after setContentView, when the decor view exists. onWindowFocusChanged
        // applies the flags again each time the window regains focus.
        hideSystemUI();

        // Lets AppCompat inflate vector drawable resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Must come before setupToolbar and getEventoDetails, because it assigns the toolbar, the
        // progress bar and the table, and opens the database that both of them use.
        initializeComponents();
        setupToolbar();

        show_tickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tickets screen is started without extras.
                Intent intent = new Intent(getApplicationContext(), TicketDetailsActivity.class);
                startActivity(intent);
            }
        });

        Intent intent = getIntent();
        // A missing "ID" yields 0, which getEventoDetails treats as invalid.
        eventoId = intent.getLongExtra("ID", 0);
        // Only sends the request. The screen fills in later, when the response listener runs.
        getEventoDetails(eventoId);

        textViewPartilhar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });
    }

    private void hideSystemUI() {
        // The LAYOUT_* flags lay the content out as if the bars were already hidden, so the view
        // does not shift when they show or hide. With IMMERSIVE_STICKY, a swipe shows the bars for
        // a moment and they hide again on their own.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Esconde a barra de navegação
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // Esconde a barra de status
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On losing focus the flags are left as they are.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void showPopupMenu(View view) {
        // The popup is anchored to the tapped label.
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_partilhar, popup.getMenu());

        // The new Evento carries only the id and the name held at this moment.
        Evento evento = new Evento();
        evento.setId(eventoId);
        evento.setNome(eventoName);
        popup.setOnMenuItemClickListener(new PartilharEventoMenuItemClickListener(getApplicationContext(), evento));

        popup.show();
    }

    /**
     * Handles the share menu. The same event id is put under ID (read by the older details screen,
     * which carries the Facebook share button), ID_ORDER and ID_EVENTO, and returning true marks
     * the item as consumed. The context is the application's, so the intents start a new task.
     */
    class PartilharEventoMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private Context context;
        private Evento evento;

        public PartilharEventoMenuItemClickListener(Context context, Evento evento) {
            this.context = context;
            this.evento = evento;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            Intent intent;
            Bundle extras = new Bundle();
            extras.putLong("ID", evento.getId());
            extras.putLong("ID_ORDER", evento.getId());
            extras.putLong("ID_EVENTO", evento.getId());
            extras.putString("NOME_EVENTO", evento.getNome());

            switch (menuItem.getItemId()) {
                case R.id.nav_partilhar_facebook:
                    // The fully qualified name picks the DetailsActivity in the parent activities
                    // package, not this class of the same simple name.
                    intent = new Intent(context, pritatia.cv.krioleventclient.activities.DetailsActivity.class);
                    intent.putExtras(extras);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                case R.id.nav_recomendar_amigo:
                    // This name has no qualifier or import, so it resolves to the MainActivity in
                    // this vibra package.
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtras(extras);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                default:
                    // Returning false for any other item leaves it unhandled, so the popup's
                    // default handling applies.
                    return false;
            }
        }
    }

    private void setupToolbar() {
        // Toolbar of the activity
        setSupportActionBar(toolbar);
        // getSupportActionBar returns a bar here because setSupportActionBar has just been given
        // the toolbar found in initializeComponents.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow starts MainActivity instead of finishing this screen, so this screen stays
        // below it on the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });
    }

    private void showPromotionalVideo(final String videoId) {
        // Registering the view as a lifecycle observer lets the player follow this activity's
        // lifecycle.
        getLifecycle().addObserver(youTubePlayerView);
        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                // cueVideo loads the video at second 0 without starting playback, so the user
                // presses play.
                youTubePlayer.cueVideo(videoId, 0);
            }

            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
            }
        });
    }

    private void initializeComponents() {
        dbAdapter = new DbAdapter(this);
        // Left open on purpose, so the response handler can write to it later.
        dbAdapter.open();
        table_datas = findViewById(R.id.table_realization_dates);
        textViewPartilhar = findViewById(R.id.text_view_partilhar);
        // Empties the shared static lists on each creation, so dates and tickets from an earlier
        // instance are not kept.
        realizationDatesList = new ArrayList<>();
        ticketList = new ArrayList<>();
        ticketSolds = new ArrayList<>();

        progressBar = findViewById(R.id.progress_bar_details);
        // Tints the spinner by multiplying its drawable with a fixed colour.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.MULTIPLY);
        show_tickets = findViewById(R.id.button_show_tickets);
        youTubePlayerView = findViewById(R.id.youtube_player_view);

        // Clears every cached table before the request is sent. Afterwards the local database
        // holds only the event being loaded, and it stays empty if the request fails.
        dbAdapter.deleteBilhesReservadosTableRecords();
        dbAdapter.deleteBilhesTableRecords();
        dbAdapter.deleteRealizationDatesReservadosTableRecords();
        dbAdapter.deleteRealizationDatesTableRecords();
        dbAdapter.deleteBilhetesVendidosTableTableRecords();
        dbAdapter.deleteEventoTableTableRecords();

        // Must be assigned before setupToolbar, which passes it to setSupportActionBar.
        toolbar = findViewById(R.id.toolbar_vibra);

        images = new ArrayList<>();
        recyclerView = findViewById(R.id.recycler_view_flyer);
        photoView = findViewById(R.id.flyer_evento);
    }

    /**
     * Loads one event and fills the screen from it. When the request fails, a toast is shown. When
     * it fails with a server error that has a body, the body is also forwarded to ErroService.
     */
    public void getEventoDetails(final long _eventoId) {
        // No event to show: home, and no request.
        if (_eventoId <= 0) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // The id is a long, so it can be appended without escaping.
        final String url = "https://www.eventos.example/api/eventoService/get?id=" + _eventoId;

        // Stays visible until either listener runs, and each listener hides it first.
        progressBar.setVisibility(View.VISIBLE);
        // Volley delivers both listeners on the main thread, so they can touch views directly.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        // onPause closes the database, so it may be closed when the response
                        // arrives.
                        if (!dbAdapter.isOpen())
                            dbAdapter.open();
                        try {
                            // Each section parses the whole response again. A missing key throws
                            // JSONException and skips every later step in this try, but
                            // saveVisualization still runs.
                            final JSONObject evento = new JSONObject(response).getJSONObject("evento");
                            final JSONObject organizer = new JSONObject(response).getJSONObject("organizacao");
                            final JSONArray realDates = new JSONObject(response).getJSONArray("realizationDates");
                            final JSONArray bilhetes = new JSONObject(response).getJSONArray("bilhetes");
                            final JSONArray soldTickets = new JSONObject(response).getJSONArray("ticketSold");
                            final JSONArray concelhos = new JSONObject(response).getJSONArray("concelhos");

                            // Preputar as datas de realizçao do evento
                            displayRealizationDates(realDates, concelhos);

                            // Preputar os bilhetes do evento
                            ArrayList<Double> priceList = new ArrayList<Double>();
                            for (int t = 0; t < bilhetes.length(); t++) {
                                final JSONObject jsonTicket = bilhetes.getJSONObject(t);
                                final Ticket _ticket = new Ticket();
                                _ticket.setId(jsonTicket.getLong("id"));
                                _ticket.setTipo(jsonTicket.getInt("tipo"));
                                String nome = jsonTicket.getString("nome");
                                // Html.fromHtml turns HTML entities and tags into plain text, so
                                // "Rock &amp; Jazz" becomes "Rock & Jazz".
                                String decodedNome = Html.fromHtml(nome).toString();
                                _ticket.setNome(decodedNome);
                                _ticket.setRealizationDateId(jsonTicket.getLong("realizationDateId"));
                                _ticket.setQuantity(jsonTicket.getInt("quantity"));
                                _ticket.setAlertLimite(jsonTicket.getInt("alertLimite"));
                                String description = jsonTicket.getString("description");
                                String decodedDescription = Html.fromHtml(description).toString();
                                // A description that is not longer than TAMANHO_VALOR_NULO
                                // characters is stored as an empty string.
                                _ticket.setDescription(decodedDescription.length() > VibraStaticValues.TAMANHO_VALOR_NULO? decodedDescription : "");
                                _ticket.setPrice(jsonTicket.getDouble("unitPrice"));
                                // Price and unitPrice both get the same "unitPrice" value.
                                _ticket.setUnitPrice(jsonTicket.getDouble("unitPrice"));
                                _ticket.setMaxAllowed(jsonTicket.getInt("maxAllowed"));
                                priceList.add(jsonTicket.getDouble("unitPrice"));
                                ticketList.add(_ticket);

                                // Each ticket is written as soon as it is parsed, so a failure on
                                // a later ticket leaves the earlier ones stored.
                                dbAdapter.addTickets(_ticket.getId(), _ticket.getNome(), _ticket.getRealizationDateId(), _ticket.getQuantity(), _ticket.getAlertLimite(), _ticket.getDescription(), _ticket.getUnitPrice(), _ticket.getMaxAllowed(), _ticket.getTipo());
                            }
                            // Called after the loop, so priceList holds every ticket's price.
                            setEventoDetails(evento, priceList);

                            setEventoOrganizer(organizer);

                            // Preputar os ingressos que ja foram vendidos de um evento
                            for (int t = 0; t < soldTickets.length(); t++) {
                                final JSONObject _jsonTicket = soldTickets.getJSONObject(t);
                                final TicketSoldViewModel _ticketSold = new TicketSoldViewModel();
                                _ticketSold.setIdTicket(_jsonTicket.getLong("idTicket"));
                                _ticketSold.setQuantity(_jsonTicket.getInt("quantity"));
                                ticketSolds.add(_ticketSold);

                                dbAdapter.addTicketsVendido(_ticketSold.getIdTicket(), _ticketSold.getQuantity());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sits outside the try, so the view is recorded whether or not parsing
                        // succeeded.
                        saveVisualization(_eventoId);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                final NetworkResponse response = error.networkResponse;

                // Only a Volley ServerError, meaning the server answered with an error status,
                // that also has a response body is decoded. Timeouts and connection failures show
                // only the toast.
                if (error instanceof ServerError && response != null) {
                    try {
                        // Decodes the body with the charset named in the Content-Type header, and
                        // uses utf-8 when the header gives none.
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        // Now you can use any deserializer to make sense of data
                        JSONObject obj = new JSONObject(res);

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
        );
        // The request is queued on the shared Volley queue and runs in the background.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Fills the name, description, video, price range, toolbar title and flyer from the "evento"
     * object, then stores the event locally. A missing key throws and ends the method, so a
     * missing "urlVideo" leaves the price, the stored event, the title and the flyer unset.
     */
    private void setEventoDetails(JSONObject evento, ArrayList<Double> priceList) {
        final Evento _evento = new Evento();
        try {
            final String nome = evento.getString("nome");
            final String decodedNome = Html.fromHtml(nome).toString();
            // Kept in the static field, which is where showPopupMenu reads the name from.
            eventoName = decodedNome;
            _evento.setNome(decodedNome);
            _evento.setId(evento.getLong("id"));
            _evento.setUserId(evento.getInt("utilizadorId"));
            String image_url = evento.getString("flyer");
            String image_original = evento.getString("originalFlyer");
            _evento.setFlyer(image_url);

            TextView details_nome_evento = findViewById(R.id.details_nome_evento);
            details_nome_evento.setText(eventoName);
            TextView description = findViewById(R.id.evento_description);
            // Shown as received, without the Html.fromHtml step that the name goes through.
            description.setText(evento.getString("description"));
            _evento.setDescription(evento.getString("description"));
            String videoId = VibraStub.idVideoYoutube(evento.getString("urlVideo"));
            // The player view becomes visible only when an id was extracted. Otherwise it keeps
            // the visibility set in the layout.
            if (videoId != null){
                showPromotionalVideo(videoId);
                youTubePlayerView.setVisibility(View.VISIBLE);
            }

            TextView textViewPrice = findViewById(R.id.details_price);
            String price = "";
            // The sum only tests whether there is any nonzero price. With no tickets, or all
            // prices at 0, the total is 0 and the price label is set empty.
            double totalPrice = 0;
            for(double p : priceList) {
                totalPrice += p;
            }

            if (totalPrice == 0) {
                textViewPrice.setText(price);
            } else {
                // An ascending sort puts the cheapest price first and the dearest last. Prices
                // 1500, 500, 1500 sort to 500, 1500, 1500 and give "500$00 — 1,500$00" in an
                // English locale. A single price of 1000 gives just "1,000$00". The pattern drops
                // fractional digits by rounding, and the grouping separator depends on the locale.
                Collections.sort(priceList);
                NumberFormat formatter = new DecimalFormat("#,###");
                double minPrice = priceList.get(0);
                double maxPrice = priceList.get(priceList.size() - 1);
                String min = formatter.format(minPrice) + "$00";
                String max = formatter.format(maxPrice) + "$00";
                if (min.equals(max)) {
                    textViewPrice.setText(min);
                } else {
                    textViewPrice.setText(min + " — " + max);
                }
            }
            // Stored only after the views are filled, so an earlier JSONException means the event
            // is not saved.
            dbAdapter.addEvento(_evento.getId(), _evento.getUserId(), _evento.getNome(), 0, 0, _evento.getFlyer(), _evento.getDescription());

            /* ATUALIZAR O TITULO DA TOOLBAR */
            getSupportActionBar().setTitle(eventoName);

            RequestOptions requestOptions = new RequestOptions();
            requestOptions.centerCrop();
            requestOptions.placeholder(R.drawable.logo_vibra_100);
            requestOptions.error(R.drawable.logo_vibra_100);
            // The flyer view loads the uncropped "originalFlyer" image, while "flyer" is only
            // stored with the event. Glide is given the application context, so the load is not
            // tied to this activity's lifecycle.
            Glide.with(getApplicationContext()).load("https://www.eventos.example/flyers/" + image_original).apply(requestOptions).into(photoView);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the organizer's name, description, phone, email and logo in that order. A missing key
     * stops at that field and leaves the later ones unset.
     */
    private void setEventoOrganizer(JSONObject organizer) {
        try {

            TextView organizerName = findViewById(R.id.organizer_name);
            String encodedOrganizerName = organizer.getString("nome");
            String decodedOrganizerName = Html.fromHtml(encodedOrganizerName).toString();
            organizerName.setText(decodedOrganizerName);

            TextView organizerDetails = findViewById(R.id.organizer_details);
            String encodedOrganizerDescription = organizer.getString("description");
            // A description that is not longer than TAMANHO_VALOR_NULO characters is replaced by
            // five spaces. Unlike the name, the description is not HTML-decoded.
            organizerDetails.setText(encodedOrganizerDescription.length() >  VibraStaticValues.TAMANHO_VALOR_NULO?encodedOrganizerDescription : "     ");

            TextView organizerPhone = findViewById(R.id.organizer_telefone);
            organizerPhone.setText(organizer.getString("telefone"));

            TextView organizerEmail = findViewById(R.id.organizer_email);
            organizerEmail.setText(organizer.getString("email"));

            final ImageView organizerLogo = findViewById(R.id.organizer_logo);
            String logo = organizer.getString("logo");
            RequestOptions requestOptionsOrganizer = new RequestOptions();
            requestOptionsOrganizer.centerCrop();
            requestOptionsOrganizer.placeholder(R.drawable.fundo_vibra);
            requestOptionsOrganizer.error(R.drawable.fundo_vibra);
            // The logo comes from the same flyers path as the event image, with the fundo_vibra
            // drawable while loading and on error.
            Glide.with(getApplicationContext()).load("https://www.eventos.example/flyers/" + logo).apply(requestOptionsOrganizer).into(organizerLogo);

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
     * For each date object, builds a RealizationDate, stores it in realizationDatesList and in the
     * local table, and appends three rows: the date with a calendar icon, the hours under an empty
     * cell, and the place with a marker icon. A JSON or parse error ends the loop, so dates
     * already added stay on screen and later ones are dropped.
     */
    private void displayRealizationDates(JSONArray realDates, JSONArray concelhos) {
        final Context context = getApplicationContext();
        for (int i = 0; i < realDates.length(); i++) {
            try {
                // A divider goes before every date but the first, so each date is set apart.
                if(i > 0) {
                    final View view = new View(context);
                    view.setBackgroundResource(R.color.colorView);
                    // The empty view has no content height of its own, so this minimum of 4 pixels
                    // makes the divider's thickness.
                    view.setMinimumHeight(4);
                    view.setPadding(20, 30, 20, 30);
                    TableLayout.LayoutParams paramView = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    paramView.setMargins(20, 10, 20, 10);
                    view.setLayoutParams(paramView);

                    table_datas.addView(view);
                }
                final JSONObject jsondata = realDates.getJSONObject(i);
                final RealizationDate _date = new RealizationDate();
                _date.setId(jsondata.getLong("id"));
                _date.setConcelhoId(jsondata.getInt("concelhuId"));

                // Searches every concelho for the date's concelho id. If several match, the last
                // one's decoded name is kept.
                for (int c = 0; c < concelhos.length(); c++) {
                    final JSONObject jsonConcelho = concelhos.getJSONObject(c);
                    if (_date.getConcelhoId() == jsonConcelho.getInt("id")) {
                        _date.setNomeConcelho(Html.fromHtml(jsonConcelho.getString("nome")).toString());
                    }
                }

                final SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
                final Date date = formattedDate.parse(jsondata.getString("startDay"));
                final Date dateFim = formattedDate.parse(jsondata.getString("dataFim"));
                // The month abbreviation follows the device's default locale.
                final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
                _date.setStartDate(formatter.format(date));
                _date.setDataFim(formatter.format(dateFim));

                final int periodicidade = jsondata.getInt("periodicidade");
                final int modo = jsondata.getInt("modo");
                _date.setPeriodicidade(periodicidade);
                _date.setModo(modo);

                // Stays null for a modo other than the three known values, and the place row then
                // shows no text.
                String lugar = null;
                if (modo == VibraStaticValues.PRESENCIAL) {
                    final String encodedLugar = jsondata.getString("lugar");
                    // Only in-person dates read "lugar", with the concelho name added in
                    // parentheses.
                    lugar = Html.fromHtml(encodedLugar).toString() + " (" + _date.getNomeConcelho() +")";
                } else if (modo == VibraStaticValues.ONLINE) {
                    lugar = "Online";
                } else if (modo == VibraStaticValues.PRESENCIAL_AND_ONLINE) {
                    lugar = "Presencial e Online";
                }
                _date.setLugar(lugar);

                _date.setStartHour(jsondata.getString("startHour"));
                _date.setEndHour(jsondata.getString("endHour"));
                _date.setEventoId(jsondata.getLong("eventuId"));
                _date.setStatus(jsondata.getInt("status"));
                _date.setIsFree(jsondata.getBoolean("isFree"));

                realizationDatesList.add(_date);
                // Turns the boolean into the GRATIS or PAGO value that the database call takes.
                final int is_free = _date.getIsFree() ? VibraStaticValues.GRATIS : VibraStaticValues.PAGO;
                dbAdapter.addRealizationDates(_date.getId(), _date.getConcelhoId(), _date.getStartDate(), _date.getDataFim(), periodicidade, modo, _date.getLugar(), _date.getStartHour(), _date.getEndHour(), _date.getEventoId(), _date.getStatus(), is_free);

                final TableRow tableRowData = new TableRow(context);
                final TableRow tableRowHora = new TableRow(context);
                final TableRow tableRowLugar = new TableRow(context);
                final TextView textViewData = new TextView(context);
                // A width of 0 with weights 0.9 and 0.1 splits each row 90 to 10 between the text
                // and the icon column.
                final TableRow.LayoutParams paramsData = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f);
                paramsData.setMargins(0, 5, 0, 5);
                String data_realizacao = "";
                // A date that happens once shows only its start. Any other periodicidade shows
                // "start — end".
                if (periodicidade == VibraStaticValues.UMA_VEZ) {
                    data_realizacao = formatter.format(date);
                } else {
                    data_realizacao = formatter.format(date) + " — " + formatter.format(dateFim);
                }
                textViewData.setText(data_realizacao);
                textViewData.setAllCaps(true);
                textViewData.setTextColor(Color.BLACK);
                textViewData.setLayoutParams(paramsData);
                textViewData.setTextSize(15);

                final TableRow.LayoutParams paramsIcon = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f);
                paramsIcon.setMargins(0, 5, 0, 10);
                final ImageView imageViewData = new ImageView(context);
                imageViewData.setImageResource(R.drawable.calendar16);
                imageViewData.setLayoutParams(paramsIcon);
                imageViewData.setPadding(0, 5, 0, 5);
                tableRowData.addView(imageViewData);
                tableRowData.addView(textViewData);

                // This empty cell takes the icon column's width, so the hours line up under the
                // date text.
                final TextView textViewEmpty = new TextView(context);
                textViewEmpty.setText("");
                textViewEmpty.setLayoutParams(paramsIcon);
                textViewEmpty.setPadding(0, 3, 0, 10);

                final TextView textViewHora = new TextView(context);
                final TableRow.LayoutParams paramsHora = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f);
                paramsHora.setMargins(0, 3, 0, 10);
                // Built from the raw "startHour" and "endHour" strings with "H" appended to each.
                textViewHora.setText(jsondata.getString("startHour") + "H — " + jsondata.getString("endHour") + "H");
                textViewHora.setTextColor(ContextCompat.getColor(context, R.color.colorRedGray));
                textViewHora.setLayoutParams(paramsHora);
                tableRowHora.addView(textViewEmpty);
                tableRowHora.addView(textViewHora);

                TextView textViewLugar = new TextView(context);
                textViewLugar.setText(lugar);
                textViewLugar.setTextColor(Color.BLACK);
                // The same params object as the date text, so both texts get the same width and
                // margins.
                textViewLugar.setLayoutParams(paramsData);

                ImageView imageViewLugar = new ImageView(context);
                imageViewLugar.setImageResource(R.drawable.placemarker16);
                imageViewLugar.setLayoutParams(paramsIcon);
                imageViewLugar.setPadding(0, 5, 0, 0);

                tableRowLugar.addView(imageViewLugar);
                tableRowLugar.addView(textViewLugar);

                // Rows are added in the order date, hours, place, after the divider added at the
                // top of this iteration.
                table_datas.addView(tableRowData);
                table_datas.addView(tableRowHora);
                table_datas.addView(tableRowLugar);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            } catch (ParseException ex) {
                ex.printStackTrace();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dbAdapter.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbAdapter.close();
    }

    @Override
    public void onPause() {
        // Every pause closes the database. The only places that open it are initializeComponents
        // and the response handler.
        super.onPause();
        dbAdapter.close();
    }

    /**
     * Posts one visualization record for the event. The reply and any error are both ignored.
     */
    private void saveVisualization(long _eventoId) {
        final String url_visualization_post = "https://www.eventos.example/api/visualizationService/post";
        Log.i(TAG, url_visualization_post);
        JSONObject object = new JSONObject();
        try {
            //input your API parameters
            object.put("Id", 0);
            // The device name reported by ErroService is sent in the Browser field.
            object.put("Browser", ErroService.getInstance(getApplicationContext()).getDeviceName());
            object.put("IP", "Vibra");
            object.put("EventoId", _eventoId);
            object.put("UserId", 0);
            object.put("Device", 2);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Volley's DEFAULT_TIMEOUT_MS is 2500, so the retry policy set below waits 12500 ms and
        // never retries.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url_visualization_post, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }
        );
        // Volley's arguments are initial timeout in ms, retry count and backoff multiplier. A
        // timed-out visit is not sent again, so it is not counted twice.
        request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Add the request to the RequestQueue.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
