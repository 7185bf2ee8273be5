/*
 * Lists the product categories of one store in a two-column grid, loaded by a single authenticated
 * GET built from the merchant and store ids in the launching intent. onCreate reads the ids and
 * titles the toolbar, adding the table number when a table id is set. It then starts the request.
 * The response appends Categoria objects to list, which CategoriaAdapter was built over, and
 * refreshes the adapter. Back and the up arrow both return to CaixaInfoActivity in a fresh task.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.wallet.CategoriaAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Categoria;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class ProdutoCategoriaActivity extends AppCompatActivity {
	private static final String TITULO = "Categorias";

	/**
	 * The categories of this screen, created anew by each onCreate. Only this instance's response
	 * appends to it.
	 */
	public ArrayList<Categoria> list;
	private RecyclerView recyclerView;
	private CategoriaAdapter adapter;
	private GridLayoutManager gridLayoutManager;

	private Toolbar toolbar = null;
	private TextView textViewNotFound, textViewLoadingData;
	private ProgressBar progressBar;

	private int comercianteId = 0;
	private int lojaId = 0;
	private int mesaId = 0;
	private String numeroMesa = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_produto_categoria);
		// Runs before the extras are read, so the list, views and adapter exist before
		// getCategorias queues the request.
		initializeComponents();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		lojaId = extras.getInt("LOJA_ID", 0);
		mesaId = extras.getInt("MESA_ID", 0);
		comercianteId = extras.getInt("COMERCIANTE_ID", 0);
		numeroMesa = extras.getString("NUMERO_MESA", null);

		String title = TITULO;
		// Example: mesaId 5 with numeroMesa "12" gives "Categorias (Mesa 12)", while mesaId 0
		// keeps plain "Categorias".
		if(mesaId > 0) {
			title += " (Mesa "+numeroMesa+")";
		}

		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		getCategorias();
	}

	private void initializeComponents() {
		toolbar = findViewById(R.id.toolbar);
		list = new ArrayList<>();
		recyclerView = findViewById(R.id.recycler_view);
		textViewLoadingData = findViewById(R.id.text_view_loading_data);
		textViewNotFound = findViewById(R.id.text_view_not_found);
		progressBar = findViewById(R.id.progress_bar);
		progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.MULTIPLY);

		setAdapter();
	}

	private void getCategorias() {
		Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
		// The stored user must be present. Its token is captured for the bearer Authorization
		// header built in getHeaders.
		final String token = user.getToken();

		// Only the store and merchant ids go to the server. The table values are added to each
		// category on the client.
		String url = "https://www.shop-api.example/api/productService/getExistingCategorias?lid="+this.lojaId+"&cid="+this.comercianteId;

		JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// Both listeners hide the spinner and loading text before anything else, so they
				// disappear on success or error.
				progressBar.setVisibility(View.GONE);
				textViewLoadingData.setVisibility(View.GONE);

				try {
					// Each entry needs id, total, nome and cor. Any failure ends the loop, keeps
					// the categories already added, shows them and the error toast. Every
					// category also carries this screen's merchant, store and table values.
					for (int i = 0, l = response.length(); i < l; i++) {
						JSONObject jsonObject = response.getJSONObject(i);

						Categoria categoria = new Categoria();
						categoria.setId(jsonObject.getInt("id"));
						categoria.setTotal(jsonObject.getInt("total"));
						categoria.setNome(jsonObject.getString("nome"));
						categoria.setComercianteId(comercianteId);
						categoria.setLojaId(lojaId);
						categoria.setCor(jsonObject.getString("cor"));
						categoria.setMesaId(mesaId);
						categoria.setNumeroMesa(numeroMesa);

						list.add(categoria);
					}

					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					adapter.notifyDataSetChanged();
					Toast.makeText(getApplicationContext(),
							"VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				progressBar.setVisibility(View.GONE);
				textViewLoadingData.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(),
						"VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

				NetworkResponse response = error.networkResponse;
				// Only a ServerError with a response body is reported. The body is decoded with
				// its header charset, or utf-8 if none is given, parsed as JSON and sent to
				// ErroService.
				if(error instanceof ServerError && response != null) {
					try {
						String res = new String(response.data,
								HttpHeaderParser.parseCharset(response.headers, "utf-8"));
						JSONObject obj = new JSONObject(res);
						ErroService.getInstance(getApplicationContext()).sendError(String.valueOf(obj), 0);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
			}
		}) {
			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/json; charset=utf-8");
				params.put("Authorization", "Bearer " + token);
				return params;
			}
		};

		VolleySingleton.getInstance(ProdutoCategoriaActivity.this).addToRequestQueue(request);
	}

	/**
	 * Builds the adapter over list and shows it in a two-column grid. setHasFixedSize tells the
	 * RecyclerView that item changes do not change its own size.
	 */
	public void setAdapter() {
		adapter = new CategoriaAdapter(this, list);
		gridLayoutManager = new GridLayoutManager(this, 2);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(gridLayoutManager);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		goBack();
	}

	private void goBack() {
		Intent intent = new Intent(getApplicationContext(), CaixaInfoActivity.class);
		// NEW_TASK together with CLEAR_TASK clears the existing task, so CaixaInfoActivity starts
		// as the root of a fresh task and this screen cannot be returned to.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
