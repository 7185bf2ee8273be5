/*
 * Robolectric tests drive the ticket-buying screens against the stub server and check both what
 * the screens show and what the server's store records. The helpers build on each other: detalhes
 * opens an event and waits for its view to be counted, and escolher then opens the ticket screen,
 * sets a quantity and taps pay. Tests also share the local DbAdapter database (reservados reads
 * its reserved rows), the VolleySingleton request queue and the server store. A started screen is
 * usually taken with proxima and then opened with abrir, since Robolectric only records the
 * intent.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.TesteBase;
import pritatia.cv.krioleventclient.models.SelectedTicketViewModel;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;
import stubserver.Store;

/** Buying tickets: details, share, ticket choice, cart, checkout, purchases and tickets. */
public class CompraBilhetesTest extends TesteBase {

    /**
     * A device creates the manifest's providers at start, the Facebook SDK's among them (which
     * the details screens' share button needs); Robolectric creates one on its first use.
     */
    @Before
    public void iniciarFacebook() {
        // Acquiring the client is what makes Robolectric create the provider, so the client is
        // closed straight away.
        contexto().getContentResolver().acquireContentProviderClient("pritatia.cv.krioleventclient.FacebookInitProvider").close();
    }

    /**
     * Reads VolleySingleton's private static mInstance by reflection and returns true only while
     * it is still null, that is, while no code has fetched the singleton to queue a request.
     */
    static boolean semPedidos() throws Exception {
        Field f = VolleySingleton.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        return f.get(null) == null;
    }

    private static DetailsActivity detalhes(long id) {
        DetailsActivity d = abrir(DetailsActivity.class, new Intent().putExtra("ID", id));
        // The condition is exactly one stored view, so this helper fits only the first details
        // screen opened in a test.
        esperarAte(() -> servidor.store().visualizacoes.size() == 1);
        return d;
    }

    /** Opens the event and its tickets, picks qtd of the ticket type and taps pay. */
    private static TicketDetailsActivity escolher(long evento, long bilhete, int qtd) {
        detalhes(evento);
        // The ticket screen gets no extras and shows the ticket types that the details screen
        // stored locally.
        TicketDetailsActivity t = abrir(TicketDetailsActivity.class, new Intent());
        // Each spinner's tag is the SelectedTicketViewModel it edits, and only the matching type
        // is changed. The position passed is qtd, so position 2 is taken to mean two tickets.
        for (Spinner s : t.spinnerList) {
            if (((SelectedTicketViewModel) s.getTag()).getTicketId() == bilhete) s.setSelection(qtd);
        }
        t.findViewById(R.id.button_pagar_agora).performClick();
        return t;
    }

    /**
     * Opens and closes its own DbAdapter on every call, so the caller never holds the database
     * open.
     */
    private static List<SelectedTicketViewModel> reservados() {
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        List<SelectedTicketViewModel> r = db.getTicketsReservados();
        db.close();
        return r;
    }

    @Test
    public void detalhesMostramEventoEDatasDoServidor() {
        DetailsActivity d = detalhes(1);
        String ecra = textos(d.getWindow().getDecorView());
        assertTrue(ecra.contains("Festival Kriol 2035"));
        assertTrue(ecra.contains("1,500$00 — 3,500$00"));
        assertTrue(ecra.contains("12 Jul 2035"));
        assertTrue(ecra.contains("13 Jul 2035"));
        assertTrue(ecra.contains("Praça Alexandre Albuquerque (Praia)"));
        // Only one view is counted, because detalhes waited for the first view and nothing else
        // opened the screen.
        assertEquals(1, servidor.store().evento(1).visualizacoes);
        // The event's YouTube link shows the player; sharing goes through the screen's own menu.
        assertEquals(View.VISIBLE, d.findViewById(R.id.youtube_player_view).getVisibility());
        // Here the share button is hidden. The older details screen in
        // facebookAbreDetalhesAntigosDoMesmoEvento shows it.
        assertEquals(View.GONE, d.findViewById(R.id.fb_share_button).getVisibility());
    }

    @Test
    public void detalhesSemIdVaoParaInicioSemPedido() throws Exception {
        // The extra is a long 0L and not an int, so it is read the same way a real id would be.
        DetailsActivity d = abrir(DetailsActivity.class, new Intent().putExtra("ID", 0L));
        proxima(MainActivity.class);
        assertTrue(d.isFinishing());
        assertTrue(semPedidos());
    }

    /** A screen paused (screen off) before the details arrive still stores them for the ticket screen. */
    @Test
    public void detalhesPausadosAntesDaRespostaGuardamOsBilhetes() {
        pausadoAntesDaResposta(DetailsActivity.class, new Intent().putExtra("ID", 1L));
        esperarAte(() -> servidor.store().visualizacoes.size() == 1);
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        assertEquals(3, db.getTickets().size());

        // This is the DetailsActivity of the activities package, a different class from the vibra
        // one above. Event 2's tickets replace event 1's in the database: the count is 2, not 3 +
        // 2 = 5.
        pausadoAntesDaResposta(pritatia.cv.krioleventclient.activities.DetailsActivity.class,
                new Intent().putExtra("ID", 2L));
        esperarAte(() -> servidor.store().visualizacoes.size() == 2);
        assertEquals(2, db.getTickets().size());
        db.close();
    }

