package pritatia.cv.krioleventclient.activities.wallet;

import android.app.Activity;
import android.content.Intent;

import com.andremion.counterfab.CounterFab;

import java.lang.reflect.Field;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.TesteBase;

/** What only the wallet's screen tests share: the shop 1 extras and the cart badge. */
abstract class CarteiraTesteBase extends TesteBase {

    /** The shop 1 (merchant 1) ids the caixa hands on, plus the given extras. */
    static Intent loja1(Class<?> c) {
        return new Intent(contexto(), c).putExtra("LOJA_ID", 1).putExtra("COMERCIANTE_ID", 1);
    }

    static int contador(Activity a) throws Exception {
        Field f = CounterFab.class.getDeclaredField("count");
        f.setAccessible(true);
        return f.getInt(a.findViewById(R.id.counter_fab));
    }
}
