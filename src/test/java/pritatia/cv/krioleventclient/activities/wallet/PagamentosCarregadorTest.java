package pritatia.cv.krioleventclient.activities.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pritatia.cv.krioleventclient.activities.wallet.PagamentosCaixaTest.CARTAO;
import static pritatia.cv.krioleventclient.activities.wallet.PagamentosCaixaTest.conta;
import static pritatia.cv.krioleventclient.activities.wallet.PagamentosCaixaTest.lerCodigo;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.TesteBase;
import pritatia.cv.krioleventclient.util.CaptureCodigoPulseiraActivity;
import pritatia.cv.krioleventclient.utilities.VibraPayPreferenceManager;
import stubserver.Wallet;

/** The charger's balance sales and refunds, from and to the charger's account (CAR-0005, merchant 1). */
public class PagamentosCarregadorTest extends TesteBase {

    @Before
    public void entrarComoCarregador() {
        entrarComo("revendedor@exemplo.cv");
        VibraPayPreferenceManager.getInstance(contexto()).setComercianteId(1);
    }

    @Test
    public void saldoVendidoApareceNoHistoricoDoCarregador() {
        CarregarSaldoActivity a = Robolectric.buildActivity(CarregarSaldoActivity.class,
                new Intent(contexto(), CarregarSaldoActivity.class).putExtra("MOEDA", 0)).setup().get();
        ((EditText) a.findViewById(R.id.input_text_montante)).setText("1000");
        lerCodigo(a, R.id.button_go_to_leitor_qr, "PUL-0002");
        esperarAte(a::isFinishing);
        assertEquals(3000, conta("PUL-0002").saldo, 0);
        assertEquals(49000, PagamentosCaixaTest.carteira().conta(5).saldo, 0);
        Intent historico = shadowOf(a).getNextStartedActivity();
        assertEquals(HistoricoCarregadorActivity.class.getName(), historico.getComponent().getClassName());

        HistoricoCarregadorActivity h = Robolectric.buildActivity(HistoricoCarregadorActivity.class, historico).setup().get();
        esperarAte(() -> HistoricoCarregadorActivity.transactionList.size() == 3);
        assertEquals(Wallet.dinheiro(49000, 0), ((TextView) h.findViewById(R.id.text_view_montante)).getText().toString());
        assertTrue(HistoricoCarregadorActivity.transactionList.stream().anyMatch(t -> t.getNome().equals("Pulseira 0002")
                && t.getTipo().equals("Carregamento") && t.getValor().equals(Wallet.dinheiro(1000, 0))));
    }

    @Test
    public void reembolsoDoSaldoDaPulseira() {
        CaptureCodigoPulseiraActivity a = Robolectric.buildActivity(CaptureCodigoPulseiraActivity.class,
                new Intent(contexto(), CaptureCodigoPulseiraActivity.class).putExtra("ACTIVITY", "REEMBOLSO_VIBRAPAY_OU_PULSEIRA")).setup().get();
        PagamentosCaixaTest.lerCodigoAberto(a, "PUL-0002");
        esperarAte(a::isFinishing);
        assertEquals(0, conta("PUL-0002").saldo, 0);
        assertEquals(52000, PagamentosCaixaTest.carteira().conta(5).saldo, 0);
        // Back at the charger's history, opened afresh, with the new balance.
        Intent historico = proxima(HistoricoCarregadorActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, historico.getFlags());
        HistoricoCarregadorActivity h = abrir(HistoricoCarregadorActivity.class, historico);
        esperarAte(() -> HistoricoCarregadorActivity.transactionList.size() == 3);
        assertEquals(Wallet.dinheiro(52000, 0), texto(h.getWindow().getDecorView(), R.id.text_view_montante));
    }

    @Test
    public void reembolsoDoMontanteDigitadoPorCartao() {
        ActivityController<ReadPvcCardActivity> c = PagamentosCaixaTest.leitorCartao("REEMBOLSO_CARTAO_VIBRAPAY", null);
        ((EditText) c.get().findViewById(R.id.input_text_montante)).setText("1000");
        PagamentosCaixaTest.aproximarCartao(c, CARTAO);
        esperarAte(c.get()::isFinishing);
        assertEquals(2000, conta(CARTAO).saldo, 0);
        assertEquals(51000, PagamentosCaixaTest.carteira().conta(5).saldo, 0);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, proxima(HistoricoCarregadorActivity.class).getFlags());
    }
}
