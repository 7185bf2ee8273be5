/*
 * Reads ticket QR codes typed into a text field and confirmed with Enter, then either records an
 * entry or exit for that code on a server or loads the code's entry and exit history. Event,
 * ticket, date and user ids arrive as intent extras, go into the requests, and are handed back
 * when the user navigates up. A POST records the entry or exit chosen by the radio buttons, plays
 * a sound, flashes a result dialog and then reloads the history for the same code. The history GET
 * refills one list that both request paths share with the RecyclerView adapter, and both requests
 * carry a bearer token from the stored user.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.vibra.HistoryEntradaSaidaAdapter;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.HistoricoIOViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

/**
 * Holds the screen state that the key listener, the radio listeners and both Volley callbacks read
 * and change, all on the main thread.
 */
public class BluetoothReaderActivity extends AppCompatActivity {

    private static final String TAG = "BluetoothReader";
    private Toolbar toolbar = null;
    private ProgressDialog progressDialog;
    /**
     * These ids stay 0 when the matching intent extra is absent, and that 0 is then sent to the
     * server as is.
     */
    private long eventoId = 0, ticketId = 0, dateId = 0;
    private TextView textViewLoading, textViewNoRecordFound;
    private LinearLayout linearLayoutProgressBar;
    private int utilizadorId = 0;

