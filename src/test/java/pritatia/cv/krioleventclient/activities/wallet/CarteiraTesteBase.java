package pritatia.cv.krioleventclient.activities.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.andremion.counterfab.CounterFab;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.TesteBase;

/** What the wallet's screen tests share: opening screens, the next one started, list rows, the cart badge. */
abstract class CarteiraTesteBase extends TesteBase {

    static <T extends Activity> T abrir(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The shop 1 (merchant 1) ids the caixa hands on, plus the given extras. */
    static Intent loja1(Class<?> c) {
        return new Intent(contexto(), c).putExtra("LOJA_ID", 1).putExtra("COMERCIANTE_ID", 1);
    }

    static Intent proxima(Class<?> c) {
        Intent i = shadowOf((Application) contexto()).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The list once the server's answer filled it with n rows. */
    static RecyclerView lista(Activity a, int n) {
        RecyclerView r = a.findViewById(R.id.recycler_view);
        esperarAte(() -> r.getAdapter() != null && r.getAdapter().getItemCount() == n);
        return r;
    }

    static View linha(RecyclerView r, int pos) {
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 1920);
        return r.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int contador(Activity a) throws Exception {
        Field f = CounterFab.class.getDeclaredField("count");
        f.setAccessible(true);
        return f.getInt(a.findViewById(R.id.counter_fab));
    }

    /** Taps the toolbar's Up arrow. */
    static void voltar(Activity a) {
        Toolbar t = a.findViewById(R.id.toolbar);
        for (int i = 0; i < t.getChildCount(); i++) {
            if (t.getChildAt(i) instanceof ImageButton) t.getChildAt(i).performClick();
        }
    }
}
