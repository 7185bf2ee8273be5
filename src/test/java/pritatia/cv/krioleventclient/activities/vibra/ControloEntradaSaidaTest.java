/*
 * Robolectric tests of an organizer's entry and exit control. The organizer picks an event date
 * and ticket type, then admits tickets with the camera scanner, an external reader that types into
 * a field, or an NFC tag. Each test logs in as the organizer and gives MediaPlayer a short sound
 * so the beeps can play. Screens are built directly with Robolectric.buildActivity from intents
 * made by comExtras. Results are checked both on screen and as movements in the stub server's
 * store, counted per code by movimentos.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.TesteBase;
import pritatia.cv.krioleventclient.adapters.vibra.HistoricoIOAdapter;
import pritatia.cv.krioleventclient.adapters.vibra.TicketEntradaSaidaAdapter;
import pritatia.cv.krioleventclient.models.HistoricoIOViewModel;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.util.BarcodeCaptureActivity;
import pritatia.cv.krioleventclient.utilities.DbAdapter;

/** Entry control of an event's dates: ticket types, camera, external reader and NFC chip. */
public class ControloEntradaSaidaTest extends TesteBase {
    /** An issued ticket of event 1, date 11, type 101 that has not gone in yet. */
    private static final String BILHETE = "VB000100110000000002";

