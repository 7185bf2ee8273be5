/*
 * Shows a category's products in a two-column grid, requesting page 1 in onCreate and each further
 * page when a downward scroll brings the end of the list within viewThreshold rows. Every page is
 * appended to one produtos list shared with ProdutoAdapter, which also gets the cart badge so it
 * can change the count. The badge starts from the local database's count, read once at creation.
 * Search submits and the favourites menu item open other screens with the same shop, merchant and
 * table extras. lerProduto is static and package-visible so other screens of the package can read
 * the same product shape.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andremion.counterfab.CounterFab;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.wallet.ProdutoAdapter;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The products of one category (CATEGORIA_ID, titled CATEGORIA_NOME), a page at a time as the
 * list is scrolled. A product goes to the local cart with its quantity; the cart badge opens the
 * cart for the shop, merchant and table (MESA_ID, NUMERO_MESA) this screen was opened with.
 */
public class ShowMoreProdutoActivity extends AppCompatActivity {
    private static final String TAG = "MaisProdutos";

    private Toolbar toolbar;
    private LinearLayout linearLayoutLoading;
    private TextView textViewNotFound;
    private RecyclerView recyclerView;
    private CounterFab counterFab;
    private ArrayList<Produto> produtos;
    private ProdutoAdapter adapter;
    private GridLayoutManager gridLayoutManager;

    /**
     * Taken from the extras with 0 (or null for numeroMesa) when absent, and passed on unchanged
     * to the cart, search and favourites screens.
     */
    private int comercianteId = 0;
    private int lojaId = 0;
    private int mesaId = 0;
    private int categoriaId = 0;
    private String numeroMesa = null;

