/*
 * Shows the cart stored in the local product database, totals it, and lets the user either pay or,
 * for a table order, register the order with the server. onCreate reads the store, merchant and
 * table ids from the launching intent, copies the stored products into productList, and sets the
 * toolbar title and button states from the total and from table mode. The pay button opens a
 * bottom dialog whose three choices each start a payment or card-reading screen with the ids and
 * amount, then finish this screen. The consumption button posts the cart as JSON with a bearer
 * token and, on success, moves to the finalising screen. The exit paths shown all carry the same
 * four ids onward, so the next screen keeps the store and table context.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.wallet.CartAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.util.PagamentoActivity;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.MeioPagamento;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Handles clicks for the consumption and continue buttons itself; the pay button and the toolbar
 * navigation use their own anonymous listeners.
 */
public class CartProdutoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "Cart";
    private Toolbar toolbar = null;
    private Button buttonPagamento;
    private Button buttonRegistoConsumo;
    private Button buttonContinuarVenda;
    private RecyclerView recyclerView;
    private CartAdapter cartAdapter;
    /**
     * Cart lines shown in the list; created in initializeComponents, filled once in onCreate, and
     * handed to the adapter as the same instance, so later sums over it see whatever it holds at
     * that moment.
     */
    private ArrayList<Produto> productList;
    private LinearLayout linearLayoutEmptyCesto = null;
    private ImageView imageViewCestoEmpty = null;
    private TextView textViewCestoEmpty = null;
    private ProgressBar progressBar;
    private GridLayoutManager gridLayoutManager;
    /**
     * Total computed once in onCreate for the title and the pay button label; nothing shown here
     * updates it afterwards.
     */
    private double montante = 0;
    private DbAdapter dbAdapter;
    /**
     * Summed again from productList just before a payment choice or a table order and passed
     * onward as MONTANTE; it stays 0 until one of those runs.
     */
    private double _currentMontante = 0;
    private Dialog dialog;
    /**
     * Ids from the launching intent, where 0 means the extra was absent; a mesaId above 0 puts the
     * screen into table-order mode.
     */
    private int comercianteId = 0;
    private int lojaId = 0;
    private int mesaId = 0;
    private String numeroMesa = null;
    private NfcAdapter nfcAdapter;
    /**
     * Currency code of the last product in the onCreate loop; it stays 0 when the cart is empty.
     */
    int _moeda = 0;
    /**
     * Non-cancelable spinner shown only while the table-order request is in flight.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_cart_produto);
        hideSystemUI();

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss the spinner and act again while the order
        // request is pending.
        progressDialog.setCancelable(false);

        initializeComponents();

        // Must come after initializeComponents, which assigns toolbar from the layout.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // The screen expects to be launched with extras; missing ids read as 0 and a missing table
        // number as null.
        Bundle extras = intent.getExtras();

        lojaId = extras.getInt("LOJA_ID", 0);

        mesaId = extras.getInt("MESA_ID", 0);

        comercianteId = extras.getInt("COMERCIANTE_ID", 0);

        numeroMesa = extras.getString("NUMERO_MESA", null);

        dbAdapter = new DbAdapter(this);
        // The database is opened only long enough to read the cart and is closed straight away.
        dbAdapter.open();
        ArrayList<Produto> produtos = dbAdapter.getAllProdutos();
        dbAdapter.close();

        // Worked example: lines priced 150.0 × 2 and 75.5 × 1 give montante = 300.0 + 75.5 =
        // 375.5.
        for (Produto prod : produtos) {
            montante += (prod.getPrecoVendaNumerico() * prod.getQuantity());
            productList.add(prod);

            _moeda = prod.getMoeda();
        }

        // Up navigation goes through goBack, which starts the category screen again instead of
        // popping the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        buttonRegistoConsumo.setOnClickListener(this);

        buttonContinuarVenda.setOnClickListener(this);

        buttonPagamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reset before summing so repeated taps do not add onto the previous total.
                _currentMontante = 0;
                for (Produto _prod : productList) {
                    _currentMontante += (_prod.getPrecoVendaNumerico() * _prod.getQuantity());
                }

                // An empty cart, or one whose lines all sum to exactly 0, opens no payment dialog.
                if (_currentMontante == 0) {
                    return;
                }

                showBottomDialogModalidadePagamento();
            }
        });

        // Runs after the loop, so the adapter starts with the full list.
        setCartAdapter();

        // Checks the size read at load time; with nothing stored, the empty-cart views show and
        // the pay and consumption buttons are hidden.
        if (produtos.size() == 0) {
            linearLayoutEmptyCesto.setVisibility(View.VISIBLE);
            buttonPagamento.setVisibility(View.GONE);
            buttonRegistoConsumo.setVisibility(View.GONE);
            imageViewCestoEmpty.setVisibility(View.VISIBLE);
            textViewCestoEmpty.setVisibility(View.VISIBLE);
        }

        // Without NFC hardware the consumption button is hidden and disabled; the table-mode block
        // below turns it back on.
        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        if (nfcAdapter == null) {
            buttonRegistoConsumo.setEnabled(false);
            buttonRegistoConsumo.setVisibility(View.GONE);
        }

        // Formatted with the currency of the last product, so a cart mixing currencies is shown in
        // one of them.
        String totalPrice = VibraStub.formatarPrecoCurrency(montante, _moeda);

        getSupportActionBar().setTitle("Total: " + totalPrice);

        if (mesaId > 0) {
            getSupportActionBar().setSubtitle("Pedido Mesa " + numeroMesa);
        }

        buttonPagamento.setText("Pagamento (" + totalPrice + ")");

        // This runs last, so for a table order the consumption button is shown and enabled even
        // when the NFC or empty-cart checks above hid it. Payment is always hidden in table mode.
        if (mesaId > 0) {
            buttonPagamento.setVisibility(View.GONE);
            buttonRegistoConsumo.setVisibility(View.VISIBLE);
            buttonRegistoConsumo.setEnabled(true);
        }

    }

    /**
     * Immersive sticky mode hides the status and navigation bars while the layout keeps
     * full-screen size, so content does not jump when the bars appear briefly.
     */
    private void hideSystemUI() {
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window regains focus, for example after the payment dialog or
        // another window closes, since the bars can show again meanwhile.
        if (hasFocus) hideSystemUI();
    }

    /**
     * The adapter gets the pay and consumption buttons and the empty-cart views so it can change
     * them itself; a single-column grid makes a plain vertical list.
     */
    public void setCartAdapter() {
        cartAdapter = new CartAdapter(this, productList, buttonPagamento, linearLayoutEmptyCesto, imageViewCestoEmpty, textViewCestoEmpty, buttonRegistoConsumo);
        gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(cartAdapter);
    }

    /**
     * Also creates productList, so it must run before the onCreate loop that fills it.
     */
    private void initializeComponents() {
        buttonPagamento = findViewById(R.id.button_pagamento);
        buttonRegistoConsumo = findViewById(R.id.button_registo_produto);
        buttonContinuarVenda = findViewById(R.id.button_continuar_venda);
        toolbar = findViewById(R.id.toolbar);
        productList = new ArrayList<>();
        recyclerView = findViewById(R.id.recycler_view);
        linearLayoutEmptyCesto = findViewById(R.id.linear_layout_cart);
        imageViewCestoEmpty = findViewById(R.id.image_view_carinho);
        textViewCestoEmpty = findViewById(R.id.text_view_cesto_vazio);
    }

    @Override
    protected void onDestroy() {
        // Relies on onCreate having created dbAdapter before the screen is torn down.
        dbAdapter.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The payment dialog reopens the database itself, so closing it here does not block a
        // later payment choice.
        dbAdapter.close();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, goBack still starts the category screen with the
        // current ids.
        super.onBackPressed();
        dbAdapter.close();
        goBack();
    }

    /**
     * Rebuilds the store, merchant and table context for the category screen, then finishes so the
     * cart is not left on the back stack.
     */
    private void goBack() {

        Bundle extras = new Bundle();

        extras.putInt("COMERCIANTE_ID", comercianteId);

        extras.putInt("LOJA_ID", lojaId);

        extras.putInt("MESA_ID", mesaId);

        extras.putString("NUMERO_MESA", numeroMesa);

        Intent intent = new Intent(getApplicationContext(), ProdutoCategoriaActivity.class);

        intent.putExtras(extras);

        startActivity(intent);

        finish();
    }

    /**
     * Dispatches on the identity of the clicked view: consumption posts the table order and
     * continue returns to the category screen.
     */
    @Override
    public void onClick(View view) {

        Bundle extras = new Bundle();

        extras.putInt("LOJA_ID", lojaId);

        extras.putInt("MESA_ID", mesaId);

        extras.putInt("COMERCIANTE_ID", comercianteId);

        extras.putString("NUMERO_MESA", numeroMesa);

        if (view == buttonRegistoConsumo) {

            registarPedidoMesa();

            return;
        } else if (view == buttonContinuarVenda) {

            goBack();

            return;
        }

        Intent intent = new Intent(getApplicationContext(), CartProdutoActivity.class);

        intent.putExtras(extras);

        startActivity(intent);
    }

    /**
     * Sends the cart as a table order; the token comes from the saved user and is added as a
     * bearer header below.
     */
    private void registarPedidoMesa() {

        Context context = getApplicationContext();

        Utilizador user = UserSharedPreferenceManager.getInstance(context)
                .getUser();

        String token = user.getToken();

        JSONObject json = new JSONObject();

        try {

            // The QrCode field carries the table number read from the intent.
            json.put("QrCode", numeroMesa);

            json.put("LojaId", lojaId);

            json.put("MesaId", mesaId);

            json.put("ComercianteId", comercianteId);

            JSONArray array = new JSONArray();

            // Each line is sent with its unit price and quantity, not the line total; the total
            // is summed from the lines still in the cart.
            _currentMontante = 0;
            for (Produto prod : productList) {

                _currentMontante += prod.getPrecoVendaNumerico() * prod.getQuantity();

                JSONObject objectProduct = new JSONObject();

                objectProduct.put("Id", prod.getId());

                objectProduct.put("Price", prod.getPrecoVendaNumerico());

                objectProduct.put("Quantity", prod.getQuantity());

                array.put(objectProduct);
            }

            json.put("Produtos", array);

        } catch (JSONException e) {
            // A JSONException is only logged; the request below still goes out with whatever
            // fields were added before the failure.
            e.printStackTrace();
        }

        progressDialog.setMessage("Aguarde...");
        // The spinner stays up until one of the two listeners hides it.
        showDialog();

        String url = "https://www.payments.example/api/caixaService/registarPedidoMesa";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                url,
                json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Hidden first on every response, so the spinner is never left up whatever
                        // the body holds.
                        hideDialog();

                        try {

                            // getString and getBoolean throw when a key is missing, so a reply
                            // lacking message or success lands in the catch below with the generic
                            // toast.
                            String message = response.getString("message");

                            boolean success = response.getBoolean("success");

                            // Only success == true moves on. The next screen receives the total of
                            // the lines sent, with the ids and currency, and any other result
                            // shows the server's message.
                            if (success) {

                                Bundle extras = new Bundle();

                                extras.putDouble("MONTANTE", _currentMontante);
                                extras.putInt("LOJA_ID", lojaId);
                                extras.putInt("COMERCIANTE_ID", comercianteId);
                                extras.putInt("MESA_ID", mesaId);
                                extras.putString("NUMERO_MESA", numeroMesa);
                                extras.putInt("MOEDA", _moeda);

                                Intent intent = new Intent(getApplicationContext(), FinalizarRegistoConsumoActivity.class);
                                intent.putExtras(extras);
                                startActivity(intent);
                                // Finishing after the start means back from the finalising screen
                                // does not return to this cart.
                                finish();

                            } else {//if false show result msg
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, "VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                hideDialog();

                Toast.makeText(context, "VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

                // Only a server error with a response body is parsed and forwarded to the error
                // service; timeouts and network failures just show the toast.
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        // The charset comes from the response headers, with utf-8 used when none
                        // is given.
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
                        ErroService.getInstance(context).sendError(String.valueOf(obj), 0);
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
                // Declares the JSON body type so the server parses the posted order as JSON.
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The same token captured at the start of registarPedidoMesa goes into every send
                // of this request.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        // The order is sent once: a timed-out request is not retried, so it cannot be registered
        // twice.
        request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The timeout is five times Volley's default of 2500 ms, 12500 ms, before the single
        // attempt fails into the error listener.
        VolleySingleton.getInstance(context).addToRequestQueue(request);

    }

    /**
     * Shows the payment choices as a bottom sheet; the amount shown is read again from the
     * database, while each button passes _currentMontante, which the pay button summed from
     * productList just before.
     */
    private void showBottomDialogModalidadePagamento() {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bottom_sheet_cart_meio_de_pagamento_layout);

        // Reopened here because onCreate and onPause close the adapter.
        dbAdapter.open();
        ArrayList<Produto> produtos = dbAdapter.getAllProdutos();
        dbAdapter.close();

        double currentValue = 0;
        for (Produto prod : produtos) {
            currentValue += (prod.getPrecoVendaNumerico() * prod.getQuantity());

            // Logs each product's currency; the formatting below still uses _moeda set in
            // onCreate.
            Log.i(TAG, "Moeda: " + prod.getMoeda());
        }

        Button buttonVibraPay = dialog.findViewById(R.id.bootom_sheet_button_vibra_pay);
        Button buttonBilheteVibraPay = dialog.findViewById(R.id.bootom_sheet_button_bilhete_vibra_pay);
        Button buttonChip = dialog.findViewById(R.id.bootom_sheet_button_cartao_vibra_pay);
        TextView textViewMontante = dialog.findViewById(R.id.text_view_montante);

        // Example: lines of 150.0 × 2 and 75.5 × 1 in the database show 375.5 in the _moeda
        // currency.
        textViewMontante.setText(VibraStub.formatarPrecoCurrency(currentValue, _moeda));

        buttonVibraPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle extras = new Bundle();

                // Passed as a double for PagamentoActivity, with ACTIVITY set to the literal text
                // "null".
                extras.putDouble("MONTANTE", _currentMontante);

                extras.putInt("COMERCIANTE_ID", comercianteId);

                extras.putInt("LOJA_ID", lojaId);

                extras.putInt("MESA_ID", mesaId);

                extras.putString("NUMERO_MESA", numeroMesa);

                extras.putString("ACTIVITY", "null");

                extras.putInt("MEIO_PAGAMENTO", MeioPagamento.VibraPay);

                Intent intent = new Intent(getApplicationContext(), PagamentoActivity.class);

                intent.putExtras(extras);

                startActivity(intent);

                // Dismissed before finish so the dialog window is closed with the screen.
                dialog.dismiss();

                finish();

            }
        });

        buttonBilheteVibraPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle extras = new Bundle();

                extras.putDouble("MONTANTE", _currentMontante);

                extras.putInt("COMERCIANTE_ID", comercianteId);

                extras.putInt("LOJA_ID", lojaId);

                extras.putInt("MESA_ID", mesaId);

                extras.putString("ACTIVITY", "null");

                extras.putString("NUMERO_MESA", numeroMesa);

                // Same extras as the first choice except for the payment method.
                extras.putInt("MEIO_PAGAMENTO", MeioPagamento.PulseiraVibra);

                Intent intent = new Intent(getApplicationContext(), PagamentoActivity.class);

                intent.putExtras(extras);

                startActivity(intent);

                dialog.dismiss();

                finish();
            }
        });

        buttonChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle extras = new Bundle();

                // The card path passes MONTANTE as text and ACTIVITY as "PAGAMENTO", and goes to
                // the card-reading screen instead of PagamentoActivity.
                extras.putString("MONTANTE", String.valueOf(_currentMontante));

                extras.putInt("COMERCIANTE_ID", comercianteId);

                extras.putInt("LOJA_ID", lojaId);

                extras.putInt("MESA_ID", mesaId);

                extras.putString("ACTIVITY", "PAGAMENTO");

                extras.putString("NUMERO_MESA", numeroMesa);

                extras.putInt("MEIO_PAGAMENTO", MeioPagamento.CardNfc);

                Intent intent = new Intent(getApplicationContext(), ReadPvcCardActivity.class);

                intent.putExtras(extras);

                startActivity(intent);

                dialog.dismiss();

                // Finishing leaves the card reader in charge of the flow; returning from it does
                // not land on this cart.
                finish();

            }
        });

        dialog.show();
        // Full width, content height, a transparent background and bottom gravity make the dialog
        // look like a sheet rising from the bottom edge.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The slide animation style is set on the window attributes of the dialog already shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);

    }

    private void showDialog() {
        // The guard keeps a second call from showing the spinner again while it is already up.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        // Dismisses only when showing, so calling it from either listener is harmless if the
        // spinner is already gone.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

}
