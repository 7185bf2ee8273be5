/*
 * Robolectric tests of the reseller's screens, run against the stub server and the app's local
 * database. A sale goes from quantity spinners on the event details, through the cart and the
 * security-code checkout, to the sold-tickets list. Sold tickets can then be sent to a buyer,
 * found again by the buyer's email for forwarding, or opened for their send details. Other tests
 * cover the statistics title, link copying, redirect to login, refusals and a failing point of
 * sale. Event screens take their intent from evento, and seguinte waits for the next screen that a
 * screen starts once a server reply arrives.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.TesteBase;
import pritatia.cv.krioleventclient.adapters.vibra.BilheteVendidoAdapter;
import pritatia.cv.krioleventclient.models.TicketViewModel;
import pritatia.cv.krioleventclient.models.SelectedTicketViewModel;
import pritatia.cv.krioleventclient.utilities.CallingActivity;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import stubserver.Store;

/** The reseller: assigned events, selling, sold tickets, sending, forwarding, statistics. */
public class VenderBilheteTest extends TesteBase {
    /**
     * The account every reseller test signs in with, and the name of event 1 as it appears on
     * cards, titles and later intents.
     */
    private static final String REVENDEDOR = "revendedor@exemplo.cv";
    private static final String FESTIVAL = "Festival Kriol 2035";

    /**
     * Intent for event 1 with its name and an empty query, so any event screen that reads these
     * extras gets values.
     */
    private static Intent evento(Class<?> ecra) {
        return new Intent(contexto(), ecra).putExtra("EVENTO_ID", 1L).putExtra("NOME_EVENTO", FESTIVAL)
                .putExtra("QUERY", "");
    }