    @Test
    public void facebookAbreDetalhesAntigosDoMesmoEvento() {
        DetailsActivity d = detalhes(2);
        d.findViewById(R.id.text_view_partilhar).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the Facebook item, in place of a tap on
        // the menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.nav_partilhar_facebook));
        Intent i = proxima(pritatia.cv.krioleventclient.activities.DetailsActivity.class);
        assertEquals(2, i.getLongExtra("ID", 0));
        // The older screen is started as a new task and gets the same event id, 2.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity antigo = abrir(pritatia.cv.krioleventclient.activities.DetailsActivity.class, i);
        esperarAte(() -> textos(antigo.getWindow().getDecorView()).contains("Noite de Morna"));
        assertEquals(View.VISIBLE, antigo.findViewById(R.id.fb_share_button).getVisibility());

        antigo.findViewById(R.id.text_view_partilhar).performClick();
        PopupMenu menuAntigo = ShadowPopupMenu.getLatestPopupMenu();
        // On the older screen, "recommend a friend" goes to MainActivity and carries the event id
        // along.
        shadowOf(menuAntigo).getOnMenuItemClickListener().onMenuItemClick(menuAntigo.getMenu().findItem(R.id.nav_recomendar_amigo));
        assertEquals(2, proxima(MainActivity.class).getLongExtra("ID", 0));
    }

    @Test
    public void escolherEPagarChegaAoCarrinhoComCadaBilheteUmaVez() {
        TicketDetailsActivity t = escolher(1, 101, 2);
        // The ticket screen shows the VIP type's remaining stock, 1, next to its name.
        assertTrue(textos(t.getWindow().getDecorView()).contains("VIP (Resta: 1)"));
        // The cart opens only after the server's answer arrives, so the test waits for a started
        // activity before proxima takes it.
        esperarAte(() -> shadowOf((Application) contexto()).peekNextStartedActivity() != null);
        proxima(CartActivity.class);
        // A second tap, as after coming back from the cart, reserves the same pick again.
        t.findViewById(R.id.button_pagar_agora).performClick();
        esperarAte(() -> shadowOf((Application) contexto()).peekNextStartedActivity() != null);
        proxima(CartActivity.class);

        // Two taps of two tickets leave one reserved row of quantity 2, not two rows and not
        // quantity 4.
        List<SelectedTicketViewModel> r = reservados();
        assertEquals(1, r.size());
        assertEquals(2, r.get(0).getQuantity());
        CartActivity cart = abrir(CartActivity.class, new Intent());
        String ecra = textos(cart.getWindow().getDecorView());
        // A split with limit -1 keeps the trailing piece, so pieces minus one is the number of
        // lines that read "Normal". One such line gives 2 pieces, so 1.
        assertEquals(1, ecra.split("\nNormal\n", -1).length - 1);
        // Two Normal tickets at 1,500$00 each (the price in
        // checkoutPagoAbrePaginaDePagamentoENaoEmite) make 3,000$00.
        assertTrue(ecra.contains("3,000$00"));
    }

