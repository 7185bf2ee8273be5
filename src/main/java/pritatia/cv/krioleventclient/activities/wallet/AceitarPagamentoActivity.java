/*
 * Turns an amount typed by the cashier into a payment request on the payments server and shows the
 * returned code both as text and as a QR image. The shop and merchant ids arrive in the launching
 * intent and are sent with the amount. The request goes through PedidoVibraPay with the logged-in
 * user's token and this screen's progress dialog. Each button press that passes the amount check
 * creates a new request, and a newer code replaces the one on screen.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.utilities.GenerarQRCodeImage;
import pritatia.cv.krioleventclient.utilities.PedidoVibraPay;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;

/**
 * The cashier types an amount; the server creates a payment request for the caixa's shop, and its
 * code is shown as a QR code for the customer's app to pay.
 */
public class AceitarPagamentoActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextInputLayout textInputLayoutMontante;
    private EditText editTextMontante;
    private Button buttonGerarCodigo;
    private ImageView imageViewQrCode;
    private TextView textViewCodigo;
    private ProgressDialog progressDialog;

    /**
     * Both ids default to 0 when the launching intent does not carry them, and are sent as they
     * are.
     */
    private int comercianteId = 0, lojaId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aceitar_pagamento);

        toolbar = findViewById(R.id.toolbar);
        textInputLayoutMontante = findViewById(R.id.text_input_layout_montante);
        editTextMontante = findViewById(R.id.input_text_montante);
        buttonGerarCodigo = findViewById(R.id.button_aceitar_pagamento);
        imageViewQrCode = findViewById(R.id.image_view_qr_code);
        textViewCodigo = findViewById(R.id.text_view_qr_code);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss the wait while a request is in flight.
        progressDialog.setCancelable(false);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Aceitar Pagamento");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        Bundle extras = getIntent().getExtras();
        lojaId = extras.getInt("LOJA_ID", 0);
        comercianteId = extras.getInt("COMERCIANTE_ID", 0);

        buttonGerarCodigo.setOnClickListener(v -> {
            // A comma decimal separator is accepted: "12,50" becomes "12.50" and parses to 12.5.
            String valor = editTextMontante.getText().toString().trim().replace(',', '.');
            double montante;
            try {
                montante = TextUtils.isEmpty(valor) ? 0 : Double.parseDouble(valor);
            } catch (NumberFormatException e) {
                montante = 0;
            }
            // Empty, unparsable, zero and negative input all end up here as values of at most 0,
            // so no request is sent for them.
            if (montante <= 0) {
                textInputLayoutMontante.setError("Indique o montante a receber.");
                return;
            }
            textInputLayoutMontante.setError(null);
            criarPedidoPagamento(montante);
        });
    }

    private void criarPedidoPagamento(double montante) {
        Context context = getApplicationContext();
        final String token = UserSharedPreferenceManager.getInstance(context).getUser().getToken();

        JSONObject json = new JSONObject();
        try {
            json.put("Montante", montante);
            json.put("LojaId", lojaId);
            json.put("ComercianteId", comercianteId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://www.payments.example/api/caixaService/criarPedidoPagamento";

        PedidoVibraPay.enviar(context, url, json, token, progressDialog, response -> {
            try {
                String message = response.getString("message");
                // message is read first, so a reply without it fails before success is checked and
                // nothing is shown.
                if (response.getBoolean("success")) {
                    String codigo = response.getString("codigo");
                    // The code is drawn into the image view by GenerarQRCodeImage. Both views are
                    // made visible only after a successful reply.
                    new GenerarQRCodeImage(AceitarPagamentoActivity.this).qrCode(codigo, imageViewQrCode);
                    imageViewQrCode.setVisibility(View.VISIBLE);
                    textViewCodigo.setText(codigo);
                    textViewCodigo.setVisibility(View.VISIBLE);
                } else {
                    // On failure the server's message is toasted, and any code shown by an earlier
                    // request stays on screen.
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
