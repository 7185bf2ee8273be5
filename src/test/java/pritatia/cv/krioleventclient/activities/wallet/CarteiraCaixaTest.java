/*
 * Drives the wallet's caixa screens with Robolectric against the test server's seeded data, one
 * flow per test: reaching the caixa through login, the caixa's buttons when its session is within
 * hours, over hours or absent, the charger's security code, the sales and change histories, and
 * table orders. Each test signs in as a seeded user, opens a screen with an intent, acts on its
 * views and then checks the intent it started, with the extras handed on, or the texts it shows.
 * Expected amounts are built with VibraStub.formatarPrecoCurrency rather than written out.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.vibra.LoginActivity;
import pritatia.cv.krioleventclient.activities.vibra.MainActivity;
import pritatia.cv.krioleventclient.utilities.CallingActivity;
import pritatia.cv.krioleventclient.utilities.VibraPayPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStub;

/** The wallet home, the caixa, the charger's code, the sales and change histories, table orders. */
public class CarteiraCaixaTest extends CarteiraTesteBase {

    /**
     * Gives the visibility constant of the view with this id; an id that is absent from the
     * screen's layout ends in a NullPointerException.
     */
    private static int visivel(AppCompatActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * With no session, the drawer's wallet item starts CarteiraActivity, and that screen starts
     * LoginActivity with calling-activity set to VIBRA_PAY_ACTIVITY; a successful login is then
     * followed by CarteiraActivity being started again.
     */
    @Test
    public void gavetaSemSessaoPassaPeloLoginEACarteiraAbreACaixa() {
        MainActivity main = abrir(MainActivity.class, new Intent());
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                main.findViewById(R.id.nav_view_home)).getMenu().findItem(R.id.nav_carteira));
        abrir(CarteiraActivity.class, proxima(CarteiraActivity.class));
        Intent pedido = proxima(LoginActivity.class);
        assertEquals(CallingActivity.VIBRA_PAY_ACTIVITY, pedido.getIntExtra("calling-activity", 0));
        LoginActivity login = abrir(LoginActivity.class, pedido);
        ((EditText) login.findViewById(R.id.login_input_email)).setText("revendedor@exemplo.cv");
        ((EditText) login.findViewById(R.id.login_input_password)).setText("revenda123");
        login.findViewById(R.id.btn_login).performClick();
        // The login answers asynchronously, so the test waits for the screen to finish before it
        // looks for the next intent.
        esperarAte(login::isFinishing);

