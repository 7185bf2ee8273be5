/*
 * Checks the caixa's money flows with Robolectric, then reads the server's wallet store back to
 * see their effect on sales, balances, card consumption, prizes, payment requests and change. A QR
 * read is simulated by answering the screen's started-for-result scanner with SCAN_RESULT. A card
 * tap is simulated by sending ReadPvcCardActivity a TAG_DISCOVERED intent that carries the card
 * id's bytes. The cart is seeded through DbAdapter with a total of 900, and a paid cart must end
 * empty, with a new sale and the balance lowered. Refusals must leave the cart, the balances and
 * the sales untouched.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.TesteBase;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.util.CaptureCodigoPulseiraActivity;
import pritatia.cv.krioleventclient.util.PagamentoActivity;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import stubserver.Wallet;

/** The caixa's payments: the cart paid by account, bracelet or card, card charges, clears and resets, payment requests and change. */
public class PagamentosCaixaTest extends TesteBase {
    /**
     * A card id written in hex, which aproximarCartao turns into bytes, two digits per byte.
     */
    static final String CARTAO = "04A1B2C3D4";

    /**
     * Runs before each test.
     */
    @Before
    public void entrarNaCaixa() {
        entrarComo("revendedor@exemplo.cv"); // caixa 1, open at shop 1 of merchant 1
    }

    /**
     * Returns the server's live wallet store, so a read after an action sees what that action
     * changed.
     */
    static Wallet carteira() {
        return servidor.store().wallet;
    }

    static Wallet.Conta conta(String codigo) {
        return carteira().contaPorCodigo(codigo);
    }

    /** 2 × Cerveja Strela (150) + 1 × Cachupa (600) = 900. */
    static void encherCarrinho() {
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        db.insertOrUpdateProdutoCartRow(new Produto(101, "Cerveja Strela", "strela.png", null, "garrafa", 150, 0, 0), 2);
        db.insertOrUpdateProdutoCartRow(new Produto(201, "Cachupa", "cachupa.png", null, "prato", 600, 0, 0), 1);
        db.close();
    }

    /**
     * Counts the cart rows stored locally; the database is opened and closed on each call.
     */
    static int linhasNoCarrinho() {
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        int n = db.getAllProdutos().size();
        db.close();
        return n;
    }

    /** Hands the scanner's result (zxing's SCAN_RESULT) to the screen that opened it with this button. */
    static void lerCodigo(Activity a, int botao, String codigo) {
        a.findViewById(botao).performClick();
        lerCodigoAberto(a, codigo);
    }

