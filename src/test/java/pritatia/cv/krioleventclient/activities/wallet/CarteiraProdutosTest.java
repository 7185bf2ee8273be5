/*
 * Exercises the caixa's product side with Robolectric: categories of a shop, a category's
 * products, favourites, the local cart kept through DbAdapter, and an order registered for a table
 * read by the scanner. Before each test the reseller is signed in and the cart table is emptied,
 * so cart counts and totals start from zero. Products go into the cart through each product's
 * bottom sheet, via adicionar. The cart's badge is read through reflection (contador), and the
 * orders registered on the server are read back from servidor.store(). A table's MESA_ID and
 * NUMERO_MESA are followed through every intent from the categories screen, through the search and
 * the cart, up to the finished order.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.util.CaptureCodigoPulseiraActivity;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;
import stubserver.Wallet;

/** Categories, products, favourites, the cart and a table's order. */
public class CarteiraProdutosTest extends CarteiraTesteBase {

    /**
     * Runs before each test: caixa 1 of shop 1, and the products that DbAdapter stores, which hold
     * the cart, are deleted so that rows left by an earlier test are not counted.
     */
    @Before
    public void caixaDaLoja1() {
        entrarComo("revendedor@exemplo.cv");
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        db.deleteProdutos();
        db.close();
    }

    /** Taps the product's card and adds it to the cart with this quantity. */
    private static void adicionar(RecyclerView produtos, int pos, int quantidade) {
        // The sheet starts at quantity 1, so plus is pressed quantidade − 1 times; for 3 that is
        // two presses.
        linha(produtos, pos).findViewById(R.id.card_view).performClick();
        // The latest dialog Robolectric saw is the sheet the card tap just opened.
        Dialog d = ShadowDialog.getLatestDialog();
        for (int i = 1; i < quantidade; i++) d.findViewById(R.id.popup_button_plus).performClick();
        d.findViewById(R.id.bootom_sheet_button_validar).performClick();
    }

    /**
     * Casts to AppCompatActivity to reach the support action bar; a screen with no action bar or
     * no title throws.
     */
    private static String titulo(Activity a) {
        return ((androidx.appcompat.app.AppCompatActivity) a).getSupportActionBar().getTitle().toString();
    }

    /** From the categories of shop 1 to the products of the first one. */
    private static ShowMoreProdutoActivity bebidas(ProdutoCategoriaActivity categoria) {
        // The first category of shop 1 holds four products and hands on CATEGORIA_ID 1 to the
        // products screen.
        View primeira = linha(lista(categoria, 2), 0);
        assertEquals("4 Produto(s)", texto(primeira, R.id.text_view_total));
        primeira.findViewById(R.id.card_view).performClick();
        Intent pedido = proxima(ShowMoreProdutoActivity.class);
        assertEquals(1, pedido.getIntExtra("CATEGORIA_ID", 0));
        return abrir(ShowMoreProdutoActivity.class, pedido);
    }

