/*
 * Runs one NFC card operation, from the card tap to the server call. onCreate reads which
 * operation to run and the shop, merchant and table ids. It sets the title, shows either the cart
 * amount or an amount field, and prepares a pending intent for foreground dispatch. onResume and
 * onPause switch that dispatch on and off, so tags reach onNewIntent only while the screen is in
 * front. onNewIntent turns the tag id into a hex string. cartaoLido builds the JSON body and picks
 * the endpoint for the operation, and enviar posts it and moves the user on according to the
 * reply.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.MeioPagamento;
import pritatia.cv.krioleventclient.utilities.PedidoVibraPay;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraPayPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStub;

/**
 * Waits for a prepaid NFC card (foreground dispatch) and sends its id with the call of the flow
 * named in ACTIVITY: PAGAMENTO pays the cart (MONTANTE comes as a String), COBRANCA charges an
 * amount typed here, LIMPAR_CARTAO clears the card's consumption, RESET_CARTAO resets the card and
 * REEMBOLSO_CARTAO_VIBRAPAY refunds an amount typed here from the card's balance.
 */
public class ReadPvcCardActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView textViewMontante, textViewResposta;
    private TextInputLayout textInputLayoutMontante;
    private EditText editTextMontante;
    private ProgressDialog progressDialog;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    /**
     * The operation name. Every branch compares its exact text, so an unknown value gets the
     * default title and sends nothing.
     */
    private String activity = "";
    /**
     * Set only for PAGAMENTO, from the MONTANTE string. The other operations read the typed amount
     * instead.
     */
    private double montante = 0;
    private int comercianteId = 0, lojaId = 0, mesaId = 0;
    private String numeroMesa = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_pvc_card);

        toolbar = findViewById(R.id.toolbar);
        textViewMontante = findViewById(R.id.text_view_valor_a_pagar);
        textViewResposta = findViewById(R.id.text_view_resposta);
        textInputLayoutMontante = findViewById(R.id.text_input_layout_montante);
        editTextMontante = findViewById(R.id.input_text_montante);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        Bundle extras = getIntent().getExtras();
        activity = extras.getString("ACTIVITY", "");
        comercianteId = extras.getInt("COMERCIANTE_ID", 0);
        lojaId = extras.getInt("LOJA_ID", 0);
        mesaId = extras.getInt("MESA_ID", 0);
        numeroMesa = extras.getString("NUMERO_MESA", null);

        String titulo = "Cartão VibraPay";
        if (activity.equals("PAGAMENTO")) {
            titulo = "Pagamento com cartão";
            // MONTANTE is parsed from text. A missing extra gives 0, and non-numeric text throws
            // here.
            montante = Double.parseDouble(extras.getString("MONTANTE", "0"));
            // Formatted with the currency returned by moedaDoCarrinho, which is taken from the
            // cart's last product.
            textViewMontante.setText(VibraStub.formatarPrecoCurrency(montante, moedaDoCarrinho()));
            textViewMontante.setVisibility(View.VISIBLE);
        } else if (activity.equals("COBRANCA")) {
            titulo = "Cobrança com cartão";
            textInputLayoutMontante.setVisibility(View.VISIBLE);
        } else if (activity.equals("LIMPAR_CARTAO")) {
            titulo = "Limpar consumo do cartão";
        } else if (activity.equals("RESET_CARTAO")) {
            titulo = "Reset cartão pré-pago";
        } else if (activity.equals("REEMBOLSO_CARTAO_VIBRAPAY")) {
            titulo = "Reembolso cartão";
            textInputLayoutMontante.setVisibility(View.VISIBLE);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(titulo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> goBack());

        // The card's intent comes back to this same screen (onNewIntent) while it is in front.
        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 a pending intent must declare its mutability. Mutable lets the system
        // add the tag extras when it delivers the intent.
        pendingIntent = PendingIntent.getActivity(this, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Without an NFC adapter the screen still opens, but dispatch is never enabled, so no card
        // can be read.
        if (nfcAdapter == null) {
            Toast.makeText(getApplicationContext(), "O seu telefone não suporta esta funcionalidade.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Foreground dispatch may be enabled only while the activity is resumed. Null filters
            // and null tech lists let every tag through.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Disabled when leaving the foreground, matching the enable in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Any other intent delivered here, such as a plain relaunch of this screen, is ignored.
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            return;
        }
        // Uses the id extra first and falls back to the Tag object's id when that extra is absent.
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            id = tag == null ? null : tag.getId();
        }
        // A card read while the previous call is still waiting is ignored.
        if (id == null || progressDialog.isShowing()) {
            return;
        }
        StringBuilder cartaoId = new StringBuilder();
        for (byte b : id) {
            // Each byte becomes two uppercase hex digits with its sign ignored. For example, bytes
            // 0x04 and 0xA1 give 04A1.
            cartaoId.append(String.format("%02X", b));
        }
        cartaoLido(cartaoId.toString());
    }

    private void cartaoLido(String cartaoId) {
        JSONObject json = new JSONObject();
        String url;
        try {
            // These three fields go into every request body, and the branches below add to them.
            // The refund branch later replaces ComercianteId.
            json.put("CartaoId", cartaoId);
            json.put("LojaId", lojaId);
            json.put("ComercianteId", comercianteId);
            if (activity.equals("PAGAMENTO")) {
                url = "https://www.payments.example/api/caixaService/pagarCarrinho";
                // For a cart payment the card id is sent again under QrCode, and the payment
                // method is set to the NFC card.
                json.put("QrCode", cartaoId);
                json.put("MeioPagamento", MeioPagamento.CardNfc);
                json.put("Montante", montante);
                json.put("MesaId", mesaId);
                JSONArray array = new JSONArray();
                // Each cart line from the local database becomes an entry with its id, numeric
                // sale price and quantity.
                for (Produto prod : produtosDoCarrinho()) {
                    JSONObject objectProduct = new JSONObject();
                    objectProduct.put("Id", prod.getId());
                    objectProduct.put("Price", prod.getPrecoVendaNumerico());
                    objectProduct.put("Quantity", prod.getQuantity());
                    array.put(objectProduct);
                }
                json.put("Produtos", array);
            } else if (activity.equals("COBRANCA") || activity.equals("REEMBOLSO_CARTAO_VIBRAPAY")) {
                // A comma is accepted as the decimal mark: 12,50 becomes 12.50, which parses to
                // 12.5.
                String valor = editTextMontante.getText().toString().trim().replace(',', '.');
                double montanteDigitado = TextUtils.isEmpty(valor) ? 0 : Double.parseDouble(valor);
                // Empty text counts as 0, so a blank field and a zero or negative amount both show
                // the error and send nothing.
                if (montanteDigitado <= 0) {
                    textInputLayoutMontante.setError("Indique o montante antes de aproximar o cartão.");
                    return;
                }
                textInputLayoutMontante.setError(null);
                json.put("Montante", montanteDigitado);
                if (activity.equals("COBRANCA")) {
                    url = "https://www.payments.example/api/caixaService/cobrarCartao";
                } else {
                    // The refund is made by the charger stored when the charger's screen was opened.
                    json.put("ComercianteId", VibraPayPreferenceManager.getInstance(this).getComercianteId());
                    url = "https://www.wallet-service.example/api/walletService/reembolsoCartao";
                }
            } else if (activity.equals("LIMPAR_CARTAO")) {
                url = "https://www.payments.example/api/caixaService/limparCartao";
            } else if (activity.equals("RESET_CARTAO")) {
                url = "https://www.payments.example/api/caixaService/resetCartao";
            } else {
                // Any other operation returns here without a request.
                return;
            }
        } catch (JSONException | NumberFormatException e) {
            textInputLayoutMontante.setError("Montante inválido.");
            return;
        }
        enviar(url, json);
    }

    private void enviar(String url, JSONObject json) {
        Context context = getApplicationContext();
        // The bearer token is read from the stored user each time a request is sent.
        final String token = UserSharedPreferenceManager.getInstance(context).getUser().getToken();

        // A charge or refund is not sent twice by a retry.
        PedidoVibraPay.enviar(context, url, json, token, progressDialog, response -> {
            try {
                // message is read before success, so a reply without it throws, and then nothing
                // is shown and the screen stays as it is.
                String message = response.getString("message");
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                // On failure the screen stays open with the server's message, so the card can be
                // tapped again.
                if (!response.getBoolean("success")) {
                    textViewResposta.setText(message);
                    textViewResposta.setVisibility(View.VISIBLE);
                } else if (activity.equals("PAGAMENTO")) {
                    DbAdapter dbAdapter = new DbAdapter(this);
                    dbAdapter.open();
                    // The local cart is emptied only after the server reports a successful
                    // payment.
                    dbAdapter.deleteProdutos();
                    dbAdapter.close();

                    Intent intent = new Intent(context, CaixaInfoActivity.class);
                    // CLEAR_TOP removes any screens above an existing instance of the target in
                    // the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (activity.equals("REEMBOLSO_CARTAO_VIBRAPAY")) {
                    Intent intent = new Intent(context, HistoricoCarregadorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Charge, clear and reset simply close this screen on success.
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Opens and closes the database on each call. It runs when the amount is shown and again when
     * the payment body is built.
     */
    private ArrayList<Produto> produtosDoCarrinho() {
        DbAdapter dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        ArrayList<Produto> produtos = dbAdapter.getAllProdutos();
        dbAdapter.close();
        return produtos;
    }

    /**
     * Returns the currency of the last product in the cart, or 0 when the cart is empty.
     */
    private int moedaDoCarrinho() {
        int moeda = 0;
        for (Produto prod : produtosDoCarrinho()) {
            moeda = prod.getMoeda();
        }
        return moeda;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBack();
    }

    /** A cart payment goes back to the kept cart; the other flows to the screen that opened them. */
    private void goBack() {
        // The ids are put back so the cart screen reopens for the same shop, merchant and table.
        if (activity.equals("PAGAMENTO")) {
            Bundle extras = new Bundle();
            extras.putInt("LOJA_ID", lojaId);
            extras.putInt("MESA_ID", mesaId);
            extras.putInt("COMERCIANTE_ID", comercianteId);
            extras.putString("NUMERO_MESA", numeroMesa);
            Intent intent = new Intent(getApplicationContext(), CartProdutoActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
        finish();
    }
}
