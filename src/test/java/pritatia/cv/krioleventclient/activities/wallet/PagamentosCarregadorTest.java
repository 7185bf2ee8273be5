package pritatia.cv.krioleventclient.activities.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pritatia.cv.krioleventclient.activities.wallet.PagamentosCaixaTest.CARTAO;
import static pritatia.cv.krioleventclient.activities.wallet.PagamentosCaixaTest.conta;
import static pritatia.cv.krioleventclient.activities.wallet.PagamentosCaixaTest.lerCodigo;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.TesteBase;
import pritatia.cv.krioleventclient.adapters.wallet.ConviteVendedorVibraPayAdapter;
import pritatia.cv.krioleventclient.models.FornecedorViewModel;
import pritatia.cv.krioleventclient.util.CaptureCodigoPulseiraActivity;
import pritatia.cv.krioleventclient.utilities.VibraPayPreferenceManager;
import stubserver.Http;
import stubserver.Wallet;

/** The charger's balance sales and refunds, from and to the charger's account (CAR-0005, merchant 1). */
public class PagamentosCarregadorTest extends TesteBase {

    @Before
    public void entrarComoCarregador() {
        // The reseller's login together with merchant id 1 makes the flows below act on the
        // charger's account 5.
        entrarComo("revendedor@exemplo.cv");
        VibraPayPreferenceManager.getInstance(contexto()).setComercianteId(1);
    }

    @Test
    public void saldoVendidoApareceNoHistoricoDoCarregador() {
        CarregarSaldoActivity a = Robolectric.buildActivity(CarregarSaldoActivity.class,
                new Intent(contexto(), CarregarSaldoActivity.class).putExtra("MOEDA", 0)).setup().get();
        ((EditText) a.findViewById(R.id.input_text_montante)).setText("1000");
        // Reading the bracelet code submits the typed 1000, and the activity finishes once the
        // server has answered, hence the wait on isFinishing.
        lerCodigo(a, R.id.button_go_to_leitor_qr, "PUL-0002");
        esperarAte(a::isFinishing);
        // The asserted figures agree with 1000 leaving account 5 (ending at 49000) and reaching
        // PUL-0002 (ending at 3000), and the refund tests below end on the same account from the
        // other side.
        assertEquals(3000, conta("PUL-0002").saldo, 0);
        assertEquals(49000, PagamentosCaixaTest.carteira().conta(5).saldo, 0);
        Intent historico = shadowOf(a).getNextStartedActivity();
        assertEquals(HistoricoCarregadorActivity.class.getName(), historico.getComponent().getClassName());

        HistoricoCarregadorActivity h = Robolectric.buildActivity(HistoricoCarregadorActivity.class, historico).setup().get();
        // The history loads asynchronously, so the test waits until the static list holds all
        // three rows before reading the shown balance.
        esperarAte(() -> HistoricoCarregadorActivity.transactionList.size() == 3);
        assertEquals(Wallet.dinheiro(49000, 0), ((TextView) h.findViewById(R.id.text_view_montante)).getText().toString());
        // The sale is looked up by name, type and value, because its position in the list is not
        // asserted.
        assertTrue(HistoricoCarregadorActivity.transactionList.stream().anyMatch(t -> t.getNome().equals("Pulseira 0002")
                && t.getTipo().equals("Carregamento") && t.getValor().equals(Wallet.dinheiro(1000, 0))));
    }

    @Test
    public void reembolsoDoSaldoDaPulseira() {
        CaptureCodigoPulseiraActivity a = Robolectric.buildActivity(CaptureCodigoPulseiraActivity.class,
                new Intent(contexto(), CaptureCodigoPulseiraActivity.class).putExtra("ACTIVITY", "REEMBOLSO_VIBRAPAY_OU_PULSEIRA")).setup().get();
        // The capture activity is already open here, so the code is read into it directly instead
        // of through a button.
        PagamentosCaixaTest.lerCodigoAberto(a, "PUL-0002");
        esperarAte(a::isFinishing);
        assertEquals(0, conta("PUL-0002").saldo, 0);
        assertEquals(52000, PagamentosCaixaTest.carteira().conta(5).saldo, 0);
        // Back at the charger's history, opened afresh, with the new balance.
        Intent historico = proxima(HistoricoCarregadorActivity.class);
        // Exactly FLAG_ACTIVITY_CLEAR_TOP must be set, with no other flag, because the whole flag
        // value is compared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, historico.getFlags());
        HistoricoCarregadorActivity h = abrir(HistoricoCarregadorActivity.class, historico);
        esperarAte(() -> HistoricoCarregadorActivity.transactionList.size() == 3);
        // The shown balance of 52000 comes from the refreshed history, not from the screen that
        // started it.
        assertEquals(Wallet.dinheiro(52000, 0), texto(h.getWindow().getDecorView(), R.id.text_view_montante));
    }

