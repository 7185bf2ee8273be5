/*
 * Shows a shop's sales history as a paged list under a total amount. onCreate reads the shop and
 * merchant ids and binds an empty list to the adapter through a one-column grid manager. It loads
 * page 1, then installs a scroll listener that requests the next page when the user scrolls down
 * near the end. getVendas fetches one page of ten, overwrites the total text and appends that
 * page's transactions to the shared list. The listener and the fetch path share isLoading,
 * pageNumber and previousTotal, which together make each page be requested once.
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
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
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
import pritatia.cv.krioleventclient.adapters.wallet.HistoryVendaAdapter;
import pritatia.cv.krioleventclient.models.TransactionViewModel;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The shop's sales (LOJA_ID), newest first, ten a page as the list is scrolled; a sale opens its
 * products, and "Histórico de trocos" opens the change given at the shop.
 */
public class HistoryVendaWalletActivity extends AppCompatActivity {
    private static final String TAG = "HistoricoVendas";

    private Toolbar toolbar;
    private TextView textViewMontante, textViewNoData;
    private LinearLayout linearLayoutLoading;
    private RecyclerView recyclerView;
    private CardView cardViewTroco;
    private ArrayList<TransactionViewModel> transactionList;
    private HistoryVendaAdapter adapter;
    private GridLayoutManager gridLayoutManager;

    private int lojaId = 0;
    private int comercianteId = 0;

    /**
     * Starts true because page 1 is requested from onCreate. It is cleared only when the item
     * count has grown beyond previousTotal, that is, after a page has actually arrived.
     */
    private boolean isLoading = true;
    private int pageNumber = 1;
    /**
     * previousTotal is the item count recorded when the last load was confirmed. The other three
     * are refreshed on each scroll event.
     */
    private int pastVisibleItems, visibleItemCount, totalItemCount, previousTotal = 0;
    /**
     * How many items from the end trigger the next request. It is equal to the page size sent as
     * s=10.
     */
    private int viewThreshold = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_venda_wallet);

        toolbar = findViewById(R.id.toolbar);
        textViewMontante = findViewById(R.id.text_view_montante);
        textViewNoData = findViewById(R.id.text_view_no_data);
        linearLayoutLoading = findViewById(R.id.linear_layout_loading);
        recyclerView = findViewById(R.id.recycler_view);
        cardViewTroco = findViewById(R.id.card_view_troco);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Histórico de Vendas");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        Bundle extras = getIntent().getExtras();
        lojaId = extras.getInt("LOJA_ID", 0);
        comercianteId = extras.getInt("COMERCIANTE_ID", 0);

        transactionList = new ArrayList<>();
        adapter = new HistoryVendaAdapter(this, transactionList);
        // Kept in a field because the scroll listener reads the child count, item count and first
        // visible position from it.
        gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        // The change history comes back by starting this screen again with the same ids.
        cardViewTroco.setOnClickListener(v -> {
            Bundle ids = new Bundle();
            ids.putInt("LOJA_ID", lojaId);
            ids.putInt("COMERCIANTE_ID", comercianteId);
            Intent intent = new Intent(getApplicationContext(), TrocoDetalheActivity.class);
            intent.putExtras(ids);
            startActivity(intent);
            // This screen closes after opening the change screen, so back does not return here.
            finish();
        });

        // Page 1 is requested before the listener exists. isLoading is already true, so early
        // scroll events wait for this page.
        getVendas(pageNumber);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView _recyclerView, int dx, int dy) {
                super.onScrolled(_recyclerView, dx, dy);
                visibleItemCount = gridLayoutManager.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();
                // Only downward scrolls are handled, so scrolling up never starts a load.
                if (dy > 0) {
                    // Re-arms loading once the count has grown. After page 1, count 10 >
                    // previousTotal 0, so isLoading becomes false and previousTotal becomes 10. If
                    // a later page comes back empty the count stays the same, isLoading stays true
                    // and no further page is requested.
                    if (isLoading && totalItemCount > previousTotal) {
                        isLoading = false;
                        previousTotal = totalItemCount;
                    }
                    // Near-end test: with 10 items, 6 on screen and the first visible at 0, 10-6=4
                    // <= 0+10, so page 2 is requested on the next downward scroll.
                    if (!isLoading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + viewThreshold)) {
                        pageNumber++;
                        getVendas(pageNumber);
                        // Set right after queuing the request. It blocks further pages until the
                        // growth check above sees new items.
                        isLoading = true;
                    }
                }
            }
        });
    }

    private void getVendas(int page) {
        final String token = UserSharedPreferenceManager.getInstance(this).getUser().getToken();
        // p is the 1-based page number and s the page size. Both ids are plain integers, so no
        // encoding is needed.
        String url = "https://www.app-server.example/api/lojaService/GetHistoricoVendas?l=" + lojaId + "&c=" + comercianteId + "&p=" + page + "&s=10";
        Log.i(TAG, url);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                linearLayoutLoading.setVisibility(View.GONE);
                try {
                    // The total is replaced by every page, so the last response's figure is the
                    // one left on screen.
                    textViewMontante.setText(response.getString("total"));
                    JSONArray transactions = response.getJSONArray("transactions");
                    for (int t = 0; t < transactions.length(); t++) {
                        JSONObject data = transactions.getJSONObject(t);
                        TransactionViewModel model = new TransactionViewModel();
                        model.setId(data.getLong("id"));
                        model.setData(data.getString("data"));
                        model.setTransactionId(data.getString("transactionId"));
                        model.setCreditoOrDebito(data.getInt("creditoOrDebito"));
                        model.setTipo(data.getString("tipo"));
                        model.setSaldo(data.getString("saldo"));
                        model.setValor(data.getString("valor"));
                        model.setFoto(data.getString("foto"));
                        model.setNome(data.getString("nome"));
                        // Appended, not replaced, so pages build up in the order their responses
                        // arrive.
                        transactionList.add(model);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                // Visible only while no page has produced a row. After the first non-empty page it
                // stays hidden.
                textViewNoData.setVisibility(transactionList.isEmpty() ? View.VISIBLE : View.GONE);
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

        VolleySingleton.getInstance(HistoryVendaWalletActivity.this).addToRequestQueue(request);
    }
}
