/*
 * Lets the user pick a merchant from a list and unlock a balance top-up with a security code.
 * Tapping a card stores the merchant and shop ids in the holder and opens a bottom dialog. The
 * dialog's Continuar button rejects an empty code; otherwise it posts the code and both ids, with
 * the saved user's bearer token, to the verifyCodeRecarga endpoint through the shared Volley
 * queue. A successful reply closes the dialog, stores the merchant id in VibraPayPreferenceManager
 * and opens HistoricoCarregadorActivity in top-up mode, while a refusal shows the server's message
 * in the dialog and as a toast. Request failures show a toast, and server errors with a JSON body
 * are passed on to ErroService.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.wallet.HistoricoCarregadorActivity;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.ComercianteGestorDto;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraPayPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class ListaComercianteGestorAdapter extends RecyclerView.Adapter<ListaComercianteGestorAdapter.ViewHolder>{
    /**
     * Static, so all instances share it, and each constructor call replaces what every instance
     * lists.
     */
    public static ArrayList<ComercianteGestorDto> list;
    private Context context;
    
    public ListaComercianteGestorAdapter(Context mContext, ArrayList<ComercianteGestorDto> items) {
        list = items;
        context = mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_lista_comerciante_gestor, parent, false);
        return new ViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ComercianteGestorDto comerciante = list.get(position);
        holder.bindData(comerciante, context);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Merchant id from the last tap on this holder. It is read when the request body is built
         * and read again when a successful reply is stored.
         */
        int comercianteId = 0;
        /** The shop of the last tapped merchant, sent with the code. */
        int lojaId = 0;
        CardView cardView;
        TextView nome;
        ImageView imageViewFoto;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            nome = itemView.findViewById(R.id.text_view_nome);
            imageViewFoto = itemView.findViewById(R.id.image_view_foto);
        }

        public void bindData(ComercianteGestorDto item, Context context) {
            nome.setText(item.getNome());
            Glide.with(context)
                    .load("https://www.wallet-app.example/imagens/" + item.getFoto())
                    .placeholder(R.drawable.user)
                    .into(imageViewFoto);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both fields must be set before the dialog opens, because the request reads
                    // the ids from these fields.
                    comercianteId = item.getId();
                    lojaId = item.getLojaId();
                    showBottomDialogCarregarSaldo(context, item.getId());
                }
            });
        }

        /**
         * Builds a new Dialog on every tap, with no title bar and the top-up layout. The dialog
         * and its views are local, so each tap starts with empty input.
         */
        private void showBottomDialogCarregarSaldo(Context context, int comercianteId) {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.bottom_sheet_carregar_saldo_layout);

            Button buttonContinuar = dialog.findViewById(R.id.popup_button_continuar);
            final EditText editTextCodigoSeguranca = dialog.findViewById(R.id.input_text_codigo_seguranca);
            final TextView textViewResposta = dialog.findViewById(R.id.text_view_resposta);

            // Focus goes to the code field at once, so the user can type without tapping it first.
            editTextCodigoSeguranca.requestFocus();

            buttonContinuar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String codigoSeguranca = editTextCodigoSeguranca.getText().toString();
                    // An empty code never reaches the server: the field shows an error and keeps
                    // focus. The code is sent exactly as typed, with no trimming, so a code of
                    // only spaces passes this check.
                    if(TextUtils.isEmpty(codigoSeguranca)) {
                        editTextCodigoSeguranca.setError("Por favor insira o código de segurança.");
                        editTextCodigoSeguranca.requestFocus();

                    } else {
                        verificarCodigoSeguranca(codigoSeguranca, dialog, context, textViewResposta);
                    }
                }
            });

            // Window settings applied once the dialog is shown: full width, wrapped height, a
            // transparent background so only the layout draws itself, the DialogAnimation style,
            // and bottom gravity so the dialog sits at the foot of the screen.
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }

        private void verificarCodigoSeguranca(final String code, final Dialog dialog, final Context context, final TextView textViewResposta) {
            // Capturando user do Shared Preference (Dados do Utilizador)
            Utilizador user = UserSharedPreferenceManager.getInstance(context).getUser();
            // The token is read once, when the request is built, and captured for getHeaders. If
            // getUser returned null, this line would throw a NullPointerException.
            final String token = user.getToken();

            JSONObject object = new JSONObject();
            // The field names are the keys sent in the request body. Any exception while filling
            // them is swallowed, and the request is still sent.
            try {
                object.put("SecretCode", code);
                object.put("LojaId", lojaId);
                object.put("ComercianteId", comercianteId);
            } catch (Exception ex) {
                ex.getStackTrace();
            }

            String url = "https://www.wallet-app.example/api/walletService/verifyCodeRecarga";
            JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.POST,
                    url, object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // message is read before success, so a reply without "message" throws a
                        // JSONException. That exception is swallowed, and the dialog stays open
                        // with no feedback.
                        String message = response.getString("message");
                        boolean success = response.getBoolean("success");
                        if (success) {
                            // The dialog closes before the next screen starts. The stored id is
                            // the holder's comercianteId field as it stands when the reply
                            // arrives.
                            dialog.dismiss();

                            VibraPayPreferenceManager.getInstance(context).setComercianteId(comercianteId);
                            Bundle extras = new Bundle();
                            // The extra under "ACTIVITY" with the value "CARREGAR_SALDO" marks the
                            // top-up flow for the screen being opened.
                            extras.putString("ACTIVITY", "CARREGAR_SALDO");
                            Intent intent = new Intent(context, HistoricoCarregadorActivity.class);
                            intent.putExtras(extras);
                            context.startActivity(intent);
                        } else {
                            // A refused code leaves the dialog open so the user can try again. The
                            // server's message appears both inline and as a long toast.
                            textViewResposta.setText(message);
                            textViewResposta.setVisibility(View.VISIBLE);

                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // This toast shows for every failure, before the error is examined.
                    Toast.makeText(context, "VibraPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                    // Analisando a Exceção e envio do erro na API
                    NetworkResponse response = error.networkResponse;
                    // Only a ServerError that carries a response is forwarded; timeouts and
                    // connection errors end with the toast.
                    if (error instanceof ServerError && response != null) {
                        try {
                            // parseCharset takes the charset from the response headers and falls
                            // back to utf-8 when none is given. A body that is not a JSON object
                            // lands in the JSONException branch and is not sent on.
                            String res = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            JSONObject obj = new JSONObject(res);
                            ErroService.getInstance(context).sendError(String.valueOf(obj), 0);
                        } catch (UnsupportedEncodingException e1) {
                            // Couldn't properly decode data to string
                            e1.printStackTrace();
                        } catch (JSONException e2) {
                            // returned data is not JSONObject?
                            e2.printStackTrace();
                        }
                    }
                }
            }) {
                @Override
                public String getBodyContentType() {
                    // Declares the body as UTF-8 JSON; getHeaders sends the same Content-Type
                    // together with the bearer token.
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    params.put("Authorization", "Bearer " + token);
                    return params;
                }
            };
            // The timeout is five times Volley's 2500 ms default, so 12500 ms for the first
            // attempt, with the default retry count and backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // The request runs on the shared queue asynchronously, and Volley calls the listeners
            // above later on the main thread.
            VolleySingleton.getInstance(context).addToRequestQueue(request);
        }
    }
}