    /** Hands the scanner's result to the screen that has already opened it. */
    static void lerCodigoAberto(Activity a, String codigo) {
        ShadowActivity.IntentForResult leitor = shadowOf(a).getNextStartedActivityForResult();
        // Fails with this message when the screen started no activity for a result, that is, when
        // it never opened the scanner.
        assertNotNull("o leitor de QR não abriu", leitor);
        shadowOf(a).receiveResult(leitor.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codigo));
    }

    /** Hands in the intent NFC foreground dispatch gives for a card with this id. */
    static void aproximarCartao(ActivityController<ReadPvcCardActivity> c, String id) {
        // Parses pairs of hex digits: "0A1F" gives {10, 31}, and "FF" gives -1 after the byte
        // cast. An odd last digit is dropped, and a character that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[id.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
        c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, bytes));
    }

    /**
     * The flow is passed as ACTIVITY. A cart amount, given as a String, is added only for the
     * payment flow, together with MEIO_PAGAMENTO 3.
     */
    static ActivityController<ReadPvcCardActivity> leitorCartao(String fluxo, String montanteDoCarrinho) {
        Intent i = new Intent(contexto(), ReadPvcCardActivity.class).putExtra("ACTIVITY", fluxo)
                .putExtra("LOJA_ID", 1).putExtra("COMERCIANTE_ID", 1).putExtra("MESA_ID", 0);
        if (montanteDoCarrinho != null) i.putExtra("MONTANTE", montanteDoCarrinho).putExtra("MEIO_PAGAMENTO", 3);
        return Robolectric.buildActivity(ReadPvcCardActivity.class, i).setup();
    }

    /**
     * Seeds the 900 cart, opens the payment screen for this means with MONTANTE 900.0, and answers
     * its QR reader with the code.
     */
    private PagamentoActivity pagar(int meio, String codigo) {
        encherCarrinho();
        Intent i = new Intent(contexto(), PagamentoActivity.class).putExtra("MONTANTE", 900.0)
                .putExtra("MEIO_PAGAMENTO", meio).putExtra("LOJA_ID", 1).putExtra("COMERCIANTE_ID", 1)
                .putExtra("MESA_ID", 0).putExtra("ACTIVITY", "null");
        PagamentoActivity a = Robolectric.buildActivity(PagamentoActivity.class, i).setup().get();
        lerCodigo(a, R.id.button_go_to_leitor_qr, codigo);
        return a;
    }

    /** The cart was paid: emptied, back at the caixa, and the server holds the sale with its lines. */
    private void assertVendaDoCarrinho(Activity a, String codigo, int meio, double saldoAntes) {
        // The screen finishes and starts the caixa. The newest sale belongs to the paying account,
        // with this means, a total of 900 and two product lines, and the balance drops by 900.
        esperarAte(a::isFinishing);
        assertEquals(CaixaInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, linhasNoCarrinho());
        Wallet.Venda v = carteira().vendas.get(carteira().vendas.size() - 1);
        assertEquals(conta(codigo).id, v.contaId);
        assertEquals(meio, v.meioPagamento);
        assertEquals(900, v.total, 0);
        assertEquals(2, v.produtos.size());
        assertEquals(saldoAntes - 900, conta(codigo).saldo, 0);
    }

    @Test
    public void contaVibraPayPagaOCarrinho() {
        // The account's balance goes from 4950 to 4050; the new sale must head the sales history
        // of shop 1.
        assertVendaDoCarrinho(pagar(1, "VP-ANA-0001"), "VP-ANA-0001", 1, 4950);
        // The sale made now heads the shop's sales history, newest first.
        HistoryVendaWalletActivity vendas = abrir(HistoryVendaWalletActivity.class, new Intent(contexto(),
                HistoryVendaWalletActivity.class).putExtra("LOJA_ID", 1).putExtra("COMERCIANTE_ID", 1));
        assertEquals(carteira().vendas.get(carteira().vendas.size() - 1).transactionId,
                texto(linha(lista(vendas, 3), 0), R.id.text_view_transaction));
    }

    @Test
    public void pulseiraPagaOCarrinho() {
        assertVendaDoCarrinho(pagar(2, "PUL-0002"), "PUL-0002", 2, 2000);
    }

    /**
     * With the card, the balance goes from 3000 to 2100, and the card's consumption is checked as
     * well.
     */
    @Test
    public void cartaoPagaOCarrinhoEContaNoConsumo() {
        encherCarrinho();
        ActivityController<ReadPvcCardActivity> c = leitorCartao("PAGAMENTO", "900.0");
        aproximarCartao(c, CARTAO);
        assertVendaDoCarrinho(c.get(), CARTAO, 3, 3000);
        assertEquals(1300, conta(CARTAO).consumo, 0);
    }

    /**
     * A balance of 100 cannot pay 900: the reply is shown, the cart keeps its 2 rows, no sale is
     * added and the balance stays.
     */
    @Test
    public void saldoInsuficienteRecusaEMantemOCarrinho() {
        int vendas = carteira().vendas.size();
        PagamentoActivity a = pagar(1, "VP-JOSE-0004"); // 100 for a cart of 900
        esperarAte(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saldo insuficiente"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_view_resposta).getVisibility());
        assertEquals(2, linhasNoCarrinho());
        assertEquals(vendas, carteira().vendas.size());
        assertEquals(100, conta("VP-JOSE-0004").saldo, 0);
    }

    /**
     * An account's code offered with means 2, the bracelet, is refused without touching the
     * balance or the cart.
     */
    @Test
    public void codigoDeOutroMeioERecusado() {
        pagar(2, "VP-ANA-0001"); // an account's code offered as a bracelet
        esperarAte(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Pulseira não reconhecida.", ShadowToast.getTextOfLatestToast());
        assertEquals(4950, conta("VP-ANA-0001").saldo, 0);
        assertEquals(2, linhasNoCarrinho());
    }

    /**
     * The first tap, with the amount still empty, sends nothing. After typing 500, the second tap
     * charges the card: its balance goes from 3000 to 2500 and a sale of 500 with means 3 is
     * added.
     */
    @Test
    public void cobrancaDoMontanteDigitadoNoCartao() {
        ActivityController<ReadPvcCardActivity> c = leitorCartao("COBRANCA", null);
        aproximarCartao(c, CARTAO); // no amount typed yet: nothing is sent
        assertTrue(c.get().findViewById(R.id.text_input_layout_montante).isShown());
        ((EditText) c.get().findViewById(R.id.input_text_montante)).setText("500");
        aproximarCartao(c, CARTAO);
        esperarAte(c.get()::isFinishing);
        assertEquals(2500, conta(CARTAO).saldo, 0);
        Wallet.Venda v = carteira().vendas.get(carteira().vendas.size() - 1);
        assertEquals(500, v.total, 0);
        assertEquals(3, v.meioPagamento);
    }

    /**
     * Clearing sets the consumption to 0 and leaves the balance at 3000; the reset below sets both
     * to 0.
     */
    @Test
    public void limparCartaoApagaOConsumo() {
        ActivityController<ReadPvcCardActivity> c = leitorCartao("LIMPAR_CARTAO", null);
        aproximarCartao(c, CARTAO);
        esperarAte(c.get()::isFinishing);
        assertEquals(0, conta(CARTAO).consumo, 0);
        assertEquals(3000, conta(CARTAO).saldo, 0);
    }

    @Test
    public void resetCartaoPrePagoLimpaSaldoEConsumo() {
        ActivityController<ReadPvcCardActivity> c = leitorCartao("RESET_CARTAO", null);
        aproximarCartao(c, CARTAO);
        esperarAte(c.get()::isFinishing);
        assertEquals(0, conta(CARTAO).consumo, 0);
        assertEquals(0, conta(CARTAO).saldo, 0);
    }

    /**
     * An unknown card shows the reply on the reader screen, which stays open.
     */
    @Test
    public void cartaoDesconhecidoERecusado() {
        ActivityController<ReadPvcCardActivity> c = leitorCartao("RESET_CARTAO", null);
        aproximarCartao(c, "0102030405");
        TextView resposta = c.get().findViewById(R.id.text_view_resposta);
        esperarAte(resposta::isShown);
        assertEquals("Cartão não reconhecido.", resposta.getText().toString());
        assertFalse(c.get().isFinishing());
    }

    /**
     * Scans the same customer twice: the first scan delivers the prize and finishes the screen,
     * while the second keeps the screen open with the reply and the toast.
     */
    @Test
    public void premioEntregueUmaSoVez() {
        for (int vez = 1; vez <= 2; vez++) {
            CaptureCodigoPulseiraActivity a = Robolectric.buildActivity(CaptureCodigoPulseiraActivity.class,
                    new Intent(contexto(), CaptureCodigoPulseiraActivity.class).putExtra("ACTIVITY", "PREMIO")
                            .putExtra("LOJA_ID", 1).putExtra("COMERCIANTE_ID", 1)).setup().get();
            lerCodigoAberto(a, "VP-ANA-0001");
            // Waits for either outcome, so that both scans take the same path through the test.
            esperarAte(() -> a.isFinishing() || a.findViewById(R.id.text_view_resposta).getVisibility() == View.VISIBLE);
            assertEquals(vez == 1, a.isFinishing());
        }
        assertTrue(carteira().premios.get(0).entregue);
        assertEquals("O prémio deste cliente já foi entregue.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Asking for 750 creates a payment request on the server; its code is shown both as text and
     * as a QR image.
     */
    @Test
    public void pedidoDePagamentoMostraOCodigoEmQr() throws Exception {
        AceitarPagamentoActivity a = Robolectric.buildActivity(AceitarPagamentoActivity.class,
                new Intent(contexto(), AceitarPagamentoActivity.class).putExtra("LOJA_ID", 1).putExtra("COMERCIANTE_ID", 1)).setup().get();
        ((EditText) a.findViewById(R.id.input_text_montante)).setText("750");
        a.findViewById(R.id.button_aceitar_pagamento).performClick();
        ImageView qr = a.findViewById(R.id.image_view_qr_code);
        esperarAte(() -> qr.getDrawable() != null);
        Wallet.PedidoPagamento p = carteira().pedidosPagamento.get(0);
        assertEquals(750, p.montante, 0);
        assertEquals(p.codigo, ((TextView) a.findViewById(R.id.text_view_qr_code)).getText().toString());
        assertEquals(View.VISIBLE, qr.getVisibility());
        // The QR shown reads back as the request's code, as the customer's scanner would see it.
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // getPixels fills ARGB values row by row; ZXing turns them into luminance, binarizes them
        // and decodes the QR, throwing if it finds none.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        assertEquals(p.codigo, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText());
    }

    @Test
    public void trocoDadoApareceNoHistoricoDeTrocos() {
        // Gives 50 in change to the account read by QR: its balance goes from 4950 to 5000.
        TrocoActivity a = Robolectric.buildActivity(TrocoActivity.class,
                new Intent(contexto(), TrocoActivity.class).putExtra("LOJA_ID", 1).putExtra("COMERCIANTE_ID", 1)).setup().get();
        ((EditText) a.findViewById(R.id.input_text_montante)).setText("50");
        lerCodigo(a, R.id.button_go_to_leitor_qr, "VP-ANA-0001");
        esperarAte(a::isFinishing);
        assertEquals(5000, conta("VP-ANA-0001").saldo, 0);

        // The controller is not kept; the test reads TrocoDetalheActivity's static
        // transactionList, which must reach two rows and include Ana Lopes with 50.
        Robolectric.buildActivity(TrocoDetalheActivity.class,
                new Intent(contexto(), TrocoDetalheActivity.class).putExtra("LOJA_ID", 1).putExtra("COMERCIANTE_ID", 1)).setup();
        esperarAte(() -> TrocoDetalheActivity.transactionList.size() == 2);
        assertTrue(TrocoDetalheActivity.transactionList.stream()
                .anyMatch(t -> t.getNome().equals("Ana Lopes") && t.getValor().equals(Wallet.dinheiro(50, 0))));
    }
}
