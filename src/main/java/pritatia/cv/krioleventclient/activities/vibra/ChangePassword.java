/*
 * Lets a signed-in user change their password by sending the current, new and confirmation values
 * to the server, authenticated with the stored bearer token. onCreate sends a user without a
 * session to the login screen, tagged with this activity's CallingActivity value.
 * changeUserPassword checks the fields locally, builds the JSON body, shows a blocking progress
 * dialog and queues a Volley POST. Both the success and the error listener hide the dialog. On
 * success a snackbar is shown and the profile screen opens after three seconds; a server reply
 * with success false shows the server's message; a server error body is forwarded to ErroService.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.CallingActivity;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class ChangePassword extends AppCompatActivity {

    private static final String TAG = "ChangePassword";

    /**
     * Not cancelable, so the user cannot dismiss it while the request is in flight; only
     * hideDialog removes it.
     */
    private ProgressDialog progressDialog;

    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmPassword;

    private Button buttonChangePassword = null;

    private Toolbar toolbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initializeComponents();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mudar Palavra-passe");

        boolean isLoggedIn = UserSharedPreferenceManager.getInstance(getApplicationContext()).isLoggedIn();

        // finish() does not return from onCreate, so the listener setup below still runs before
        // the activity closes.
        if (!isLoggedIn) { //Nao esta autenticado, entao ...
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // Tells the login screen which activity started it.
            intent.putExtra("calling-activity", CallingActivity.CHANGE_PASSWORD_ACTIVITY);
            startActivity(intent);
            finish();
        }

        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeUserPassword();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PerfilActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        currentPassword = findViewById(R.id.login_input_password_actual);
        newPassword = findViewById(R.id.login_input_new_password);
        confirmPassword = findViewById(R.id.login_input_confirm_password);

        buttonChangePassword = findViewById(R.id.btn_register);
    }

    /**
     * The checks run in order, and the first empty or mismatched field gets the error and focus.
     * Each check returns before any network call. Inputs are trimmed, so " abc " and "abc" count
     * as equal.
     */
    private void changeUserPassword() {
        String curPassword = currentPassword.getText().toString().trim();
        String novaPassword = newPassword.getText().toString().trim();
        String confirmNovaPassword = confirmPassword.getText().toString().trim();

        if (TextUtils.isEmpty(curPassword)) {
            currentPassword.setError("A palavra-passe actual é obrigatória.");
            currentPassword.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(novaPassword)) {
            newPassword.setError("A nova palavra-passe é obrigatória.");
            newPassword.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(confirmNovaPassword)) {
            confirmPassword.setError("Deve confirmar a nova palavra-passe.");
            confirmPassword.requestFocus();
            return;
        }

        if (!novaPassword.equals(confirmNovaPassword)) {
            confirmPassword.setError("A confirmação da palavra-passe deve ser igual a nova palavra-passe.");
            confirmPassword.requestFocus();
            return;
        }

        // The token is read once here and captured for getHeaders, which Volley calls when it
        // sends the request.
        Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
        String token = user.getToken();

        // The server receives the new password, the current one and the confirmation under these
        // three keys. Any exception from put is swallowed, and the request is still sent.
        JSONObject object = new JSONObject();
        try {
            object.put("NewPassword", novaPassword);
            object.put("CurrentPassword", curPassword);
            object.put("ConfirmarPassword", confirmNovaPassword);
        } catch (Exception e) {
            e.getStackTrace();
        }

        progressDialog.setMessage("Aguarde...");
        showDialog();

        final String urlLogin = "https://www.events-service.example/api/login/change";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, urlLogin, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                hideDialog();
                try {
                    // A reply without a "success" field throws here. The exception is caught
                    // below, and the dialog has already been hidden.
                    if (response.getBoolean("success")) {
                        Snackbar snackbar = Snackbar.make(ChangePassword.this.findViewById(
                                android.R.id.content), "A sua palavra-passe foi modificada com sucesso!", Snackbar.LENGTH_LONG);
                        snackbar.setActionTextColor(Color.parseColor("#FF378F44"));
                        View snackbarView = snackbar.getView();
                        ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(Color.RED);
                        snackbarView.setBackgroundColor(Color.parseColor("#FFB0D9B9"));
                        snackbar.show();

                        // The Handler is created inside the response callback, which Volley runs
                        // on the main thread. The 3000 ms delay gives the snackbar time to be read
                        // before the profile screen replaces this one.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(getApplicationContext(), PerfilActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }, 3000);
                    } else {
                        // Shows the server's own "message" text unchanged.
                        Snackbar snackbar = Snackbar.make(findViewById(
                                android.R.id.content), response.getString("message"), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

                NetworkResponse response = error.networkResponse;
                // Only a ServerError that has a response body is parsed. The body is decoded with
                // the charset from the response headers, utf-8 when none is given, and must be a
                // JSON object. Otherwise nothing is forwarded.
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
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
            // Replaces the request headers, so the body is declared as UTF-8 JSON and the stored
            // token is sent as a bearer credential.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        // The first argument is the initial timeout in milliseconds. No retry, so that a change
        // that timed out is not sent twice; backoff keeps Volley's default.
        request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);

    }

    /**
     * Checking first keeps show() from being called on a dialog that is already showing.
     */
    private void showDialog() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Checking first keeps dismiss() from running when the dialog is already hidden, as after a
     * validation return.
     */
    private void hideDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
