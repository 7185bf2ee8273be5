/*
 * Shows search results for the query in the QUERY extra, fetching them page by page from the
 * search service into a one-column RecyclerView. handleSearch fetches one page. Every page's
 * events go into eventoList; the first page builds the adapter over that list, and later pages are
 * requested by the scroll listener as the user nears the end. The fields isLoading, previousTotal
 * and pageNumber are shared between the listener and the error callback to gate paging and to
 * allow a failed page to be requested again. Submitting a query in the toolbar SearchView opens a
 * new instance of this activity, while the up button and back both go to MainActivity.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.vibra.EventoAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class SearchResultsActivity extends AppCompatActivity {

    private static final String TAG = "SearchResults";
    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private EventoAdapter eventoAdapter;
    /**
     * One list for every page: the adapter built for page 1 holds this same list, and later pages
     * add their events to it.
     */
    private List<Evento> eventoList;
    private ProgressBar progressBar;

    /**
     * Starts true, so paging stays blocked until the item count first grows past previousTotal,
     * meaning the first page's items have reached the adapter.
     */
    private boolean isLoading = true;
    private int visibleItemCount, totalItemCount, pastVisibleItems;
    /**
     * 1-based; page 1 is requested from onCreate.
     */
    private int pageNumber = 1;
    private int previousTotal = 0;
    /**
     * A next page is requested once at most this many items lie beyond the visible ones. Example:
     * with 20 items and 4 visible, the check 16 <= first + 10 passes once the first visible
     * position reaches 6.
     */
    private int viewThreshold = 10;

    private Toolbar toolbar;
    private String query = null;
    private TextView searchResults;
    private TextView textViewLoadingData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        initializeComponents();

        setSupportActionBar(toolbar);

        final Bundle extras = getIntent().getExtras();
        // The starting intent must carry a non-null QUERY string. Both getExtras and the search
        // below dereference it.
        query = extras.getString("QUERY", null);

        getSupportActionBar().setTitle("Resultados de pesquisa");
        getSupportActionBar().setSubtitle(query);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // isNextPage is false, so the response callback builds the adapter for this page.
        handleSearch(query, false, 1);

        //Initiate recyclerView scrolllistener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = gridLayoutManager.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    if (isLoading) {
                        // A higher item count than the last one recorded means the previous page
                        // arrived. Recording it stops the same count from unlocking paging again.
                        if (totalItemCount > previousTotal) {
                            isLoading = false;
                            previousTotal = totalItemCount;
                        }
                    }
                    if (!isLoading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + viewThreshold)) {
                        //load more content
                        pageNumber++;
                        // pageNumber is bumped before the request and rolled back if it fails.
                        handleSearch(query, true, pageNumber);
                        // This blocks further requests until the item count grows or the error
                        // callback clears the flag.
                        isLoading = true;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });


            // The up button starts MainActivity and finishes this screen.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);

                    startActivity(intent);

                    finish();

                }
            });


    }

    private void initializeComponents() {

        toolbar = findViewById(R.id.toolbar_search);

        progressDialog = new ProgressDialog(this);

        progressDialog.setCancelable(false);

        eventoList = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_view_search);

        progressBar = findViewById(R.id.progress_bar_home);

        searchResults = findViewById(R.id.text_view_search_result);

        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.MULTIPLY);

        textViewLoadingData = findViewById(R.id.text_view_loading_data);


    }

    /**
     * The pageNumber parameter shadows the field of the same name, so the error callback changes
     * the field through SearchResultsActivity.this.
     */
    private void handleSearch(String query, boolean isNextPage, int pageNumber) {

        // A blank query only shows a Toast; the progress bar is never shown and no request is
        // sent.
        if (TextUtils.isEmpty(query.trim())) {
            Toast.makeText(getApplicationContext(), "Fornecer o texto de pesquisa.", Toast.LENGTH_LONG).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // The query is URL-encoded for the q parameter, e.g. "festa & praia" becomes
        // "festa+%26+praia". p is the 1-based page number.
        String URL;
        try {
            URL = "https://www.eventix.example/api/SearchService/get?q=" + URLEncoder.encode(query, "UTF-8") + "&p=" + pageNumber;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }

        // A StringRequest built without a method sends a GET.
        StringRequest SearchEventoRequest = new StringRequest(
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressBar.setVisibility(View.GONE);

                        textViewLoadingData.setVisibility(View.GONE);

                        // This stays 0 when parsing fails before the array length is read, so a
                        // failed next page does not notify the adapter.
                        int data = 0;

                        try {

                            // The response is parsed once for each array. Events and councils
                            // arrive as separate lists that are joined by concelhoId below.
                            JSONArray eventoArray = new JSONObject(response).getJSONArray("eventos");

                            JSONArray concelhoArray = new JSONObject(response).getJSONArray("concelhos");

                            data = eventoArray.length();

                            int dataConcelho = concelhoArray.length();

                            // "No results" is for an empty first page only; an empty later
                            // page just ends the paging.
                            if (data == 0 && !isNextPage) {
                                searchResults.setVisibility(View.VISIBLE);
                            }

                            // If an exception is thrown partway through, the events added before
                            // it remain in eventoList.
                            for (int i = 0; i < data; i++) {

                                JSONObject object = eventoArray.getJSONObject(i);

                                Evento evento = new Evento();

                                object.getBoolean("isFree");

                                evento.setEstado(object.getString("estado"));

                                evento.setPreco(object.getString("intervalhoPreco"));

                                evento.setId(object.getLong("id"));

                                String  nome_evento = object.getString("nome");
                                // Html.fromHtml decodes markup and entities in the name, so
                                // "&amp;" becomes "&".
                                final String res = Html.fromHtml(nome_evento).toString();
                                evento.setNome(res);

                                String nome_concelho = "";

                                // This is a linear scan of the councils for each event, and the
                                // last match wins. With no match the name stays empty and the
                                // place reads like "Praça ()".
                                for (int j = 0; j < dataConcelho; j++) {

                                    JSONObject jsonConcelho = concelhoArray.getJSONObject(j);

                                    if (object.getInt("concelhoId") == jsonConcelho.getInt("id")) {
                                        nome_concelho = jsonConcelho.getString("nome");
                                    }

                                }
                                String adress_rs = object.getString("lugar");
                                // For example, a place "Praça" in a council "Praia" gives "Praça
                                // (Praia)".
                                final String adress = Html.fromHtml(adress_rs + " (" + nome_concelho + ")").toString();
                                evento.setLugar(adress);
                                int modo = object.getInt("modo");
                                evento.setModo(modo);
                                evento.setUrl(object.getString("url"));
                                evento.setData_realization(object.getString("intervalhoData"));
                                // The flyer value is a file name appended to the fixed flyers base
                                // URL.
                                evento.setFlyer("https://www.eventix.example/flyers/" + object.getString("flyer"));
                                eventoList.add(evento);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Eventix encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        }

                        // The first page builds the adapter even when it is empty or parsing
                        // failed. Later pages only reach the adapter when they returned at least
                        // one event, since their events are already in the shared eventoList.
                        if (!isNextPage) {
                            setEventoAdapter(eventoList);
                        } else if(data > 0){
                            eventoAdapter.addEventos(null);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressBar.setVisibility(View.GONE);
                        textViewLoadingData.setVisibility(View.GONE);
                        // A failed next page can be asked for again by scrolling.
                        if (isNextPage) {
                            SearchResultsActivity.this.pageNumber--;
                            isLoading = false;
                        }

                        Toast.makeText(getApplicationContext(), "Eventix encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

                        NetworkResponse response = error.networkResponse;
                        // As in registration, only a ServerError that has a JSON body is reported
                        // to ErroService.
                        if (error instanceof ServerError && response != null) {
                            try {
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                // Convert to json
                                JSONObject obj = new JSONObject(res);
                                // Erro service call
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

        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(SearchEventoRequest);

    }

    /**
     * Replaces the adapter and the layout manager. The scroll listener reads the gridLayoutManager
     * field, so it uses the manager set here, with a span count of 1 for a single column.
     */
    public void setEventoAdapter(List<Evento> eventoList) {
        eventoAdapter = new EventoAdapter(this, eventoList);

        gridLayoutManager = new GridLayoutManager(this, 1);

        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setAdapter(eventoAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        final MenuItem mSearch = menu.findItem(R.id.menu_search);

        final SearchView mSearchView = (SearchView) mSearch.getActionView();

        mSearchView.setQueryHint("Procurar");

        // Each submit opens a new instance of this activity with the new QUERY, and this instance
        // stays on the back stack. Returning false leaves the SearchView's default submit handling
        // in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                final Bundle bundles = new Bundle();
                bundles.putString("QUERY", s);

                Intent intent = new Intent(getApplicationContext(), SearchResultsActivity.class);

                intent.putExtras(bundles);

                startActivity(intent);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Returning true handles typing here, so typing triggers no search.
                return true;

            }
        });

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the search box opens, it is filled with the current query without
                // submitting it.
                mSearchView.setQuery(query, false);

            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Returning false lets the SearchView close in its normal way.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, MainActivity is started, so back lands there instead of
        // on an earlier search result.
        super.onBackPressed();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
