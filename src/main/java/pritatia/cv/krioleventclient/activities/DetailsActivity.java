/*
 * Shows one event's details loaded from a web service and mirrors that data into local tables. On
 * creation it clears the local tables, reads the event id from the launching intent's "ID" extra
 * and sends a GET request. The response fills the date table, ticket list, price range, organizer
 * block, flyer gallery, YouTube player and Facebook share content, and saves tickets, dates, sold
 * counts and the event through DbAdapter. After any successful HTTP response a view record is
 * posted. DbAdapter is opened on creation and closed on pause, back and destroy, so the response
 * handler reopens it if needed.
 */
package pritatia.cv.krioleventclient.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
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
import pritatia.cv.krioleventclient.activities.vibra.MainActivity;
import pritatia.cv.krioleventclient.activities.vibra.TicketDetailsActivity;
import pritatia.cv.krioleventclient.adapters.GalleryAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.ImageModel;
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.models.TicketSoldViewModel;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.SlideshowDialogFragment;
import pritatia.cv.krioleventclient.utilities.VibraStaticValues;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Call order matters here: setContentView must come before initializeComponents, because
 * findViewById needs the layout. initializeComponents must come before setupToolbar and before the
 * listeners are attached, because it assigns every view field those steps use.
 */
public class DetailsActivity extends AppCompatActivity {

    private static final String TAG = "Details";
    private GalleryAdapter galleryAdapter;
    /**
     * Public static, so it outlives this instance and is visible to other classes.
     * initializeComponents replaces it with a new empty list on each creation, and
     * displayRealizationDates appends dates in the order the server sends them.
     */
    public static ArrayList<RealizationDate> realizationDatesList;
    /**
     * Public static like realizationDatesList and reset the same way; the response loop appends
     * one Ticket per entry of the "bilhetes" array.
     */
    public static ArrayList<Ticket> ticketList;
    /**
     * Receives one id/quantity pair per entry of the response's "ticketSold" array, in parallel
     * with the rows written to DbAdapter.
     */
    private ArrayList<TicketSoldViewModel> ticketSolds;
    /**
     * Set from the intent's "ID" extra. A missing key gives 0, which getEventoDetails treats as
     * invalid.
     */
    public static long eventoId = 0;
    /**
     * Stays null until setEventoDetails decodes the name, so a share menu opened before the
     * response arrives passes a null name.
     */
    public static String eventoName = null;
    /**
     * The container that displayRealizationDates fills with dividers and three rows per date.
     */
    private TableLayout table_datas;
    /**
     * Opened in initializeComponents and closed in onPause, onBackPressed and onDestroy; the
     * response handler reopens it when isOpen reports false.
     */
    private DbAdapter dbAdapter;
    private Button show_tickets = null;
    private ProgressBar progressBar = null;
    private ShareButton shareButton = null;
    private YouTubePlayerView youTubePlayerView = null;
    private Toolbar toolbar = null;
    private TextView textViewPartilhar = null;

    /**
     * The gallery's data list. It is passed to GalleryAdapter at creation and put in the slideshow
     * bundle on tap. setImageZoom appends the flyer to it, and notifyDataSetChanged is called only
     * after the response has been parsed.
     */
    private ArrayList<ImageModel> images;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Must run before setupToolbar and before the listeners below, because the toolbar, button
        // and text view fields are still null until it runs.
        initializeComponents();
        setupToolbar();

