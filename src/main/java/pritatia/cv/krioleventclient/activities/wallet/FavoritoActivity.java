/*
 * Lists the user's favourite products for one shop in a two-column grid, next to a counter button
 * for the local cart. onCreate reads the shop, merchant and table ids from the intent and sets the
 * counter from the local database. It wires the counter to open the cart with those same ids, and
 * calls getFavoritos last. That method sends one authenticated GET for the shop and merchant and
 * turns each item into a Produto through ShowMoreProdutoActivity.lerProduto. It then refreshes the
 * shared list and shows the empty-state text when nothing was read.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.wallet.ProdutoAdapter;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The user's favourite products of the shop (LOJA_ID), added to the same local cart as the other
 * product lists; the cart badge opens the cart for the shop, merchant and table.
 */
public class FavoritoActivity extends AppCompatActivity {
    private static final String TAG = "Favoritos";

    private Toolbar toolbar;
    private LinearLayout linearLayoutLoading;
    private TextView textViewNoData;
    private RecyclerView recyclerView;
    private CounterFab counterFab;
    private ArrayList<Produto> produtos;
    private ProdutoAdapter adapter;

    /**
     * These ids are carried unchanged from the launching intent to the cart screen. 0 and null are
     * the defaults when an extra is absent.
     */
    private int comercianteId = 0;
    private int lojaId = 0;
    private int mesaId = 0;
    private String numeroMesa = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorito);

        toolbar = findViewById(R.id.toolbar);
        linearLayoutLoading = findViewById(R.id.linear_layout_loading);
        textViewNoData = findViewById(R.id.text_view_no_data);
        recyclerView = findViewById(R.id.recycler_view);
        counterFab = findViewById(R.id.counter_fab);

        Bundle extras = getIntent().getExtras();
        lojaId = extras.getInt("LOJA_ID", 0);
        comercianteId = extras.getInt("COMERCIANTE_ID", 0);
        mesaId = extras.getInt("MESA_ID", 0);
        numeroMesa = extras.getString("NUMERO_MESA", null);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Favoritos");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        produtos = new ArrayList<>();
        // The adapter gets the same list object and the counter button, and its third argument is
        // null here.
        adapter = new ProdutoAdapter(this, produtos, null, counterFab);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        DbAdapter dbAdapter = new DbAdapter(this);
        // The database is opened only for the count and closed right away, so no handle stays open
        // while the screen lives.
        dbAdapter.open();
        // The badge starts from the total item count already stored in the local cart, which can
        // include items added on other product screens.
        counterFab.setCount(dbAdapter.countTotalProdutoItems());
        dbAdapter.close();

        // All four ids are passed on, including the table number, so the cart screen opens for the
        // same shop and table.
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

        getFavoritos();
    }

    private void getFavoritos() {
        final String token = UserSharedPreferenceManager.getInstance(this).getUser().getToken();
        // The ids are plain integers concatenated directly. For example, shop 3 and merchant 7
        // give lid=3&cid=7.
        String url = "https://www.shop-api.example/api/productService/getFavoritos?lid=" + lojaId + "&cid=" + comercianteId;
        Log.i(TAG, url);

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                linearLayoutLoading.setVisibility(View.GONE);
                try {
                    for (int i = 0; i < response.length(); i++) {
                        // Each item is parsed together with this screen's shop id.
                        produtos.add(ShowMoreProdutoActivity.lerProduto(response.getJSONObject(i), lojaId));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                // Checked after parsing, so an empty array and a failure on the first item both
                // show the no-data text. The error path leaves it as it was.
                textViewNoData.setVisibility(produtos.isEmpty() ? View.VISIBLE : View.GONE);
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

        VolleySingleton.getInstance(FavoritoActivity.this).addToRequestQueue(request);
    }
}
