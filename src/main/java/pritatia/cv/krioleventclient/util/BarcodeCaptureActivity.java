/*
 * onCreate reads the ids and the direction from the extras and launches the scanner. The text that
 * is read goes to registarEntradaSaida, which hands it to RegistoEntradaSaida.registar with
 * mostrarResposta as the callback. mostrarResposta shows the outcome, plays a sound and posts
 * proximaLeitura, which reopens the scanner after a pause. That pending post is the shared state:
 * the button and onDestroy both cancel it, so a manual scan or a closed screen does not also get
 * the delayed one.
 */
package pritatia.cv.krioleventclient.util;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.utilities.VibraConfig;

/**
 * Reads a ticket's QR code with the camera (zxing's scanner, through ScanContract) and registers
 * it as an entry or exit of the ticket type in the extras; the answer is shown and sounded, and
 * the scanner opens again for the next ticket.
 */
public class BarcodeCaptureActivity extends AppCompatActivity {

    /** How long the answer stays in view before the scanner opens again. */
    private static final long PAUSA_PROXIMA_LEITURA = 1500;
    private Toolbar toolbar = null;
    private TextView textViewNomeTicket, textViewResultado;
    private LinearLayout linearLayoutProgressBar;
    private Button buttonLerCodigo;
    /**
     * Ids missing from the extras fall back to 0 and are passed on to registar unchanged.
     */
    private long eventoId = 0, ticketId = 0, dateId = 0;
    private int entradaSaida = VibraConfig.Entrada;
    private String nomeTicket = null;

    // The scanner hands back the code read, or null contents when it was closed without reading.
    private final ActivityResultLauncher<ScanOptions> leitorQr = registerForActivityResult(new ScanContract(),
            new ActivityResultCallback<ScanIntentResult>() {
                @Override
                public void onActivityResult(ScanIntentResult result) {
                    if (result.getContents() == null) {
                        Toast.makeText(BarcodeCaptureActivity.this, "Leitura cancelada.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A code that was read is sent straight away, with no check on its content
                    // before registarEntradaSaida.
                    registarEntradaSaida(result.getContents());
                }
            });

    private final Runnable proximaLeitura = new Runnable() {
        @Override
        public void run() {
            // isFinishing stops a delayed run from opening the scanner after the user has left
            // with back or the toolbar.
            if (!isFinishing()) lerCodigoQr();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //força modo vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_barcode_capture);

        toolbar = findViewById(R.id.toolbar);
        textViewNomeTicket = findViewById(R.id.text_view_nome_ticket);
        textViewResultado = findViewById(R.id.text_view_resultado);
        linearLayoutProgressBar = findViewById(R.id.linear_layout_progress_bar);
        buttonLerCodigo = findViewById(R.id.button_go_to_leitor_qr);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The launching intent must carry extras; otherwise getExtras returns null and the next
        // line throws.
        Bundle extras = intent.getExtras();
        ticketId = extras.getLong("TICKET_ID", 0);
        dateId = extras.getLong("DATE_ID", 0);
        eventoId = extras.getLong("EVENTO_ID", 0);
        nomeTicket = extras.getString("NOME_TICKET", "");
        entradaSaida = extras.getInt("ENTRADA_SAIDA", VibraConfig.Entrada);

        // Any value other than VibraConfig.Entrada, not only an exit code, gives the title Saída.
        getSupportActionBar().setTitle(entradaSaida == VibraConfig.Entrada ? "Entrada" : "Saída");
        textViewNomeTicket.setText(nomeTicket);

        buttonLerCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels a pending automatic reopen, so this tap does not lead to a second
                // scanner launch 1500 ms later.
                textViewResultado.removeCallbacks(proximaLeitura);
                lerCodigoQr();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Launches the scanner only on first creation; after recreation it does not reopen by
        // itself, and the button starts the next read.
        if (savedInstanceState == null) lerCodigoQr();
    }

    private void lerCodigoQr() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt(nomeTicket);
        // The answer is sounded once the server has decided, not on reading.
        options.setBeepEnabled(false);
        leitorQr.launch(options);
    }

    private void registarEntradaSaida(final String qrCode) {
        linearLayoutProgressBar.setVisibility(View.VISIBLE);
        // The button stays disabled until mostrarResposta runs, so a new scan cannot start while
        // an answer is pending.
        buttonLerCodigo.setEnabled(false);
        RegistoEntradaSaida.registar(this, eventoId, ticketId, dateId, qrCode, entradaSaida, this::mostrarResposta);
    }

    private void mostrarResposta(boolean sucesso, String mensagem) {
        linearLayoutProgressBar.setVisibility(View.GONE);
        buttonLerCodigo.setEnabled(true);
        textViewResultado.setText(mensagem);
        // Green for success and red for a refusal; the same flag picks the sound below.
        textViewResultado.setTextColor(ContextCompat.getColor(this, sucesso ? R.color.colorGreen : R.color.colorRed));
        Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();

        RegistoEntradaSaida.tocar(this, sucesso);

        // Posted on the text view so it can be cancelled through that same view; after
        // PAUSA_PROXIMA_LEITURA (1500 ms), proximaLeitura reopens the scanner.
        textViewResultado.postDelayed(proximaLeitura, PAUSA_PROXIMA_LEITURA);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending reopen so it cannot fire against a destroyed activity.
        textViewResultado.removeCallbacks(proximaLeitura);
        super.onDestroy();
    }
}