        // No extras are attached to this intent. What this activity leaves behind for other
        // screens is the public static fields and the rows written to DbAdapter.
        show_tickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetailsActivity.this.getApplicationContext(), TicketDetailsActivity.class);
                startActivity(intent);
            }
        });

        //Adapter de Galeria de Fotos
        RecyclerView.LayoutManager mLayoutManager;
        // A span count of 1 gives a single column, so the grid lays out flyers one below another.
        mLayoutManager = new GridLayoutManager(getApplicationContext(), 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(galleryAdapter);

        // A tap opens the slideshow dialog at the tapped position. A long press is caught but does
        // nothing.
        recyclerView.addOnItemTouchListener(new GalleryAdapter.RecyclerTouchListener(getApplicationContext(),
                recyclerView, new GalleryAdapter.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                Bundle bundle = new Bundle();
                // The whole list is passed together with the position, so the slideshow can start
                // at the tapped image and still page through the others.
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

        // If the "ID" key is missing, getLong returns the default 0, and getEventoDetails then
        // sends the user back to MainActivity.
        Intent intent = getIntent();
        eventoId = intent.getExtras().getLong("ID", 0);

        // The request is asynchronous: onCreate returns right away, and the views are filled in
        // later from the Volley response callback.
        getEventoDetails(eventoId);

        //Menu para Partilhar
        textViewPartilhar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
    }

    //Menu de Partilhar
    private void showPopupMenu(View v) {
        // The Evento is built from the static id and name as they are at tap time, not when the
        // menu was set up.
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_partilhar, popup.getMenu());
        Evento evento = new Evento();
        evento.setId(eventoId);
        evento.setNome(eventoName);
        // The listener gets the application context, not the activity, which is why each launch
        // inside it adds FLAG_ACTIVITY_NEW_TASK.
        popup.setOnMenuItemClickListener(new PartilharEventoMenuItemClickListener(getApplicationContext(), evento));
        popup.show();
    }

     /**
      * Maps the two share menu items to activity launches. Each launch carries the event id under
      * three keys ("ID", "ID_ORDER", "ID_EVENTO") and the name under "NOME_EVENTO".
      */
     class PartilharEventoMenuItemClickListener implements PopupMenu.OnMenuItemClickListener{
        private Context context;
        private Evento evento;

        public PartilharEventoMenuItemClickListener(Context context, Evento evento) {
            this.context = context;
            this.evento = evento;
        }

        /**
         * Returns true only for the two handled item ids. Any other id returns false, so PopupMenu
         * treats that click as not consumed.
         */
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            Intent intent;
            Bundle extras = new Bundle();
            extras.putLong("ID", evento.getId());
            extras.putLong("ID_ORDER", evento.getId());
            extras.putLong("ID_EVENTO", evento.getId());
            extras.putString("NOME_EVENTO", evento.getNome());

            switch (menuItem.getItemId()) {
                // Starts a fresh DetailsActivity with the same "ID" extra, so that instance goes
                // through onCreate again: it clears the tables and refetches this event.
                case R.id.nav_partilhar_facebook:
                    intent = new Intent(context, DetailsActivity.class);
                    intent.putExtras(extras);
                    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                    // non-activity context such as the application context held here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;

                // Opens MainActivity with the same extras bundle.
                case R.id.nav_recomendar_amigo:
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtras(extras);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
            }
            return false;
        }
    }

    /**
     * getSupportActionBar returns the toolbar only after setSupportActionBar, so the order of
     * these two calls must stay as it is.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The up arrow starts MainActivity rather than finishing this activity, so this screen
        // stays on the back stack underneath it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Registering the view as a lifecycle observer lets the player library pause and release with
     * this activity. cueVideo loads the video at 0 seconds without starting playback, once the
     * player reports ready.
     */
    private void showPromotionalVideo(final String videoId) {

        getLifecycle().addObserver(youTubePlayerView);

        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                youTubePlayer.cueVideo(videoId, 0);
            }

            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
            }
        });
    }

    /**
     * Both url and flyer go through Uri.parse. The button is made visible only after the content
     * has been attached to it.
     */
    private void setFacebookShareButton(String title, String description,
                                String url, String flyer) {

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setContentUrl(Uri.parse(url))
                .setImageUrl(Uri.parse(flyer))
                .build();

        shareButton.setShareContent(content);
        shareButton.setVisibility(View.VISIBLE);
    }

    private void initializeComponents() {
        // The database is opened here before the six delete calls below, because they need an open
        // connection.
        dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        table_datas = findViewById(R.id.table_realization_dates);
        textViewPartilhar = findViewById(R.id.text_view_partilhar);
        realizationDatesList = new ArrayList<>();
        ticketList = new ArrayList<>();
        ticketSolds = new ArrayList<>();
        progressBar = findViewById(R.id.progress_bar_details);
        // Tints the indeterminate spinner by multiplying its drawable with the given ARGB color.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.MULTIPLY);
        show_tickets = findViewById(R.id.button_show_tickets);
        shareButton = findViewById(R.id.fb_share_button);
        youTubePlayerView = findViewById(R.id.youtube_player_view);

        //Limpar Tabelas
        dbAdapter.deleteBilhesReservadosTableRecords();
        // Clearing on every creation leaves the local tables holding only the event being opened.
        // The response handler then refills them from the server data.
        dbAdapter.deleteBilhesTableRecords();
        dbAdapter.deleteRealizationDatesReservadosTableRecords();
        dbAdapter.deleteRealizationDatesTableRecords();
        dbAdapter.deleteBilhetesVendidosTableTableRecords();
        dbAdapter.deleteEventoTableTableRecords();

        toolbar = findViewById(R.id.toolbar_vibra);

        // Created before GalleryAdapter so the adapter receives this list instance.
        images = new ArrayList<>();
        recyclerView = findViewById(R.id.recycler_view_flyer);
        galleryAdapter = new GalleryAdapter(getApplicationContext(), images);
    }

    /**
     * Rejects ids of zero or below by starting MainActivity and finishing, without any request.
     * For example, an id of 0 from a missing extra never reaches the network. Otherwise it shows
     * the spinner and queues a GET, and the listeners below hide the spinner on either outcome.
     */
    public void getEventoDetails(final long _eventoId){

        if (_eventoId <= 0){
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        String url = "https://www.events.example/api/eventoService/get?id=" + _eventoId;
        Log.i(TAG, url);
        // The spinner stays visible until one of the two listeners hides it.
        progressBar.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(StringRequest.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // display response
                        Log.i(TAG, response);
                        progressBar.setVisibility(View.GONE);
                        // onPause closes the database, so it may be closed when the response
                        // arrives.
                        if (!dbAdapter.isOpen())
                            dbAdapter.open();

                        // All six keys are read first, so if any one is missing or has the wrong
                        // type, the JSONException skips every display and save step below. A
                        // failure later, say in the sold-ticket loop, keeps the tickets and dates
                        // already drawn and saved.
                        try {

                            // The response string is parsed once per key. Each key must be present
                            // as an object or an array as requested.
                            JSONObject evento = new JSONObject(response).getJSONObject("evento");
                            JSONObject organizer = new JSONObject(response).getJSONObject("organizacao");
                            JSONArray realDates = new JSONObject(response).getJSONArray("realizationDates");
                            JSONArray bilhetes = new JSONObject(response).getJSONArray("bilhetes");
                            JSONArray soldTickets = new JSONObject(response).getJSONArray("ticketSold");
                            JSONArray concelhos = new JSONObject(response).getJSONArray("concelhos");

                            //Lista de Datas de Realização
                            displayRealizationDates(realDates, concelhos);

                            //Detalhes do Evento e Bilhetes
                            ArrayList<Double> priceList = new ArrayList<Double>();
                            // Each ticket goes to the static ticketList, to priceList for the
                            // price range, and to the local table.
                            for (int t = 0; t < bilhetes.length(); t++) {

                                JSONObject jsonTicket = bilhetes.getJSONObject(t);
                                Ticket _ticket = new Ticket();

                                _ticket.setId(jsonTicket.getLong("id"));
                                _ticket.setTipo(jsonTicket.getInt("tipo"));

                                String nome = jsonTicket.getString("nome");
                                // Html.fromHtml turns the server's HTML-encoded text into plain
                                // text. For example, "Rock &amp; Jazz" becomes "Rock & Jazz".
                                String decodedNome = Html.fromHtml(nome).toString();
                                _ticket.setNome(decodedNome);

                                _ticket.setRealizationDateId(jsonTicket.getLong("realizationDateId"));
                                _ticket.setQuantity(jsonTicket.getInt("quantity"));
                                _ticket.setAlertLimite(jsonTicket.getInt("alertLimite"));

                                String description = jsonTicket.getString("description");
                                String decodedDescription = Html.fromHtml(description).toString();
                                // The decoded description is kept only when its length is above
                                // VibraStaticValues.TAMANHO_VALOR_NULO; otherwise an empty string
                                // is stored.
                                _ticket.setDescription(decodedDescription.length() > VibraStaticValues.TAMANHO_VALOR_NULO ? decodedDescription : "");

                                // Both price and unitPrice are set from the same "unitPrice"
                                // field.
                                _ticket.setPrice(jsonTicket.getDouble("unitPrice"));
                                _ticket.setUnitPrice(jsonTicket.getDouble("unitPrice"));
                                _ticket.setMaxAllowed(jsonTicket.getInt("maxAllowed"));

                                priceList.add(jsonTicket.getDouble("unitPrice"));

                                ticketList.add(_ticket);

                                dbAdapter.addTickets(_ticket.getId(), _ticket.getNome(),
                                        _ticket.getRealizationDateId(), _ticket.getQuantity(),
                                        _ticket.getAlertLimite(), _ticket.getDescription(),
                                        _ticket.getUnitPrice(), _ticket.getMaxAllowed(), _ticket.getTipo());
                            }

                            //Detalhes do Evento
                            setEventoDetails(evento, priceList);

                            //Detalhes do Organizador
                            setEventoOrganizer(organizer);

                            //Tickets Vendidos
                            for (int t = 0; t < soldTickets.length(); t++) {

                                // Each sold entry carries a ticket id and a quantity. Both go to
                                // ticketSolds and to the local sold-tickets table.
                                JSONObject _jsonTicket = soldTickets.getJSONObject(t);
                                TicketSoldViewModel _ticketSold = new TicketSoldViewModel();
                                _ticketSold.setIdTicket(_jsonTicket.getLong("idTicket"));
                                _ticketSold.setQuantity(_jsonTicket.getInt("quantity"));

                                ticketSolds.add(_ticketSold);

                                dbAdapter.addTicketsVendido(_ticketSold.getIdTicket(), _ticketSold.getQuantity());
                            }

                        } catch (JSONException e) {
                            // Parse errors are only printed. The screen keeps whatever was drawn
                            // before the failure, and the code after the catch still runs.
                            e.printStackTrace();
                        }

                        // This runs outside the try, so the gallery refreshes and the view is
                        // posted even when parsing failed. If setEventoDetails failed before
                        // setImageZoom, the list is still empty and nothing new shows.
                        galleryAdapter.notifyDataSetChanged();

                        //Visualizações
                        saveVisualization(_eventoId);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Every failure hides the spinner and shows the toast. Only a ServerError
                        // that has a response body is passed on to ErroService.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!",
                                Toast.LENGTH_LONG).show();

                        NetworkResponse response = error.networkResponse;
                        // ERROR
                        if (error instanceof ServerError && response != null) {
                            try {
                                // The body is decoded with the charset from the response headers,
                                // falling back to utf-8, and must parse as a JSON object. Its text
                                // is then sent to ErroService. A decoding or parsing failure is
                                // only printed.
                                String res = new String(response.data,
                                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                // Now you can use any deserializer to make sense of data
                                JSONObject obj = new JSONObject(res);

                                //Error Service
                                ErroService.getInstance(getApplicationContext())
                                        .sendError(String.valueOf(obj), 0);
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

        // add it to the RequestQueue
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Decodes the name and stores it in the static eventoName, then fills the title, description,
     * video, share button and price text. It saves the event locally, sets the action bar title
     * and appends the flyer to the gallery. A JSONException at any step leaves the later steps
     * undone.
     */
    private void setEventoDetails(JSONObject evento, ArrayList<Double> priceList) {

        Evento _evento = new Evento();
        try {

            String nome = evento.getString("nome");

            String decodedNome = Html.fromHtml(nome).toString();
            // Kept static so the share menu and the action bar title can use the decoded name.
            eventoName = decodedNome;

            _evento.setNome(decodedNome);
            _evento.setId(evento.getLong("id"));
            _evento.setUserId(evento.getInt("utilizadorId"));
            String image_url = evento.getString("flyer");
            _evento.setFlyer(image_url);

            TextView details_nome_evento = findViewById(R.id.details_nome_evento);
            details_nome_evento.setText(eventoName);

            TextView description = findViewById(R.id.evento_description);
            // VibraStub.idVideoYoutube turns the "urlVideo" field into a video id. A null result
            // skips both the player setup and the visibility change.
            String videoId = VibraStub.idVideoYoutube(evento.getString("urlVideo"));
            if (videoId != null){
                showPromotionalVideo(videoId);
                youTubePlayerView.setVisibility(View.VISIBLE);
            }

            description.setText(evento.getString("description"));
            _evento.setDescription(evento.getString("description"));

            // The share link points to a details page keyed by "hashedId", and the share image
            // uses the flyer path.
            setFacebookShareButton(_evento.getNome(), _evento.getDescription(),
                    "https://www.events.example/home/details/" + evento.getString("hashedId"),
                    "https://www.events.example/flyers/" + image_url);

            TextView textViewPrice = findViewById(R.id.details_price);
            String price = "";

            // A total of zero leaves the price text empty. For example, prices [0, 0] sum to 0 and
            // show "".
            double totalPrice = 0;
            for (double p : priceList) {
                totalPrice += p;
            }

            if (totalPrice == 0){
                textViewPrice.setText(price);
            }
            else {
                //Define o preço min e max
                Collections.sort(priceList);
                // "#,###" prints no decimal digits and groups thousands with the default locale's
                // separator, and "$00" is added as a fixed suffix. Sorted prices [500, 1500] give
                // "500$00 — 1,500$00" in an English locale.
                NumberFormat formatter = new DecimalFormat("#,###");
                double minPrice = priceList.get(0);
                double maxPrice = priceList.get(priceList.size() - 1);

                String min = formatter.format(minPrice) + "$00";
                String max = formatter.format(maxPrice) + "$00";

                // When the smallest and largest formatted prices match, only one is shown; for
                // example [1000, 1000] shows "1,000$00".
                if (min.equals(max)) {
                    textViewPrice.setText(min);
                } else {
                    textViewPrice.setText(min + " — " + max);
                }
            }

            //Salvar evento atual
            dbAdapter.addEvento(_evento.getId(), _evento.getUserId(), _evento.getNome(),
                    0, 0, _evento.getFlyer(), _evento.getDescription());

            // The action bar exists only because setupToolbar ran in onCreate. setImageZoom runs
            // after this and only appends to images; the gallery is refreshed by the caller.
            getSupportActionBar().setTitle(eventoName);

            //Flyer Imagens
            setImageZoom(image_url, evento.getString("originalFlyer"), eventoName);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The organizer name is HTML-decoded, but the description is shown as received. When its
     * length is not above TAMANHO_VALOR_NULO, a run of spaces is shown instead. Phone and email
     * are set directly.
     */
    private void setEventoOrganizer(JSONObject organizer) {

        try {

            TextView organizerName = findViewById(R.id.organizer_name);
            String encodedOrganizerName = organizer.getString("nome");
            String decodedOrganizerName = Html.fromHtml(encodedOrganizerName).toString();
            organizerName.setText(decodedOrganizerName);

            TextView organizerDetails = findViewById(R.id.organizer_details);
            String encodedOrganizerDescription = organizer.getString("description");
            organizerDetails.setText((encodedOrganizerDescription.length() > VibraStaticValues.TAMANHO_VALOR_NULO) ?
                    encodedOrganizerDescription : "     ");

            TextView organizerPhone = findViewById(R.id.organizer_telefone);
            organizerPhone.setText(organizer.getString("telefone"));

            TextView organizerEmail = findViewById(R.id.organizer_email);
            organizerEmail.setText(organizer.getString("email"));

            ImageView organizerLogo = findViewById(R.id.organizer_logo);
            String logo = organizer.getString("logo");

            // The same drawable serves as placeholder while loading and as fallback if the logo
            // fails to load.
            RequestOptions requestOptionsOrganizer = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.fundo_vibra)
                    .error(R.drawable.fundo_vibra);

            // With the application context, Glide ties this load to the application's lifecycle
            // rather than to this activity's.
            Glide.with(getApplicationContext())
                    .load("https://www.events.example/flyers/" + logo)
                    .apply(requestOptionsOrganizer)
                    .into(organizerLogo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setImageZoom(String croppedFlyer, String originalFlyer, String nomeEvento) {

        // Small and medium both use the cropped flyer, and large uses the original flyer. The
        // single model is appended to the shared images list.
        ImageModel image = new ImageModel();
        image.setSmall("https://www.events.example/flyers/" + croppedFlyer);
        image.setMedium("https://www.events.example/flyers/" + croppedFlyer);
        image.setLarge("https://www.events.example/flyers/" + originalFlyer);
        image.setModo(100);
        image.setName(nomeEvento);
        images.add(image);
    }

    /**
     * For each date it adds a divider before every date but the first, then parses the date and
     * finds its concelho name. It builds the place text, saves the date locally, and appends three
     * table rows: date, hours and place. A JSON or parse error stops the loop, and rows already
     * added stay on screen.
     */
    private void displayRealizationDates(JSONArray realDates, JSONArray concelhos){

        Context context = getApplicationContext();
        int lengthConcelho = concelhos.length();
        int lengthDate = realDates.length();
        SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");

        try {
            for (int i = 0; i < lengthDate; i++) {

                // A divider goes before every date but the first, so each date is set apart.
                if (i > 0) {
                    //Linha de divisão
                    View view = new View(context);
                    view.setBackgroundResource(R.color.colorView);
                    view.setMinimumHeight(4);
                    view.setPadding(20, 30, 20, 30);
                    TableLayout.LayoutParams paramView = new TableLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramView.setMargins(20, 10, 20, 10);
                    view.setLayoutParams(paramView);
                    table_datas.addView(view);
                }

                JSONObject jsondata = realDates.getJSONObject(i);
                RealizationDate _date = new RealizationDate();
                _date.setId(jsondata.getLong("id"));
                _date.setConcelhoId(jsondata.getInt("concelhuId"));

                //Concelho Name
                for (int c = 0; c < lengthConcelho; c++) {
                    // A linear scan over all concelhos. Each match overwrites the name, so if two
                    // entries share an id, the last one wins.
                    JSONObject jsonConcelho = concelhos.getJSONObject(c);
                    if (_date.getConcelhoId() == jsonConcelho.getInt("id")){
                        String concelhoName = Html.fromHtml(jsonConcelho.getString("nome")).toString();
                        _date.setNomeConcelho(concelhoName);
                    }
                }

                // A startDay or dataFim that does not fit the input pattern throws ParseException,
                // which ends the loop for this and every later date.
                Date date = formattedDate.parse(jsondata.getString("startDay"));
                Date dateFim = formattedDate.parse(jsondata.getString("dataFim"));
                // Output is day, short month name in the default locale, and four-digit year. The
                // same formatter is used for the saved dates and the displayed text.
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

                //Format da data
                _date.setStartDate(formatter.format(date));
                _date.setDataFim(formatter.format(dateFim));
                int periodicidade = jsondata.getInt("periodicidade");
                int modo = jsondata.getInt("modo");
                _date.setPeriodicidade(periodicidade);
                _date.setModo(modo);

                //Local
                String _lugar = null;
                // Only the PRESENCIAL mode shows the decoded place followed by the concelho in
                // parentheses, such as "Teatro (Centro)". Any modo matching none of the three
                // constants leaves _lugar null, so the place text shows nothing.
                if (modo == VibraStaticValues.PRESENCIAL){
                    String encodedLugar = jsondata.getString("lugar");
                    _lugar = Html.fromHtml(encodedLugar).toString() + " (" + _date.getNomeConcelho() + ")";
                }
                else if (modo == VibraStaticValues.ONLINE){
                    _lugar = "Online";
                }
                else if (modo == VibraStaticValues.PRESENCIAL_AND_ONLINE){
                    _lugar = "Presencial e Online";
                }
                _date.setLugar(_lugar);

                _date.setStartHour(jsondata.getString("startHour"));
                _date.setEndHour(jsondata.getString("endHour"));
                _date.setEventoId(jsondata.getLong("eventuId"));
                _date.setStatus(jsondata.getInt("status"));
                _date.setIsFree(jsondata.getBoolean("isFree"));

                //Save Realization Dates into public ArrayList
                realizationDatesList.add(_date);

                //Save Realization Dates into db
                int is_free = _date.getIsFree() == true ? VibraStaticValues.GRATIS : VibraStaticValues.PAGO;

                dbAdapter.addRealizationDates(_date.getId(), _date.getConcelhoId(),
                        _date.getStartDate(), _date.getDataFim(), periodicidade, modo, _date.getLugar(),
                        _date.getStartHour(), _date.getEndHour(), _date.getEventoId(),
                        _date.getStatus(), is_free);

                TableRow tableRowData = new TableRow(context);
                TableRow tableRowHora = new TableRow(context);
                TableRow tableRowLugar = new TableRow(context);
                TextView textViewData = new TextView(context);

                // A width of 0 with a weight lets the weights split the row: the text takes 0.90
                // and the icon column takes 0.10.
                TableRow.LayoutParams paramsData = new TableRow.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0.90f);
                paramsData.setMargins(0, 5, 0, 5);

                String data = "";
                // A date with periodicidade UMA_VEZ shows only its start day. Any other value
                // shows "start — end".
                if (periodicidade == VibraStaticValues.UMA_VEZ){
                    data = formatter.format(date);
                }
                else {
                    data = formatter.format(date) + " — " + formatter.format(dateFim);
                }
                textViewData.setText(data);
                textViewData.setAllCaps(true);
                textViewData.setTextColor(Color.BLACK);
                textViewData.setLayoutParams(paramsData);
                textViewData.setTextSize(15);

                //Event Data
                TableRow.LayoutParams paramsIcon = new TableRow.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0.10f);
                paramsIcon.setMargins(0, 5, 0, 10);

                ImageView imageViewData = new ImageView(context);
                imageViewData.setImageResource(R.drawable.calendar16);
                imageViewData.setLayoutParams(paramsIcon);
                imageViewData.setPadding(0, 5, 0, 5);
                tableRowData.addView(imageViewData);

                tableRowData.addView(textViewData);

                //Event Hour Empty
                TextView textViewEmpty = new TextView(context);

                // An empty cell in the icon column, so the hours line up under the date text
                // instead of under the calendar icon.
                textViewEmpty.setText("");
                textViewEmpty.setLayoutParams(paramsIcon);
                textViewEmpty.setPadding(0, 3, 0, 10);

                //Event Hour
                TextView textViewHora = new TextView(context);

                TableRow.LayoutParams paramsHora = new TableRow.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0.90f);
                paramsHora.setMargins(0, 3, 0, 10);

                //Format de Hora
                String hours = jsondata.getString("startHour") + "H" + " — " +
                        jsondata.getString("endHour") + "H";
                // The raw hour strings get an "H" suffix each; for example startHour "20" and
                // endHour "23" show "20H — 23H".
                textViewHora.setText(hours);
                textViewHora.setTextColor(ContextCompat.getColor(context, R.color.colorRedGray));
                textViewHora.setLayoutParams(paramsHora);

                tableRowHora.addView(textViewEmpty);
                tableRowHora.addView(textViewHora);

                //Event Place
                TextView textViewLugar = new TextView(context);

                textViewLugar.setText(_lugar);
                textViewLugar.setTextColor(Color.BLACK);
                // The same params object as the date text, so the place text also takes the 0.90
                // weight.
                textViewLugar.setLayoutParams(paramsData);

                ImageView imageViewLugar = new ImageView(context);
                imageViewLugar.setImageResource(R.drawable.placemarker16);
                imageViewLugar.setLayoutParams(paramsIcon);
                imageViewLugar.setPadding(0, 5, 0, 0);
                tableRowLugar.addView(imageViewLugar);

                tableRowLugar.addView(textViewLugar);

                //Add a linha a Tabela
                table_datas.addView(tableRowData);
                table_datas.addView(tableRowHora);
                table_datas.addView(tableRowLugar);
            }
        }

        catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closed after super.onBackPressed. onPause and onDestroy also close it during the same
        // teardown.
        dbAdapter.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbAdapter.close();
    }

    /**
     * No onResume in this class reopens the database, so after any pause it stays closed until the
     * response handler's isOpen check reopens it.
     */
    @Override
    public void onPause(){
        super.onPause();
        dbAdapter.close();
    }

    //Save Visualizations
    private void saveVisualization(long _eventoId){

        String url = "https://www.events.example/api/visualizationService/post";
        Log.i(TAG, url);

        JSONObject object = new JSONObject();

        try{
            object.put("Id", 0);
            object.put("Browser", ErroService.getInstance(getApplicationContext()).getDeviceName());
            object.put("IP", "Vibra");
            object.put("EventoId", _eventoId);
            object.put("UserId", 0);
            object.put("Device", 2);
        }
        catch (Exception e){
            e.getStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );

        //Added Retry Police
        request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The retry policy allows five times Volley's default timeout with zero retries, so the
        // view is sent in a single attempt that may wait longer before failing.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