    /**
     * Polls with peek, which leaves the intent in place, until a start is recorded, then takes it
     * with get. Later calls therefore see only newer starts.
     */
    private static Intent seguinte(Activity a) {
        esperarAte(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The popup menu of the first assigned event. */
    private static PopupMenu menuDoFestival(VenderBilheteActivity a) {
        // lista(a, 2) gives the assigned-events list once it shows two events; the festival must
        // be the first card.
        View cartao = linha(lista(a, 2), 0);
        assertEquals(FESTIVAL, texto(cartao, R.id.nome_evento));
        cartao.findViewById(R.id.text_view_popup_menu).performClick();
        // Returns the most recently shown popup, which is the one the card's menu icon just
        // opened.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void escolher(long ticketId, int quantidade) {
        // The spinners are kept in a static list on the activity, and each spinner's tag is the
        // ticket line it sets. Position q stands for q tickets: choosing 2 gives the "2" that
        // checkout shows later. Spinners for other tickets are left as they are.
        for (Spinner s : DetailsVenderBilheteActivity.spinnerList) {
            if (((SelectedTicketViewModel) s.getTag()).getTicketId() == ticketId) s.setSelection(quantidade);
        }
    }

    private Store.Emitido emitido(long id) {
        return servidor.store().emitido(id);
    }

    @Test
    public void oRevendedorVeOsSeusEventosEVendeAPartirDoMenu() {
        entrarComo(REVENDEDOR);
        VenderBilheteActivity a = abrir(VenderBilheteActivity.class, new Intent());
        PopupMenu popup = menuDoFestival(a);
        Menu menu = popup.getMenu();
        assertTrue(menu.findItem(R.id.nav_vender_bilhetes).isVisible());
        // For this reseller the sell item is shown and entry and exit management is hidden.
        assertFalse(menu.findItem(R.id.nav_gerir_entrada_and_saida).isVisible());

        // Calls the popup's click listener with the sell item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.nav_vender_bilhetes));
        Intent aberta = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailsVenderBilheteActivity.class.getName(), aberta.getComponent().getClassName());
        assertEquals(1L, aberta.getLongExtra("EVENTO_ID", 0));
    }

    @Test
    public void oMenuDaPaginaInicialAbreOEcraESemSessaoPassaPeloLogin() {
        MainActivity home = abrir(MainActivity.class, new Intent());
        NavigationView nav = home.findViewById(R.id.nav_view_home);
        // Without a session, the drawer's sell item still opens the reseller screen. That screen
        // then starts login with its calling code and finishes, and targetFor maps the code back
        // to it.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_vender_bilhetes));
        Intent aberta = shadowOf(home).getNextStartedActivity();
        assertEquals(VenderBilheteActivity.class.getName(), aberta.getComponent().getClassName());

        VenderBilheteActivity a = abrir(VenderBilheteActivity.class, aberta);
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(CallingActivity.VENDER_BILHETE_ACTIVITY, login.getIntExtra("calling-activity", 0));
        assertSame(VenderBilheteActivity.class, LoginActivity.targetFor(CallingActivity.VENDER_BILHETE_ACTIVITY));
        assertTrue(a.isFinishing());
    }

    @Test
    public void umaVendaVaiDasQuantidadesPeloCodigoAteALista() {
        entrarComo(REVENDEDOR);
        DetailsVenderBilheteActivity detalhes = abrir(DetailsVenderBilheteActivity.class, evento(DetailsVenderBilheteActivity.class));
        // The event has three ticket types, so three spinners appear once the details reply
        // arrives.
        esperarAte(() -> DetailsVenderBilheteActivity.spinnerList.size() == 3);
        escolher(101, 2);
        detalhes.findViewById(R.id.button_vender_bihetes).performClick();
        Intent cesto = seguinte(detalhes);
        assertEquals(CartVendedorActivity.class.getName(), cesto.getComponent().getClassName());

        CartVendedorActivity resumo = abrir(CartVendedorActivity.class, cesto);
        resumo.findViewById(R.id.button_pagar_agora).performClick();
        CheckoutVendedorActivity checkout = abrir(CheckoutVendedorActivity.class, shadowOf(resumo).getNextStartedActivity());
        assertEquals("2", texto(checkout.getWindow().getDecorView(), R.id.number_of_ticket));
        ((EditText) checkout.findViewById(R.id.security_code)).setText("4321");
        checkout.findViewById(R.id.btn_complete).performClick();
        Intent vendidos = seguinte(checkout);
        // Ticket 101 had 3 sold before this sale (see the refusal test), and the 2 sold here make
        // 5.
        assertEquals(5, servidor.store().bilhete(101).vendidos);

        BilhetesVendidosActivity lista = abrir(BilhetesVendidosActivity.class, vendidos);
        // The sold list grows to 4 and the title shows that count in brackets.
        lista(lista, 4);
        assertEquals("Bilhetes Vendidos (4)", lista.getSupportActionBar().getTitle());
    }

    /** A second tap on sell, as after coming back from the cart, asks once for the pick and its type. */
    @Test
    public void venderOutraVezPedeAMesmaEscolha() {
        entrarComo(REVENDEDOR);
        // Sets ticket 102's type on the server, so the test can check that the type reaches the
        // local reserved row.
        servidor.store().bilhete(102).tipo = 1;
        DetailsVenderBilheteActivity detalhes = abrir(DetailsVenderBilheteActivity.class, evento(DetailsVenderBilheteActivity.class));
        esperarAte(() -> DetailsVenderBilheteActivity.spinnerList.size() == 3);
        escolher(102, 1);
        // Each tap starts the cart, yet the reserved table ends with one row, so the second tap
        // replaces the pick instead of adding a copy.
        for (int vez = 0; vez < 2; vez++) {
            detalhes.findViewById(R.id.button_vender_bihetes).performClick();
            assertEquals(CartVendedorActivity.class.getName(), seguinte(detalhes).getComponent().getClassName());
        }
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        List<SelectedTicketViewModel> reservados = db.getTicketsReservados();
        db.close();
        assertEquals(1, reservados.size());
        assertEquals(1, reservados.get(0).getTipo());
    }

    /** Paused (screen off) before the details arrive: the event is still stored for the sale. */
    @Test
    public void detalhesPausadosAntesDaRespostaGuardamOEvento() {
        entrarComo(REVENDEDOR);
        // The details reply arrives while the screen is paused. The event and its two dates must
        // still be written to the local database.
        pausadoAntesDaResposta(DetailsVenderBilheteActivity.class, evento(DetailsVenderBilheteActivity.class));
        esperarAte(() -> DetailsVenderBilheteActivity.spinnerList.size() == 3);
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        assertEquals(1, db.getEvento().getId());
        assertEquals(2, db.getRealizationDates().size());
        db.close();
    }

    @Test
    public void umCodigoDeSegurancaErradoERecusado() {
        entrarComo(REVENDEDOR);
        DbAdapter db = new DbAdapter(contexto());
        db.open();
        // Clears the local event and reserved tables, then seeds event 1 with one reserved line
        // for ticket 101, so checkout can open with an empty intent.
        db.deleteEventoTableTableRecords();
        db.deleteBilhesReservadosTableRecords();
        db.addEvento(1, 3, FESTIVAL, 0, 0, "festival-kriol.jpg", null);
        db.addTicketsReservados(101, "Normal", 11, 1, 0, null, 1500, 4, 0);
        db.close();

        CheckoutVendedorActivity checkout = abrir(CheckoutVendedorActivity.class, new Intent());
        ((EditText) checkout.findViewById(R.id.security_code)).setText("9999");
        checkout.findViewById(R.id.btn_complete).performClick();
        esperarAte(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Código de segurança inválido.", ShadowToast.getTextOfLatestToast());
        // A refused code leaves the server's sold count at 3 and starts no screen.
        assertEquals(3, servidor.store().bilhete(101).vendidos);
        assertNull(shadowOf(checkout).getNextStartedActivity());
    }

    @Test
    public void venderMaisDoQueRestaERecusado() {
        entrarComo(REVENDEDOR);
        DetailsVenderBilheteActivity detalhes = abrir(DetailsVenderBilheteActivity.class, evento(DetailsVenderBilheteActivity.class));
        esperarAte(() -> DetailsVenderBilheteActivity.spinnerList.size() == 3);
        // Only one VIP ticket is left, so asking for 2 shows the remaining count and type in a
        // toast and opens no cart.
        escolher(102, 2);
        detalhes.findViewById(R.id.button_vender_bihetes).performClick();
        esperarAte(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Resta(m) apenas 1 bilhete(s) VIP.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detalhes).getNextStartedActivity());
    }

    @Test
    public void enviarDoisBilhetesSelecionadosPartilhaOsDois() {
        entrarComo(REVENDEDOR);
        // Adds a third issued ticket for event 1, so the sold list holds three rows. The two rows
        // checked hold tickets 2 and 3.
        Store.Emitido outro = new Store.Emitido();
        outro.id = 3;
        outro.ticketId = 103;
        outro.dateId = 12;
        outro.eventoId = 1;
        outro.orderId = 1;
        outro.utilizadorId = 2;
        outro.qrCode = "VB000100120000000003";
        outro.createdDate = "2025-06-01T10:15:00";
        servidor.store().bilhetesEmitidos.add(outro);

        BilhetesVendidosActivity lista = abrir(BilhetesVendidosActivity.class, evento(BilhetesVendidosActivity.class));
        RecyclerView rv = lista(lista, 3);
        linha(rv, 1).findViewById(R.id.checkbox_ticket).performClick();
        linha(rv, 2).findViewById(R.id.checkbox_ticket).performClick();
        lista.findViewById(R.id.button_goto_send_ticket).performClick();
        Intent envio = shadowOf(lista).getNextStartedActivity();
        assertEquals(CheckoutVendedorCompletedActivity.class.getName(), envio.getComponent().getClassName());

        CheckoutVendedorCompletedActivity enviar = abrir(CheckoutVendedorCompletedActivity.class, envio);
        ((EditText) enviar.findViewById(R.id.input_email_bilhete)).setText("amigo@exemplo.cv");
        ((EditText) enviar.findViewById(R.id.text_view_telefone)).setText("9912345");
        enviar.findViewById(R.id.btn_enviar_bilhete).performClick();
        // After sending, the next screen gets the event name.
        Intent depois = seguinte(enviar);
        assertEquals(FESTIVAL, depois.getStringExtra("NOME_EVENTO"));
        for (long id : new long[]{2, 3}) {
            assertTrue(emitido(id).shared);
            assertEquals("amigo@exemplo.cv", emitido(id).email);
        }
    }

    @Test
    public void reencaminharEncontraPeloEmailDoComprador() {
        entrarComo(REVENDEDOR);
        ReencaminharBilhetesVendidosActivity a = abrir(ReencaminharBilhetesVendidosActivity.class,
                evento(ReencaminharBilhetesVendidosActivity.class));
        SearchView pesquisa = a.findViewById(R.id.search_view_endereco_email);
        View enviar = a.findViewById(R.id.button_goto_send_ticket), vazio = a.findViewById(R.id.no_evento_found);

        // A search by the buyer's email finds one ticket and shows the send button. An unknown
        // email empties the list, shows the empty label and hides the button.
        pesquisa.setQuery("cliente@exemplo.cv", true);
        lista(a, 1);
        assertEquals(View.VISIBLE, enviar.getVisibility());

        pesquisa.setQuery("ninguem@exemplo.cv", true);
        esperarAte(() -> vazio.getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(View.GONE, enviar.getVisibility());
    }

    @Test
    public void osDetalhesDeUmBilheteEnviado() {
        entrarComo(REVENDEDOR);
        BilhetesVendidosActivity lista = abrir(BilhetesVendidosActivity.class, evento(BilhetesVendidosActivity.class));
        // The first sold ticket was already sent, so tapping its card opens the send details.
        linha(lista(lista, 2), 0).findViewById(R.id.card_view).performClick();
        DetalhesBilheteEnviadoActivity d = abrir(DetalhesBilheteEnviadoActivity.class, shadowOf(lista).getNextStartedActivity());
        View ecra = d.getWindow().getDecorView();
        // The fields are filled only after the server reply, so the test waits until the recipient
        // is shown.
        esperarAte(() -> !texto(ecra, R.id.txt_destinatario).isEmpty());
        assertEquals("Enviado para: cliente@exemplo.cv", texto(ecra, R.id.txt_destinatario));
        assertEquals("Telefone: 9910001", texto(ecra, R.id.text_view_telefone));
        assertEquals("Bom festival!", texto(ecra, R.id.text_view_mensagem));
        assertTrue(texto(ecra, R.id.txt_data_envio).contains("2025"));
    }

    @Test
    public void aEstatisticaContaOsBilhetesVendidos() {
        entrarComo(REVENDEDOR);
        EstatisticaActivity a = abrir(EstatisticaActivity.class, evento(EstatisticaActivity.class));
        // The title counts the 2 tickets sold for this event, and the subtitle is the event name.
        esperarAte(() -> "Bilhetes Vendidos (2)".equals(String.valueOf(a.getSupportActionBar().getTitle())));
        assertEquals(FESTIVAL, a.getSupportActionBar().getSubtitle());
        assertFalse(texto(linha(lista(a, 2), 0), R.id.ticket_name).isEmpty());
    }

    @Test
    public void copiarOLinkDoEventoPoeNoClipboard() {
        entrarComo(REVENDEDOR);
        VenderBilheteActivity a = abrir(VenderBilheteActivity.class, new Intent());
        PopupMenu popup = menuDoFestival(a);
        // Copy link puts a link for this event and this reseller on the clipboard and confirms
        // with a toast.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.nav_copiar_link));
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.events-app.example/home/details/ev-festival-kriol?r=u-bruno02",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copiado!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linhaReusadaDeUmBilheteNaoEnviadoNaoAbreDetalhes() {
        entrarComo(REVENDEDOR);
        BilhetesVendidosActivity a = abrir(BilhetesVendidosActivity.class, evento(BilhetesVendidosActivity.class));
        // Only the first model is marked as sent, with an email. One holder is bound to it and
        // then to the unsent model, and a tap after the second bind must open nothing.
        TicketViewModel enviado = new TicketViewModel(), naoEnviado = new TicketViewModel();
        enviado.setShared(true);
        enviado.setEmail("cliente@exemplo.cv");
        BilheteVendidoAdapter adaptador = new BilheteVendidoAdapter(a, List.of(enviado, naoEnviado), null, false);
        BilheteVendidoAdapter.BilheteViewHolder linha = adaptador.onCreateViewHolder(new FrameLayout(a), 0);
        adaptador.onBindViewHolder(linha, 0);
        adaptador.onBindViewHolder(linha, 1);
        linha.itemView.findViewById(R.id.card_view).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void pontoDeVendaComErroEscondeOProgresso() {
        entrarComo(REVENDEDOR);
        // The server does not know event 999, so the error toast shows and the progress bar must
        // be hidden again.
        PontoDeVendaMainActivity a = abrir(PontoDeVendaMainActivity.class,
                new Intent(contexto(), PontoDeVendaMainActivity.class).putExtra("EVENTO_ID", 999L));
        esperarAte(() -> "Vibra encontrou um erro. Tente novamente!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
    }
}
