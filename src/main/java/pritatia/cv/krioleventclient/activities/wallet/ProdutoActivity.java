/*
 * Shows a store's products grouped by category, fetched by one authenticated GET and listed as
 * category rows in a vertical RecyclerView. onCreate reads the merchant, store, table and category
 * ids and an optional search text from the launching intent. It then sets the cart badge from the
 * local product count and starts the request. The response handler fills categoriaProdutos, the
 * list the parent adapter was built over, and refreshes it or shows the empty message. A submitted
 * search opens a new ProdutoActivity with the query, and the floating button and a menu item open
 * the cart and favorites, each passing on the store, table and merchant ids.
 */
package pritatia.cv.krioleventclient.activities.wallet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andremion.counterfab.CounterFab;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.wallet.ParentRecyclerViewAdapter;
import pritatia.cv.krioleventclient.adapters.wallet.ProdutoAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Categoria;
import pritatia.cv.krioleventclient.models.CategoriaProduto;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class ProdutoActivity extends AppCompatActivity {
	private static final String TAG = "Produtos";

	/**
	 * Built by setProdutoAdapter over categoriaProdutos. The response handler calls
	 * notifyDataSetChanged on it after appending to that list.
	 */
	private RecyclerView.Adapter ParentAdapter;
	private RecyclerView.LayoutManager parentLayoutManager;
	private RecyclerView parentRecyclerView;
	private ProdutoAdapter produtoAdapter;
	private GridLayoutManager gridLayoutManager;
	private DbAdapter dbAdapter;
	private ArrayList<CategoriaProduto> categoriaProdutos;

	private boolean isLoading = true;
	private int pageNumber = 1;
	private int pastVisibleItems, visibleItemCount, totalItemCount, previousTotal = 0;
	private int viewThreshold = 10;

	private Toolbar toolbar = null;
	private TextView textViewLoadingData = null;
	private ProgressBar progressBar;

	/**
	 * Cart button whose badge starts at the product count kept in the local database. It is also
	 * handed to the parent adapter.
	 */
	private CounterFab counterFab;
	/**
	 * Filled from the intent extras in onCreate. An absent extra leaves 0, or null for numeroMesa.
	 */
	private int comercianteId = 0;
	private int lojaId = 0;
	private int mesaId = 0;
	private int categoriaId = 0;
	private String numeroMesa = null;
	private boolean isFavorite = false;
	private Menu mToolbarMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is locked to portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_produto);

		// Must run before setSupportActionBar and the listener setup below, because it is what
		// looks up toolbar and counterFab.
		initializeComponents();

		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(TAG);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		// The launching intent must carry extras: getExtras returns null when there are none, and
		// the reads below would then fail.
		Bundle extras = intent.getExtras();
		lojaId = extras.getInt("LOJA_ID", 0);
		mesaId = extras.getInt("MESA_ID", 0);
		comercianteId = extras.getInt("COMERCIANTE_ID", 0);
		categoriaId = extras.getInt("CATEGORIA_ID", 0);
		numeroMesa = extras.getString("NUMERO_MESA", null);
		// An absent QUERY gives the empty string, which is sent as a bare "q=" parameter.
		String query = extras.getString("QUERY", "");

		// The database is opened only to count the items and is closed right after. The count
		// becomes the badge on counterFab.
		dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		int totalItems = dbAdapter.countTotalProdutoItems();
		dbAdapter.close();

		counterFab.setCount(totalItems);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		counterFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				// The cart receives the same ids and table number this screen was opened with.
				extras.putInt("LOJA_ID", lojaId);
				extras.putInt("MESA_ID", mesaId);
				extras.putString("NUMERO_MESA", numeroMesa);
				extras.putInt("COMERCIANTE_ID", comercianteId);
				extras.putInt("CATEGORIA_ID", categoriaId);

				Intent intent = new Intent(getApplicationContext(), CartProdutoActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
			}
		});

		// The request is started last, so the views and adapter it touches already exist when a
		// response arrives.
		getProdutosForMobile(query);
	}

	private void initializeComponents() {
		toolbar = findViewById(R.id.toolbar);
		// categoriaProdutos is created before setProdutoAdapter hands it to the adapter. After that it
		// is only added to in place and never reassigned, so the later
		// ParentAdapter.notifyDataSetChanged call concerns this same list.
		categoriaProdutos = new ArrayList<>();
		parentRecyclerView = findViewById(R.id.Parent_recyclerView);
		textViewLoadingData = findViewById(R.id.text_view_loading_data);
		progressBar = findViewById(R.id.progress_bar);
		progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.MULTIPLY);
		counterFab = findViewById(R.id.counter_fab);

		setProdutoAdapter();
	}

	/**
	 * Builds the product request for the current merchant and store with search text q and queues
	 * it on the shared Volley queue. Results come back asynchronously to the listeners below.
	 */
	private void getProdutosForMobile(String q) {
		Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
		// The user stored in shared preferences must be present. Its token is captured here for
		// the Authorization header built in getHeaders.
		final String token = user.getToken();
		int moeda = 0;

		// The search text is encoded so it cannot add or alter query parameters
		String encodedQuery = q;
		try {
			encodedQuery = URLEncoder.encode(q, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Example: cid 3, lid 7 and search "bolo doce" give ...?cid=3&lid=7&f=0&s=6&q=bolo+doce.
		// moeda is always 0 here, and the char '6' is appended as the digit 6.
		String url = "https://www.shop-api.example/api/productService/getForMobile?cid="+comercianteId+"&lid="+this.lojaId+"&f="+moeda+"&s="+'6'+"&q=" + encodedQuery;
		// Stays visible until one of the two listeners hides it.
		progressBar.setVisibility(View.VISIBLE);

		JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
			    Log.i(TAG, String.valueOf(response));

				// Both listeners hide the spinner and loading text first, so they disappear
				// whatever the outcome.
				progressBar.setVisibility(View.GONE);
				textViewLoadingData.setVisibility(View.GONE);

				try {
					// Each entry needs categoriaId, nome and a produtos array, and each product
					// needs every field read below. A missing or mistyped field throws
					// JSONException and parsing stops there, while categories already added stay
					// in categoriaProdutos and are shown with the error toast.
					for (int ii = 0, count = response.length(); ii < count; ii++) {
						JSONObject mainJsonObject = response.getJSONObject(ii);

						Categoria categoria = new Categoria();
						categoria.setId(mainJsonObject.getInt("categoriaId"));
						categoria.setNome(mainJsonObject.getString("nome"));
						categoria.setComercianteId(comercianteId);
						categoria.setLojaId(lojaId);

						ArrayList<Produto> produtosList = new ArrayList<>();
						CategoriaProduto categoriaProduto = new CategoriaProduto();
						JSONArray produtoArray = mainJsonObject.getJSONArray("produtos");

						for(int i = 0, l = produtoArray.length(); i < l; i++) {
							JSONObject jsonObject = produtoArray.getJSONObject(i);

							Produto produto = new Produto();
							produto.setId(jsonObject.getLong("id"));
							produto.setNome(jsonObject.getString("nome"));
							produto.setFoto(jsonObject.getString("foto"));
							produto.setPreco(jsonObject.getString("priceVenda"));
							produto.setMedida(jsonObject.getString("medida"));
							produto.setPrecoVendaNumerico(jsonObject.getDouble("precoVendaNumerico"));
							produto.setLojaId(lojaId);
							produto.setIsFavorite(jsonObject.getBoolean("isFavorite"));
							produto.setMoeda(jsonObject.getInt("moeda"));

							produtosList.add(produto);
						}

						// Categories without products are left out
						if(produtosList.size() != 0) {
							categoriaProduto.setCategoria(categoria);
							categoriaProduto.setProdutos(produtosList);

							categoriaProdutos.add(categoriaProduto);
						}
					}

					// Zero categories, or only categories with no products, shows the not-found
					// text instead of refreshing the list.
					if(categoriaProdutos.size() == 0 ) {
						TextView textView = findViewById(R.id.text_view_no_order_found);
						textView.setVisibility(View.VISIBLE);
					} else {
						ParentAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					// Refreshes anyway so the categories parsed before the failure are displayed.
					ParentAdapter.notifyDataSetChanged();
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

				// Only a ServerError that carries a response is reported. Its body is decoded with
				// the charset from its headers, utf-8 if none is given, parsed as a JSON object
				// and passed to ErroService. A body that is not a JSON object only prints a stack
				// trace.
				NetworkResponse response = error.networkResponse;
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
				// The Authorization header carries the token as a bearer credential. These headers
				// are added to every send of this request.
				Map<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/json; charset=utf-8");
				params.put("Authorization", "Bearer " + token);
				return params;
			}
		};

		VolleySingleton.getInstance(ProdutoActivity.this).addToRequestQueue(request);
	}

	/**
	 * Wires the parent adapter to categoriaProdutos and counterFab, under a vertical
	 * LinearLayoutManager. It is called from initializeComponents, right after counterFab is
	 * looked up, so both are already set.
	 */
	public void setProdutoAdapter() {
		ParentAdapter = new ParentRecyclerViewAdapter(categoriaProdutos, this, counterFab);
		parentLayoutManager = new LinearLayoutManager(this);
		parentRecyclerView.setLayoutManager(parentLayoutManager);
		parentRecyclerView.setAdapter(ParentAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final Context context = getApplicationContext();

		getMenuInflater().inflate(R.menu.menu_search_produto, menu);
		mToolbarMenu = menu;

		final MenuItem mSearch = menu.findItem(R.id.menu_search);
		final SearchView mSearchView = (SearchView) mSearch.getActionView();
		mSearchView.setQueryHint("Procurar produtos");
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				Bundle bundles = new Bundle();
				bundles.putInt("LOJA_ID", lojaId);
				bundles.putInt("MESA_ID", mesaId);
				bundles.putString("NUMERO_MESA", numeroMesa);
				bundles.putInt("COMERCIANTE_ID", comercianteId);
				bundles.putString("QUERY", s);

				Intent intent = new Intent(context, ProdutoActivity.class);
				intent.putExtras(bundles);
				startActivity(intent);

				// Returning false lets the SearchView also run its default submit handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Typing alone does nothing. Only a submit starts a search.
				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Context context = getApplicationContext();

		// Favorites receives the store, table and merchant ids and the table number, but not the
		// category. The call still falls through to super.
		if (item.getItemId() == R.id.action_filter_favorito) {
			Bundle extras = new Bundle();
			extras.putInt("LOJA_ID", lojaId);
			extras.putInt("MESA_ID", mesaId);
			extras.putString("NUMERO_MESA", numeroMesa);
			extras.putInt("COMERCIANTE_ID", comercianteId);

			Intent intent = new Intent(context, FavoritoActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Keeps mToolbarMenu pointing at the menu instance being prepared.
		mToolbarMenu = menu;
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Opens CaixaInfoActivity and finishes this screen. Used by both the toolbar up arrow and the
	 * back key.
	 */
	private void goBack() {
		Intent intent = new Intent(getApplicationContext(), CaixaInfoActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity by default, and goBack then also starts CaixaInfoActivity.
		super.onBackPressed();
		goBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
