// Part of the stand-in for the app's backend (see BackendServer): the start command: starts the stand-in and launches the app's launcher screen under Robolectric.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The program's start, as its host does it: the backend stand-in is started, the manifest's
 * launcher activity is launched under Robolectric, and once the server's answers have filled the
 * screen its texts are printed and a picture of it is saved to target/arranque.png. No steps are
 * scripted after the start. Run with
 * {@code mvn -B -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false}
 * (not named *Test, so the test suite leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        BackendServer servidor = BackendServer.start(0);
        System.setProperty("vibra.server", servidor.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();

            // Requests under way, so the wait ends once the server's answers were delivered.
            AtomicInteger emCurso = new AtomicInteger();
            AtomicInteger enviados = new AtomicInteger();
            AtomicLong ultimoFim = new AtomicLong();
            VolleySingleton.getInstance(app).getRequestQueue().addRequestEventListener((pedido, evento) -> {
                if (evento == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    enviados.incrementAndGet();
                    emCurso.incrementAndGet();
                } else if (evento == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    emCurso.decrementAndGet();
                    ultimoFim.set(System.currentTimeMillis());
                }
            });

            Intent inicio = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo lancador = app.getPackageManager().resolveActivity(inicio, 0);
            if (lancador == null) throw new IllegalStateException("o manifesto não tem actividade MAIN/LAUNCHER");
            inicio.setClassName(app, lancador.activityInfo.name);
            Activity ecra = Robolectric.buildActivity(Class.forName(lancador.activityInfo.name)
                    .asSubclass(Activity.class), inicio).setup().get();

            // Bounded wait: until every request sent has been answered (and none followed for a
            // moment), or 5 s without any request, or 30 s in all.
            long comeco = System.currentTimeMillis();
            while (System.currentTimeMillis() - comeco < 30000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                long agora = System.currentTimeMillis();
                if (enviados.get() > 0 ? emCurso.get() == 0 && agora - ultimoFim.get() > 500
                        : agora - comeco > 5000) {
                    break;
                }
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            View raiz = ecra.getWindow().getDecorView();
            System.out.println("=== " + lancador.activityInfo.name + " ===");
            imprimirTextos(raiz);

            Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
            raiz.draw(new Canvas(imagem));
            File png = new File("target/arranque.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                imagem.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== imagem do ecrã: " + png.getAbsolutePath() + " ===");
        } finally {
            servidor.stop();
        }
    }

    /** The shown TextViews, in the order of the view tree, one a line. */
    private static void imprimirTextos(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimirTextos(((ViewGroup) v).getChildAt(i));
        }
    }
}