        // Now signed in, the wallet lists the reseller's two shops, and button_ponto leads to the
        // caixa info screen.
        CarteiraActivity carteira = abrir(CarteiraActivity.class, proxima(CarteiraActivity.class));
        lista(carteira, 2);
        carteira.findViewById(R.id.button_ponto).performClick();
        CaixaInfoActivity caixa = abrir(CaixaInfoActivity.class, proxima(CaixaInfoActivity.class));
        // The button row is shown only once the caixa's data has arrived, so the name and the
        // buttons are checked after this wait.
        esperarAte(() -> visivel(caixa, R.id.linear_layout_buttons) == View.VISIBLE);
        assertEquals("Bar do Festival", texto(caixa.getWindow().getDecorView(), R.id.text_view_nome_loja));
        // An open caixa within hours shows these six actions; button_aceitar_pagamento is not
        // checked in this case.
        for (int id : new int[]{R.id.button_produto, R.id.button_ver_pedidos, R.id.button_identificar_mesa,
                R.id.button_dar_troco, R.id.button_premios, R.id.button_history_vendas}) {
            assertEquals(View.VISIBLE, visivel(caixa, id));
        }
        caixa.findViewById(R.id.button_ver_pedidos).performClick();
        Intent pedidos = proxima(ShowPedidoActivity.class);
        assertEquals(1, pedidos.getIntExtra("LOJA_ID", 0));
        assertEquals(1, pedidos.getIntExtra("COMERCIANTE_ID", 0));
    }

    /**
     * The organizer's caixa has been open for more than 12 hours, so only the sales history stays;
     * every other action, the payment button included, is GONE.
     */
    @Test
    public void caixaForaDeHorasMostraSoOHistoricoESemCaixaSoAMensagem() {
        entrarComo("organizador@exemplo.cv");
        CaixaInfoActivity caixa = abrir(CaixaInfoActivity.class, new Intent());
        esperarAte(() -> visivel(caixa, R.id.linear_layout_buttons) == View.VISIBLE);
        assertEquals("Esplanada Morna", texto(caixa.getWindow().getDecorView(), R.id.text_view_nome_loja));
        assertTrue(texto(caixa.getWindow().getDecorView(), R.id.text_view_tempo_caixa_aberta).contains("mais de 12 horas"));
        assertEquals(View.VISIBLE, visivel(caixa, R.id.button_history_vendas));
        for (int id : new int[]{R.id.button_produto, R.id.button_ver_pedidos, R.id.button_identificar_mesa,
                R.id.button_dar_troco, R.id.button_premios, R.id.button_aceitar_pagamento}) {
            assertEquals(View.GONE, visivel(caixa, id));
        }
        caixa.findViewById(R.id.button_history_vendas).performClick();
        // The history receives LOJA_ID 2, the organizer's shop, and not the reseller's shop 1.
        assertEquals(2, proxima(HistoryVendaWalletActivity.class).getIntExtra("LOJA_ID", 0));

        // A customer has no open caixa: only the message is shown and the whole button row is
        // hidden.
        entrarComo("cliente@exemplo.cv");
        CaixaInfoActivity semCaixa = abrir(CaixaInfoActivity.class, new Intent());
        esperarAte(() -> visivel(semCaixa, R.id.no_order_found) == View.VISIBLE);
        assertEquals("Não tem nenhuma caixa aberta.", texto(semCaixa.getWindow().getDecorView(), R.id.no_order_found));
        assertEquals(View.GONE, visivel(semCaixa, R.id.linear_layout_buttons));
    }

    /**
     * Fills the security code field of the dialog opened by tapping a shop in the wallet, then
     * presses continue.
     */
    private static void codigo(Dialog d, String codigo) {
        ((EditText) d.findViewById(R.id.input_text_codigo_seguranca)).setText(codigo);
        d.findViewById(R.id.popup_button_continuar).performClick();
    }

    /**
     * A rejected code leaves the dialog open with its reply. The accepted code closes it, stores
     * merchant 1 in the preferences and opens the charger's history, with a balance of 50000 and
     * two movements.
     */
    @Test
    public void codigoDoCarregadorAceiteAbreSaldoEHistoricoErradoRecusado() {
        entrarComo("revendedor@exemplo.cv");
        CarteiraActivity carteira = abrir(CarteiraActivity.class, new Intent());
        RecyclerView lojas = lista(carteira, 2);
        assertEquals("Kriol Bar & Grill", texto(linha(lojas, 0), R.id.text_view_nome));
        linha(lojas, 0).findViewById(R.id.card_view).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();

        codigo(dialogo, "0000");
        esperarAte(() -> dialogo.findViewById(R.id.text_view_resposta).getVisibility() == View.VISIBLE);
        assertEquals("Código de segurança inválido.", ((TextView) dialogo.findViewById(R.id.text_view_resposta)).getText().toString());
        assertTrue(dialogo.isShowing());

        codigo(dialogo, "2468");
        esperarAte(() -> !dialogo.isShowing());
        assertEquals(1, (int) VibraPayPreferenceManager.getInstance(contexto()).getComercianteId());
        HistoricoCarregadorActivity historico = abrir(HistoricoCarregadorActivity.class, proxima(HistoricoCarregadorActivity.class));
        RecyclerView movimentos = lista(historico, 2);
        assertEquals(VibraStub.formatarPrecoCurrency(50000, 0), texto(historico.getWindow().getDecorView(), R.id.text_view_montante));
        assertEquals("Ana Lopes", texto(linha(movimentos, 0), R.id.text_view_nome));
    }

    /**
     * The sales history of shop 1 shows a total of 1100. Tapping the sale in row 1 hands its
     * TRANSACTION_ID to the detail screen, which lists that sale's products.
     */
    @Test
    public void historicoDeVendasAbreOsProdutosDeUmaVenda() {
        entrarComo("revendedor@exemplo.cv");
        HistoryVendaWalletActivity vendas = abrir(HistoryVendaWalletActivity.class, loja1(HistoryVendaWalletActivity.class));
        RecyclerView lista = lista(vendas, 2);
        assertEquals(VibraStub.formatarPrecoCurrency(1100, 0), texto(vendas.getWindow().getDecorView(), R.id.text_view_montante));
        View venda = linha(lista, 1);
        assertEquals("VD-0001", texto(venda, R.id.text_view_transaction));
        venda.findViewById(R.id.card_view).performClick();

        Intent pedido = proxima(DetalheProdutoVendidoActivity.class);
        assertEquals("VD-0001", pedido.getStringExtra("TRANSACTION_ID"));
        DetalheProdutoVendidoActivity detalhe = abrir(DetalheProdutoVendidoActivity.class, pedido);
        View cerveja = linha(lista(detalhe, 2), 0);
        assertEquals("Cerveja Strela", texto(cerveja, R.id.text_view_nome));
        // The quantity is shown as a decimal number's text, so 2 appears as "2.0".
        assertEquals("2.0", texto(cerveja, R.id.text_view_quantity));
        assertEquals(VibraStub.formatarPrecoCurrency(300, 0), texto(cerveja, R.id.text_view_valor_total));
    }

    /**
     * The change button opens TrocoDetalheActivity with one row, TR-0001, and a total of 100;
     * going back starts the sales history of shop 1 again.
     */
    @Test
    public void historicoDeTrocosDaLojaEErroEscondeOsIndicadores() {
        entrarComo("revendedor@exemplo.cv");
        HistoryVendaWalletActivity vendas = abrir(HistoryVendaWalletActivity.class, loja1(HistoryVendaWalletActivity.class));
        vendas.findViewById(R.id.card_view_troco).performClick();
        TrocoDetalheActivity trocos = abrir(TrocoDetalheActivity.class, proxima(TrocoDetalheActivity.class));
        View troco = linha(lista(trocos, 1), 0);
        assertEquals("TR-0001", texto(troco, R.id.text_view_transaction));
        assertEquals(VibraStub.formatarPrecoCurrency(100, 0), texto(trocos.getWindow().getDecorView(), R.id.text_view_montante_troco));
        voltar(trocos);
        assertEquals(1, proxima(HistoryVendaWalletActivity.class).getIntExtra("LOJA_ID", 0));

        // A shop this cashier does not work at is refused: the loaders go away with the message.
        TrocoDetalheActivity alheia = abrir(TrocoDetalheActivity.class,
                new Intent().putExtra("LOJA_ID", 3).putExtra("COMERCIANTE_ID", 2));
        // The loading views are hidden once the error arrives, and only then is the toast checked.
        esperarAte(() -> alheia.findViewById(R.id.linear_layout_loading).getVisibility() == View.GONE);
        assertEquals("VibraPay encontrou um erro. Tente novamente!", ShadowToast.getTextOfLatestToast());
        // The first screen's list keeps its own row.
        assertEquals(1, ((RecyclerView) trocos.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /**
     * The second page of change rows is made to fail once. Scrolling to the end asks for it and
     * shows the error toast, scrolling again asks for it anew, and the list grows from 10 to 20
     * rows.
     */
    @Test
    public void paginaDosTrocosQueFalhaEPedidaOutraVez() {
        entrarComo("revendedor@exemplo.cv");
        PagamentosCarregadorTest.paginasComFalhaNaSegunda("api/lojaService/GetTrocoDetalhe");
        TrocoDetalheActivity trocos = abrir(TrocoDetalheActivity.class, loja1(TrocoDetalheActivity.class));
        RecyclerView r = lista(trocos, 10);
        rolarAteAoFim(r);
        esperarAte(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("VibraPay encontrou um erro. Tente novamente!", ShadowToast.getTextOfLatestToast());
        rolarAteAoFim(r);
        lista(trocos, 20);
        // Index 10 is the first row of the second page, so the page fetched again is appended
        // after the first ten and not lost.
        assertEquals("T-2-0", TrocoDetalheActivity.transactionList.get(10).getTransactionId());
    }

    /**
     * Shop 1 has one open table, MESA 12, with 400. Tapping it starts RegistoConsumoActivity with
     * MESA_ID 2, which is the table's id and not its number 12.
     */
    @Test
    public void pedidosDasMesasAbremOConsumoDaMesa() {
        entrarComo("revendedor@exemplo.cv");
        ShowPedidoActivity pedidos = abrir(ShowPedidoActivity.class, loja1(ShowPedidoActivity.class));
        View mesa = linha(lista(pedidos, 1), 0);
        assertEquals("MESA 12", texto(mesa, R.id.text_view_mesa));
        assertEquals(VibraStub.formatarPrecoCurrency(400, 0), texto(mesa, R.id.text_view_montante));
        mesa.findViewById(R.id.card_view).performClick();

        Intent pedido = proxima(RegistoConsumoActivity.class);
        assertEquals(2, pedido.getIntExtra("MESA_ID", 0));
        RegistoConsumoActivity consumo = abrir(RegistoConsumoActivity.class, pedido);
        View pastel = linha(lista(consumo, 2), 1);
        assertEquals("Pastel de Atum", texto(pastel, R.id.text_view_nome));
        assertEquals(VibraStub.formatarPrecoCurrency(400, 0), texto(consumo.getWindow().getDecorView(), R.id.text_view_montante));
        // The title uses the table number, not the MESA_ID that was handed on.
        assertEquals("Consumo Mesa 12", consumo.getSupportActionBar().getTitle().toString());
    }
}
