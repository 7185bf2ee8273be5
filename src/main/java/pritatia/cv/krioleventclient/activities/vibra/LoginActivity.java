/*
 * Checks that email and password are filled in, then posts them as JSON with the client channel,
 * the device IP and the device name to the login service. A reply with "success" true is turned
 * into a Utilizador, stored through UserSharedPreferenceManager, and followed by the screen that
 * targetFor picks from the caller code, after which this screen finishes. A reply with "success"
 * false shows its "message". A failed request shows a toast and, for a server error with a body,
 * forwards that body to ErroService. showProgress is switched on before the request is queued and
 * switched off first in each listener.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.activities.wallet.CarteiraActivity;
import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.CallingActivity;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Login screen. It authenticates with email and password, stores the returned user and opens the
 * screen named by the "calling-activity" code it was started with (MainActivity without one).
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Log tag for the request address and for login errors.
     */
    private static final String TAG = "Login";

    private Toolbar toolbar = null;
    private EditText userEmail;
    private EditText userPassword;
    private Button buttonLogin = null;
    private TextView registerNewUser = null;
    /**
     * Visible only between queueing a login and receiving its reply or error, as set by
     * showProgress.
     */
    private ProgressBar progressBar = null;

    /**
     * The "calling-activity" code this screen was started with, 0 when absent.
     */
    private int caller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initializeComponents();

        setSupportActionBar(toolbar);
        // getSupportActionBar has an action bar to return here only because setSupportActionBar
        // ran on the line before, so these calls must keep this order.
        getSupportActionBar().setTitle("Entrar");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow only closes this screen and returns to whichever screen started it;
                // nothing is stored.
                finish();
            }
        });

        // Read once at creation. A missing extra gives 0, which targetFor sends to MainActivity.
        caller = getIntent().getIntExtra("calling-activity", 0);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // The sign-up screen gets the same code, so it opens the same screen after registering.
        registerNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                intent.putExtra("calling-activity", caller);
                startActivity(intent);
            }
        });
    }

    /**
     * Must run after setContentView, since findViewById searches the layout inflated there; before
     * it every field would stay null.
     */
    private void initializeComponents() {

        toolbar = findViewById(R.id.toolbar);

        userEmail = findViewById(R.id.login_input_email);

        userPassword = findViewById(R.id.login_input_password);

        buttonLogin = findViewById(R.id.btn_login);

        registerNewUser = findViewById(R.id.register_new_user);

        progressBar = findViewById(R.id.login_progress);
    }

    /**
     * The screen opened after a successful login or sign-up, by the "calling-activity" code.
     */
    static Class<?> targetFor(int caller) {
        // Static and package-visible, so it needs no instance. For example, caller equal to
        // CallingActivity.VIBRA_PAY_ACTIVITY yields CarteiraActivity, and 0 or any code not listed
        // yields MainActivity.
        switch (caller) {
            case CallingActivity.PERFIL_ACTIVITY:
                return PerfilActivity.class;
            case CallingActivity.CHANGE_PASSWORD_ACTIVITY:
                return ChangePassword.class;
            case CallingActivity.FORNECEDOR_ACTIVITY:
                return FornecedorActivity.class;
            case CallingActivity.VIBRA_PAY_ACTIVITY:
                return CarteiraActivity.class;
            case CallingActivity.CHECKOUUT_ACTIVITY:
                return CheckoutActivity.class;
            case CallingActivity.CART_ACTIVITY:
                return CartActivity.class;
            case CallingActivity.COMPRAS_ACTIVITY:
                return ComprasActivity.class;
            case CallingActivity.VENDER_BILHETE_ACTIVITY:
                return VenderBilheteActivity.class;
            default:
                return MainActivity.class;
        }
    }

    private void attemptLogin() {

        // Both inputs are trimmed. A password with leading or trailing spaces is sent without
        // them, and input made only of spaces counts as empty.
        String email = userEmail.getText().toString().trim();
        String password = userPassword.getText().toString().trim();

        // Validation stops at the first empty field, marks it with an error and focuses it; no
        // request is built until both fields are filled.
        if (TextUtils.isEmpty(email)) {
            userEmail.setError("Por favor insira o endereço e-mail.");
            userEmail.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            userPassword.setError("Por favor insira a palavra-passe.");
            userPassword.requestFocus();
            return;
        }

        loginUser(email, password);
    }

    /**
     * Authenticates with email and password, also sending the device IP and name. On success it
     * stores the user and opens the screen chosen by the caller; on a refusal it shows the
     * server's message.
     */
    private void loginUser(final String email, final String password) {

        // The keys are the names the login service reads. A failing put is caught, so the request
        // is still sent with whatever keys were already added.
        JSONObject js = new JSONObject();

        try {

            js.put("Email", email);
            js.put("Password", password);
            js.put("Via", VibraConfig.ViaCliente);
            js.put("IP", VibraStub.getIPAddress(getApplicationContext()));
            js.put("Navegador", VibraStub.getDeviceName());

        } catch (Exception e) {
            e.getStackTrace();
        }

        // Disables the button before the request is queued, so a second tap cannot queue a second
        // login while this one is pending.
        showProgress(true);

        // Only the address is logged, never the request body that holds the password.
        String URL = "https://www.eventix.example/api/login/auth";
        Log.i(TAG, URL);

        JsonObjectRequest loginRequest = new JsonObjectRequest(
                Request.Method.POST,
                URL,
                js,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        showProgress(false);

                        try {

                            // A missing or non-boolean "success" throws JSONException. The catch
                            // below swallows it, so the spinner is gone and nothing else is shown.
                            boolean sucesso = response.getBoolean("success");

                            if (sucesso) {

                                // All nine fields are read before anything is stored. If any one
                                // is missing, the read throws, no partial user is saved and the
                                // login screen stays open.
                                int cdUtilizador = response.getInt("id");
                                String nm = response.getString("name");
                                String tkn = response.getString("token");
                                String rtkn = response.getString("refreshToken");
                                String phone = response.getString("telefone");
                                String uri = response.getString("foto");
                                String hash = response.getString("hashId");
                                int role_id = response.getInt("roleId");

                                // The name is HTML-decoded before storing, e.g. "Ana &amp; Rui"
                                // becomes "Ana & Rui".
                                final String res = Html.fromHtml(nm).toString();

                                Utilizador utilizador = new Utilizador(cdUtilizador, res, email, tkn, phone, rtkn, uri, role_id, hash);
                                // The user is stored before the next screen starts, so a target
                                // such as PerfilActivity, which checks isLoggedIn in onCreate,
                                // already sees the login.
                                UserSharedPreferenceManager.getInstance(getApplicationContext()).userLogin(utilizador);

                                Intent intent = new Intent(LoginActivity.this, targetFor(caller));
                                startActivity(intent);
                                // finish drops the login form from the back stack, so Back from
                                // the target screen does not return here.
                                finish();

                            } else {
                                // With "success" false the typed values stay in place for another
                                // try, and showProgress(false) has already re-enabled the button.
                                Snackbar.make(findViewById(android.R.id.content), response.getString("message"), Snackbar.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // getMessage may be null, in which case the log line ends in "null".
                Log.i(TAG, "Login Error: " + error.getMessage());

                showProgress(false);
                // The toast appears for every failure, including timeouts, before the body, if
                // any, is looked at.
                Toast.makeText(getApplicationContext(), "Eventix encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

                NetworkResponse response = error.networkResponse;
                // Only server errors that carry a response are reported. A timeout or a lost
                // connection has no networkResponse and is not forwarded.
                if (error instanceof ServerError && response != null) {
                    try {
                        // The body is decoded with the charset from its Content-Type, falling back
                        // to UTF-8. A body that is not a JSON object throws JSONException, and
                        // nothing is sent to ErroService.
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        // Convert to json
                        JSONObject obj = new JSONObject(res);
                        // Erro service call
                        ErroService.getInstance(getApplicationContext()).sendError(String.valueOf(obj), 0);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }

            }
        }
        );

        // Each attempt may take five times Volley's default timeout (2500 ms × 5 = 12500 ms), with
        // the default retry count and backoff multiplier.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request goes on the shared queue. Volley delivers both listeners on the main thread,
        // which lets them change views directly.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(loginRequest);

    }

    /**
     * The progress bar replaces the button while the request runs, so one tap sends one login.
     */
    private void showProgress(boolean show) {
        // GONE removes the bar from the layout instead of only hiding it, and the button is
        // enabled exactly when the bar is gone.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        buttonLogin.setEnabled(!show);
    }

}
