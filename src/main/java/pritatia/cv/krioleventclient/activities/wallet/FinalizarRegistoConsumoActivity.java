/*
 * Shows the final amount after a consumption is recorded. On creation it opens the local database,
 * clears its stored products, reads the amount, currency, shop, merchant and table values from the
 * launching intent's extras and displays the formatted amount. The toolbar's up arrow and the
 * finish button both call goBack, which starts CaixaInfoActivity with the shop and merchant ids
 * and then closes this screen. The database connection is closed in onPause, onDestroy and
 * onBackPressed.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.VibraStub;

public class FinalizarRegistoConsumoActivity extends AppCompatActivity {

    private DbAdapter dbAdapter;

    private Toolbar toolbar;
    private Button buttonFinalizar;
    private TextView textViewMontante;

    int moeda = 0; //0 = CVE, 1 = EUR

    private int comercianteId = 0;
    private int lojaId = 0;
    private int mesaId = 0;
    /**
     * Read from the extras but never sent on: goBack always passes an empty table number and a
     * zero table id.
     */
    private String numeroMesa = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_finalizar_registo_consumo);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        initializeComponents();

        dbAdapter = new DbAdapter(this);
        dbAdapter.open();

        // Runs on every creation, before the extras are read, so the product rows in the local
        // store are emptied as soon as this screen appears.
        dbAdapter.deleteProdutos();

        Intent calledIntent = getIntent();
        Bundle extras = calledIntent.getExtras();

        // The amount falls back to 0.0 and the currency to CVE when the extras are absent.
        double montante = extras.getDouble("MONTANTE", 0.0);
        moeda = extras.getInt("MOEDA", 0);
        this.lojaId = extras.getInt("LOJA_ID", 0);
        this.comercianteId = extras.getInt("COMERCIANTE_ID", 0);
        this.mesaId = extras.getInt("MESA_ID", 0);
        this.numeroMesa = extras.getString("NUMERO_MESA", null);

        // The currency code read just above decides how the amount is formatted, so with no MOEDA
        // extra the amount is shown as CVE.
        textViewMontante.setText(VibraStub.formatarPrecoCurrency(montante, moeda));

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Finalização");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });


        buttonFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);
        buttonFinalizar = findViewById(R.id.button_finalizar);
        textViewMontante = findViewById(R.id.text_view_montante);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        dbAdapter.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        dbAdapter.close();
    }

    /**
     * The default back handling runs first, then goBack still starts CaixaInfoActivity, so back
     * lands on that screen rather than on the previous one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dbAdapter.close();
        goBack();
    }

    /**
     * Sends the stored shop and merchant ids with a zero table id and empty query and table
     * number, then calls finish so this screen leaves the back stack.
     */
    private void goBack(){
        Bundle extras = new Bundle();
        extras.putInt("LOJA_ID", lojaId);
        extras.putInt("MESA_ID", 0);
        extras.putInt("COMERCIANTE_ID", comercianteId);
        extras.putString("QUERY", "");
        extras.putString("NUMERO_MESA", "");

        Intent intent = new Intent(getApplicationContext(), CaixaInfoActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }


}
