/*
 * Shows a paged list of change ("troco") transactions for one store, fetched with Volley from a
 * JSON endpoint. onCreate builds the views, reads the store and merchant ids, requests page 1 and
 * attaches a scroll listener that asks for the next page when the user scrolls down near the end.
 * Each response appends rows to transactionList, which the adapter shares, and writes the
 * response's "code" string into the amount label. The isLoading flag and previousTotal allow only
 * one page request at a time, and a failed request rolls the page counter back. Leaving through
 * the toolbar or the back key opens HistoryVendaWalletActivity with the same two ids and finishes
 * this screen.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.wallet.TrocoDetalheAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.TransactionViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class TrocoDetalheActivity extends AppCompatActivity {

    /**
     * Log tag for the request URL and the raw response body.
     */
    private static final String TAG = "DetalheTroco";

    //views
    private Toolbar toolbar = null;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private TextView textViewLoadingData, textViewTroco;
    /**
     * Replaced by a new empty list on every onCreate. The adapter is given this same list object,
     * so rows appended by the response handler appear once notifyDataSetChanged runs.
     */
    public static ArrayList<TransactionViewModel> transactionList;
    private LinearLayout linearLayoutLoading;
    private TrocoDetalheAdapter adapter;
    private GridLayoutManager gridLayoutManager;

    /**
     * Sent as the "l" query parameter and handed back to the history screen in goBack.
     */
    private int lojaId = 0;
    /**
     * Not used in any request here; only passed back through goBack.
     */
    private int comercianteId = 0;
    private int fluxoId = 0;

    //globals
    private boolean isLoading = true;
    /**
     * Page to request next, starting at 1. The scroll listener increments it and the error handler
     * rolls it back.
     */
    private int pageNumber = 1;
    /**
     * The first three are refreshed on every scroll event. previousTotal is the item count
     * recorded when the last page arrived, so a later growth of the count shows that the next page
     * has landed.
     */
    private int pastVisibleItems, visibleItemCount, totalItemCount, previousTotal = 0;
    private int viewThreshold = 10;//items left before the next page is loaded

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troco_detalhe);

        // Must run before setSupportActionBar, because toolbar is null until it is looked up, and
        // before the first request, whose callbacks use the list, adapter and loading views.
        initializeComponents();

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Detalhes Troco");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Read the store and merchant ids passed by the caller

        Intent calledIntent = getIntent();
        // getExtras returns null when the caller put no extras, and the next line then throws, so
        // callers must always pass extras. A missing key alone gives 0.
        Bundle extras = calledIntent.getExtras();
        lojaId = extras.getInt("LOJA_ID", 0);
        comercianteId = extras.getInt("COMERCIANTE_ID", 0);

        toolbar.setNavigationOnClickListener(v -> {
            goBack();
        });


        // Sent before the listener is attached. isLoading starts true, so no further page is
        // requested until this one raises the item count above 0.
        getTrocoTransactions(pageNumber);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView _recyclerView, int dx, int dy) {
                super.onScrolled(_recyclerView, dx, dy);
                visibleItemCount = gridLayoutManager.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                // Only downward scrolls (positive dy) can trigger paging.
                if (dy > 0)//check for scroll down
                {
                    if (isLoading) {
                        // The count grows only when a page adds rows, which re-arms paging and
                        // records the new total. An empty page leaves the count unchanged, so
                        // isLoading stays true and no further page is requested.
                        if (totalItemCount > previousTotal) {
                            isLoading = false;
                            previousTotal = totalItemCount;
                        }
                    }

                    // Loads more when the rows not on screen are no more than the first visible
                    // position plus the threshold. Example: 30 loaded, 6 visible, first visible 14
                    // gives 30 - 6 = 24 <= 14 + 10 = 24, so the next page is requested.
                    if (!isLoading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + viewThreshold)) {
                        //End of list sets to load more data

                        pageNumber++;
                        // The request is asynchronous, so isLoading is set just after sending and
                        // stays true until the grown count is seen on a later scroll.
                        getTrocoTransactions(pageNumber);

                        isLoading = true;
                    }
                }
            }
        });

    }

    private void initializeComponents() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        toolbar = findViewById(R.id.toolbar);
        textViewTroco = findViewById(R.id.text_view_montante_troco);
        progressBar = findViewById(R.id.progress_bar);
        // Tints the spinner drawable with a fixed red through a multiply filter.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.MULTIPLY);
        textViewLoadingData = findViewById(R.id.text_view_loading_data);
        transactionList = new ArrayList<pritatia.cv.krioleventclient.models.TransactionViewModel>();
        recyclerView = findViewById(R.id.recycler_view);
        linearLayoutLoading = findViewById(R.id.linear_layout_loading);

        // Needs transactionList and recyclerView, so it must follow their setup above.
        setAdapter();
    }

    /**
     * Requests one page of 10 rows (s=10) for the current store, authenticated with the stored
     * user's token. Volley delivers both callbacks on the main thread, so they may update views
     * directly.
     */
    private void getTrocoTransactions(int _page) {

        final Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();

        // Captured as final so the anonymous request can add it in getHeaders.
        final String token = user.getToken();

        String url = "https://www.app-server.example/api/lojaService/GetTrocoDetalhe" + "?l=" + lojaId + "&p=" + _page + "&s=10";
        Log.i(TAG, url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, String.valueOf(response));

                        // The loading views are hidden on every response, whether or not it
                        // parses.
                        progressBar.setVisibility(View.GONE);
                        textViewLoadingData.setVisibility(View.GONE);
                        linearLayoutLoading.setVisibility(View.GONE);

                        try {

                            // The body is parsed twice, once for the row array and once for
                            // "code". Either key missing throws and lands in the catch below.
                            JSONArray transactions = new JSONObject(response).getJSONArray("transactions");

                            String troco = new JSONObject(response).getString("code");

                            textViewTroco.setText(troco);

                            TransactionViewModel model;

                            int length = transactions.length();

                            // Rows are appended in server order and the list is never cleared, so
                            // successive pages accumulate.
                            for (int t = 0; t < length; t++) {

                                JSONObject data = transactions.getJSONObject(t);

                                model = new TransactionViewModel();
                                model.setId(data.getLong("id"));
                                model.setData(data.getString("data"));
                                model.setTransactionId(data.getString("transactionId"));
                                model.setCreditoOrDebito(data.getInt("creditoOrDebito"));
                                model.setTipo(data.getString("tipo"));
                                model.setSaldo(data.getString("saldo"));
                                model.setValor(data.getString("valor"));
                                model.setFoto(data.getString("foto"));
                                model.setNome(data.getString("nome"));
                                // If any field is missing, the loop stops. Rows added before that
                                // point stay in the list and are shown from the catch below.
                                transactionList.add(model);

                            }
                            adapter.notifyDataSetChanged();


                        } catch (Exception e) {
                            e.printStackTrace();
                            // Shows whatever rows were appended before the parse failed.
                            adapter.notifyDataSetChanged();
                            Toast.makeText(TrocoDetalheActivity.this.getApplicationContext(), "VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The page was not loaded: the next downward scroll asks for it again.
                        pageNumber = _page - 1;
                        // Re-arms paging. Example: if page 3 fails, pageNumber becomes 2, and the
                        // next qualifying scroll increments it and asks for page 3 again.
                        isLoading = false;
                        progressBar.setVisibility(View.GONE);
                        textViewLoadingData.setVisibility(View.GONE);
                        linearLayoutLoading.setVisibility(View.GONE);
                        Toast.makeText(TrocoDetalheActivity.this.getApplicationContext(), "VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

                        // Only server errors that carry a response body are reported. Timeouts and
                        // connection errors only show the toast.
                        final NetworkResponse response = error.networkResponse;

                        if (error instanceof ServerError && response != null) {
                            try {
                                // Decodes the body with the charset named in the response headers,
                                // defaulting to UTF-8.
                                String res = new String(response.data,
                                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                JSONObject obj = new JSONObject(res);


                                // Forwards the server's JSON error object to ErroService with 0 as
                                // the second argument.
                                ErroService.getInstance(TrocoDetalheActivity.this.getApplicationContext()).sendError(String.valueOf(obj), 0);
                            } catch (UnsupportedEncodingException e1) {
                                // Couldn't properly decode data to string
                                e1.printStackTrace();
                            } catch (JSONException e2) {
                                // returned data is not JSONObject?
                                e2.printStackTrace();
                            }
                        }
                    }
                }) {


            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                // Bearer token from the stored user, sent with every page request.
                params.put("Authorization", "Bearer " + token);

                return params;
            }


        };

        // Queued on the app-wide Volley queue, which runs it and invokes one of the two listeners.
        VolleySingleton.getInstance(TrocoDetalheActivity.this).addToRequestQueue(stringRequest);
    }

    public void setAdapter() {
        adapter = new TrocoDetalheAdapter(this, transactionList);
        // A span count of 1 gives a single-column list.
        gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity, and goBack then opens the history screen in its place.
        super.onBackPressed();
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the history screen's input so it reopens on the same store and merchant. finish()
     * removes this screen from the back stack.
     */
    private void goBack() {
        final Bundle extras = new Bundle();
        extras.putInt("LOJA_ID", lojaId);
        extras.putInt("COMERCIANTE_ID", comercianteId);

        Intent intent = new Intent(getApplicationContext(), HistoryVendaWalletActivity.class);
        intent.putExtras(extras);

        startActivity(intent);
        finish();
    }
}