    @Test
    public void reembolsoDoMontanteDigitadoPorCartao() {
        // This card reader is opened for a refund of a typed amount, so the 1000 entered next is
        // what leaves the card.
        ActivityController<ReadPvcCardActivity> c = PagamentosCaixaTest.leitorCartao("REEMBOLSO_CARTAO_VIBRAPAY", null);
        ((EditText) c.get().findViewById(R.id.input_text_montante)).setText("1000");
        PagamentosCaixaTest.aproximarCartao(c, CARTAO);
        esperarAte(c.get()::isFinishing);
        // The card ends 1000 lower at 2000 and account 5 ends at 51000, so the refunded amount
        // goes back to the charger's account.
        assertEquals(2000, conta(CARTAO).saldo, 0);
        assertEquals(51000, PagamentosCaixaTest.carteira().conta(5).saldo, 0);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, proxima(HistoricoCarregadorActivity.class).getFlags());
    }

    /** The stand-in answers this path with pages of 10 rows, and fails the first ask for page 2. */
    static void paginasComFalhaNaSegunda(String caminho) {
        // The counter is a one-element array so that the route lambda can change it across calls.
        int[] pedidos = {0};
        servidor.router().get(caminho, req -> {
            // A request without p is treated as page 1.
            long p = req.qLong("p", 1);
            // Because of the && short-circuit, the counter only advances on page-2 requests, so
            // only the first of them gets the 500 and every later one succeeds.
            if (p == 2 && pedidos[0]++ == 0) throw new Http.HttpError(500, "Falha passageira.");
            JsonArray a = new JsonArray();
            for (int i = 0; i < 10; i++) {
                // Row ids are p*100+i and transaction ids are T-p-i, so page 2 gives ids 200 to
                // 209 and T-2-0 to T-2-9.
                a.add(Wallet.transacaoJson(p * 100 + i, "2025-06-01 10:00:00", "T-" + p + "-" + i, 1, "Troco", "1", "1", 2, "ana.png", "Ana Lopes"));
            }
            return Http.obj("saldo", "1", "validSaldo", true, "code", "1", "transactions", a);
        });
    }

    @Test
    public void paginaDoHistoricoQueFalhaEPedidaOutraVez() {
        paginasComFalhaNaSegunda("api/walletService/getCarregadorContaAndTransactions");
        HistoricoCarregadorActivity h = abrir(HistoricoCarregadorActivity.class, new Intent(contexto(), HistoricoCarregadorActivity.class));
        RecyclerView r = lista(h, 10);
        // Scrolling to the end asks for page 2, which fails the first time and shows the error
        // toast.
        rolarAteAoFim(r);
        esperarAte(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("VibraPay encontrou um erro. Tente novamente!", ShadowToast.getTextOfLatestToast());
        // The second scroll asks for page 2 again, and this time the route answers it.
        rolarAteAoFim(r);
        lista(h, 20);
        // Index 10 holding T-2-0 shows that the retried page 2 was appended after page 1's ten
        // rows.
        assertEquals("T-2-0", HistoricoCarregadorActivity.transactionList.get(10).getTransactionId());
    }

    @Test
    public void conviteRespondidoSaiDaListaMesmoComALinhaJaReciclada() {
        entrarComo("cliente@exemplo.cv"); // the wallet's invite 1, the last row, is hers
        List<FornecedorViewModel> convites = convites(12);
        Button aceitar = aceitarUltimoConviteEReciclar(a -> new ConviteVendedorVibraPayAdapter(a, convites));
        // The last row's holder now shows an earlier invite, as it should, not waiting on an answer.
        assertEquals("Aceitar", aceitar.getText().toString());
        assertTrue(aceitar.isEnabled());

        // The answer is applied on the server (invite 1 goes to estado 1) before the answered row
        // leaves the adapter's list, taking it from 12 to 11.
        esperarAte(() -> PagamentosCaixaTest.carteira().convites.get(0).estado == 1 && convites.size() == 11);
        // With invite 1 gone from the end, the new last row at index 10 is invite 2.
        assertEquals(2, convites.get(10).getId());
        // The recycled button is unchanged after the answer arrives, so the reply was not written
        // onto the row that now shows another invite.
        assertEquals("Aceitar", aceitar.getText().toString());
    }
}
