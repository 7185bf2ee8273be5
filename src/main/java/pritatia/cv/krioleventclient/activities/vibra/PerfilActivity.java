/*
 * Checks the stored login state before any layout is inflated. Without a stored user it opens
 * LoginActivity with the PERFIL_ACTIVITY code, which targetFor maps back to this screen, and
 * finishes. With a user it fills the three text views from the Utilizador read from
 * UserSharedPreferenceManager and links to ChangePassword.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.CallingActivity;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;

/**
 * Shows the stored user's name, email and phone and leads to the password change. Without a
 * stored user it sends the user to login, which comes back here afterwards.
 */
public class PerfilActivity extends AppCompatActivity {

    private Toolbar toolbar = null;
    private TextView nomeUtilizador = null;
    private TextView emailUtilizador = null;
    private TextView telefoneUtilizador = null;
    private TextView changeUserPassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isLoggedIn = UserSharedPreferenceManager.getInstance(getApplicationContext()).isLoggedIn();

        // The check runs before setContentView, and the return skips the rest, so a finished
        // screen never touches its views.
        if (!isLoggedIn) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("calling-activity", CallingActivity.PERFIL_ACTIVITY);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_perfil);

        initializeComponents();

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Perfil");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up here starts a new MainActivity and finishes, unlike LoginActivity, whose up
                // arrow only finishes.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Read once in onCreate, so a change to the stored user shows only when the screen is
        // created again.
        Utilizador user = UserSharedPreferenceManager.getInstance(getApplicationContext()).getUser();

        nomeUtilizador.setText(user.getNome());
        emailUtilizador.setText(user.getEmail());
        telefoneUtilizador.setText(user.getTelefone());

        changeUserPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No calling-activity code is passed to ChangePassword.
                Intent intent = new Intent(getApplicationContext(), ChangePassword.class);
                startActivity(intent);
            }
        });
    }

    private void initializeComponents() {

        toolbar = findViewById(R.id.toolbar);

        nomeUtilizador = findViewById(R.id.nome_utilizador);

        emailUtilizador = findViewById(R.id.email_user);

        telefoneUtilizador = findViewById(R.id.user_telefone);

        changeUserPassword = findViewById(R.id.change_user_password);
    }

}