    //HISTORY ENTRADA SAIDA COMPONENTS
    private HistoryEntradaSaidaAdapter historyEntradaSaidaAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * This is the list the adapter was built on, so it must be cleared and filled in place; a new
     * list object would not reach the adapter.
     */
    private ArrayList<HistoricoIOViewModel> historicoIOViewModels;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private RadioButton entrada, saida, historico;
    private EditText editTextCodigoQrBilhete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_bluetooth_reader);

        // Must run before setSupportActionBar and before the listeners below are attached, since
        // toolbar and every view field stay null until it has run.
        initializeComponents();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Keys must match the ones the up-navigation handler writes back, so the two screens can
        // pass the same context back and forth.
        ticketId = extras.getLong("TICKET_ID", 0);
        dateId = extras.getLong("DATE_ID", 0);
        eventoId = extras.getLong("EVENTO_ID", 0);
        utilizadorId = extras.getInt("USER_ID", 0);

        editTextCodigoQrBilhete.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                String qrCode = editTextCodigoQrBilhete.getText().toString();
                // This check runs on every key event. A code shorter than 15 characters returns
                // false, so the key is handled normally and typing continues; only a long enough
                // code is acted on.
                if (qrCode.length() < 15) return false;

                // Only the down event of Enter triggers a request, and returning true consumes it.
                // A matching up event falls through to return false, so one press sends one
                // request.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    // In history mode the field is cleared here; in entry or exit mode the request
                    // callbacks clear it instead, once the server has answered.
                    if (historico.isChecked()) {
                        getHistoricoEntradaAndSaida(qrCode);
                        editTextCodigoQrBilhete.setText("");
                        return true;
                    }
                    processEntradaSaida(qrCode);
                    return true;
                }
                return false;
            }
        });

        // Each of the three radio buttons resets the field, focus and list when it becomes
        // checked. The unchecked call is ignored, so a switch resets things once, for the newly
        // checked button.
        entrada.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editTextCodigoQrBilhete.setText("");
                    editTextCodigoQrBilhete.requestFocus();
                    historicoIOViewModels.clear();
                    historyEntradaSaidaAdapter.notifyDataSetChanged();
                }
            }
        });
        saida.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editTextCodigoQrBilhete.setText("");
                    editTextCodigoQrBilhete.requestFocus();
                    historicoIOViewModels.clear();
                    historyEntradaSaidaAdapter.notifyDataSetChanged();
                }
            }
        });
        historico.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editTextCodigoQrBilhete.setText("");
                    editTextCodigoQrBilhete.requestFocus();
                    historicoIOViewModels.clear();
                    historyEntradaSaidaAdapter.notifyDataSetChanged();
                }
            }
        });

        // Up navigation rebuilds the same extras, opens TicketEntradaSaidaActivity and finishes
        // this activity, so this screen is not left on the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundles = new Bundle();
                bundles.putLong("TICKET_ID", ticketId);
                bundles.putLong("DATE_ID", dateId);
                bundles.putLong("EVENTO_ID", eventoId);
                bundles.putInt("USER_ID", utilizadorId);

                Intent intent = new Intent(getApplicationContext(), TicketEntradaSaidaActivity.class);
                intent.putExtras(bundles);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Order matters: recyclerView must be looked up before setHistoryEntradaSaidaAdapter, which
     * configures it.
     */
    private void initializeComponents() {
        //initializing toolbar
        toolbar = findViewById(R.id.toolbar);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        entrada = findViewById(R.id.radio_button_entrada);
        saida = findViewById(R.id.radio_button_saida);
        historico = findViewById(R.id.radio_button_historico);

        progressBar = findViewById(R.id.progress);
        recyclerView = findViewById(R.id.recycler_view);
        textViewLoading = findViewById(R.id.text_view_loading);
        textViewNoRecordFound = findViewById(R.id.no_record_found);
        linearLayoutProgressBar = findViewById(R.id.linear_layout_progress_bar);
        historicoIOViewModels = new ArrayList<>();
        // Creates the adapter over the empty list that the requests later fill.
        setHistoryEntradaSaidaAdapter(historicoIOViewModels);

        editTextCodigoQrBilhete = findViewById(R.id.edit_text_codigo_qr_bilhete);
    }

    /**
     * Builds a new adapter over the given list and attaches it. A GridLayoutManager with span 1
     * lays out a single column. Later notifyDataSetChanged calls only reach the list passed here.
     */
    public void setHistoryEntradaSaidaAdapter(ArrayList<HistoricoIOViewModel> historicoIOViewModels) {
        historyEntradaSaidaAdapter = new HistoryEntradaSaidaAdapter(BluetoothReaderActivity.this, historicoIOViewModels);
        gridLayoutManager = new GridLayoutManager(BluetoothReaderActivity.this, 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(historyEntradaSaidaAdapter);
    }

    private void processEntradaSaida(final String qrCode) {
        final Utilizador user = UserSharedPreferenceManager.getInstance(BluetoothReaderActivity.this).getUser();
        final String token = user.getToken();
        JSONObject jsonObject = new JSONObject();

        // Saida is chosen whenever entrada is unchecked. The key listener only calls this method
        // when historico is unchecked, so by then saida is the checked button.
        int entradaSaida = (entrada.isChecked()) ? VibraConfig.Entrada : VibraConfig.Saida;


        // A JSONException here is only printed; the request is still sent with whatever fields
        // were put before the failure.
        try {
            jsonObject.put("EventoId", eventoId);
            jsonObject.put("TicketId", ticketId);
            jsonObject.put("RealDateId", dateId);
            jsonObject.put("QrCode", qrCode);
            jsonObject.put("Tipo", entradaSaida);
            jsonObject.put("UtilizadorId", user.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://www.events.example/api/managerEntradaSaidaService/post";
        // The progress layout is hidden later by the history callbacks, or by the error and
        // exception paths below.
        linearLayoutProgressBar.setVisibility(View.VISIBLE);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,jsonObject,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        try {
                            LayoutInflater commonInflater = LayoutInflater.from(BluetoothReaderActivity.this);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothReaderActivity.this);
                            builder.setCancelable(true);

                            View commonDialogView;
                            MediaPlayer ring;

                            // The boolean "success" picks the dialog layout and the sound; on
                            // failure the server's "message" is also shown as a toast. A missing
                            // key throws JSONException, which the catch below handles.
                            if (response.getBoolean("success")){
                                commonDialogView = commonInflater.inflate(R.layout.success, null);
                                ring = MediaPlayer.create(BluetoothReaderActivity.this,R.raw.beepok);
                            }
                            else{
                                commonDialogView = commonInflater.inflate(R.layout.faillure, null);
                                ring = MediaPlayer.create(BluetoothReaderActivity.this,R.raw.beepwrong);
                                Toast.makeText(BluetoothReaderActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                            }

                            builder.setView(commonDialogView);

                            // The player is released when playback ends, so each scan's
                            // MediaPlayer is freed without being kept in a field.
                            ring.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    mediaPlayer.release();
                                }
                            });
                            ring.start();

                            // The history is reloaded after every response, success or failure, so
                            // the list shows the state just written. Its callbacks also hide the
                            // progress layout shown before this POST.
                            getHistoricoEntradaAndSaida(qrCode);

                            // The dialog is shown on the main looper. A one-shot Timer dismisses
                            // it after 500 ms and then cancels itself, which ends the Timer's
                            // background thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    final AlertDialog closeDialog = builder.create();
                                    closeDialog.show();
                                    final Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {

                                        @Override
                                        public void run() {
                                            closeDialog.dismiss();
                                            timer.cancel();
                                        }
                                    }, 500);
                                }
                            });

                            // Clears the field and refocuses it so the next code can be entered
                            // straight away.
                            editTextCodigoQrBilhete.setText("");
                            editTextCodigoQrBilhete.requestFocus();

                        }catch (Exception e){
                            e.printStackTrace();
                            linearLayoutProgressBar.setVisibility(View.GONE);
                            editTextCodigoQrBilhete.setText("");
                            Toast.makeText(getApplicationContext(), "Eventix encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        linearLayoutProgressBar.setVisibility(View.GONE);
                        editTextCodigoQrBilhete.setText("");
                        editTextCodigoQrBilhete.requestFocus();
                        Toast.makeText(getApplicationContext(), "Eventix encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                    }
                })
        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type","application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        // The arguments are the initial timeout in milliseconds, the retry count and the backoff
        // multiplier. No retry, so a timed-out entry or exit is not posted twice.
        request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }
    /**
     * Loads the recorded entries and exits for one code in this event and rebuilds the shared list
     * from the JSON array in the response.
     */
    private void getHistoricoEntradaAndSaida(String qrCode) {

        final Utilizador user = UserSharedPreferenceManager.getInstance(BluetoothReaderActivity.this).getUser();
        final String token = user.getToken();
        // The code is URI-encoded so characters such as spaces or & in it cannot break the query
        // string; eid carries the event id.
        String url = "https://www.events.example/api/monitorarEntradaSaidaService/get?eid=" + eventoId + "&c=" + Uri.encode(qrCode);
        // Showing progress bar before making http request

        progressBar.setVisibility(View.VISIBLE);

        // The list is cleared before the request is sent, and the adapter is told at once.
        historicoIOViewModels.clear();
        historyEntradaSaidaAdapter.notifyDataSetChanged();
        // Null body: a plain GET whose response must be a JSON array.
        JsonArrayRequest arrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        progressBar.setVisibility(View.GONE);
                        textViewLoading.setVisibility(View.GONE);

                        // An empty array shows the no-record text and leaves the list empty, since
                        // it was cleared before the request.
                        int dataLength = response.length();

                        if (dataLength == 0){
                            textViewNoRecordFound.setVisibility(View.VISIBLE);
                        } else {
                            textViewNoRecordFound.setVisibility(View.GONE);
                        }

                        for (int i = 0; i < dataLength; i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);

                                HistoricoIOViewModel historicoIOViewModel = new HistoricoIOViewModel();

                                // Items are numbered from the array length down, so an array of 3
                                // gives the labels "3", "2" and "1" in array order.
                                historicoIOViewModel.setCodigo(String.valueOf(dataLength - i));
                                historicoIOViewModel.setData(jsonObject.getString("dataHora"));
                                historicoIOViewModel.setTipo(jsonObject.getString("tipo"));

                                historicoIOViewModels.add(historicoIOViewModel);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // On the first element missing "dataHora" or "tipo" the loop
                                // stops; the elements added before it stay in the list and are
                                // still shown.
                                break;
                            }
                        }

                        // A single notify after the loop redraws every added row at once.
                        historyEntradaSaidaAdapter.notifyDataSetChanged();
                        // Hides the progress layout that processEntradaSaida showed, when the
                        // history load follows an entry or exit.
                        linearLayoutProgressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                textViewLoading.setVisibility(View.GONE);
                textViewNoRecordFound.setVisibility(View.VISIBLE);

                linearLayoutProgressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Eventix encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

                // Only a ServerError that carries a response body is reported. The body is decoded
                // with the charset from its headers, falling back to utf-8, parsed as JSON and
                // sent with the user id through ErroService.
                NetworkResponse response = error.networkResponse;

                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
                        ErroService.getInstance(BluetoothReaderActivity.this.getApplicationContext()).sendError(String.valueOf(obj), user.getId());

                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        // A body that is not a JSON object is only printed and is not reported.
                        e2.printStackTrace();
                    }
                }
            }
        }){
            // Same headers as the POST, using the token read when this history request was built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type","application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        // Adding JsonArrayRequest to Request Queue
        VolleySingleton.getInstance(BluetoothReaderActivity.this).addToRequestQueue(arrayRequest);
    }

}
