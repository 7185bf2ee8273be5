/*
 * Robolectric tests of the past-event screens, run against the stub server. The drawer's history
 * item opens a list of past events. A row opens a details screen with the event's date, hours,
 * venue and photo gallery. A tap on a gallery photo opens a slideshow dialog at that photo. An
 * event ID of zero sends the user back to the home screen. Screens are built from the intents that
 * the previous step started, so each test follows the same navigation a user would.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.TesteBase;

/** Past events: the history list, a past event's details and its gallery's slideshow. */
public class HistoricoEventosTest extends TesteBase {

    /**
     * Builds the details screen from the given intent and waits until the gallery adapter has at
     * least one photo. The photos arrive after the screen is set up, so a count read without this
     * wait could still be 0.
     */
    private static DetailsHistoricoActivity detalhes(Intent i) {
        DetailsHistoricoActivity d = Robolectric.buildActivity(DetailsHistoricoActivity.class, i).setup().get();
        RecyclerView fotos = d.findViewById(R.id.recycler_view_galaria);
        esperarAte(() -> fotos.getAdapter().getItemCount() > 0);
        return d;
    }

    @Test
    public void historicoMostraEventosPassadosEToqueAbreDetalhesComDatasEFotos() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView gaveta = main.findViewById(R.id.nav_view_home);
        // Calls the drawer handler directly with the history item; the intent it starts is then
        // used to build the history screen.
        main.onNavigationItemSelected(gaveta.getMenu().findItem(R.id.nav_historico));
        HistoricoEventosActivity h = Robolectric.buildActivity(HistoricoEventosActivity.class,
                proxima(HistoricoEventosActivity.class)).setup().get();
        RecyclerView lista = h.findViewById(R.id.recycler_view);
        esperarAte(() -> lista.getAdapter().getItemCount() > 0);
        // The history holds two past events. The first row's text lists the name, date and venue
        // in that order, one per line.
        assertEquals(2, lista.getAdapter().getItemCount());
        String primeiro = textos(linha(lista, 0));
        assertTrue(primeiro.contains("Carnaval do Mindelo 2024\n13 Feb 2024\nRua de Lisboa"));

        View funana = linha(lista, 1);
        assertEquals("Concerto de Funaná 2023", ((TextView) funana.findViewById(R.id.nome)).getText().toString());
        // The click on the second row starts the details screen, and detalhes builds it from that
        // intent.
        funana.performClick();
        DetailsHistoricoActivity d = detalhes(proxima(DetailsHistoricoActivity.class));
        String ecra = textos(d.getWindow().getDecorView());
        assertTrue(ecra.contains("06 May 2023"));
        assertTrue(ecra.contains("19:00H — 23:00H"));
        assertTrue(ecra.contains("Estádio da Várzea (Praia)"));
        // The gallery of this event holds three photos.
        assertEquals(3, ((RecyclerView) d.findViewById(R.id.recycler_view_galaria)).getAdapter().getItemCount());

        h.onBackPressed();
        proxima(MainActivity.class);
    }

    @Test
    public void toqueNumaFotoAbreSlideshowNessaFoto() {
        DetailsHistoricoActivity d = detalhes(new Intent().putExtra("ID", 3L));
        RecyclerView fotos = d.findViewById(R.id.recycler_view_galaria);
        View segunda = linha(fotos, 1);
        // The touch point is 5 px inside the second item's top-left corner. Down and up are sent
        // to the RecyclerView itself, 50 ms apart, so any item-touch listener on it sees a tap;
        // performClick on the row would not reach such a listener.
        float x = segunda.getLeft() + 5, y = segunda.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        fotos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        fotos.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work posted to the main looper, including the fragment transaction that shows
        // the slideshow.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment slideshow = (DialogFragment) d.getSupportFragmentManager().findFragmentByTag("slideshow");
        View v = slideshow.getView();
        // The page index is zero-based, so the second photo is page 1, while the counter label is
        // one-based: "2 de 3".
        assertEquals(1, ((ViewPager) v.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("2 de 3", ((TextView) v.findViewById(R.id.lbl_count)).getText().toString());
        // Each page shows its photo, fetched from the stand-in by Glide (no placeholder is set).
        ViewPager paginas = v.findViewById(R.id.viewpager);
        // Done only when there are exactly three pages and each page's image holds a bitmap.
        esperarAte(() -> {
            for (int i = 0; i < paginas.getChildCount(); i++) {
                if (!(((ImageView) paginas.getChildAt(i).findViewById(R.id.image_preview)).getDrawable() instanceof BitmapDrawable)) return false;
            }
            return paginas.getChildCount() == 3;
        });
    }

    @Test
    public void detalhesSemIdVaoParaInicioSemPedido() throws Exception {
        // An ID of 0 counts as no event: the screen finishes and starts MainActivity.
        DetailsHistoricoActivity d = Robolectric.buildActivity(DetailsHistoricoActivity.class,
                new Intent().putExtra("ID", 0L)).setup().get();
        proxima(MainActivity.class);
        assertTrue(d.isFinishing());
        // No request reached the server for the missing ID.
        assertTrue(CompraBilhetesTest.semPedidos());
    }
}