    /**
     * Starts true because page 1 is already requested in onCreate; it turns false only once a
     * scroll sees the item count grow past previousTotal, meaning the last requested page has
     * arrived.
     */
    private boolean isLoading = true;
    /**
     * The page last requested, sent as the p parameter.
     */
    private int pageNumber = 1;
    /**
     * Refreshed on every scroll callback; previousTotal is the item count at which the last load
     * was taken as finished.
     */
    private int pastVisibleItems, visibleItemCount, totalItemCount, previousTotal = 0;
    /**
     * How many rows before the end a new page is asked for; each page requests 10 items (s=10 in
     * the query).
     */
    private int viewThreshold = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_more_produto);

        toolbar = findViewById(R.id.toolbar);
        linearLayoutLoading = findViewById(R.id.linear_layout_loading);
        textViewNotFound = findViewById(R.id.text_view_no_order_found);
        recyclerView = findViewById(R.id.recycler_view);
        counterFab = findViewById(R.id.counter_fab);

        Bundle extras = getIntent().getExtras();
        lojaId = extras.getInt("LOJA_ID", 0);
        comercianteId = extras.getInt("COMERCIANTE_ID", 0);
        categoriaId = extras.getInt("CATEGORIA_ID", 0);
        mesaId = extras.getInt("MESA_ID", 0);
        numeroMesa = extras.getString("NUMERO_MESA", null);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(extras.getString("CATEGORIA_NOME", "Produtos"));
        // A mesaId of 0 means no table, so no subtitle is set.
        if (mesaId > 0) {
            getSupportActionBar().setSubtitle("Mesa " + numeroMesa);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        produtos = new ArrayList<>();
        adapter = new ProdutoAdapter(this, produtos, null, counterFab);
        gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        // Opened and closed around the single count; the badge shows the cart as it was when this
        // screen was created.
        DbAdapter dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        counterFab.setCount(dbAdapter.countTotalProdutoItems());
        dbAdapter.close();

        // The cart screen gets the ids this screen received; NUMERO_MESA may be null.
        counterFab.setOnClickListener(v -> {
            Bundle ids = new Bundle();
            ids.putInt("LOJA_ID", lojaId);
            ids.putInt("COMERCIANTE_ID", comercianteId);
            ids.putInt("MESA_ID", mesaId);
            ids.putString("NUMERO_MESA", numeroMesa);
            Intent intent = new Intent(getApplicationContext(), CartProdutoActivity.class);
            intent.putExtras(ids);
            startActivity(intent);
        });

        // Page 1 is requested before the scroll listener is added, matching isLoading's starting
        // value of true.
        getProdutos(pageNumber);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView _recyclerView, int dx, int dy) {
                super.onScrolled(_recyclerView, dx, dy);
                visibleItemCount = gridLayoutManager.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();
                // Only downward scrolls are considered; scrolling up never loads a page.
                if (dy > 0) {
                    // Example: after page 1 brings 10 items, the first downward scroll sees 10 >
                    // 0, so isLoading becomes false and previousTotal becomes 10.
                    if (isLoading && totalItemCount > previousTotal) {
                        isLoading = false;
                        previousTotal = totalItemCount;
                    }
                    // Example: with 10 items, 6 rows attached and the first visible at 0, 10 - 6 =
                    // 4 <= 0 + 10, so page 2 is requested at once. If a page comes back empty the
                    // total never passes previousTotal, isLoading stays true and no further pages
                    // are asked for.
                    if (!isLoading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + viewThreshold)) {
                        pageNumber++;
                        getProdutos(pageNumber);
                        // Setting this after the call is enough because the response is delivered
                        // later on the main thread, never inside getProdutos.
                        isLoading = true;
                    }
                }
            }
        });
    }

    /**
     * Requests one page of the category for this merchant and shop, appends what comes back to
     * produtos, and refreshes the grid and the empty-state text.
     */
    private void getProdutos(int page) {
        final String token = UserSharedPreferenceManager.getInstance(this).getUser().getToken();
        // The f parameter is always 0 from this screen.
        int moeda = 0;
        // q is left empty, so the category filter c and the page p alone select the items.
        String url = "https://www.shop-api.example/api/productService/getForMobile?cid=" + comercianteId + "&lid=" + lojaId
                + "&f=" + moeda + "&s=10&q=&c=" + categoriaId + "&p=" + page;
        Log.i(TAG, url);

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                linearLayoutLoading.setVisibility(View.GONE);
                try {
                    // The answer is an array of groups, each with its own "produtos" array; all
                    // products of all groups are appended in order.
                    for (int ii = 0; ii < response.length(); ii++) {
                        JSONArray produtoArray = response.getJSONObject(ii).getJSONArray("produtos");
                        for (int i = 0; i < produtoArray.length(); i++) {
                            // lojaId comes from this screen, not from the product JSON.
                            produtos.add(lerProduto(produtoArray.getJSONObject(i), lojaId));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                // The empty-state text shows only when no product has been loaded on any page so
                // far.
                textViewNotFound.setVisibility(produtos.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                linearLayoutLoading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        VolleySingleton.getInstance(ShowMoreProdutoActivity.this).addToRequestQueue(request);
    }

    /** A product of the product lists' answers, as ProdutoActivity reads it, for this shop. */
    static Produto lerProduto(JSONObject jsonObject, int lojaId) throws JSONException {
        // Every key read here is required: a missing or mistyped one throws JSONException to the
        // caller, which stops reading that page.
        Produto produto = new Produto();
        produto.setId(jsonObject.getLong("id"));
        produto.setNome(jsonObject.getString("nome"));
        produto.setFoto(jsonObject.getString("foto"));
        produto.setPreco(jsonObject.getString("priceVenda"));
        produto.setMedida(jsonObject.getString("medida"));
        // The numeric selling price is kept beside the display string priceVenda, which is stored
        // as sent.
        produto.setPrecoVendaNumerico(jsonObject.getDouble("precoVendaNumerico"));
        produto.setLojaId(lojaId);
        produto.setIsFavorite(jsonObject.getBoolean("isFavorite"));
        produto.setMoeda(jsonObject.getInt("moeda"));
        return produto;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final Context context = getApplicationContext();
        getMenuInflater().inflate(R.menu.menu_search_produto, menu);

        final SearchView mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        mSearchView.setQueryHint("Procurar produtos");
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Bundle bundles = new Bundle();
                bundles.putInt("LOJA_ID", lojaId);
                bundles.putInt("MESA_ID", mesaId);
                bundles.putInt("COMERCIANTE_ID", comercianteId);
                bundles.putString("NUMERO_MESA", numeroMesa);
                bundles.putString("QUERY", s);

                Intent intent = new Intent(context, ProdutoActivity.class);
                intent.putExtras(bundles);
                startActivity(intent);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing is reported as handled, so nothing is filtered until the query is
                // submitted.
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The favourites item opens FavoritoActivity with the same ids; every other item goes to
        // the default handling.
        if (item.getItemId() == R.id.action_filter_favorito) {
            Bundle extras = new Bundle();
            extras.putInt("LOJA_ID", lojaId);
            extras.putInt("MESA_ID", mesaId);
            extras.putInt("COMERCIANTE_ID", comercianteId);
            extras.putString("NUMERO_MESA", numeroMesa);

            Intent intent = new Intent(getApplicationContext(), FavoritoActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
