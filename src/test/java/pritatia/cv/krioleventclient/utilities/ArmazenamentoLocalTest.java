package pritatia.cv.krioleventclient.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import pritatia.cv.krioleventclient.TesteBase;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.models.Ticket;

/** The local cart and ticket store, the stored user, the date and price formats, and error reports. */
public class ArmazenamentoLocalTest extends TesteBase {

    /**
     * Only the id and the price vary; the name is derived from the id and the other fields are
     * fixed.
     */
    private static Produto produto(long id, double preco) {
        return new Produto(id, "Produto " + id, "p.png", null, "un", preco, 0, 0);
    }

    @Test
    public void carrinhoJuntaLinhasDoMesmoProdutoSomaERemove() {
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        db.deleteProdutos();
        db.insertOrUpdateProdutoCartRow(produto(5, 100.0), 1);
        // The second insert for product 5 replaces its quantity rather than adding to it: the
        // result is 2.5, not 3.5.
        db.insertOrUpdateProdutoCartRow(produto(5, 100.0), 2.5);
        db.insertOrUpdateProdutoCartRow(produto(7, 40.0), 1);

        assertEquals(2, db.countTotalProdutoItems());
        assertEquals(2.5, db.getProdutoQuantity(5), 0);
        // The total is 2.5 × 100 + 1 × 40 = 290.
        assertEquals(290.0, db.getTotalPrice(), 0.001);

        db.deleteCartProdutoItem(5);
        ArrayList<Produto> resto = db.getAllProdutos();
        assertEquals(1, resto.size());
        assertEquals(7, resto.get(0).getId());
        // Once product 5 is deleted, only 1 × 40 is left.
        assertEquals(40.0, db.getTotalPrice(), 0.001);
        db.close();
    }

    @Test
    public void bilhetesGuardadosVoltamComLimiteEApagam() {
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        db.deleteBilhesTableRecords();
        db.addTickets(101, "Normal", 11, 100, 5, "", 1500.0, 10, 1);
        db.addTickets(102, "VIP", 11, 1, 1, "", 5000.0, 2, 1);

        ArrayList<Ticket> tickets = db.getTickets();
        assertEquals(2, tickets.size());
        // The VIP ticket is found by id, because the order in which getTickets returns rows is not
        // assumed.
        Ticket vip = tickets.get(0).getId() == 102 ? tickets.get(0) : tickets.get(1);
        assertEquals(5000.0, vip.getUnitPrice(), 0);
        assertEquals(1, vip.getAlertLimite());

        db.deleteBilhesTableRecords();
        assertTrue(db.getTickets().isEmpty());
        db.close();
    }

    @Test
    public void utilizadorFicaLigadoAteSair() {
        UserSharedPreferenceManager pref = UserSharedPreferenceManager.getInstance(contexto());
        // The preferences start logged out, which makes this assertion a precondition.
        assertFalse(pref.isLoggedIn());
        entrarComo("cliente@exemplo.cv");
        assertTrue(pref.isLoggedIn());
        assertEquals("cliente@exemplo.cv", pref.getUser().getEmail());
        assertEquals("tk-cliente", pref.getUser().getToken());

        pref.logout();
        assertFalse(pref.isLoggedIn());
        // After logout, getUser still returns a user, one whose id is 0.
        assertEquals(0, pref.getUser().getId());
    }

    @Test
    public void relatorioDeErroChegaAoServidor() {
        ErroService.getInstance(contexto()).sendError("{\"erro\":1}", 7);
        esperarAte(() -> servidor.store().erros.size() == 1);
        assertEquals("{\"erro\":1}", servidor.store().erros.get(0).get("json").getAsString());
        assertEquals(7, servidor.store().erros.get(0).get("userId").getAsInt());
    }

    @Test
    public void datasEPrecosFormatados() {
        // The UK locale and UTC fix the English day and month names and keep the hour from
        // shifting.
        Locale.setDefault(Locale.UK);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("Sat, 05 Jul 2025 - 21:30", VibraStub.formatarData("2025-07-05T21:30:00"));
        assertEquals("05/07/2025 - 21:30", VibraStub.formatarDataShort("2025-07-05T21:30:00"));
        // Text that does not parse as a date gives an empty string.
        assertEquals("", VibraStub.formatarData("5 de Julho"));
        // The grouping separator may be a space, a no-break space or a narrow no-break space
        // depending on the locale data, so all three are accepted; currency 0 is ECV and currency
        // 1 is EUR.
        assertTrue(VibraStub.formatarPrecoCurrency(1500.5, 0).matches("1[\\s\\u00a0\\u202f]500,5 ECV"));
        assertTrue(VibraStub.formatarPrecoCurrency(20, 1).endsWith(" EUR"));
    }
}
