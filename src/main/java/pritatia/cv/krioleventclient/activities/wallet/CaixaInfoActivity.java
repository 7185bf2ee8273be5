/*
 * Shows the sales hub for the user's open cash register (caixa) and sends each sale action to its
 * own screen. onCreate binds the views, routes every action button to the shared onClick, hides
 * the NFC card actions when the device has no NFC adapter, starts the caixa request and clears the
 * locally stored produtos. The request's response fills the shop card and sets lojaId and
 * comercianteId, which onClick copies into every outgoing Intent along with fixed defaults. Back
 * navigation, from either the toolbar or the system key, goes through goBack, which rebuilds the
 * task with the wallet screen at its root.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.util.CaptureCodigoPulseiraActivity;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class CaixaInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "Caixa";
    private Toolbar toolbar = null;
    private ProgressDialog progressDialog;
    private NfcAdapter nfcAdapter;
    private TextView textViewLoadingData, textViewNomeLoja, textViewDataAberturaCaixa,textViewTempoCaixaAberta, textViewMontante,
            textNoOpenedCaixa;
    private ProgressBar progressBar;
    private CardView cardViewLoja;
    private ImageView imageViewLogo, imageViewCashRegister;
    private Button buttonPagamento, buttonProduto, buttonLimparCartao, buttonResetCartaoPrepago, buttonIdentificarMesa,
            buttonVerPedidos, buttonPassarTroco, buttonAceitarPagamento, buttonPremios, buttonHistoryVendas;
    private LinearLayout linearLayoutLoading, linearLayoutLoja, linearLayoutButtons;
    /**
     * Both ids stay 0 until one of the shop branches of the caixa response sets them. A button
     * tapped before that, or after the no-caixa or error outcome, passes 0 to the next screen.
     */
    private int comercianteId = 0, lojaId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, so a rotation never recreates the activity and never
        // repeats the caixa request and local delete that onCreate runs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_caixa_info);

        // This must run before setSupportActionBar and the listener calls below, because toolbar
        // and every button stay null until findViewById assigns them here.
        initializeComponents();

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Realizar Vendas");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        buttonPagamento.setOnClickListener(this);
        buttonHistoryVendas.setOnClickListener(this);
        buttonProduto.setOnClickListener(this);
        buttonLimparCartao.setOnClickListener(this);
        buttonResetCartaoPrepago.setOnClickListener(this);
        buttonPassarTroco.setOnClickListener(this);
        buttonIdentificarMesa.setOnClickListener(this);
        buttonVerPedidos.setOnClickListener(this);
        buttonPremios.setOnClickListener(this);
        buttonAceitarPagamento.setOnClickListener(this);

        // getDefaultAdapter returns null on hardware without NFC. The null check below keys the
        // hidden buttons off that result.
        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

        // Without NFC the charge and clear-card buttons are disabled and hidden, and the reset
        // button is hidden, so the card-reader flows can't be reached from this screen.
        if (nfcAdapter == null) {
            buttonPagamento.setEnabled(false);
            buttonPagamento.setVisibility(View.GONE);

            buttonLimparCartao.setEnabled(false);
            buttonLimparCartao.setVisibility(View.GONE);

            buttonResetCartaoPrepago.setVisibility(View.GONE);
        }
        // The request is only queued here and the call returns at once. The local delete below
        // therefore runs before any response, and Volley later delivers the result to the
        // listeners on the main thread.
        getCaixaAberta();

        // Each creation of this screen empties the produtos held by DbAdapter. The open and close
        // calls bracket the delete.
        DbAdapter dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        dbAdapter.deleteProdutos();
        dbAdapter.close();

    }

    private void initializeComponents() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        toolbar = findViewById(R.id.toolbar);
        textNoOpenedCaixa = findViewById(R.id.no_order_found);
        textViewMontante = findViewById(R.id.text_view_montante);
        progressBar = findViewById(R.id.progress_bar);

        // Tints the indeterminate spinner drawable with a fixed ARGB colour using MULTIPLY mode.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, android.graphics.PorterDuff.Mode.MULTIPLY);

        textViewLoadingData = findViewById(R.id.text_view_loading_data);
        linearLayoutLoading = findViewById(R.id.linear_layout_loading);
        linearLayoutLoja = findViewById(R.id.linear_layout_loja);
        buttonProduto = findViewById(R.id.button_produto);
        buttonPagamento = findViewById(R.id.button_pagamento);
        buttonLimparCartao = findViewById(R.id.button_eliminar_consumo_cartao);
        buttonResetCartaoPrepago = findViewById(R.id.button_reset_cartao_prepago);
        buttonIdentificarMesa = findViewById(R.id.button_identificar_mesa);
        buttonVerPedidos = findViewById(R.id.button_ver_pedidos);
        buttonPassarTroco = findViewById(R.id.button_dar_troco);
        buttonAceitarPagamento = findViewById(R.id.button_aceitar_pagamento);
        buttonPremios = findViewById(R.id.button_premios);
        buttonHistoryVendas = findViewById(R.id.button_history_vendas);
        cardViewLoja = findViewById(R.id.card_view_loja);
        linearLayoutButtons = findViewById(R.id.linear_layout_buttons);
        textViewNomeLoja = findViewById(R.id.text_view_nome_loja);
        imageViewLogo = findViewById(R.id.image_view_logo_loja);
        imageViewCashRegister = findViewById(R.id.image_view_cash_register);
        textViewDataAberturaCaixa = findViewById(R.id.text_view_data_abertura_caixa);
        textViewTempoCaixaAberta = findViewById(R.id.text_view_tempo_caixa_aberta);
    }

    @Override
    public void onClick(View view) {
        // The default target is this activity. If the view matches no branch, or charge or clear
        // is tapped without NFC, the toast shows and a new CaixaInfoActivity still starts, which
        // reruns onCreate and the caixa request.
        Class targetActivity = CaixaInfoActivity.class;
        Bundle bundle = new Bundle();
        // Every target gets the same base extras: the current ids, an empty QUERY and MESA_ID 0.
        // ACTIVITY is added only for the screens that serve several flows, and it is the only
        // extra that tells those flows apart.
        bundle.putInt("LOJA_ID", lojaId);
        bundle.putInt("COMERCIANTE_ID", comercianteId);
        bundle.putString("QUERY", "");
        bundle.putInt("MESA_ID", 0);
        String naoSupportaNFC = "O seu telefone não suporta esta funcionalidade.";
        Context context = getApplicationContext();

        // This local adapter is queried again on each click and shadows the field of the same
        // name.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        if (view == buttonHistoryVendas) {
            targetActivity = HistoryVendaWalletActivity.class;
        } else if (view == buttonPagamento) {
            if (nfcAdapter == null) {
                Toast.makeText(context, naoSupportaNFC, Toast.LENGTH_SHORT).show();
            } else {
                bundle.putString("ACTIVITY", "COBRANCA");
                targetActivity = ReadPvcCardActivity.class;
            }
        } else if (view == buttonProduto) {
            targetActivity = ProdutoCategoriaActivity.class;
        } else if (view == buttonLimparCartao) {
            if (nfcAdapter == null) {
                Toast.makeText(context, naoSupportaNFC, Toast.LENGTH_SHORT).show();
            } else {
                bundle.putString("ACTIVITY", "LIMPAR_CARTAO");
                targetActivity = ReadPvcCardActivity.class;
            }
        } else if (view == buttonResetCartaoPrepago) {
            // Reset has no NFC check here. Without NFC the button was hidden in onCreate, so this
            // branch can't be reached then.
            bundle.putString("ACTIVITY", "RESET_CARTAO");
            targetActivity = ReadPvcCardActivity.class;
        } else if (view == buttonIdentificarMesa) {
            // IDENTIFICAR_MESA and PREMIO both open CaptureCodigoPulseiraActivity and differ only
            // in the ACTIVITY extra.
            bundle.putString("ACTIVITY", "IDENTIFICAR_MESA");
            targetActivity = CaptureCodigoPulseiraActivity.class;
        } else if (view == buttonVerPedidos) {
            targetActivity = ShowPedidoActivity.class;
        } else if (view == buttonAceitarPagamento) {
            targetActivity = AceitarPagamentoActivity.class;
        } else if (view == buttonPassarTroco) {
            targetActivity = TrocoActivity.class;
        } else if (view == buttonPremios) {
            bundle.putString("ACTIVITY", "PREMIO");
            targetActivity = CaptureCodigoPulseiraActivity.class;
        }
        Intent intent = new Intent(context, targetActivity);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Fetches the user's open caixa as a GET with a bearer token and sets the screen to one of
     * three states. The no-caixa state shows only a message. The restricted state covers a caixa
     * open past its time limit. The full state shows every sale action. The ids that onClick
     * forwards are set only in the last two.
     */
    private void getCaixaAberta() {
        Utilizador utilizador = UserSharedPreferenceManager.getInstance(CaixaInfoActivity.this).getUser();
        // The token is declared final so the anonymous getHeaders override can read it when Volley
        // builds the request headers.
        final String token = utilizador.getToken();

        String url = "https://www.eventpay.example/api/caixaService/getCaixaAberta";



        Log.i(TAG, url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both loading views are hidden for any response that reaches this
                        // listener, before any key is read. On the error path they keep their
                        // current visibility.
                        progressBar.setVisibility(View.GONE);
                        textViewLoadingData.setVisibility(View.GONE);
                        try {
                            // getString, getBoolean and getInt throw JSONException when a key is
                            // missing, and the catch below ends the update partway with the error
                            // toast, leaving whatever was already shown. exceedMaxHours must be
                            // present even when success is false, or the no-caixa message is never
                            // shown.
                            String message = response.getString("message");
                            boolean success = response.getBoolean("success");
                            boolean exceedMaxHours = response.getBoolean("exceedMaxHours");
                            // Here is how the flags pick a state.
                            // {"success":false,"exceedMaxHours":false} shows the register image
                            // and the server message. exceedMaxHours true, whatever success is,
                            // gives the restricted view. success true with exceedMaxHours false
                            // gives the full view.
                            if (!success && !exceedMaxHours) {
                                imageViewCashRegister.setVisibility(View.VISIBLE);
                                textNoOpenedCaixa.setText(message);
                                textNoOpenedCaixa.setVisibility(View.VISIBLE);
                            }else{
                                if(exceedMaxHours) {
                                    // Caixa open past the allowed time: most sale actions are hidden
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    textNoOpenedCaixa.setVisibility(View.VISIBLE);
                                    textViewTempoCaixaAberta.setText(message);
                                    linearLayoutLoading.setVisibility(View.GONE);
                                    // History is the only button made visible here. Charge and
                                    // prizes are not touched, so charge stays shown when NFC is
                                    // present and prizes keeps its layout visibility.
                                    buttonHistoryVendas.setVisibility(View.VISIBLE);
                                    textViewTempoCaixaAberta.setVisibility(View.VISIBLE);
                                    buttonProduto.setVisibility(View.GONE);
                                    buttonLimparCartao.setVisibility(View.GONE);
                                    buttonResetCartaoPrepago.setVisibility(View.GONE);
                                    buttonIdentificarMesa.setVisibility(View.GONE);
                                    buttonVerPedidos.setVisibility(View.GONE);
                                    buttonAceitarPagamento.setVisibility(View.GONE);
                                    buttonPassarTroco.setVisibility(View.GONE);
                                    // The restricted view still needs lojaId, comercianteId, nome,
                                    // logo and openAt. For example,
                                    // {"success":false,"exceedMaxHours":true} without lojaId
                                    // throws here, after the buttons above were already hidden.
                                    lojaId = response.getInt("lojaId");
                                    comercianteId = response.getInt("comercianteId");
                                    String nomeLoja = response.getString("nome");
                                    String logo = response.getString("logo");
                                    String dataAbertura = response.getString("openAt");
                                    textViewNomeLoja.setText(nomeLoja);
                                    textViewDataAberturaCaixa.setText(dataAbertura);

                                    // logo is a file name appended to the image base path. The
                                    // user drawable shows while Glide loads the image.
                                    Glide.with(getApplicationContext())
                                            .load("https://www.eventpay.example/imagens/" + logo)
                                            .placeholder(R.drawable.user)
                                            .into(imageViewLogo);

                                    cardViewLoja.setVisibility(View.VISIBLE);
                                    linearLayoutButtons.setVisibility(View.VISIBLE);

                                }else {
                                    // The full view reads the same five keys as the restricted
                                    // view. It hides the loading layout only after the card and
                                    // buttons are made visible.
                                    lojaId = response.getInt("lojaId");
                                    comercianteId = response.getInt("comercianteId");
                                    String nomeLoja = response.getString("nome");
                                    String logo = response.getString("logo");
                                    String dataAbertura = response.getString("openAt");
                                    textViewNomeLoja.setText(nomeLoja);
                                    textViewDataAberturaCaixa.setText(dataAbertura);

                                    Glide.with(getApplicationContext())
                                            .load("https://www.eventpay.example/imagens/" + logo)
                                            .placeholder(R.drawable.user)
                                            .into(imageViewLogo);

                                    cardViewLoja.setVisibility(View.VISIBLE);
                                    linearLayoutButtons.setVisibility(View.VISIBLE);
                                    linearLayoutLoading.setVisibility(View.GONE);
                                    // The prizes button is made visible only in the full view. The
                                    // history button is not touched here, so it keeps its
                                    // visibility from the layout.
                                    buttonPremios.setVisibility(View.VISIBLE);
                                }

                            }

                        } catch (Exception e) {
                            // The catch takes any Exception, not just JSONException, so a failure
                            // in a view or Glide call also ends with the same error toast.
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The toast is shown for every Volley failure, including timeouts and lost
                // connections. The spinner and loading text stay as they were.
                Toast.makeText(getApplicationContext(), "VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                // networkResponse is null when no HTTP response arrived, so only a server error
                // that carries a body goes on to reporting.
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        // The body is decoded with the charset named in the response headers,
                        // falling back to utf-8. A JSON object body is sent as text to ErroService
                        // with code 0, and a non-JSON body is only logged.
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
                        ErroService.getInstance(getApplicationContext()).sendError(obj + "", 0);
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
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        // Adding the request to the shared queue starts it. Its outcome arrives only through the
        // two listeners above.
        VolleySingleton.getInstance(CaixaInfoActivity.this).addToRequestQueue(jsonObjectRequest);

    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity. goBack then starts the wallet screen in a
        // cleared task and calls finish again.
        super.onBackPressed();
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void goBack() {
        Intent inte = new Intent(getApplicationContext(), CarteiraActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the current task before the start, so
        // CarteiraActivity becomes its only activity and pressing back from it does not return
        // here.
        inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(inte);
        finish();
    }
}
