package pritatia.cv.krioleventclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import pritatia.cv.krioleventclient.erros.ErroService;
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
 * reloaded from its data file before every test; the app's singletons start afresh too.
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
                TokenSharedPreference.class, VibraPayPreferenceManager.class}) {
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
}
