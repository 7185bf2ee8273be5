/*
 * Robolectric tests of the home list, search, sign-up, login, profile, password change, supplier
 * invitations, logout and the alarm-driven token refresh. Each test runs against the stub HTTP
 * server held in servidor. Its Store is read both to know the expected data and to check what the
 * app sent. Screens are opened with abrir, a session is set up with entrarComo, and the screen
 * each step starts is checked with proxima. Two tests change the server's behaviour: one points
 * the app at another base URL and restores it in a finally block; the other replaces the register
 * route.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.TesteBase;
import pritatia.cv.krioleventclient.adapters.vibra.ConviteVendedorAdapter;
import pritatia.cv.krioleventclient.models.FornecedorViewModel;
import pritatia.cv.krioleventclient.servicos.TokenSharedPreference;
import pritatia.cv.krioleventclient.servicos.VibraAlarmReceiver;
import pritatia.cv.krioleventclient.servicos.VibraService;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import stubserver.Http;
import stubserver.Store;

/** The home list, search, sign-up, login, profile, password, suppliers, logout and the token upkeep. */
public class InicioEContaTest extends TesteBase {

    private static void escrever(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /**
     * Waits until the combined text of every view in the window contains the fragment. Messages
     * from the server appear only after the reply, so a single read could miss them.
     */
    private static void esperarTexto(Activity a, String texto) {
        esperarAte(() -> textos(a.getWindow().getDecorView()).contains(texto));
    }

    @Test
    public void inicioMostraEventosDoServidorEToqueAbreDetalhes() {
        MainActivity main = abrir(MainActivity.class, new Intent());
        RecyclerView lista = main.findViewById(R.id.recycler_view_home);
        esperarAte(() -> lista.getAdapter().getItemCount() > 0);
        // The home list shows only the first page of at most 10 events. With 12 events in the
        // store it expects 10 rows; with 4 events it expects 4.
        assertEquals(Math.min(10, servidor.store().eventos.size()), lista.getAdapter().getItemCount()); // page 1

        View cartao = linha(lista, 0);
        String nome = ((TextView) cartao.findViewById(R.id.nome)).getText().toString();
        // Looks the event up by the name shown on the card, so the test does not depend on list
        // order. get() throws if no event has that name.
        Store.Evento evento = servidor.store().eventos.stream().filter(e -> e.nome.equals(nome)).findFirst().get();
        cartao.performClick();
        // The details intent carries the event ID as the long extra "ID".
        assertEquals(evento.id, proxima(DetailsActivity.class).getLongExtra("ID", 0));
    }

    @Test
    public void pesquisaDoMenuAbreResultadosEPaginaVaziaAvisa() {
        MainActivity main = abrir(MainActivity.class, new Intent());
        Toolbar barra = main.findViewById(R.id.toolbar_home);
        ((SearchView) barra.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("noite morna", true);
        // setQuery with submit true fires the submit listener, which starts SearchResultsActivity
        // with the query in "QUERY".
        Intent pedido = proxima(SearchResultsActivity.class);
        assertEquals("noite morna", pedido.getStringExtra("QUERY"));

        SearchResultsActivity resultados = abrir(SearchResultsActivity.class, pedido);
        RecyclerView lista = resultados.findViewById(R.id.recycler_view_search);
        esperarAte(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals("Noite de Morna", ((TextView) linha(lista, 0).findViewById(R.id.nome)).getText().toString());
        // The no-results label stays hidden while there are results.
        assertEquals(View.GONE, resultados.findViewById(R.id.text_view_search_result).getVisibility());

        SearchResultsActivity vazio = abrir(SearchResultsActivity.class,
                new Intent().putExtra("QUERY", "morna & zzz")); // sent whole only when URL-encoded
        esperarAte(() -> vazio.findViewById(R.id.text_view_search_result).getVisibility() == View.VISIBLE);
    }

    @Test
    public void registoGuardaUtilizadorEAbreEcraDoChamador() {
        // Code 1005 tells the sign-up screen where to go on success; here that is the profile
        // screen checked below.
        RegisterActivity registo = registar(new Intent().putExtra("calling-activity", 1005), "novo@exemplo.cv");
        esperarAte(registo::isFinishing);

        proxima(PerfilActivity.class);
        assertEquals("novo@exemplo.cv", UserSharedPreferenceManager.getInstance(contexto()).getUser().getEmail());
        // The server stored exactly the password typed in both fields.
        assertEquals("segredo1", servidor.store().userByEmail("novo@exemplo.cv").palavraPasse);
    }

    /**
     * Fills the email, then the same password in both password fields, and taps register. It
     * returns without waiting, so each caller waits for the outcome it expects.
     */
    private RegisterActivity registar(Intent intent, String email) {
        RegisterActivity registo = abrir(RegisterActivity.class, intent);
        escrever(registo, R.id.login_input_email, email);
        escrever(registo, R.id.login_input_password, "segredo1");
        escrever(registo, R.id.login_input_confirm_password, "segredo1");
        registo.findViewById(R.id.btn_register).performClick();
        return registo;
    }

    @Test
    public void erroDoServidorNoRegistoMostraMensagem() {
        // Points the app at a path the stub server does not know, before the screen opens, so the
        // request fails with the server's own error text. The finally block restores the normal
        // base URL for later tests.
        System.setProperty("vibra.server", servidor.baseUrl() + "fora/");
        try {
            RegisterActivity registo = registar(new Intent(), "novo@exemplo.cv");
            esperarTexto(registo, "Caminho desconhecido");
        } finally {
            System.setProperty("vibra.server", servidor.baseUrl());
        }
    }

    @Test
    public void perfilSemSessaoPedeLoginQueVoltaAoPerfil() {
        // Without a session, the profile screen sends the user to login with its calling code,
        // 1005.
        abrir(PerfilActivity.class, new Intent());
        Intent pedido = proxima(LoginActivity.class);
        assertEquals(1005, pedido.getIntExtra("calling-activity", 0));

        LoginActivity login = abrir(LoginActivity.class, pedido);
        // The register link passes the same calling code on, so a sign-up started from login also
        // returns to the profile.
        login.findViewById(R.id.register_new_user).performClick();
        assertEquals(1005, proxima(RegisterActivity.class).getIntExtra("calling-activity", 0));

        // The same login screen is still usable after the register link. Correct credentials
        // finish it, start the profile and store the user returned by the server.
        escrever(login, R.id.login_input_email, "cliente@exemplo.cv");
        escrever(login, R.id.login_input_password, "cliente123");
        login.findViewById(R.id.btn_login).performClick();
        esperarAte(login::isFinishing);
        proxima(PerfilActivity.class);
        assertEquals("Ana Lopes", UserSharedPreferenceManager.getInstance(contexto()).getUser().getNome());
    }

    @Test
    public void loginRecusadoMostraMensagemDoServidor() {
        LoginActivity login = abrir(LoginActivity.class, new Intent());
        escrever(login, R.id.login_input_email, "cliente@exemplo.cv");
        escrever(login, R.id.login_input_password, "errada");
        login.findViewById(R.id.btn_login).performClick();
        esperarTexto(login, "E-mail ou palavra-passe inválidos.");
        // A refused login keeps the screen open and stores no session.
        assertFalse(login.isFinishing());
        assertFalse(UserSharedPreferenceManager.getInstance(contexto()).isLoggedIn());
    }

    @Test
    public void perfilMostraUtilizadorEMudaPalavraPasse() {
        entrarComo("cliente@exemplo.cv");
        PerfilActivity perfil = abrir(PerfilActivity.class, new Intent());
        String ecra = textos(perfil.getWindow().getDecorView());
        // The screen text is the failure message, so a failed check shows what was on screen.
        assertTrue(ecra, ecra.contains("Ana Lopes") && ecra.contains("cliente@exemplo.cv"));
        perfil.findViewById(R.id.change_user_password).performClick();

        ChangePassword mudar = abrir(ChangePassword.class, proxima(ChangePassword.class));
        escrever(mudar, R.id.login_input_password_actual, "cliente123");
        escrever(mudar, R.id.login_input_new_password, "nova456");
        escrever(mudar, R.id.login_input_confirm_password, "nova456");
        mudar.findViewById(R.id.btn_register).performClick();
        esperarTexto(mudar, "modificada com sucesso");
        assertEquals("nova456", servidor.store().userByEmail("cliente@exemplo.cv").palavraPasse);
        // Moves the main-looper clock 3 seconds ahead so the delayed return to the profile runs;
        // proxima only finds the profile screen after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        proxima(PerfilActivity.class);
    }

    @Test
    public void palavraPasseActualErradaERecusada() {
        entrarComo("cliente@exemplo.cv");
        ChangePassword mudar = abrir(ChangePassword.class, new Intent());
        escrever(mudar, R.id.login_input_password_actual, "errada");
        escrever(mudar, R.id.login_input_new_password, "nova456");
        escrever(mudar, R.id.login_input_confirm_password, "nova456");
        mudar.findViewById(R.id.btn_register).performClick();
        esperarTexto(mudar, "A palavra-passe actual está errada.");
        // A wrong current password leaves the stored password unchanged.
        assertEquals("cliente123", servidor.store().userByEmail("cliente@exemplo.cv").palavraPasse);
    }

    @Test
    public void fornecedoresListaEConviteAceite() {
        entrarComo("revendedor@exemplo.cv");
        FornecedorActivity forn = abrir(FornecedorActivity.class, new Intent());
        RecyclerView convites = forn.findViewById(R.id.recycler_view_convite);
        // This reseller has exactly one pending invitation.
        esperarAte(() -> convites.getAdapter().getItemCount() == 1);
        RecyclerView fornecedores = forn.findViewById(R.id.recycler_view_fornecedor);
        assertEquals("Kriol Produções", ((TextView) linha(fornecedores, 0).findViewById(R.id.nome_fornecedor)).getText().toString());

        View convite = linha(convites, 0);
        assertEquals("Mindelo Eventos", ((TextView) convite.findViewById(R.id.nome_fornecedor)).getText().toString());
        // Accepting removes the row. The server then records answer 1 on invitation 2 and adds
        // event 4 to the reseller's events.
        convite.findViewById(R.id.button_aceitar).performClick();
        esperarAte(() -> convites.getAdapter().getItemCount() == 0);
        assertEquals(1, servidor.store().convitesRevendedor.stream().filter(c -> c.id == 2).findFirst().get().resposta);
        assertTrue(servidor.store().userByEmail("revendedor@exemplo.cv").eventos.contains(4L));
    }

    @Test
    public void sairTerminaSessaoECancelaAlarme() {
        entrarComo("cliente@exemplo.cv");
        MainActivity main = abrir(MainActivity.class, new Intent());
        AlarmManager alarmes = (AlarmManager) contexto().getSystemService(Context.ALARM_SERVICE);
        // A signed-in start leaves exactly one scheduled alarm.
        assertEquals(1, shadowOf(alarmes).getScheduledAlarms().size());
        NavigationView gaveta = main.findViewById(R.id.nav_view_home);
        // The login item is hidden while a session exists.
        assertFalse(gaveta.getMenu().findItem(R.id.nav_login).isVisible());

        // Logout clears the session, shows the login item and a toast, and cancels the alarm, so
        // no alarm is left scheduled.
        main.onNavigationItemSelected(gaveta.getMenu().findItem(R.id.nav_logout));
        assertFalse(UserSharedPreferenceManager.getInstance(contexto()).isLoggedIn());
        assertTrue(gaveta.getMenu().findItem(R.id.nav_login).isVisible());
        assertEquals("Sessão terminada.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(alarmes).getNextScheduledAlarm());
    }

    @Test
    public void alarmeArrancaServicoQueRenovaTokensEEnviaTokenDoDispositivo() {
        entrarComo("cliente@exemplo.cv");
        // The device token must be stored before the service runs so that it has one to send.
        TokenSharedPreference.getInstance(contexto()).saveToken("fcm-dispositivo");
        // Calls the receiver directly with its own action; the shadow application records the
        // service that it starts.
        new VibraAlarmReceiver().onReceive(contexto(), new Intent(VibraAlarmReceiver.ACTION));
        Intent arranque = shadowOf((Application) contexto()).getNextStartedService();
        assertEquals(VibraService.class.getName(), arranque.getComponent().getClassName());

        // Runs the started service: create, then a start command with flags 0 and start ID 1.
        Robolectric.buildService(VibraService.class, arranque).create().startCommand(0, 1);
        Store.User cliente = servidor.store().userByEmail("cliente@exemplo.cv");
        // Both changes come from server replies, so the test waits for the server to hold the
        // device token and for the stored access token to differ from the seeded one.
        esperarAte(() -> cliente.fcmTokens.contains("fcm-dispositivo")
                && !UserSharedPreferenceManager.getInstance(contexto()).getUser().getToken().equals("tk-cliente"));
        String novo = UserSharedPreferenceManager.getInstance(contexto()).getUser().getToken();
        // The new access token maps to the same user on the server, and the refresh token was
        // replaced too.
        assertEquals(cliente.id, servidor.store().userByToken(novo).id);
        assertNotEquals("rt-cliente", UserSharedPreferenceManager.getInstance(contexto()).getUser().getRefreshToken());
    }

    @Test
    public void registoRecusadoSemDadosDoUtilizadorMostraAMensagem() {
        // Replaces the register route with a failure that carries only a message and no user data.
        // The screen must show that message and stay open.
        servidor.router().post("api/login/register", req -> Http.fail("Já existe uma conta com este e-mail."));
        RegisterActivity registo = registar(new Intent(), "cliente@exemplo.cv");
        esperarTexto(registo, "Já existe uma conta com este e-mail.");
        assertFalse(registo.isFinishing());
    }

    @Test
    public void fornecedoresPaginaVaziaNaoMostraSemDadosEOsConvitesReusadosPodemResponder() throws Exception {
        entrarComo("revendedor@exemplo.cv");
        FornecedorActivity forn = abrir(FornecedorActivity.class, new Intent());
        RecyclerView convites = forn.findViewById(R.id.recycler_view_convite);
        esperarAte(() -> convites.getAdapter().getItemCount() == 1);
        // Scrolling down asks for page 2, which the server answers with both arrays empty.
        RecyclerView fornecedores = forn.findViewById(R.id.recycler_view_fornecedor);
        // dispatchOnScrolled is not public, so it is called through reflection. It runs the scroll
        // listeners with dy 10 without any real layout scroll, which asks for page 2.
        Method rolar = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        rolar.setAccessible(true);
        rolar.invoke(fornecedores, 0, 10);
        View progresso = forn.findViewById(R.id.progress_bar);
        // The progress bar shows as soon as page 2 is requested and hides after the empty reply.
        // The no-data label stays hidden because page 1 had data.
        assertEquals(View.VISIBLE, progresso.getVisibility());
        esperarAte(() -> progresso.getVisibility() == View.GONE);
        assertEquals(View.GONE, forn.findViewById(R.id.no_data_found).getVisibility());

        // A holder whose buttons were answered is reused for another invitation.
        FornecedorViewModel um = new FornecedorViewModel(), outro = new FornecedorViewModel();
        um.setDataConvite("2025-05-01T10:00:00");
        outro.setDataConvite("2025-05-02T10:00:00");
        ConviteVendedorAdapter adaptador = new ConviteVendedorAdapter(forn, List.of(um, outro));
        // One holder is bound to row 0 and its button is set as after an answer: disabled and
        // relabelled. It is then rebound to row 1, and binding must make the button enabled and
        // read "Aceitar" again.
        ConviteVendedorAdapter.VendedorViewHolder linha = adaptador.onCreateViewHolder(new FrameLayout(forn), 0);
        adaptador.onBindViewHolder(linha, 0);
        Button aceitar = linha.itemView.findViewById(R.id.button_aceitar);
        aceitar.setEnabled(false);
        aceitar.setText("Enviada");
        adaptador.onBindViewHolder(linha, 1);
        assertTrue(aceitar.isEnabled());
        assertEquals("Aceitar", aceitar.getText().toString());
    }

    @Test
    public void conviteRespondidoSaiDaListaMesmoComALinhaJaReciclada() {
        entrarComo("revendedor@exemplo.cv"); // the pending invitation, from organizer 4, is the last row
        List<FornecedorViewModel> convites = convites(15);
        aceitarUltimoConviteEReciclar(a -> new ConviteVendedorAdapter(a, convites));
        // The adapter works on this same list, so its size shows the removal. The list must shrink
        // to 11 with id 5 at index 10, even though the answered row's holder was recycled before
        // the reply came back.
        esperarAte(() -> convites.size() == 11);
        assertEquals(5, convites.get(10).getId());
    }
}
