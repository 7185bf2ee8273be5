package pritatia.cv.krioleventclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.BooleanSupplier;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.FornecedorViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.servicos.TokenSharedPreference;
import pritatia.cv.krioleventclient.servicos.UpdateToken;
import pritatia.cv.krioleventclient.utilities.CartSharedPreferenceOld;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraPayPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;
import stubserver.BackendServer;
import stubserver.Store;

/**
 * Runs each test against the backend stand-in from stubs/server, started once on a free port and
 * reloaded from its data file before every test; the app's singletons start afresh too. Also holds
 * what the screen tests share: opening a screen, the next one started, list rows and shown texts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteBase {
    protected static BackendServer servidor;

    @Before
    public void prepararServidor() throws Exception {
        if (servidor == null) {
            servidor = BackendServer.start(0);
            System.setProperty("vibra.server", servidor.baseUrl());
        } else {
            servidor.reset();
        }
        Field fila = VolleySingleton.class.getDeclaredField("mInstance");
        fila.setAccessible(true);
        if (fila.get(null) != null) {
            ((VolleySingleton) fila.get(null)).getRequestQueue().stop();
        }
        for (Class<?> c : new Class<?>[]{VolleySingleton.class, UserSharedPreferenceManager.class,
                ErroService.class, CartSharedPreferenceOld.class, UpdateToken.class,
                TokenSharedPreference.class, VibraPayPreferenceManager.class,
                // Material's snackbar queue: a snackbar kept from an earlier test makes the next one
                // wait behind it, held weakly, so that a collection loses it.
                Class.forName("com.google.android.material.snackbar.SnackbarManager")}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    protected static Context contexto() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the data file's user with this email as the logged-in user, with its open session. */
    protected static Utilizador entrarComo(String email) {
        Store.User u = servidor.store().utilizadores.stream().filter(x -> x.email.equals(email)).findFirst().get();
        Utilizador user = new Utilizador(u.id, u.nome, u.email, u.token, u.telefone, u.refreshToken, u.foto, u.roleId, u.hashId);
        UserSharedPreferenceManager.getInstance(contexto()).userLogin(user);
        return user;
    }

    /** Runs the main looper until the condition holds (the answers of the server come on it). */
    protected static void esperarAte(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 15000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) {
                fail("a condição esperada não se cumpriu");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen with this intent and takes it through create, start, resume and visible. */
    protected static <T extends Activity> T abrir(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Builds and pauses the screen (screen off) before its first requests are answered. */
    protected static <T extends Activity> T pausadoAntesDaResposta(Class<T> c, Intent i) {
        RequestQueue fila = VolleySingleton.getInstance(contexto()).getRequestQueue();
        fila.stop();
        T a = Robolectric.buildActivity(c, i).setup().pause().get();
        fila.start();
        return a;
    }

    /** The next activity started, which must be of class c. */
    protected static Intent proxima(Class<?> c) {
        Intent i = shadowOf((Application) contexto()).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The list (R.id.recycler_view) once the server's answer filled it with n rows. */
    protected static RecyclerView lista(Activity a, int n) {
        RecyclerView r = a.findViewById(R.id.recycler_view);
        esperarAte(() -> r.getAdapter() != null && r.getAdapter().getItemCount() == n);
        return r;
    }

    /** Lays the list out on a 1080 × 1920 screen and returns the view of row pos. */
    protected static View linha(RecyclerView r, int pos) {
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 1920);
        return r.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The texts of the shown TextViews under v, joined. */
    protected static String textos(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The text of the TextView with this id under v. */
    protected static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the toolbar's (R.id.toolbar) Up arrow. */
    protected static void voltar(Activity a) {
        Toolbar t = a.findViewById(R.id.toolbar);
        for (int i = 0; i < t.getChildCount(); i++) {
            if (t.getChildAt(i) instanceof ImageButton) t.getChildAt(i).performClick();
        }
    }

    /** Lays the list out 300 px high and scrolls it from the top down to its end. */
    protected static void rolarAteAoFim(RecyclerView r) {
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 300);
        r.scrollBy(0, -100000);
        r.scrollBy(0, 100000);
    }

    /** Twelve invitations, with the ids from primeiro down to primeiro - 11. */
    protected static List<FornecedorViewModel> convites(int primeiro) {
        List<FornecedorViewModel> convites = new ArrayList<>();
        for (int id = primeiro; id > primeiro - 12; id--) {
            FornecedorViewModel f = new FornecedorViewModel();
            f.setId(id);
            f.setNome("Comerciante " + id);
            f.setDataConvite("2025-06-01T10:00:00");
            convites.add(f);
        }
        return convites;
    }

    /**
     * Shows the adapter's twelve invitations in a list, taps accept on the last row and scrolls
     * back up before the answer comes, so that row's holder shows an earlier invitation. Returns
     * the tapped button.
     */
    protected static Button aceitarUltimoConviteEReciclar(Function<AppCompatActivity, RecyclerView.Adapter<?>> adaptador) {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView r = new RecyclerView(a);
        r.setLayoutManager(new LinearLayoutManager(a));
        r.setAdapter(adaptador.apply(a));
        a.setContentView(r);
        rolarAteAoFim(r);
        View ultima = r.findViewHolderForAdapterPosition(11).itemView;
        Button aceitar = ultima.findViewById(R.id.button_aceitar);
        aceitar.performClick();
        for (int i = 0; i < 30; i++) r.scrollBy(0, -100);
        assertTrue(r.getChildViewHolder(ultima).getAdapterPosition() < 11);
        return aceitar;
    }
}
