/*
 * onCreate reads the shop and merchant ids; the button parses the typed amount into the montante
 * field and, only when it is positive, opens the QR scanner. The scanner's result comes back
 * through the registered launcher, which passes the read code to darTroco. darTroco builds the
 * JSON body from the code, montante and the ids and posts it through PedidoVibraPay.enviar with
 * this screen's progress dialog. A success answer closes the screen; a failure shows the server's
 * message in place so the user can retry.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.utilities.PedidoVibraPay;
import pritatia.cv.krioleventclient.utilities.TipoPagamento;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;

/**
 * Gives change: the amount typed here goes from the caixa's shop to the account of the customer
 * whose QR code is read with the scanner.
 */
public class TrocoActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextInputLayout textInputLayoutMontante;
    private EditText editTextMontante;
    private TextView textViewResposta;
    private Button buttonLerCodigo;
    /**
     * Made non-cancellable in onCreate and handed to PedidoVibraPay.enviar for the request.
     */
    private ProgressDialog progressDialog;

    private int comercianteId = 0, lojaId = 0;
    /**
     * Written by the button just before the scanner opens and read by darTroco after the scan
     * returns.
     */
    private double montante = 0;

    /** The scanner hands the customer's code back here; a cancelled scan has no contents. */
    private final ActivityResultLauncher<ScanOptions> leitorQr = registerForActivityResult(new ScanContract(), result -> {
        if (result.getContents() == null) {
            Toast.makeText(getApplicationContext(), "Leitura cancelada.", Toast.LENGTH_SHORT).show();
        } else {
            darTroco(result.getContents());
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troco);

        toolbar = findViewById(R.id.toolbar);
        textInputLayoutMontante = findViewById(R.id.text_input_layout_montante);
        editTextMontante = findViewById(R.id.input_text_montante);
        textViewResposta = findViewById(R.id.text_view_resposta);
        buttonLerCodigo = findViewById(R.id.button_go_to_leitor_qr);
        progressDialog = new ProgressDialog(this);
        // Back presses and outside touches do not dismiss it while the request runs.
        progressDialog.setCancelable(false);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Dar Troco");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        Bundle extras = getIntent().getExtras();
        lojaId = extras.getInt("LOJA_ID", 0);
        comercianteId = extras.getInt("COMERCIANTE_ID", 0);

        // The amount is checked before the scanner opens, so a read code is always sent with it.
        buttonLerCodigo.setOnClickListener(v -> {
            // A comma is accepted as the decimal mark: "12,50" becomes "12.50" and parses to 12.5.
            String valor = editTextMontante.getText().toString().trim().replace(',', '.');
            try {
                // Empty text and text that cannot be parsed both end as 0, which the check below
                // rejects.
                montante = TextUtils.isEmpty(valor) ? 0 : Double.parseDouble(valor);
            } catch (NumberFormatException e) {
                montante = 0;
            }
            // Zero and negative amounts keep the scanner closed and mark the field instead.
            if (montante <= 0) {
                textInputLayoutMontante.setError("Indique o valor do troco.");
                return;
            }
            // Clears an earlier error once a valid amount is given.
            textInputLayoutMontante.setError(null);
            ScanOptions options = new ScanOptions();
            // Only QR codes are accepted, with the scan beep turned off.
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
            options.setPrompt("Leia o código QR do cliente");
            options.setBeepEnabled(false);
            leitorQr.launch(options);
        });
    }

    /**
     * Sends the read code with the amount checked earlier; the server's answer decides whether the
     * screen closes.
     */
    private void darTroco(String codigo) {
        Context context = getApplicationContext();
        final String token = UserSharedPreferenceManager.getInstance(context).getUser().getToken();

        JSONObject json = new JSONObject();
        try {
            json.put("QrCode", codigo);
            json.put("Montante", montante);
            // TipoPagamento.TROCO marks the payment as change.
            json.put("TipoPagamento", TipoPagamento.TROCO);
            json.put("LojaId", lojaId);
            json.put("ComercianteId", comercianteId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://www.payments.example/api/caixaService/darTroco";

        // The change is not given twice by a retry.
        PedidoVibraPay.enviar(context, url, json, token, progressDialog, response -> {
            // The server's message is shown as a toast in both cases; on success the screen
            // closes, otherwise the message also stays on screen.
            try {
                String message = response.getString("message");
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                if (response.getBoolean("success")) {
                    finish();
                } else {
                    textViewResposta.setText(message);
                    textViewResposta.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
