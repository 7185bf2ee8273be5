/*
 * Shows the line items of one sale in a vertical list. onCreate reads the transaction id from the
 * launching intent and shows it as the toolbar subtitle. It then binds an empty list to the
 * adapter and calls getProdutosVendidos once. That method sends one GET with a bearer token and
 * the id as a query parameter, fills the list the adapter holds, and refreshes it. The loading
 * panel is hidden on both success and error.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.wallet.DetalheProdutoVendidoAdapter;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The products of one sale (TRANSACTION_ID): quantity, unit price and line total.
 */
public class DetalheProdutoVendidoActivity extends AppCompatActivity {
    private static final String TAG = "ProdutosVendidos";

    private Toolbar toolbar;
    private LinearLayout linearLayoutLoading;
    private RecyclerView recyclerView;
    /**
     * Shared with the adapter by reference, so rows appear only by adding to this list and then
     * calling notifyDataSetChanged.
     */
    private ArrayList<Produto> produtos;
    private DetalheProdutoVendidoAdapter adapter;
    private String transactionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhe_produto_vendido);

        toolbar = findViewById(R.id.toolbar);
        linearLayoutLoading = findViewById(R.id.linear_layout_loading);
        recyclerView = findViewById(R.id.recycler_view);

        // A missing id becomes the empty string, which still goes into the subtitle and into the
        // query.
        transactionId = getIntent().getExtras().getString("TRANSACTION_ID", "");

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Produtos Vendidos");
        getSupportActionBar().setSubtitle(transactionId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        produtos = new ArrayList<>();
        adapter = new DetalheProdutoVendidoAdapter(this, produtos);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        getProdutosVendidos();
    }

    private void getProdutosVendidos() {
        // The token is read here and captured by getHeaders, which sends it as a bearer header on
        // this request.
        final String token = UserSharedPreferenceManager.getInstance(this).getUser().getToken();
        String url = "https://www.app-server.example/api/lojaService/GetProdutosVendidos?t=";
        try {
            // Percent-encoding stops characters such as spaces or & in the id from breaking the
            // query string.
            url += URLEncoder.encode(transactionId, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, url);

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Hidden before parsing, so the spinner goes away even when the body cannot be
                // read.
                linearLayoutLoading.setVisibility(View.GONE);
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject o = response.getJSONObject(i);
                        // Only name, photo, price, unit and quantity come from the server. The
                        // price stays as the server's text, and the two other numeric arguments
                        // are passed as 0.
                        Produto produto = new Produto(o.getLong("id"), o.getString("nome"), o.getString("foto"),
                                o.getString("preco"), o.getString("medida"), 0, o.getDouble("quantity"), 0);
                        // The line total is taken as sent, not computed from price times quantity,
                        // so the screen shows the server's figure.
                        produto.setValorTotal(o.getString("valorTotal"));
                        produtos.add(produto);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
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

        // Volley delivers both listeners on the main thread, which is why they can change views
        // directly.
        VolleySingleton.getInstance(DetalheProdutoVendidoActivity.this).addToRequestQueue(request);
    }
}