    @Test
    public void categoriaProdutosECarrinhoJuntaOMesmoProduto() throws Exception {
        ShowMoreProdutoActivity produtos = bebidas(abrir(ProdutoCategoriaActivity.class, loja1(ProdutoCategoriaActivity.class)));
        assertEquals("Bebidas", titulo(produtos));
        RecyclerView lista = lista(produtos, 4);
        adicionar(lista, 0, 3);
        adicionar(lista, 1, 1);
        // Adding product 0 again with quantity 2 replaces its earlier 3: the cart keeps one row
        // per product, so the badge counts 2 products.
        adicionar(lista, 0, 2);
        assertEquals(2, contador(produtos));

        produtos.findViewById(R.id.counter_fab).performClick();
        Intent pedido = proxima(CartProdutoActivity.class);
        assertEquals(1, pedido.getIntExtra("LOJA_ID", 0));
        CartProdutoActivity carrinho = abrir(CartProdutoActivity.class, pedido);
        assertEquals(2, ((RecyclerView) carrinho.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // The total is 2 × 150 + 200 = 500, which shows that the second quantity replaced the
        // first rather than being added to it.
        assertEquals("Total: " + VibraStub.formatarPrecoCurrency(2 * 150 + 200, 0), titulo(carrinho));
        // Without a table in the intent the register button is hidden; the cart is paid instead.
        assertEquals(View.GONE, carrinho.findViewById(R.id.button_registo_produto).getVisibility());
    }

    @Test
    public void removerLinhaDoCarrinhoAtualizaOTotal() {
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        // Seeds the cart directly: 2 × 150 + 1 × 600 = 900.
        db.insertOrUpdateProdutoCartRow(new Produto(101, "Cerveja Strela", "strela.png", null, "garrafa", 150, 0, 0), 2);
        db.insertOrUpdateProdutoCartRow(new Produto(201, "Cachupa", "cachupa.png", null, "prato", 600, 0, 0), 1);
        db.close();
        CartProdutoActivity carrinho = abrir(CartProdutoActivity.class, loja1(CartProdutoActivity.class));
        assertEquals("Total: " + VibraStub.formatarPrecoCurrency(900, 0), titulo(carrinho));

        RecyclerView lista = carrinho.findViewById(R.id.recycler_view);
        View remover = linha(lista, 0).findViewById(R.id.button_remove_cart_item);
        remover.performClick();
        // A quick second tap on the same row, before the list is laid out again, removes nothing.
        remover.performClick();
        // Removing the first row, 2 × 150, leaves 900 − 300 = 600. Both the title and the payment
        // button show the new total.
        String total = VibraStub.formatarPrecoCurrency(600, 0);
        assertEquals("Total: " + total, titulo(carrinho));
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals("Cachupa", texto(linha(lista, 0), R.id.nome_produto));
        assertEquals("Pagamento (" + total + ")", texto(carrinho.getWindow().getDecorView(), R.id.button_pagamento));
    }

    @Test
    public void favoritoMarcadoApareceNosFavoritos() throws Exception {
        ShowMoreProdutoActivity produtos = bebidas(abrir(ProdutoCategoriaActivity.class, loja1(ProdutoCategoriaActivity.class)));
        ImageView coracao = linha(lista(produtos, 4), 0).findViewById(R.id.button_add_favorito);
        coracao.performClick();
        esperarAte(() -> "Produto adicionado aos favoritos.".equals(ShadowToast.getTextOfLatestToast()));
        // The heart's image becomes favorite_24 once the server confirms the favourite.
        assertEquals(R.drawable.favorite_24, shadowOf(coracao.getDrawable()).getCreatedFromResId());

        // The favourites filter opens FavoritoActivity, which lists two favourites, with Cerveja
        // Strela in row 1.
        shadowOf(produtos).clickMenuItem(R.id.action_filter_favorito);
        FavoritoActivity favoritos = abrir(FavoritoActivity.class, proxima(FavoritoActivity.class));
        RecyclerView lista = lista(favoritos, 2);
        // The products' screen below still shows its own four.
        assertEquals(4, ((RecyclerView) produtos.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Cerveja Strela", texto(linha(lista, 1), R.id.text_view_nome));
        adicionar(lista, 1, 1);
        // The cart was emptied before the test, so one product added from the favourites makes the
        // badge read 1.
        assertEquals(1, contador(favoritos));
    }

    /** A favourite request has a time limit, so one that gets no answer frees the screen. */
    @Test
    public void pedidoDeFavoritoTemPrazo() {
        // Records every request queued to Volley whose URL contains addFavorito, so that its
        // timeout can be inspected.
        List<Request<?>> enviados = new ArrayList<>();
        VolleySingleton.getInstance(contexto()).getRequestQueue().addRequestEventListener((r, e) -> {
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED && r.getUrl().contains("addFavorito")) enviados.add(r);
        });
        // The heart of a category's products and that of the search's rows by category.
        ShowMoreProdutoActivity produtos = bebidas(abrir(ProdutoCategoriaActivity.class, loja1(ProdutoCategoriaActivity.class)));
        linha(lista(produtos, 4), 0).findViewById(R.id.button_add_favorito).performClick();
        ProdutoActivity pesquisa = abrir(ProdutoActivity.class, loja1(ProdutoActivity.class));
        RecyclerView categorias = pesquisa.findViewById(R.id.Parent_recyclerView);
        // The search screen nests one Child_RV of products inside each category row of
        // Parent_recyclerView.
        esperarAte(() -> categorias.getAdapter().getItemCount() == 2);
        RecyclerView bebidas = linha(categorias, 0).findViewById(R.id.Child_RV);
        linha(bebidas, 0).findViewById(R.id.button_add_favorito).performClick();

        // One request comes from each heart, and each carries a positive timeout from its retry
        // policy.
        assertEquals(2, enviados.size());
        for (Request<?> r : enviados) assertTrue(r.getTimeoutMs() > 0);
    }

    /** Each categories or orders screen keeps its own list while another one opens. */
    @Test
    public void cadaEcraGuardaASuaLista() {
        // The organizer is signed in here; the shops and screens below are reached through the
        // LOJA_ID extra.
        entrarComo("organizador@exemplo.cv");
        // Rotated while the first answer is pending (the stand-in answers nothing while its store is
        // held): the new screen shows each category once.
        ProdutoCategoriaActivity categorias;
        View carregarAntes;
        synchronized (servidor.store()) {
            ActivityController<ProdutoCategoriaActivity> c =
                    Robolectric.buildActivity(ProdutoCategoriaActivity.class, loja1(ProdutoCategoriaActivity.class)).setup();
            carregarAntes = c.get().findViewById(R.id.progress_bar);
            // recreate() destroys the screen and builds it again as a rotation would, while its
            // first request still waits for an answer.
            categorias = c.recreate().get();
        }
        View carregar = categorias.findViewById(R.id.progress_bar);
        esperarAte(() -> carregarAntes.getVisibility() == View.GONE && carregar.getVisibility() == View.GONE);
        RecyclerView lista = categorias.findViewById(R.id.recycler_view);
        // Both instances asked for the categories, yet the list holds two rows and not four.
        assertEquals(2, lista.getAdapter().getItemCount());

        // The categories of shop 2 leave those of shop 1 on the first screen.
        lista(abrir(ProdutoCategoriaActivity.class, loja1(ProdutoCategoriaActivity.class).putExtra("LOJA_ID", 2)), 1);
        // Opening shop 2's categories, which has one row, does not replace the rows of the first
        // screen's list.
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Pratos", texto(linha(lista, 1), R.id.text_view_nome));

        // The orders of shop 2 (none) leave the one of shop 1 on the first screen.
        ShowPedidoActivity pedidos = abrir(ShowPedidoActivity.class, loja1(ShowPedidoActivity.class));
        RecyclerView mesas = lista(pedidos, 1);
        // Shop 2 has no orders; the first screen's table stays, and tapping it still hands on
        // NUMERO_MESA "12".
        ShowPedidoActivity vazia = abrir(ShowPedidoActivity.class, loja1(ShowPedidoActivity.class).putExtra("LOJA_ID", 2));
        esperarAte(() -> vazia.findViewById(R.id.text_view_no_order_found).getVisibility() == View.VISIBLE);
        assertEquals(1, mesas.getAdapter().getItemCount());
        linha(mesas, 0).findViewById(R.id.card_view).performClick();
        assertEquals("12", proxima(RegistoConsumoActivity.class).getStringExtra("NUMERO_MESA"));
    }

    /**
     * Opens the capture screen in table mode, which starts the scanner for a result, and answers
     * that request with RESULT_OK and this code as SCAN_RESULT.
     */
    private static CaptureCodigoPulseiraActivity lerMesa(String codigo) {
        Intent intent = loja1(CaptureCodigoPulseiraActivity.class).putExtra("ACTIVITY", "IDENTIFICAR_MESA");
        CaptureCodigoPulseiraActivity captura = abrir(CaptureCodigoPulseiraActivity.class, intent);
        ShadowActivity sombra = shadowOf(captura);
        sombra.receiveResult(sombra.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", codigo));
        return captura;
    }

    @Test
    public void mesaLidaPassaPeloCarrinhoAteAoPedidoRegistado() throws Exception {
        // The code read names table 5 of shop 1, whose id is 1; the capture screen finishes and
        // opens the categories with both values.
        CaptureCodigoPulseiraActivity captura = lerMesa("MESA-L1-05");
        esperarAte(captura::isFinishing);
        Intent categorias = proxima(ProdutoCategoriaActivity.class);
        assertEquals(1, categorias.getIntExtra("MESA_ID", 0));
        assertEquals("5", categorias.getStringExtra("NUMERO_MESA"));

        ProdutoCategoriaActivity categoria = abrir(ProdutoCategoriaActivity.class, categorias);
        assertEquals("Categorias (Mesa 5)", titulo(categoria));
        ShowMoreProdutoActivity produtos = bebidas(categoria);
        adicionar(lista(produtos, 4), 0, 2);
        adicionar(lista(produtos, 4), 1, 1);

        // The search keeps the table, and so does the cart opened from its results.
        Toolbar barra = produtos.findViewById(R.id.toolbar);
        ((SearchView) barra.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("grogue", true);
        Intent pesquisa = proxima(ProdutoActivity.class);
        assertEquals("grogue", pesquisa.getStringExtra("QUERY"));
        abrir(ProdutoActivity.class, pesquisa).findViewById(R.id.counter_fab).performClick();
        assertEquals("5", proxima(CartProdutoActivity.class).getStringExtra("NUMERO_MESA"));

        produtos.findViewById(R.id.counter_fab).performClick();
        CartProdutoActivity carrinho;
        // The cart is opened with no NFC hardware reported. The finally block restores the static
        // flag even if opening throws, so later tests see NFC again.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        try {
            carrinho = abrir(CartProdutoActivity.class, proxima(CartProdutoActivity.class));
        } finally {
            ShadowNfcAdapter.setNfcHardwareExists(true);
        }
        // In table mode the cart shows the table in its subtitle, and offers register instead of
        // payment.
        assertEquals("Pedido Mesa 5", carrinho.getSupportActionBar().getSubtitle().toString());
        View registar = carrinho.findViewById(R.id.button_registo_produto);
        assertTrue(registar.isEnabled() && registar.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, carrinho.findViewById(R.id.button_pagamento).getVisibility());
        // The order is for what is left in the cart.
        linha(carrinho.findViewById(R.id.recycler_view), 1).findViewById(R.id.button_remove_cart_item).performClick();
        registar.performClick();

        // After registering, the cart finishes and starts FinalizarRegistoConsumoActivity with
        // MONTANTE 300, which is 2 × 150 once row 1 has been removed.
        esperarAte(carrinho::isFinishing);
        Intent fim = proxima(FinalizarRegistoConsumoActivity.class);
        assertEquals(300, fim.getDoubleExtra("MONTANTE", 0), 0);
        assertEquals(1, fim.getIntExtra("LOJA_ID", 0));
        List<Wallet.Pedido> registados = servidor.store().wallet.pedidos;
        // The newest order on the server belongs to table id 1 and holds only product 101, with
        // quantity 2.
        Wallet.Pedido novo = registados.get(registados.size() - 1);
        assertEquals(1, novo.mesaId);
        assertEquals(101, novo.produtos.get(0).produtoId);
        assertEquals(2, novo.produtos.get(0).quantidade, 0);
        assertEquals(1, novo.produtos.size());

        FinalizarRegistoConsumoActivity finalizar = abrir(FinalizarRegistoConsumoActivity.class, fim);
        assertEquals(VibraStub.formatarPrecoCurrency(300, 0), texto(finalizar.getWindow().getDecorView(), R.id.text_view_montante));
        // Going back from the finished order returns to the caixa of shop 1, and so does going
        // back from the table's categories.
        voltar(finalizar);
        assertEquals(1, proxima(CaixaInfoActivity.class).getIntExtra("LOJA_ID", 0));
        voltar(categoria);
        proxima(CaixaInfoActivity.class);
    }

    @Test
    public void codigoDeMesaDesconhecidoERecusado() {
        // An unknown code shows the reply on the capture screen, which stays open.
        CaptureCodigoPulseiraActivity captura = lerMesa("MESA-X");
        esperarAte(() -> captura.findViewById(R.id.text_view_resposta).getVisibility() == View.VISIBLE);
        assertEquals("Mesa não encontrada nesta loja.", texto(captura.getWindow().getDecorView(), R.id.text_view_resposta));
        assertTrue(!captura.isFinishing());
    }
}
