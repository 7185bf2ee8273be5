/*
 * Entry screen of the wallet. After checking the login it binds the views, wires the button that
 * opens CaixaInfoActivity, and loads the shops the user manages into a list shown by
 * ListaComercianteGestorAdapter. getComerciantes fills comerciantes, the same list the adapter
 * holds, and then notifies the adapter. The Up arrow and the Back key both go through goBack,
 * which starts MainActivity and finishes this screen.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.vibra.LoginActivity;
import pritatia.cv.krioleventclient.activities.vibra.MainActivity;
import pritatia.cv.krioleventclient.adapters.wallet.ListaComercianteGestorAdapter;
import pritatia.cv.krioleventclient.models.ComercianteGestorDto;
import pritatia.cv.krioleventclient.utilities.CallingActivity;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * The wallet (VibraPay) home: opens the cashier's caixa ("Realizar Vendas") and lists the shops the
 * user sells balance for; tapping one asks for the charger's code (ListaComercianteGestorAdapter).
 * Without a logged-in user it goes to the login, which comes back here.
 */
public class CarteiraActivity extends AppCompatActivity {
    private static final String TAG = "Carteira";

    private Toolbar toolbar;
    private Button buttonRealizarVendas;
    private RecyclerView recyclerView;
    private LinearLayout linearLayoutLoading;
    private TextView textViewNoData;
    /**
     * Owned here and shared with the adapter. Entries are only appended, and the adapter is
     * notified afterwards.
     */
    private ArrayList<ComercianteGestorDto> comerciantes;
    private ListaComercianteGestorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!UserSharedPreferenceManager.getInstance(getApplicationContext()).isLoggedIn()) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("calling-activity", CallingActivity.VIBRA_PAY_ACTIVITY);
            startActivity(intent);
            finish();
            // Returning before setContentView matters: otherwise the rest of onCreate would look
            // up views and start a request for a user who is not logged in.
            return;
        }

        setContentView(R.layout.activity_carteira);

        toolbar = findViewById(R.id.toolbar);
        buttonRealizarVendas = findViewById(R.id.button_ponto);
        recyclerView = findViewById(R.id.recycler_view);
        linearLayoutLoading = findViewById(R.id.linear_layout_loading);
        textViewNoData = findViewById(R.id.text_view_no_data);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("VibraPay");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> goBack());

        buttonRealizarVendas.setOnClickListener(v ->
                startActivity(new Intent(getApplicationContext(), CaixaInfoActivity.class)));

        comerciantes = new ArrayList<>();
        adapter = new ListaComercianteGestorAdapter(this, comerciantes);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        getComerciantes();
    }

    private void getComerciantes() {
        final String token = UserSharedPreferenceManager.getInstance(this).getUser().getToken();
        // The address carries no user id. The bearer token from getHeaders is the only thing
        // identifying the user in this request.
        String url = "https://www.wallet-app.example/api/walletService/getComerciantesGestor";
        Log.i(TAG, url);

        // A null body is passed for this GET, and the reply must be a top-level JSON array with
        // one object per shop.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                linearLayoutLoading.setVisibility(View.GONE);
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject o = response.getJSONObject(i);
                        // Each entry needs id, nome, foto and lojaId. A missing or wrong-typed key
                        // throws and ends the loop, keeping the shops added before it.
                        comerciantes.add(new ComercianteGestorDto(o.getInt("id"), o.getString("nome"),
                                o.getString("foto"), o.getInt("lojaId")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Notifying after the loop, even after a parse error, keeps the adapter in step
                // with whatever was added. The empty message shows only if nothing was added.
                adapter.notifyDataSetChanged();
                textViewNoData.setVisibility(comerciantes.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the loading panel is hidden and only a toast is shown; the list stays
                // empty.
                linearLayoutLoading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        VolleySingleton.getInstance(CarteiraActivity.this).addToRequestQueue(request);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity first. goBack then starts MainActivity and
        // calls finish again, so MainActivity is opened even when another screen sits below this
        // one.
        super.onBackPressed();
        goBack();
    }

    /** The caixa and the charger's screens come back here as a fresh task, so Back goes home. */
    private void goBack() {
        // MainActivity is started without flags, so it opens as a new screen on top of whatever
        // remains of the task.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
