/*
 * Reads a ticket code from an NFC chip and sends it to RegistoEntradaSaida, along with the ticket,
 * date and event ids from the launching intent, as an entry or an exit depending on the radio
 * button. onCreate builds a PendingIntent aimed back at this same activity. onResume routes tags
 * to it and onPause stops that, so tags reach onNewIntent only while the screen is in front.
 * onNewIntent pulls the first NDEF text record out through lerTexto and hands it on. The result
 * comes back through mostrarResposta, which shows it in colour and as a toast.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.nio.charset.Charset;
import java.util.Arrays;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.util.RegistoEntradaSaida;
import pritatia.cv.krioleventclient.utilities.VibraConfig;

/**
 * Registers the entry or exit of the ticket whose code an NFC chip carries (its NDEF text record).
 * While the screen is in front, every tag read comes to it through foreground dispatch.
 */
public class ValidarIOComNfcActivity extends AppCompatActivity {

    private Toolbar toolbar = null;
    private TextView textViewInfo, textViewResultado;
    private LinearLayout linearLayoutProgressBar;
    private RadioButton entrada;
    private long eventoId = 0, ticketId = 0, dateId = 0;
    private NfcAdapter nfcAdapter = null;
    private PendingIntent pendingIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //força modo vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_validar_iocom_nfc);

        toolbar = findViewById(R.id.toolbar);
        textViewInfo = findViewById(R.id.text_view_info);
        textViewResultado = findViewById(R.id.text_view_resultado);
        linearLayoutProgressBar = findViewById(R.id.linear_layout_progress_bar);
        entrada = findViewById(R.id.radio_button_entrada);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Validar com chip");

        Bundle extras = getIntent().getExtras();
        ticketId = extras.getLong("TICKET_ID", 0);
        dateId = extras.getLong("DATE_ID", 0);
        eventoId = extras.getLong("EVENTO_ID", 0);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            textViewInfo.setText("Este dispositivo não tem NFC.");
            Toast.makeText(this, "Este dispositivo não tem NFC.", Toast.LENGTH_LONG).show();
            // Without an adapter, pendingIntent stays null. onResume and onPause both check
            // nfcAdapter, so dispatch is never touched in that case.
            return;
        }
        // The tag's data is added to this intent by the system, so it must stay mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // SINGLE_TOP makes a tag read deliver its intent to onNewIntent of the running instance
        // instead of stacking a new copy of the screen.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter == null) return;
        // A switched-off NFC only changes the hint text; dispatch is enabled all the same.
        if (!nfcAdapter.isEnabled()) {
            textViewInfo.setText("Ative o NFC nas definições do telemóvel.");
        }
        // Null filters and tech lists send every discovered tag here, whatever it holds.
        // Foreground dispatch may only be enabled while the activity is resumed, which is why it
        // happens here and is undone in onPause.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Only the three NFC discovery actions go on; any other intent is ignored.
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            return;
        }
        String qrCode = lerTexto(intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES));
        // A tag with no NDEF messages, with no text record, or with only blanks gets the red
        // message and causes no server call.
        if (qrCode == null || qrCode.trim().isEmpty()) {
            mostrarResposta(false, "Este chip não tem o código de um bilhete.");
            return;
        }
        registarEntradaSaida(qrCode.trim());
    }

    /** The text of the first NDEF text record, or null. */
    private String lerTexto(Parcelable[] mensagens) {
        if (mensagens == null) return null;
        // Messages are searched in order, and the records within each. The first well-known text
        // record wins even if its text is empty, and later records are not looked at.
        for (Parcelable mensagem : mensagens) {
            for (NdefRecord record : ((NdefMessage) mensagem).getRecords()) {
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    // Status byte: bit 7 gives the encoding, bits 0-5 the language code's length.
                    byte[] payload = record.getPayload();
                    String encoding = (payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16";
                    int tamanhoLingua = payload[0] & 0x3F;
                    // Example: a status byte of 0x02 means UTF-8 and a two-byte language code. For
                    // an 8-byte payload the text is read from offset 3 for 8 - 2 - 1 = 5 bytes.
                    return new String(payload, tamanhoLingua + 1, payload.length - tamanhoLingua - 1, Charset.forName(encoding));
                }
            }
        }
        return null;
    }

    private void registarEntradaSaida(final String qrCode) {
        linearLayoutProgressBar.setVisibility(View.VISIBLE);
        // The direction is read at the moment of each read, so switching the radio button between
        // chips changes what the next chip records. The result arrives through mostrarResposta.
        RegistoEntradaSaida.registar(this, eventoId, ticketId, dateId, qrCode, entrada.isChecked() ? VibraConfig.Entrada : VibraConfig.Saida, this::mostrarResposta);
    }

    private void mostrarResposta(boolean sucesso, String mensagem) {
        linearLayoutProgressBar.setVisibility(View.GONE);
        textViewResultado.setText(mensagem);
        textViewResultado.setTextColor(ContextCompat.getColor(this, sucesso ? R.color.colorGreen : R.color.colorRed));
        Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();

        // The outcome is also handed to RegistoEntradaSaida.tocar, with sucesso telling it which
        // case to signal.
        RegistoEntradaSaida.tocar(this, sucesso);
    }
}
