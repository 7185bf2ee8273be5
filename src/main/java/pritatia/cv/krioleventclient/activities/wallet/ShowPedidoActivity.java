/*
 * Reads the shop and merchant ids from the launching intent, makes one authenticated GET through
 * the shared Volley queue, and turns each element of the returned JSON array into a Pedido in a
 * list shared with PedidoAdapter, shown as a two-column grid. The adapter receives the merchant id
 * along with the list. After every response that arrives, successful or not in parsing, the grid
 * is refreshed and the empty-state text shown when the list holds nothing. The loading panel is
 * hidden on both success and error.
 */
package pritatia.cv.krioleventclient.activities.wallet;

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

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.wallet.PedidoAdapter;
import pritatia.cv.krioleventclient.models.Pedido;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The shop's tables with open orders, one card each with what they come to; a card opens that
 * table's consumption.
 */
public class ShowPedidoActivity extends AppCompatActivity {
    private static final String TAG = "Pedidos";

    private Toolbar toolbar;
    private LinearLayout linearLayoutLoading;
    private TextView textViewNoOrderFound;
    private RecyclerView recyclerView;
    /**
     * The same instance is given to PedidoAdapter and appended to in place, so it must not be
     * replaced.
     */
    private ArrayList<Pedido> pedidos;
    private PedidoAdapter adapter;

    private int lojaId = 0;
    private int comercianteId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_pedido);

        toolbar = findViewById(R.id.toolbar);
        linearLayoutLoading = findViewById(R.id.linear_layout_loading);
        textViewNoOrderFound = findViewById(R.id.text_view_no_order_found);
        recyclerView = findViewById(R.id.recycler_view);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Pedidos");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        Bundle extras = getIntent().getExtras();
        // Both ids default to 0 when missing and are sent as the lid and cid query parameters.
        lojaId = extras.getInt("LOJA_ID", 0);
        comercianteId = extras.getInt("COMERCIANTE_ID", 0);

        pedidos = new ArrayList<>();
        adapter = new PedidoAdapter(this, pedidos, comercianteId);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        // The orders are loaded once per creation of this screen.
        getPedidos();
    }

    private void getPedidos() {
        // The token is captured here for use in getHeaders when the request is sent.
        final String token = UserSharedPreferenceManager.getInstance(this).getUser().getToken();
        String url = "https://www.payments.example/api/caixaService/getPedidosMesa?lid=" + lojaId + "&cid=" + comercianteId;
        Log.i(TAG, url);

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                linearLayoutLoading.setVisibility(View.GONE);
                try {
                    // Each element must hold all five keys; its own lojaId and comercianteId are
                    // used, not this screen's.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject o = response.getJSONObject(i);
                        pedidos.add(new Pedido(o.getInt("lojaId"), o.getInt("comercianteId"), o.getInt("mesaId"),
                                o.getString("numeroMesa"), o.getString("montante")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                // Example: an empty array, or a first element that fails to parse, leaves the list
                // empty and shows the "no order" text.
                textViewNoOrderFound.setVisibility(pedidos.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error only a toast is shown; the empty-state text keeps its
                // layout visibility.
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

        VolleySingleton.getInstance(ShowPedidoActivity.this).addToRequestQueue(request);
    }
}
