/*
 * Shows the reseller statistics screen by inflating activity_estatistica_revendedor on creation,
 * with no data loading or view binding.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pritatia.cv.krioleventclient.R;

public class EstatisticaRevendedorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estatistica_revendedor);
    }
}
