/*
 * Reads the shop and table ids from the launching intent, makes one authenticated GET through the
 * app's shared Volley queue, and fills the total label and the list from the JSON object that
 * comes back. The answer is used only when its "success" flag is true; otherwise the server's
 * message is shown as a toast. The list, its adapter and the loading panel are fields set up in
 * onCreate and used later by the response callbacks, which is why getConsumo is the last step of
 * onCreate.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.wallet.ConsumoAdapter;
import pritatia.cv.krioleventclient.models.Consumo;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * What a table (MESA_ID, NUMERO_MESA) has consumed in its open orders, one row per product, and the
 * total.
 */
public class RegistoConsumoActivity extends AppCompatActivity {
    private static final String TAG = "Consumo";

    private Toolbar toolbar;
    private TextView textViewMontante;
    private LinearLayout linearLayoutLoading;
    private RecyclerView recyclerView;
    /**
     * The same list instance is handed to ConsumoAdapter; rows are appended to it in place and the
     * adapter notified, so it must not be swapped for a new list.
     */
    private ArrayList<Consumo> consumos;
    private ConsumoAdapter adapter;

    /**
     * Both ids default to 0 when the extra is missing and are sent as the lid and mid query
     * parameters.
     */
    private int lojaId = 0;
    private int mesaId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registo_consumo);

        toolbar = findViewById(R.id.toolbar);
        textViewMontante = findViewById(R.id.text_view_montante);
        linearLayoutLoading = findViewById(R.id.linear_layout_loading);
        recyclerView = findViewById(R.id.recycler_view);

        Bundle extras = getIntent().getExtras();
        lojaId = extras.getInt("LOJA_ID", 0);
        mesaId = extras.getInt("MESA_ID", 0);

        setSupportActionBar(toolbar);
        // For NUMERO_MESA "5" the title is "Consumo Mesa 5"; without that extra it reads "Consumo
        // Mesa " with nothing after it.
        getSupportActionBar().setTitle("Consumo Mesa " + extras.getString("NUMERO_MESA", ""));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        consumos = new ArrayList<>();
        adapter = new ConsumoAdapter(this, consumos);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Runs after the adapter is attached, so the response can append straight into the shown
        // list.
        getConsumo();
    }

    /**
     * Builds the GET with the shop and table ids in the query, attaches the user's bearer token,
     * and queues it; the result arrives later in one of the two listeners below.
     */
    private void getConsumo() {
        // The token is read once when the request is built and captured for getHeaders.
        final String token = UserSharedPreferenceManager.getInstance(this).getUser().getToken();
        String url = "https://www.payments.example/api/caixaService/getConsumoMesa?lid=" + lojaId + "&mid=" + mesaId;
        Log.i(TAG, url);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Hidden first in both listeners, so the loading panel goes away even when the
                // answer is a failure or cannot be parsed.
                linearLayoutLoading.setVisibility(View.GONE);
                try {
                    // On success false only the message is shown; the total and the list keep
                    // their current contents.
                    if (!response.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The total is shown exactly as the server formatted it.
                    textViewMontante.setText(response.getString("total"));
                    JSONArray array = response.getJSONArray("consumos");
                    // Each element becomes one Consumo: quantity is read as a number, price and
                    // amount as display strings.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        consumos.add(new Consumo(o.getString("nome"), o.getString("foto"), o.getDouble("quantity"),
                                o.getString("preco"), o.getString("montante")));
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                linearLayoutLoading.setVisibility(View.GONE);
                // Covers network failures and error HTTP statuses; the screen stays open with
                // whatever it already showed.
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

        VolleySingleton.getInstance(RegistoConsumoActivity.this).addToRequestQueue(request);
    }
}
