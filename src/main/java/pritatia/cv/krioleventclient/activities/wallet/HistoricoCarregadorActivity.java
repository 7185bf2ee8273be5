/*
 * Shows a merchant's wallet balance and a paged list of its transactions fetched from a wallet web
 * service. onCreate reads the merchant id from VibraPayPreferenceManager, loads page 1 and adds a
 * scroll listener that asks for the next page when the user scrolls down near the end of the list.
 * Each response sets the balance text and colour, appends transactions to the static
 * transactionList that HistoricoWalletAdapter also holds, and refreshes the adapter. The
 * sell-balance button opens CarregarSaldoActivity with the currency, and the refund button opens a
 * bottom dialog that leads to a wristband capture or a card reading screen.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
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
import pritatia.cv.krioleventclient.adapters.wallet.HistoricoWalletAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.TransactionViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.util.CaptureCodigoPulseiraActivity;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraPayPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class HistoricoCarregadorActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = "Historico";

    private Toolbar toolbar;
    private TextView textViewMontante;
    private RecyclerView recyclerView;
    private Button buttonVenderSaldo, buttonReembolso;

    private GridLayoutManager gridLayoutManager;
    private HistoricoWalletAdapter walletAdapter;

    /**
     * Static, but replaced with a new empty list by initializeComponents on each creation; the
     * adapter is given this same list, so items added here show up after notifyDataSetChanged.
     */
    public static ArrayList<TransactionViewModel> transactionList;

    /**
     * Starts true, so scrolling asks for nothing until page 1 has grown the item count past
     * previousTotal.
     */
    private boolean isLoading = true;
    private int pageNumber = 1;

    /**
     * Item count seen when the last page arrived; a larger count means a pending page has loaded.
     */
    private int previousTotal = 0;
    private int visibleItemCount, totalItemCount, pastVisibleItems;
    private int viewThreshold = 10; // set the number of items you want to load before you reach the bottom

    /**
     * Set to 1 once a response balance contains EUR and never set back to 0 here; sent to
     * CarregarSaldoActivity by the sell-balance button.
     */
    int moeda = 0; //0 = CVE, 1 = EUR
    int comercianteId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico_carregador);

        // Must come before the first request: it creates transactionList and the adapter that the
        // response handler fills and refreshes.
        initializeComponents();

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Saldo Carregador");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        VibraPayPreferenceManager vibraPayPreferenceManager = VibraPayPreferenceManager.getInstance(this);

        // Read before the first request because the URL carries this id as its c parameter.
        comercianteId = vibraPayPreferenceManager.getComercianteId();

        buttonVenderSaldo.setOnClickListener(this);
        buttonReembolso.setOnClickListener(this);

        getHistoricoTransactions(pageNumber);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recycler, int dx, int dy) {
                super.onScrolled(recycler, dx, dy);

                visibleItemCount = gridLayoutManager.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                if (dy > 0) { //check for scroll down
                    if (isLoading) {
                        // Clears isLoading only after the item count has grown, so an empty page
                        // leaves it true and stops any further page requests.
                        if (totalItemCount > previousTotal) {
                            isLoading = false;
                            previousTotal = totalItemCount;
                        }
                    }
                    // Example: 20 items, 5 visible, first visible at position 6 gives 20 - 5 = 15
                    // <= 6 + 10 = 16, so the next page is requested.
                    if (!isLoading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + viewThreshold)) {
                        // End has been reached
                        pageNumber++;

                        getHistoricoTransactions(pageNumber);

                        // Blocks repeat requests while this page is loading; the count check above
                        // or the error handler clears it again.
                        isLoading = true;
                    }
                }
            }
        });

    }

    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);

        transactionList = new ArrayList<>();

        textViewMontante = findViewById(R.id.text_view_montante);
        recyclerView = findViewById(R.id.recycler_view);
        buttonVenderSaldo = findViewById(R.id.button_vender_saldo);
        buttonReembolso = findViewById(R.id.button_reembolso);

        setHistoricoCarregador();
    }

    //<editor-fold desc="onClick">
    @Override
    public void onClick(View view){
        // Views are compared by reference, since this activity is the listener for both buttons.
        if (view == buttonVenderSaldo){
            Bundle extras = new Bundle();
            extras.putInt("MOEDA", moeda);

            Intent intent = new Intent(getApplicationContext(), CarregarSaldoActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }

        if (view == buttonReembolso){
            showBottomDialogReembolso();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Get Historico">
    private void getHistoricoTransactions(int page){

        Context context = getApplicationContext();

        UserSharedPreferenceManager sharedPreferenceManager = UserSharedPreferenceManager.getInstance(context);
        Utilizador user = sharedPreferenceManager.getUser();
        final String token = user.getToken();

        // c carries the merchant id and p the 1-based page number.
        String urlHistoricoCarregador = "https://www.wallet-service.example/api/walletService/getCarregadorContaAndTransactions?c="+comercianteId+"&p="+page;
        Log.i(TAG, urlHistoricoCarregador);

        StringRequest stringRequestHistoricoCarregador = new StringRequest(Request.Method.GET, urlHistoricoCarregador, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, String.valueOf(response));

                try {
                    // The response must hold transactions, saldo and validSaldo. A missing key or
                    // bad item throws into the catch below, which shows the items added so far.
                    JSONArray transactions = new JSONObject(response).getJSONArray("transactions");
                    // The balance arrives as preformatted text and is shown unchanged; the
                    // currency is taken from whether that text contains EUR.
                    String montante        = new JSONObject(response).getString("saldo");
                    boolean isValidSaldo   = new JSONObject(response).getBoolean("validSaldo");

                    if(montante.contains("EUR")){
                        moeda = 1;
                    }

                    textViewMontante.setText(montante);
                    // Red for an invalid balance, else the layout's dark text colour.
                    if(!isValidSaldo){
                        textViewMontante.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                    } else {
                        textViewMontante.setTextColor(ContextCompat.getColor(context, R.color.darkTextColor));
                    }

                    // An empty array adds nothing but still refreshes the adapter, and the balance
                    // has already been updated above.
                    int length = transactions.length();
                    for (int t = 0; t < length; t++) {
                        JSONObject data = transactions.getJSONObject(t);

                        TransactionViewModel transactionViewModel = new TransactionViewModel();

                        transactionViewModel.setId(data.getLong("id"));
                        transactionViewModel.setData(data.getString("data"));
                        transactionViewModel.setTransactionId(data.getString("transactionId"));
                        transactionViewModel.setCreditoOrDebito(data.getInt("creditoOrDebito"));
                        transactionViewModel.setTipo(data.getString("tipo"));
                        transactionViewModel.setSaldo(data.getString("saldo"));
                        transactionViewModel.setValor(data.getString("valor"));
                        transactionViewModel.setTipoId(data.getInt("tipoId"));
                        transactionViewModel.setFoto(data.getString("foto"));
                        transactionViewModel.setNome(data.getString("nome"));

                        // Items are appended, not replaced, so the pages build up in the order
                        // they arrive.
                        transactionList.add(transactionViewModel);
                    }

                    walletAdapter.notifyDataSetChanged();
                }
                catch(Exception e){
                    e.printStackTrace();
                    walletAdapter.notifyDataSetChanged();
                    Toast.makeText(context, "VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The page was not loaded: the next downward scroll asks for it again.
                pageNumber = page - 1;
                isLoading = false;

                Toast.makeText(context, "VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

                NetworkResponse response = error.networkResponse;
                // Only server errors that carry a body are decoded; that body must parse as a JSON
                // object before it is passed to ErroService, and other bodies are only logged.
                if( error instanceof ServerError && response != null){

                    try{
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);

                        ErroService.getInstance(context).sendError(String.valueOf(obj), 0);
                    }
                    catch (UnsupportedEncodingException e1){
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    }
                    catch (JSONException e2){
                        // returned data is not JSONObject?
                        e2.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public String getBodyContentType(){
                // Declared for the request although a GET sends no body.
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();

                params.put("Content-Type", "application/json; charset=utf-8");
                // The token was read when the request was built, so a token changed later does not
                // affect a request already queued.
                params.put("Authorization", "Bearer "+token);

                return params;
            }
        };

        // Volley delivers both listeners on the main thread, so they can update the views
        // directly.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequestHistoricoCarregador);
    }

    /**
     * Uses a one-column grid; the adapter must be built after transactionList exists, because it
     * is handed that list.
     */
    public void setHistoricoCarregador(){
        walletAdapter         = new HistoricoWalletAdapter(HistoricoCarregadorActivity.this, transactionList);
        gridLayoutManager     = new GridLayoutManager(HistoricoCarregadorActivity.this,1);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(walletAdapter);
    }

    private void showBottomDialogReembolso() {
        final Dialog dialog = new Dialog(HistoricoCarregadorActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bottom_sheet_reembolso_layout);

        Button buttonCartaoVibraPay = dialog.findViewById(R.id.popup_button_cartao_nfc);
        Button buttonPulseiraVibra = dialog.findViewById(R.id.popup_button_pulseira_vibra);

        TextView textViewTitle = dialog.findViewById(R.id.text_view_title);
        textViewTitle.setText("Reembolso");

        // Both dialog buttons stay active; each one closes the dialog before it starts its screen.
        buttonCartaoVibraPay.setEnabled(true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are given in pixels, not density-independent units.
        layoutParams.setMargins(0, 10, 0, 15);
        buttonPulseiraVibra.setLayoutParams(layoutParams);

        buttonPulseiraVibra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Bundle extras = new Bundle();
                // The ACTIVITY extra tells the capture screen which refund flow it was opened for.
                extras.putString("ACTIVITY", "REEMBOLSO_VIBRAPAY_OU_PULSEIRA");

                Intent intent = new Intent(HistoricoCarregadorActivity.this, CaptureCodigoPulseiraActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        buttonCartaoVibraPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Bundle extras = new Bundle();
                extras.putString("ACTIVITY", "REEMBOLSO_CARTAO_VIBRAPAY");

                Intent intent = new Intent(HistoricoCarregadorActivity.this, ReadPvcCardActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        // The window size, background, animation and bottom gravity are applied after show so that
        // they act on the dialog's created window.
        dialog.show();
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }
    //</editor-fold>

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBack();
    }

    private void goBack(){
        Intent intent = new Intent(this, CarteiraActivity.class);
        // Clears the task, so CarteiraActivity becomes the only screen in the stack and this
        // history screen cannot be returned to.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);

        finish();
    }
}