    @Before
    public void entrar() {
        // Each test starts as the organizer. registoFalhadoEscondeOProgressoELimpaOCampo then
        // switches to another account.
        entrarComo("organizador@exemplo.cv");
        // The beeps: the device plays any sound for 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Event 1 and the given date, with ticket 0 and user 0. USER_ID is put as an int, the others
     * as longs. A later putExtra with the same key replaces a value, which is how tests set
     * TICKET_ID.
     */
    private static Intent comExtras(Class<?> ecra, long dateId) {
        return new Intent(contexto(), ecra).putExtra("EVENTO_ID", 1L).putExtra("DATE_ID", dateId)
                .putExtra("TICKET_ID", 0L).putExtra("USER_ID", 0);
    }

    /**
     * Counts every movement recorded for the code, entries and exits alike.
     */
    private long movimentos(String codigo) {
        return servidor.store().movimentos.stream().filter(m -> m.qrCode.equals(codigo)).count();
    }

    @Test
    public void umaDataMostraOsSeusTiposDeBilhete() {
        RealizationDateActivity datas = Robolectric.buildActivity(RealizationDateActivity.class,
                new Intent().putExtra("EVENTO_ID", 1L).putExtra("NOME_EVENTO", "Festival")).setup().get();
        RecyclerView listaDatas = datas.findViewById(R.id.recycler_view);
        // The dates arrive asynchronously, and the adapter can still be null until they do.
        esperarAte(() -> listaDatas.getAdapter() != null && listaDatas.getAdapter().getItemCount() == 2);
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        assertEquals(2, db.getRealizationDates().size());
        db.close();

        // The first date's button opens its ticket types with DATE_ID 11.
        linha(listaDatas, 0).findViewById(R.id.details_button_mostrar_bilhete).performClick();
        Intent aberta = shadowOf(datas).getNextStartedActivity();
        assertEquals(TicketEntradaSaidaActivity.class.getName(), aberta.getComponent().getClassName());
        assertEquals(11L, aberta.getLongExtra("DATE_ID", 0));

        TicketEntradaSaidaActivity tipos = Robolectric.buildActivity(TicketEntradaSaidaActivity.class, aberta).setup().get();
        RecyclerView lista = tipos.findViewById(R.id.recycler_view);
        // Two rows show, although the stored ticket types number three (see
        // datasPausadasAntesDaRespostaFicamGuardadas).
        assertEquals(2, lista.getAdapter().getItemCount());
        View vip = linha(lista, 1);
        assertEquals("VIP", ((TextView) vip.findViewById(R.id.nome)).getText().toString());
        // This screen prints the price without a thousands separator, unlike the details screen's
        // "3,500$00".
        assertEquals("3500$00", ((TextView) vip.findViewById(R.id.preco)).getText().toString());

        vip.findViewById(R.id.button_entrada).performClick();
        Intent camara = shadowOf(tipos).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), camara.getComponent().getClassName());
        // Row 1 is the VIP type, so its entry button sends ticket 102 and event 1 to the camera
        // screen.
        assertEquals(102L, camara.getLongExtra("TICKET_ID", 0));
        assertEquals(1L, camara.getLongExtra("EVENTO_ID", 0));
    }

    /** Paused (screen off) before the dates arrive: they are still stored for the ticket types. */
    @Test
    public void datasPausadasAntesDaRespostaFicamGuardadas() {
        RealizationDateActivity datas = pausadoAntesDaResposta(RealizationDateActivity.class,
                new Intent().putExtra("EVENTO_ID", 1L).putExtra("NOME_EVENTO", "Festival"));
        RecyclerView listaDatas = datas.findViewById(R.id.recycler_view);
        esperarAte(() -> listaDatas.getAdapter() != null && listaDatas.getAdapter().getItemCount() == 2);
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        assertEquals(2, db.getRealizationDates().size());
        // The ticket types are stored along with the dates, though the screen was paused.
        assertEquals(3, db.getTickets().size());
        db.close();
    }

    @Test
    public void camaraAdmiteUmBilheteUmaSoVez() {
        // TICKET_ID 101 replaces the 0L that comExtras put.
        Intent intent = comExtras(BarcodeCaptureActivity.class, 11).putExtra("TICKET_ID", 101L)
                .putExtra("NOME_TICKET", "Normal").putExtra("ENTRADA_SAIDA", 1);
        BarcodeCaptureActivity camara = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        ShadowActivity sombra = shadowOf(camara);
        Intent leitura = new Intent().putExtra("SCAN_RESULT", BILHETE);

        // setup() made the capture screen start the scanner for a result. The test answers that
        // start with the scanned code as SCAN_RESULT.
        Intent scanner = sombra.getNextStartedActivityForResult().intent;
        sombra.receiveResult(scanner, Activity.RESULT_OK, leitura);
        esperarAte(() -> texto(camara.getWindow().getDecorView(), R.id.text_view_resultado).equals("Entrada registada."));

        // Once the answer has been seen the scanner opens again for the next ticket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the 2 seconds a new scanner start is waiting. Reading the same code again is
        // refused, and only one movement is stored.
        scanner = sombra.getNextStartedActivityForResult().intent;
        sombra.receiveResult(scanner, Activity.RESULT_OK, leitura);
        esperarAte(() -> texto(camara.getWindow().getDecorView(), R.id.text_view_resultado).equals("Este bilhete já deu entrada."));
        assertEquals(1, movimentos(BILHETE));
    }

    /**
     * The ENTER key-down is what submits the code typed into the field.
     */
    private static void ler(BluetoothReaderActivity leitor, String codigo) {
        EditText campo = leitor.findViewById(R.id.edit_text_codigo_qr_bilhete);
        campo.setText(codigo);
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void leitorExternoDaEntradaESaidaEMostraOHistorico() {
        BluetoothReaderActivity leitor = Robolectric.buildActivity(BluetoothReaderActivity.class,
                comExtras(BluetoothReaderActivity.class, 11)).setup().get();
        RecyclerView historico = leitor.findViewById(R.id.recycler_view);
        View semRegistos = leitor.findViewById(R.id.no_record_found);

        // In history mode, a code with no movements shows the no-record view and clears the field.
        leitor.findViewById(R.id.radio_button_historico).performClick();
        ler(leitor, BILHETE);
        assertEquals("", texto(leitor.getWindow().getDecorView(), R.id.edit_text_codigo_qr_bilhete));
        esperarAte(() -> semRegistos.getVisibility() == View.VISIBLE);

        leitor.findViewById(R.id.radio_button_entrada).performClick();
        ler(leitor, BILHETE);
        // In entry mode one movement is added and the history list grows to 1.
        esperarAte(() -> historico.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, semRegistos.getVisibility());
        leitor.findViewById(R.id.radio_button_saida).performClick();
        ler(leitor, BILHETE);
        esperarAte(() -> historico.getAdapter().getItemCount() == 2);
        // After the exit, row 0 is the exit, so the newest movement is listed first.
        assertEquals("Saída", ((TextView) linha(historico, 0).findViewById(R.id.tipo)).getText().toString());
        assertEquals(2, movimentos(BILHETE));
    }

    @Test
    public void registoFalhadoEscondeOProgressoELimpaOCampo() {
        entrarComo("mindelo@exemplo.cv"); // no open session: the server answers 401
        BluetoothReaderActivity leitor = Robolectric.buildActivity(BluetoothReaderActivity.class,
                comExtras(BluetoothReaderActivity.class, 11)).setup().get();
        View progresso = leitor.findViewById(R.id.linear_layout_progress_bar);
        ler(leitor, BILHETE);
        // The progress shows as soon as the code is sent and is hidden again once the 401 answer
        // comes.
        assertEquals(View.VISIBLE, progresso.getVisibility());
        esperarAte(() -> progresso.getVisibility() == View.GONE);
        assertEquals("", texto(leitor.getWindow().getDecorView(), R.id.edit_text_codigo_qr_bilhete));
        assertEquals("Eventix encontrou um erro. Tente novamente!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, movimentos(BILHETE));
    }

    @Test
    public void codigoDesconhecidoRecusado() {
        BluetoothReaderActivity leitor = Robolectric.buildActivity(BluetoothReaderActivity.class,
                comExtras(BluetoothReaderActivity.class, 11)).setup().get();
        // An unknown code gives "Bilhete inválido.", shows the no-record view and stores no
        // movement.
        ler(leitor, "VB999999999999999999");
        esperarAte(() -> "Bilhete inválido.".equals(ShadowToast.getTextOfLatestToast()));
        esperarAte(() -> leitor.findViewById(R.id.no_record_found).getVisibility() == View.VISIBLE);
        assertEquals("", texto(leitor.getWindow().getDecorView(), R.id.edit_text_codigo_qr_bilhete));
        assertEquals(0, movimentos("VB999999999999999999"));
    }

    @Test
    public void chipAdmiteOSeuBilhete() {
        // Without the NFC feature reported, the screen would not use the adapter.
        shadowOf(contexto().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<ValidarIOComNfcActivity> ecra = Robolectric.buildActivity(ValidarIOComNfcActivity.class,
                comExtras(ValidarIOComNfcActivity.class, 11)).setup();
        ValidarIOComNfcActivity nfc = ecra.get();
        // The screen itself must be the activity with NFC enabled, so tags come to it while it is
        // open.
        assertSame(nfc, shadowOf(NfcAdapter.getDefaultAdapter(nfc)).getEnabledActivity());

        // A text record holding the ticket code, delivered through newIntent as an NDEF_DISCOVERED
        // intent.
        NdefMessage chip = new NdefMessage(NdefRecord.createTextRecord("pt", BILHETE));
        ecra.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{chip}));
        esperarAte(() -> texto(nfc.getWindow().getDecorView(), R.id.text_view_resultado).equals("Entrada registada."));
        assertEquals(1, movimentos(BILHETE));
    }

    @Test
    public void semNfcAvisa() {
        // The shadow's flag is static, so finally restores it, or later tests would run without
        // NFC.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        try {
            ValidarIOComNfcActivity nfc = Robolectric.buildActivity(ValidarIOComNfcActivity.class,
                    comExtras(ValidarIOComNfcActivity.class, 11)).setup().get();
            assertEquals("Este dispositivo não tem NFC.", texto(nfc.getWindow().getDecorView(), R.id.text_view_info));
        } finally {
            ShadowNfcAdapter.setNfcHardwareExists(true);
        }
    }

    @Test
    public void linhasReusadasMostramOSeuConteudo() {
        BluetoothReaderActivity a = Robolectric.buildActivity(BluetoothReaderActivity.class,
                comExtras(BluetoothReaderActivity.class, 11)).setup().get();
        HistoricoIOViewModel movimento = new HistoricoIOViewModel();
        movimento.setCodigo("1");
        movimento.setData("2025-07-12 20:15");
        movimento.setTipo("Entrada");
        // A null convertView makes the adapter inflate a new row.
        View linhaHistorico = new HistoricoIOAdapter(a, new ArrayList<>(List.of(movimento))).getView(0, null, new FrameLayout(a));
        assertEquals("2025-07-12 20:15", texto(linhaHistorico, R.id.data));
        assertEquals("Entrada", texto(linhaHistorico, R.id.tipo));

        // A row that hid a short description shows the long one of the ticket it is reused for.
        Ticket curto = new Ticket(), longo = new Ticket();
        curto.setNome("Normal");
        curto.setDescription("-");
        longo.setNome("VIP");
        longo.setDescription("Acesso à zona VIP");
        TicketEntradaSaidaAdapter tipos = new TicketEntradaSaidaAdapter(a, List.of(curto, longo), 0, 1L);
        TicketEntradaSaidaAdapter.TicketViewHolder linha = tipos.onCreateViewHolder(new FrameLayout(a), 0);
        tipos.onBindViewHolder(linha, 0);
        // The same holder is bound first to the "-" description, then to the long one, so the
        // second bind must show the description again.
        tipos.onBindViewHolder(linha, 1);
        assertEquals(View.VISIBLE, linha.itemView.findViewById(R.id.description).getVisibility());
        assertEquals("Acesso à zona VIP", texto(linha.itemView, R.id.description));
    }
}
