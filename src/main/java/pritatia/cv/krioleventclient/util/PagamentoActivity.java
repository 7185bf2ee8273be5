/*
 * Shows the amount to pay and the payment method, then takes the customer's scanned QR code to the
 * server as the payment for the cart. onCreate reads the extras into fields that pagar and goBack
 * both use later. The scan result goes to pagar, which builds the request body from those fields
 * and from the cart lines in the local database, then sends it through PedidoVibraPay. The answer
 * either empties the cart and opens the caixa screen, or shows the refusal and stays here.
 * leitorQr is registered as a field, so it exists before the activity is started, which AndroidX
 * requires.
 */
package pritatia.cv.krioleventclient.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.wallet.CaixaInfoActivity;
import pritatia.cv.krioleventclient.activities.wallet.CartProdutoActivity;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.MeioPagamento;
import pritatia.cv.krioleventclient.utilities.PedidoVibraPay;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStub;

/**
 * Pays the cart with the customer's VibraPay account (MEIO_PAGAMENTO 1) or bracelet (2): the
 * customer's QR code is read with the scanner, and the cart lines are sent with MONTANTE. A paid
 * cart is cleared and the caixa screen is shown again; a refusal keeps the cart.
 */
public class PagamentoActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView textViewMeioPagamento, textViewMontante, textViewResposta;
    private Button buttonLerCodigo;
    private ProgressDialog progressDialog;

    /**
     * These defaults apply when an extra is missing; onCreate overwrites them.
     */
    private double montante = 0;
    private int meioPagamento = MeioPagamento.VibraPay;
    private int comercianteId = 0, lojaId = 0, mesaId = 0;
    private String numeroMesa = null;

    /** The scanner hands the customer's code back here; a cancelled scan has no contents. */
    private final ActivityResultLauncher<ScanOptions> leitorQr = registerForActivityResult(new ScanContract(), result -> {
        if (result.getContents() == null) {
            Toast.makeText(getApplicationContext(), "Leitura cancelada.", Toast.LENGTH_SHORT).show();
        } else {
            // The scanned text is sent to the server unchanged as QrCode.
            pagar(result.getContents());
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagamento);

        toolbar = findViewById(R.id.toolbar);
        textViewMeioPagamento = findViewById(R.id.text_view_meio_pagamento);
        textViewMontante = findViewById(R.id.text_view_valor_a_pagar);
        textViewResposta = findViewById(R.id.text_view_resposta);
        buttonLerCodigo = findViewById(R.id.button_go_to_leitor_qr);
        progressDialog = new ProgressDialog(this);
        // Back cannot close the dialog while a payment is pending; PedidoVibraPay dismisses it on
        // both an answer and a failure.
        progressDialog.setCancelable(false);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Pagamento");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> goBack());

        Bundle extras = getIntent().getExtras();
        montante = extras.getDouble("MONTANTE", 0);
        meioPagamento = extras.getInt("MEIO_PAGAMENTO", MeioPagamento.VibraPay);
        comercianteId = extras.getInt("COMERCIANTE_ID", 0);
        lojaId = extras.getInt("LOJA_ID", 0);
        mesaId = extras.getInt("MESA_ID", 0);
        numeroMesa = extras.getString("NUMERO_MESA", null);

        // Each pass overwrites moeda, so the amount is formatted in the last cart line's currency,
        // and an empty cart leaves it at 0.
        int moeda = 0;
        for (Produto prod : produtosDoCarrinho()) {
            moeda = prod.getMoeda();
        }
        // Any method other than PulseiraVibra is labelled as the VibraPay account.
        textViewMeioPagamento.setText(meioPagamento == MeioPagamento.PulseiraVibra ? "Pulseira Vibra" : "Conta VibraPay");
        textViewMontante.setText(VibraStub.formatarPrecoCurrency(montante, moeda));

        buttonLerCodigo.setOnClickListener(v -> {
            ScanOptions options = new ScanOptions();
            // Only QR codes are accepted, so other barcode formats are not read.
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
            options.setPrompt(meioPagamento == MeioPagamento.PulseiraVibra ? "Leia o código da pulseira" : "Leia o código QR do cliente");
            options.setBeepEnabled(false);
            leitorQr.launch(options);
        });
    }

    /**
     * Opens a new DbAdapter on each call and closes it before returning. onCreate and pagar each
     * call this, so the request body reflects the cart at the moment of the scan.
     */
    private ArrayList<Produto> produtosDoCarrinho() {
        DbAdapter dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        ArrayList<Produto> produtos = dbAdapter.getAllProdutos();
        dbAdapter.close();
        return produtos;
    }

    private void pagar(String codigo) {
        Context context = getApplicationContext();
        final String token = UserSharedPreferenceManager.getInstance(context).getUser().getToken();

        JSONObject json = new JSONObject();
        try {
            json.put("QrCode", codigo);
            json.put("MeioPagamento", meioPagamento);
            // Montante is the amount from the extras and is not recomputed from the lines; the
            // server receives both.
            json.put("Montante", montante);
            json.put("LojaId", lojaId);
            json.put("ComercianteId", comercianteId);
            json.put("MesaId", mesaId);
            JSONArray array = new JSONArray();
            for (Produto prod : produtosDoCarrinho()) {
                JSONObject objectProduct = new JSONObject();
                // Each cart line is sent as its id, its numeric unit price and its quantity.
                objectProduct.put("Id", prod.getId());
                objectProduct.put("Price", prod.getPrecoVendaNumerico());
                objectProduct.put("Quantity", prod.getQuantity());
                array.put(objectProduct);
            }
            json.put("Produtos", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://www.payments.example/api/caixaService/pagarCarrinho";

        // A payment is not sent twice by a retry.
        PedidoVibraPay.enviar(context, url, json, token, progressDialog, response -> {
            try {
                String message = response.getString("message");
                // On success the cart table is emptied before leaving, so the next cart starts
                // empty.
                if (response.getBoolean("success")) {
                    DbAdapter dbAdapter = new DbAdapter(this);
                    dbAdapter.open();
                    dbAdapter.deleteProdutos();
                    dbAdapter.close();

                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(context, CaixaInfoActivity.class);
                    // If a CaixaInfoActivity is already in the back stack, CLEAR_TOP finishes the
                    // activities above it and shows that one; finish then ends this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // On a refusal the message is shown both on screen and as a Toast, and the
                    // cart is kept so the code can be scanned again.
                    textViewResposta.setText(message);
                    textViewResposta.setVisibility(View.VISIBLE);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBack();
    }

    /** The cart is kept, so going back reopens it with the same shop, table and merchant. */
    private void goBack() {
        Bundle extras = new Bundle();
        extras.putInt("LOJA_ID", lojaId);
        extras.putInt("MESA_ID", mesaId);
        extras.putInt("COMERCIANTE_ID", comercianteId);
        extras.putString("NUMERO_MESA", numeroMesa);
        // Carries back the same four extras that onCreate read, without MONTANTE and
        // MEIO_PAGAMENTO.
        Intent intent = new Intent(getApplicationContext(), CartProdutoActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }
}