    /** Every request of choosing and paying gives up after a while, so a silent server cannot hold the dialog. */
    @Test
    public void pedidosDeDetalhesEVerificacaoTemPrazo() {
        List<Request<?>> pedidos = new ArrayList<>();
        // Records every request as it enters the queue. The listener is added before escolher, so
        // the details request is counted too.
        VolleySingleton.getInstance(contexto()).getRequestQueue().addRequestEventListener((r, e) -> {
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED) pedidos.add(r);
        });
        escolher(1, 101, 2);
        esperarAte(() -> shadowOf((Application) contexto()).peekNextStartedActivity() != null);
        assertEquals(3, pedidos.size());
        for (Request<?> p : pedidos) {
            // The URL is the assertion message, so a failure names the request whose timeout was
            // not positive.
            assertTrue(p.getUrl(), p.getTimeoutMs() > 0);
        }
    }

    @Test
    public void verificacaoRecusadaMostraMotivoENaoAbreCarrinho() {
        // Ticket 102 is the VIP type with 1 left, so asking for 2 is refused by the server.
        escolher(1, 102, 2);
        esperarAte(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Resta(m) apenas 1 bilhete(s) VIP.", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity returns null here, so nothing was started after the refusal, the
        // cart included.
        assertNull(shadowOf((Application) contexto()).getNextStartedActivity());
    }

    @Test
    public void checkoutGratisEmiteBilhetesQueComprasETicketsMostram() {
        entrarComo("cliente@exemplo.cv");
        escolher(2, 201, 2);
        esperarAte(() -> shadowOf((Application) contexto()).peekNextStartedActivity() != null);
        proxima(CartActivity.class);

        CheckoutActivity c = abrir(CheckoutActivity.class, new Intent());
        // Event 2's ticket type 201 costs nothing, so the total reads "Grátis" rather than an
        // amount.
        assertEquals("Grátis", ((TextView) c.findViewById(R.id.totalPrice)).getText().toString());
        // The full name is that of the logged-in customer.
        assertEquals("Ana Lopes", ((TextView) c.findViewById(R.id.reservacao_nome_completo)).getText().toString());
        c.findViewById(R.id.button_finalizar).performClick();
        // Checkout finishes itself after the free order, then opens the purchases screen.
        esperarAte(c::isFinishing);
        proxima(ComprasActivity.class);

        // Only event 2's issued tickets are kept, so tickets the store holds for other events do
        // not change the count.
        List<Store.Emitido> novos = servidor.store().bilhetesEmitidos.stream()
                .filter(x -> x.eventoId == 2).collect(Collectors.toList());
        assertEquals(2, novos.size());
        // Each ticket of the same order gets its own QR code.
        assertTrue(!novos.get(0).qrCode.equals(novos.get(1).qrCode));
        assertEquals(2, servidor.store().bilhete(201).vendidos);

        ComprasActivity compras = abrir(ComprasActivity.class, new Intent());
        RecyclerView lista = compras.findViewById(R.id.recycler_view_compras);
        esperarAte(() -> lista.getAdapter().getItemCount() > 0);
        // Two tickets of one event show as one purchase card.
        assertEquals(1, lista.getAdapter().getItemCount());
        View cartao = linha(lista, 0);
        assertEquals("Noite de Morna", ((TextView) cartao.findViewById(R.id.nome)).getText().toString());
        cartao.performClick();
        Intent i = proxima(TicketActivity.class);
        assertEquals(2, i.getLongExtra("ID", 0));

        TicketActivity bilhetes = abrir(TicketActivity.class, i);
        assertEquals("Noite de Morna", bilhetes.getSupportActionBar().getTitle().toString());
        RecyclerView qr = bilhetes.findViewById(R.id.recycler_view_ticket);
        esperarAte(() -> qr.getAdapter().getItemCount() == 2);
        ImageView codigo = linha(qr, 1).findViewById(R.id.qr_code);
        // The second ticket row holds a QR code drawn as a bitmap of nonzero width.
        assertTrue(((BitmapDrawable) codigo.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void checkoutPagoAbrePaginaDePagamentoENaoEmite() {
        entrarComo("cliente@exemplo.cv");
        escolher(1, 101, 1);
        esperarAte(() -> shadowOf((Application) contexto()).peekNextStartedActivity() != null);
        proxima(CartActivity.class);
        // Counts issued tickets before paying, to prove later that a paid checkout issues none.
        int emitidos = servidor.store().bilhetesEmitidos.size();

        CheckoutActivity c = abrir(CheckoutActivity.class, new Intent());
        assertEquals("1,500$00", ((TextView) c.findViewById(R.id.totalPrice)).getText().toString());
        c.findViewById(R.id.button_finalizar).performClick();
        esperarAte(() -> shadowOf((Application) contexto()).peekNextStartedActivity() != null);
        Intent pagina = shadowOf((Application) contexto()).getNextStartedActivity();
        // The newest order is the last one in the store's list.
        Store.Order o = servidor.store().orders.get(servidor.store().orders.size() - 1);
        assertEquals(Intent.ACTION_VIEW, pagina.getAction());
        // The payment page is opened as a VIEW intent whose URL carries the new order's id.
        assertEquals(VibraConfig.urlPagamentoMovel + "?id=" + o.id, pagina.getDataString());
        assertTrue(o.pendente);
        // 1500 must match exactly, with a delta of 0.
        assertEquals(1500, o.total, 0);
        assertEquals(emitidos, servidor.store().bilhetesEmitidos.size());
        assertEquals(3, servidor.store().bilhete(101).vendidos);
    }

    @Test
    public void semLoginCheckoutEComprasVaoParaLogin() {
        CheckoutActivity c = abrir(CheckoutActivity.class, new Intent());
        // The login screen is given 1002, which targetFor maps back to CheckoutActivity, and
        // checkout closes itself.
        assertEquals(1002, proxima(LoginActivity.class).getIntExtra("calling-activity", 0));
        assertTrue(c.isFinishing());
        assertEquals(CheckoutActivity.class, LoginActivity.targetFor(1002));

        MainActivity main = abrir(MainActivity.class, new Intent());
        NavigationView gaveta = main.findViewById(R.id.nav_view_home);
        main.onNavigationItemSelected(gaveta.getMenu().findItem(R.id.nav_compras));
        // The drawer starts ComprasActivity. Opening that intent without a login sends it to login
        // with 1004.
        ComprasActivity compras = abrir(ComprasActivity.class, proxima(ComprasActivity.class));
        assertEquals(1004, proxima(LoginActivity.class).getIntExtra("calling-activity", 0));
        assertTrue(compras.isFinishing());
        assertEquals(ComprasActivity.class, LoginActivity.targetFor(1004));
    }
}
