/*
 * Shows events from the search service one page at a time in a single-column grid. onCreate asks
 * for page 1, the scroll listener asks for the next page as the end comes near, and
 * pull-to-refresh clears the list and starts again from page 1. Each reply is parsed into Evento
 * objects appended to eventoList, the list shared with EventoAdapter, which is then told to
 * redraw. The drawer opens the other screens and shows login or logout according to the stored
 * state. Logout clears the user and cancels the alarm that onResume schedules through the
 * PendingIntent built by alarmIntent.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.activities.wallet.CarteiraActivity;
import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.vibra.EventoAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.servicos.VibraAlarmReceiver;
import pritatia.cv.krioleventclient.utilities.CallingActivity;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The program's start: the list of events from the search service (an empty query), pulled to
 * refresh and paged as the user scrolls, the search box of the toolbar and the navigation drawer.
 * While a user is logged in it keeps the background upkeep alarm scheduled.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "Main";

    /**
     * How often the alarm starts VibraService to refresh the stored tokens.
     */
    private static final long INTERVALO_ALARME = AlarmManager.INTERVAL_HALF_HOUR;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private EventoAdapter eventoAdapter;
    private List<Evento> eventoList;
    private ProgressBar progressBar;
    private TextView textViewLoadingData;
    private TextView noEventoFound;

    /**
     * Same paging as the search results: true until a page has grown the list, so a scroll asks
     * for the next page only after the previous one arrived.
     */
    private boolean isLoading = true;
    /**
     * These fields make up the paging cursor. The first three are refreshed on every scroll.
     * pageNumber is the last page asked for, previousTotal is the item count when the last page
     * was taken as arrived, and viewThreshold is how many items before the end trigger the next
     * page.
     */
    private int visibleItemCount, totalItemCount, pastVisibleItems;
    private int pageNumber = 1;
    private int previousTotal = 0;
    private int viewThreshold = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initializeComponents();

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        // The toggle ties the toolbar's navigation icon to the drawer, and syncState makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadEventos();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = gridLayoutManager.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                // Only downward scrolls are checked, so scrolling up never asks for a page.
                if (dy > 0) {
                    // First step: a count above previousTotal means the page asked for has
                    // arrived. The new count is recorded and another request is allowed. A page
                    // with no events leaves the count unchanged, so no further page is asked for.
                    if (isLoading && totalItemCount > previousTotal) {
                        isLoading = false;
                        previousTotal = totalItemCount;
                    }
                    // Second step, for example: with 20 items, 5 visible and the first visible at
                    // position 6, 20 − 5 = 15 ≤ 6 + 10 = 16, so page 2 is requested. Setting
                    // isLoading true then blocks further requests until the count grows past 20.
                    if (!isLoading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + viewThreshold)) {
                        pageNumber++;
                        getEventos(pageNumber);
                        isLoading = true;
                    }
                }
            }
        });

        // The first load uses pageNumber 1 and the start state of the cursor fields.
        getEventos(pageNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The drawer follows the login state, which LoginActivity or RegisterActivity may have
        // changed while this screen was in the back stack.
        updateDrawerMenu();

        // Runs on every resume while logged in, so each resume restarts the alarm with a first
        // trigger at the current time.
        if (UserSharedPreferenceManager.getInstance(getApplicationContext()).isLoggedIn()) {
            scheduleAlarm(getApplicationContext());
        }
    }

    private void initializeComponents() {

        toolbar = findViewById(R.id.toolbar_home);

        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view_home);

        swipeRefreshLayout = findViewById(R.id.swipeToRefresh);

        recyclerView = findViewById(R.id.recycler_view_home);

        progressBar = findViewById(R.id.progress_bar_home);

        textViewLoadingData = findViewById(R.id.text_view_loading_data);

        noEventoFound = findViewById(R.id.no_evento_found);

        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.MULTIPLY);

        // The adapter holds this same list object. getEventos and reloadEventos change it in place
        // and then notify, so assigning a new list here would leave the adapter on the old one.
        eventoList = new ArrayList<>();

        eventoAdapter = new EventoAdapter(this, eventoList);
        // A span count of 1 gives a single column. The scroll listener reads its positions from
        // this manager.
        gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(eventoAdapter);
    }

    /**
     * Pull to refresh: drops the events shown and asks for the first page again.
     */
    private void reloadEventos() {
        // Resetting previousTotal to 0 with isLoading true restores the start state, so the scroll
        // check accepts page 1's count again. Clearing the list before the request keeps the new
        // page 1 from being appended to the old items.
        pageNumber = 1;
        previousTotal = 0;
        isLoading = true;
        eventoList.clear();
        eventoAdapter.notifyDataSetChanged();
        noEventoFound.setVisibility(View.GONE);
        getEventos(pageNumber);
    }

    /**
     * Loads one page of events (p is 1-based). The reply holds an "eventos" array and a
     * "concelhos" array; each event's concelhoId names its concelho.
     */
    private void getEventos(final int page) {

        // When the pull-to-refresh spinner is already showing, the central progress bar stays
        // hidden, so only one indicator shows.
        if (!swipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // An empty q asks the search service for events without a filter, and p carries the
        // 1-based page.
        String URL = "https://www.eventix.example/api/SearchService/get?q=&p=" + page;

        StringRequest eventosRequest = new StringRequest(
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressBar.setVisibility(View.GONE);
                        textViewLoadingData.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);

                        // Stays 0 if the reply cannot be parsed.
                        int data = 0;

                        try {

                            JSONObject resposta = new JSONObject(response);
                            JSONArray eventoArray = resposta.getJSONArray("eventos");
                            // Both arrays are required. If either is missing, the whole page is
                            // skipped; if an event fails partway through the loop, the events
                            // added before it stay in the list.
                            JSONArray concelhoArray = resposta.getJSONArray("concelhos");

                            data = eventoArray.length();

                            for (int i = 0; i < data; i++) {

                                JSONObject object = eventoArray.getJSONObject(i);

                                Evento evento = new Evento();
                                evento.setId(object.getLong("id"));
                                evento.setNome(Html.fromHtml(object.getString("nome")).toString());
                                evento.setEstado(object.getString("estado"));
                                evento.setPreco(object.getString("intervalhoPreco"));

                                // Each event scans the whole concelho array, and the last match
                                // wins. An unmatched concelhoId leaves the name empty, so lugar
                                // "Praça" yields "Praça ()" instead of "Praça (Praia)".
                                String nomeConcelho = "";
                                for (int j = 0; j < concelhoArray.length(); j++) {
                                    JSONObject concelho = concelhoArray.getJSONObject(j);
                                    if (object.getInt("concelhoId") == concelho.getInt("id")) {
                                        nomeConcelho = concelho.getString("nome");
                                    }
                                }
                                // fromHtml runs on the combined string, so entities in both the
                                // place and the concelho name are decoded.
                                evento.setLugar(Html.fromHtml(object.getString("lugar") + " (" + nomeConcelho + ")").toString());

                                evento.setModo(object.getInt("modo"));
                                evento.setUrl(object.getString("url"));
                                evento.setData_realization(object.getString("intervalhoData"));
                                // The reply gives only the flyer's file name, and it is prefixed
                                // with the flyers address here.
                                evento.setFlyer("https://www.eventix.example/flyers/" + object.getString("flyer"));

                                eventoList.add(evento);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The "no events" text shows only when page 1 leaves the list empty; an
                        // empty later page keeps it hidden.
                        if (page == 1 && eventoList.isEmpty()) {
                            noEventoFound.setVisibility(View.VISIBLE);
                        } else {
                            noEventoFound.setVisibility(View.GONE);
                        }

                        // Notifies even after a parse failure, so whatever events were added
                        // before it appear.
                        eventoAdapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressBar.setVisibility(View.GONE);
                        textViewLoadingData.setVisibility(View.GONE);
                        // Every indicator is cleared on failure too, so a failed refresh does not
                        // keep spinning.
                        swipeRefreshLayout.setRefreshing(false);

                        Toast.makeText(getApplicationContext(), "Eventix encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

                        NetworkResponse response = error.networkResponse;
                        // Same reporting as in LoginActivity: only a server error with a body is
                        // forwarded to ErroService, as JSON text.
                        if (error instanceof ServerError && response != null) {
                            try {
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
                }
        );

        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(eventosRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        final MenuItem mSearch = menu.findItem(R.id.menu_search);

        final SearchView mSearchView = (SearchView) mSearch.getActionView();

        mSearchView.setQueryHint("Procurar");

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // A submitted query is handed to SearchResultsActivity under "QUERY". Collapsing
                // the search box means this screen shows its list again, without the open box,
                // when the user comes back.
                Intent intent = new Intent(getApplicationContext(), SearchResultsActivity.class);
                intent.putExtra("QUERY", s);
                startActivity(intent);

                mSearch.collapseActionView();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone does nothing until the query is submitted; returning true marks the
                // change as handled.
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows "login" or "logout" by the login state.
     */
    private void updateDrawerMenu() {
        boolean isLoggedIn = UserSharedPreferenceManager.getInstance(getApplicationContext()).isLoggedIn();
        Menu menu = navigationView.getMenu();
        // Exactly one of login and logout is visible at any time.
        menu.findItem(R.id.nav_login).setVisible(!isLoggedIn);
        menu.findItem(R.id.nav_logout).setVisible(isLoggedIn);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();
        Intent intent = null;

        // Only login passes a calling-activity code, MAIN_ACTIVITY; the other screens are started
        // without one.
        if (id == R.id.nav_login) {
            intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("calling-activity", CallingActivity.MAIN_ACTIVITY);
        } else if (id == R.id.nav_logout) {
            // Logout leaves intent null, so no screen starts, though the drawer still closes.
            logout();
        } else if (id == R.id.nav_perfil) {
            intent = new Intent(getApplicationContext(), PerfilActivity.class);
        } else if (id == R.id.nav_fornecedor) {
            intent = new Intent(getApplicationContext(), FornecedorActivity.class);
        } else if (id == R.id.nav_carteira) {
            intent = new Intent(getApplicationContext(), CarteiraActivity.class);
        } else if (id == R.id.nav_compras) {
            intent = new Intent(getApplicationContext(), ComprasActivity.class);
        } else if (id == R.id.nav_historico) {
            intent = new Intent(getApplicationContext(), HistoricoEventosActivity.class);
        } else if (id == R.id.nav_vender_bilhetes) {
            intent = new Intent(getApplicationContext(), VenderBilheteActivity.class);
        }

        // Closes the drawer for every item, before any new screen starts.
        drawerLayout.closeDrawer(GravityCompat.START);

        if (intent != null) {
            startActivity(intent);
        }

        return true;
    }

    private void logout() {
        // The user is cleared first, then the alarm is cancelled, and last the menu is refreshed,
        // so the drawer shows login again.
        UserSharedPreferenceManager.getInstance(getApplicationContext()).logout();
        cancelAlarm(getApplicationContext());
        updateDrawerMenu();
        Toast.makeText(getApplicationContext(), "Sessão terminada.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The alarm's broadcast: VibraAlarmReceiver under its ACTION and REQUEST_CODE, the same
     * PendingIntent for scheduling and for cancelling.
     */
    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, VibraAlarmReceiver.class);
        intent.setAction(VibraAlarmReceiver.ACTION);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this receiver, action and request code.
        // FLAG_IMMUTABLE exists from API 23, and Android requires a mutability flag from API 31.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // scheduleAlarm and cancelAlarm both build equal intents with the same request code, so
        // they resolve to the same PendingIntent, and that is how cancelling finds the scheduled
        // alarm.
        return PendingIntent.getBroadcast(context, VibraAlarmReceiver.REQUEST_CODE, intent, flags);
    }

    /**
     * Schedules the repeating upkeep alarm; scheduling it again replaces the one already set.
     */
    public static void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP with the current time as the first trigger fires almost at once and then
        // about every half hour, waking the device. Being inexact, the alarm lets the system batch
        // its deliveries.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                INTERVALO_ALARME, alarmIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = alarmIntent(context);
        // Removes the scheduled alarm, and cancelling the PendingIntent itself also voids it for
        // any other holder.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

}
