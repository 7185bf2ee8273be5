/*
 * Collects an email and a password typed twice, checks them on the device, and posts them as JSON
 * to the registration endpoint through the shared Volley queue. A progress dialog opens before the
 * request is queued, and both the success and the error callbacks close it. On a successful reply
 * the returned user fields are saved through UserSharedPreferenceManager as the logged-in user.
 * The activity then opens the target picked from the calling-activity extra and finishes itself.
 * Failures show a Snackbar and a Toast, and a ServerError whose body is JSON is also forwarded to
 * ErroService.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = "Register";
    private TextView loginUtilizador = null;
    private Button buttonRegister = null;

    /**
     * Anchor view for every Snackbar shown from the request callbacks.
     */
    private RelativeLayout relativeLayout;

    private EditText userEmail;

    private EditText userPassword;
    private EditText confirmUserPassword;

    /**
     * Built as non-cancelable in initializeComponents, so the user cannot dismiss it while a
     * request runs; only hideDialog closes it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Must run before the listeners below are attached, because it assigns buttonRegister and
        // loginUtilizador; otherwise the setOnClickListener calls would dereference null.
        initializeComponents();

        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The "calling-activity" extra picks where to go after a successful registration,
                // by the same codes as the login. An absent extra reads as 0 and falls to
                // MainActivity.
                int caller = getIntent().getIntExtra("calling-activity", 0);

                Class target = LoginActivity.targetFor(caller);

                // All three inputs are trimmed before validation, so "  abc" and "abc" count as
                // the same password.
                registerUser(userEmail.getText().toString().trim(), userPassword.getText().toString().trim(), confirmUserPassword.getText().toString().trim(), target);

            }
        });

        loginUtilizador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the login screen without finishing this one, so pressing back returns
                // here.
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

                startActivity(intent);

            }
        });

    }

    private void initializeComponents() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        userEmail = findViewById(R.id.login_input_email);

        userPassword = findViewById(R.id.login_input_password);

        confirmUserPassword = findViewById(R.id.login_input_confirm_password);

        relativeLayout = findViewById(R.id.relative_layout);

        buttonRegister = findViewById(R.id.btn_register);

        loginUtilizador = findViewById(R.id.login_user);

    }

    /**
     * The checks run in a fixed order: empty email, email pattern, empty password, then
     * confirmation mismatch. The first failing check marks its field, focuses it and returns, so
     * no request is sent. An empty confirmation needs no separate check: it fails the equality
     * test unless the password is also empty, and the earlier check already rejects that case.
     */
    private void registerUser(final String email, final String password, final String password_confirm, final Class target) {

        // The application context serves the Toasts, the preference manager, the queue and the
        // next intent, all of which are used inside callbacks that run after the request
        // completes.
        final Context context = this.getApplicationContext();

        if (TextUtils.isEmpty(email)) {
            userEmail.setError("Por favor insira o endereço e-mail.");
            userEmail.requestFocus();
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            userEmail.setError("Por favor insira um endereço e-mail válido.");
            userEmail.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            userPassword.setError("Por favor insira a palavra-passe.");
            userPassword.requestFocus();
            return;
        }

        if (!(password.equals(password_confirm))) {
            confirmUserPassword.setError("A confirmação da palavra-passe deve ser igual a nova palavra-passe.");
            confirmUserPassword.requestFocus();
            return;
        }

        JSONObject js = new JSONObject();

        // A failing put is only swallowed, so the request still goes out with the fields added
        // before the failure.
        try {

            js.put("ConfirmarPalavraPasse", password_confirm);
            js.put("Nome", email);
            js.put("Email", email);
            js.put("PalavraPasse", password);
            js.put("Via", VibraConfig.ViaCliente);

        } catch (Exception e) {
            e.getStackTrace();
        }

        progressDialog.setMessage("Cadastrar utilizador...");
        // The dialog is shown before queuing; each of the two callbacks hides it again.
        showDialog();

        String URL = "https://www.eventix.example/api/login/register";

        Log.i(TAG, URL);

        JsonObjectRequest cadastrarRequest = new JsonObjectRequest(
                Request.Method.POST,
                URL,
                js,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Hidden first so the dialog closes even when parsing below throws.
                        hideDialog();

                        try {

                            // The user fields are read only on success, so a failure reply that
                            // carries just success and message still shows its message.
                            String message = response.getString("message");
                            boolean sucesso = response.getBoolean("success");

                            if (sucesso == true) {

                                // If any of these fields is missing, the JSONException lands in
                                // the catch below. No user is stored, and the generic error Toast
                                // replaces the server's message.
                                int cdUtilizador = response.getInt("id");
                                String nm = response.getString("name");
                                String tkn = response.getString("token");
                                String rtkn = response.getString("refreshToken");
                                String phone = response.getString("telefone");
                                String uri = response.getString("foto");
                                String hash = response.getString("hashId");
                                int role_id = response.getInt("roleId");

                                Utilizador utilizador = new Utilizador(cdUtilizador, nm, email, tkn, phone, rtkn, uri, role_id, hash);
                                // The user is saved before navigating, so the target screen
                                // already sees a logged-in user.
                                UserSharedPreferenceManager.getInstance(context).userLogin(utilizador);
                                Log.i(TAG, String.valueOf(utilizador));

                                Intent intent = new Intent(context, target);
                                intent.putExtra("email", email);
                                intent.putExtra("userId", cdUtilizador);
                                startActivity(intent);
                                // Finishing removes the registration screen from the back stack.
                                finish();

                                Toast.makeText(getApplicationContext(), "Registo efectuado com sucesso.", Toast.LENGTH_LONG).show();
                            }

                            // Shown for success and failure replies alike; a reply with success
                            // false keeps the user on this screen with only this Snackbar.
                            Snackbar.make(relativeLayout, message, Snackbar.LENGTH_LONG).show();

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Eventix encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // networkResponse is null for timeouts and connection failures, so this logs
                // "null" in those cases.
                Log.e(TAG, "Cadastro Erro: " + String.valueOf(error.networkResponse));

                // The server's "message" when the error body carries one, otherwise a fixed text.
                String mensagem = "Não foi possível efectuar o registo.";
                // Without a response body, for example on a timeout, the fixed text is kept. A
                // body that is not JSON, or has no message, also keeps it.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        JSONObject body = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                        mensagem = body.optString("message", mensagem);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

                Snackbar snackbar = Snackbar.make(relativeLayout, mensagem, Snackbar.LENGTH_LONG);
                snackbar.show();

                hideDialog();

                Toast.makeText(context, "Eventix encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

                NetworkResponse response = error.networkResponse;
                // Only a ServerError that has a response is reported. Its body is decoded with the
                // charset named in the headers, falling back to utf-8. A body that is not JSON
                // throws JSONException and is only printed, so nothing is sent to ErroService.
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                        // Convert to json
                        JSONObject obj = new JSONObject(res);
                        // Erro service call
                        ErroService.getInstance(context).sendError(String.valueOf(obj), 0);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        );

        // Five times Volley's default timeout and no retry, so a timed-out registration is not
        // posted twice.
        cadastrarRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request runs asynchronously; registerUser returns right after queuing it.
        VolleySingleton.getInstance(context).addToRequestQueue(cadastrarRequest);

    }

    /**
     * The isShowing guards make showDialog and hideDialog safe to call more than once.
     */
    private void showDialog() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

}
