/*
 * Shows the signed-in user's fornecedores and invitations in two vertical lists, filled page by
 * page from the fornecedor service. onCreate binds the views through initializeComponents and
 * sends a user who is not logged in to LoginActivity; otherwise it requests page 1. It also
 * attaches a scroll listener that requests the next page as the fornecedor list nears its end.
 * Each response appends to both backing lists and refreshes both adapters, and the listener and
 * those requests share the paging fields isLoading, pageNumber and previousTotal.
 * updateTokenLifetime trades the stored tokens for new ones, saves them and reloads the current
 * page; any failure there ends in redirectToLoginActivity.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.vibra.ConviteVendedorAdapter;
import pritatia.cv.krioleventclient.adapters.vibra.FornecedorAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.FornecedorViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.CallingActivity;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class FornecedorActivity extends AppCompatActivity {

    private RecyclerView recyclerViewFornecedores;
    private RecyclerView recyclerViewConvite;
    private FornecedorAdapter fornecedorAdapter;
    private ConviteVendedorAdapter conviteVendedorAdapter;
    /**
     * Backing lists, created in initializeComponents before their adapters; getFornecedores
     * appends to them and never clears them.
     */
    private ArrayList<FornecedorViewModel> listConviteVendedores, listFornecedores;
    /**
     * Layout manager of the fornecedor list, read by the scroll listener to measure how close the
     * user is to the end.
     */
    private GridLayoutManager gridLayoutManager;
    private GridLayoutManager gridLayoutManagerVendedor;
    private ProgressBar progressBar;
    /**
     * True while a page is expected. It starts true because page 1 is requested in onCreate, so
     * the first downward scroll only records the size reached after that page.
     */
    private boolean isLoading = true;
    /**
     * Last page requested; the scroll listener increments it, and updateTokenLifetime's reload
     * reuses it.
     */
    private int pageNumber = 1;
    private static final String TAG = "Fornecedor";
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisibleItems;
    /**
     * Item count of the fornecedor list at the moment the last requested page was seen to arrive;
     * growth beyond it is what clears isLoading.
     */
    private int previousTotal = 0;
    /**
     * Number of items that may remain below the visible ones before the next page is requested.
     */
    private int viewThreshold = 10;
    private ViewPager viewPager = null;
    private TabLayout tabLayout = null;
    private Toolbar toolbar = null;
    private TextView noDataFound = null, textViewLoadingData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fornecedor);

        // Must run first: it finds the toolbar used on the next line and creates the lists and
        // adapters that getFornecedores and the scroll listener use.
        initializeComponents();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Meus Fornecedores");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Up navigation starts MainActivity and closes this screen; unlike onBackPressed, it does
        // not clear the task.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        boolean isLoggedIn = UserSharedPreferenceManager.getInstance(getApplicationContext())
                .isLoggedIn();
        // Without a logged-in user, the login screen opens with this screen's CallingActivity
        // marker as an extra and this activity finishes. finish does not return from onCreate, so
        // the scroll listener below is still attached.
        if (!isLoggedIn){
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("calling-activity", CallingActivity.FORNECEDOR_ACTIVITY);
            startActivity(intent);
            finish();
        }else {
            getFornecedores(pageNumber);
        }

        recyclerViewFornecedores.addOnScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled( recyclerView, dx, dy );
                visibleItemCount = gridLayoutManager.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                // Only downward scrolls count. Once the item count grows past previousTotal, the
                // requested page has arrived, so isLoading clears and the new size is recorded. A
                // page is then requested when the items after the first visible one, minus those
                // on screen, are at most viewThreshold. With 20 items, 5 visible and the first
                // visible at 6, 20 - 5 = 15 is at most 6 + 10 = 16, so page 2 is requested.
                if (dy>0){
                    if (isLoading){
                        // Only growth of the fornecedor list is measured. If a page adds no
                        // fornecedores, isLoading stays true and no further page is requested.
                        if (totalItemCount>previousTotal){
                            isLoading = false;
                            previousTotal = totalItemCount;
                        }
                    }

                    if (!isLoading && (totalItemCount - visibleItemCount)<=(pastVisibleItems + viewThreshold)){
                        pageNumber++;
                        getFornecedores( pageNumber );
                        // getFornecedores only queues the request, so this flag blocks more
                        // requests until the count grows.
                        isLoading = true;
                    }
                }


            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

            }
        } );

    }

    private void initializeComponents() {

        toolbar                     = findViewById( R.id.toolbar );

        listFornecedores            = new ArrayList<>();
        listConviteVendedores       = new ArrayList<>();
        progressBar                 = findViewById( R.id.progress_bar );
        recyclerViewFornecedores    = findViewById( R.id.recycler_view_fornecedor );
        recyclerViewConvite         = findViewById( R.id.recycler_view_convite );
        noDataFound                 = findViewById( R.id.no_data_found );
        textViewLoadingData         = findViewById( R.id.text_view_loading_data );

        // Tints the spinner by multiplying its drawable with a fixed ARGB colour.
        progressBar.getIndeterminateDrawable().setColorFilter( 0xFFCC0000, PorterDuff.Mode.MULTIPLY );
        setFornecedorAdapter(listFornecedores);
        setConviteVendedorAdapter(listConviteVendedores);

    }

    /**
     * Requests one page of fornecedores and invitations for the stored user, with the page number
     * in the query string and the token in a bearer header. The spinner shows until either
     * listener runs. Results are appended, so calls for successive pages build one continuous
     * list.
     */
    private void getFornecedores(int page) {
        Utilizador user = UserSharedPreferenceManager.getInstance( this ).getUser();
        final String token = user.getToken();

        /** Url to send */
        String url = "https://api.eventos.example/api/fornecedorService/get?id=" + user.getId()+"&p="+page;

        progressBar.setVisibility( View.VISIBLE );

        final StringRequest objectRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        progressBar.setVisibility( View.GONE );
                        textViewLoadingData.setVisibility( View.GONE );

                        try {
                            // "convites" fills the invitation list and "fornecedores" fills the
                            // fornecedor list.
                            JSONArray convitesJsonArray = new JSONObject(response).getJSONArray("convites");
                            JSONArray fornecedoresJsonArray = new JSONObject(response).getJSONArray("fornecedores");

                            int conviteLength = convitesJsonArray.length();
                            int fornecedorLength = fornecedoresJsonArray.length();

                            // The placeholder appears only when both arrays of the first page are
                            // empty; an empty later page just ends the paging.
                            if (fornecedorLength == 0 && conviteLength == 0 && page == 1){
                                noDataFound.setVisibility( View.VISIBLE );
                            }

                            // Invitations also carry a message; apart from that, both loops fill
                            // the same fields of FornecedorViewModel.
                            for (int i = 0; i < conviteLength; i++) {

                                JSONObject jsonObjectCurrentConvite = convitesJsonArray.getJSONObject( i );
                                FornecedorViewModel fornecedor = new FornecedorViewModel();
                                fornecedor.setId( jsonObjectCurrentConvite.getInt( "id" ) );

                                String html = jsonObjectCurrentConvite.getString("nome");
                                // fromHtml turns markup and entities in the name into plain text.
                                String resultado = Html.fromHtml(html).toString();

                                fornecedor.setNome( resultado );
                                fornecedor.setDataConvite( jsonObjectCurrentConvite.getString("dateConvite"));
                                fornecedor.setDataResposta( jsonObjectCurrentConvite.getString("dateResposta"));
                                fornecedor.setEstadoConvite( jsonObjectCurrentConvite.getInt( "resposta" ) );
                                fornecedor.setMensagem( jsonObjectCurrentConvite.getString( "mensagem" ) );
                                fornecedor.setFoto( jsonObjectCurrentConvite.getString( "foto" ) );

                                listConviteVendedores.add( fornecedor );
                            }

                            for (int i = 0; i < fornecedorLength; i++) {

                                JSONObject jsonObjectCurrentFornecedor = fornecedoresJsonArray.getJSONObject( i );
                                FornecedorViewModel fornecedor = new FornecedorViewModel();
                                fornecedor.setId( jsonObjectCurrentFornecedor.getInt( "id" ) );

                                String html = jsonObjectCurrentFornecedor.getString("nome");
                                String resultado = Html.fromHtml(html).toString();

                                fornecedor.setNome( resultado );
                                fornecedor.setDataConvite( jsonObjectCurrentFornecedor.getString("dateConvite"));
                                fornecedor.setDataResposta( jsonObjectCurrentFornecedor.getString("dateResposta"));
                                fornecedor.setEstadoConvite( jsonObjectCurrentFornecedor.getInt( "resposta" ) );
                                fornecedor.setFoto( jsonObjectCurrentFornecedor.getString( "foto" ) );

                                listFornecedores.add( fornecedor );
                            }

                            // Both adapters are refreshed only after both loops finish. A
                            // JSONException skips these calls, although items read before it are
                            // already in the lists.
                            conviteVendedorAdapter.notifyDataSetChanged();
                            fornecedorAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                },  /** end onResponse **/

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Hides the loading views and shows a toast. A ServerError with a body is
                        // decoded with the response charset (UTF-8 if none) and sent to
                        // ErroService as JSON with code 0.
                        progressBar.setVisibility( View.GONE );
                        textViewLoadingData.setVisibility( View.GONE );

                        Toast.makeText( getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG ).show();

                        NetworkResponse response = error.networkResponse;
                        if (error instanceof ServerError && response != null) {

                            try {
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                JSONObject obj = new JSONObject(res);
                                ErroService.getInstance(getApplicationContext()).sendError( String.valueOf(obj), 0 );

                            } catch (UnsupportedEncodingException e1) {
                                // Couldn't properly decode data to string
                                e1.printStackTrace();

                            } catch (JSONException e2) {
                                // returned data is not JSONObject?
                                e2.printStackTrace();
                            }
                        }
                    }

                } /** end onErrorResponse **/
        )

        {
            // Declares a JSON body type; getHeaders sets the same Content-Type as well.
            public String getBodyContentType() {
                return "application/json; charset=utf-8";

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put( "Content-Type", "application/json; charset=utf-8" );
                params.put("Authorization", "Bearer "+token);
                return params;
            }

        } /** end object request **/ ;

        /** get singleton instance of volley and add request to queue **/
        VolleySingleton.getInstance(this).addToRequestQueue( objectRequest );
    }

    /**
     * Creates the fornecedor adapter over the given list and a one-column layout manager, kept in
     * gridLayoutManager for the scroll listener. setHasFixedSize tells RecyclerView that adapter
     * changes do not alter the list view's own size.
     */
    public void setFornecedorAdapter(List<FornecedorViewModel> list){
        fornecedorAdapter = new FornecedorAdapter(this, list);
        gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerViewFornecedores.setHasFixedSize( true );
        recyclerViewFornecedores.setLayoutManager( gridLayoutManager );
        recyclerViewFornecedores.setAdapter( fornecedorAdapter );
    }

    /**
     * Same set-up for the invitations list, with its own layout manager that nothing else reads.
     */
    public void setConviteVendedorAdapter(List<FornecedorViewModel> list){
        conviteVendedorAdapter = new ConviteVendedorAdapter(this, list);
        gridLayoutManagerVendedor = new GridLayoutManager(this, 1);
        recyclerViewConvite.setHasFixedSize( true );
        recyclerViewConvite.setLayoutManager( gridLayoutManagerVendedor );
        recyclerViewConvite.setAdapter( conviteVendedorAdapter );
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, MainActivity starts in a cleared task, so it becomes
        // the only activity in that task.
        super.onBackPressed();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity( intent );
        finish();
    }

    /**
     * Exchanges the stored access and refresh tokens for new ones. The request body carries Id,
     * AccessToken, Email, RefreshToken and the Via value from VibraConfig. An exception while
     * filling the body is caught, and the request is sent with whatever fields were added.
     */
    private void updateTokenLifetime() {

        Utilizador user = UserSharedPreferenceManager.getInstance( this ).getUser();
        String url = "https://api.eventos.example/api/tokenService/post";
        final JSONObject object = new JSONObject();

        try {
            //Add data to json object
            object.put( "Id", user.getId());
            object.put( "AccessToken", user.getToken());
            object.put( "Email", user.getEmail() );
            object.put( "RefreshToken", user.getRefreshToken() );
            object.put( "Via", VibraConfig.ViaCliente);

        } catch (Exception e) {
            //catch exceptions
            e.getStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            String newToken = response.getString("accessToken");
                            String newRefreshToken = response.getString("refreshToken");
                            // accessToken, refreshToken and success are all required; a missing
                            // one throws JSONException and leads to the login screen.
                            Boolean success = response.getBoolean("success");

                            if (success){
                                // The new Utilizador copies every other stored field and swaps in
                                // the two tokens. userLogin stores it, and the current page is
                                // then requested again with the new token.
                                Utilizador user = UserSharedPreferenceManager.getInstance( getApplicationContext() ).getUser();
                                // update token and refresh token
                                Utilizador newUserTokenInfo = new Utilizador(user.getId(),
                                        user.getNome(),
                                        user.getEmail(),
                                        newToken,user.getTelefone(),
                                        newRefreshToken,
                                        user.getFoto(),
                                        user.getRoleId(),
                                        user.getHashId()
                                        );
                                UserSharedPreferenceManager.getInstance( getApplicationContext() ).userLogin(newUserTokenInfo);

                                getFornecedores(pageNumber);
                            }else {
                                redirectToLoginActivity();
                            }

                        } catch (JSONException e) {
                            redirectToLoginActivity();
                        }

                    }
                },  /** end onResponse **/

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Any failure of the refresh sends the user to login first; a JSON server
                        // error body is then still reported to ErroService.
                        redirectToLoginActivity();

                        NetworkResponse response = error.networkResponse;
                        if (error instanceof ServerError && response != null) {

                            try {
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                JSONObject obj = new JSONObject(res);
                                ErroService.getInstance(getApplicationContext()).sendError( String.valueOf(obj), 0 );

                            } catch (UnsupportedEncodingException e1) {
                                // Couldn't properly decode data to string
                                e1.printStackTrace();

                            } catch (JSONException e2) {
                                // returned data is not JSONObject?
                                e2.printStackTrace();
                            }
                        }

                    }

                } /** end onErrorResponse **/

        ); /** end object request **/

        // Uses 0 as the initial timeout, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        /** get singleton instance of volley and add request to queue **/
        VolleySingleton.getInstance(this).addToRequestQueue( request );

    }

    /**
     * Starts LoginActivity in a cleared task and closes this screen; unlike the check in onCreate,
     * it adds no calling-activity extra.
     */
    private void redirectToLoginActivity() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }


}
