/*
 * Lists seller invites with name, formatted invite date, message and photo, each with accept and
 * reject buttons. A tap disables both buttons and sends the invite id with answer code 1 or 2 in
 * an authenticated GET. On success the invite is removed from the list and the adapter is
 * notified. On failure, or when success is false, reporBotoes restores the buttons. Binding also
 * calls reporBotoes, so a recycled row never keeps a previous invite's state.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.FornecedorViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class ConviteVendedorVibraPayAdapter extends RecyclerView.Adapter<ConviteVendedorVibraPayAdapter.ConviteViewHolder> {

    /**
     * The list passed to this instance's constructor.
     */
    public List<FornecedorViewModel> conviteList = null;
    private Context context;
    private RequestOptions options;

    public ConviteVendedorVibraPayAdapter(Context mContext, List<FornecedorViewModel> _list) {
        this.conviteList = _list;
        this.context = mContext;
        // The user drawable is shown while a photo loads and when it fails.
        options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.user)
                .error(R.drawable.user);
    }

    @Override
    public ConviteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_convite_vendedor, parent, false);
        return new ConviteViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(final ConviteViewHolder holder, int position) {
        FornecedorViewModel fornecedor = conviteList.get(position);

        holder.nomeFornecedor.setText(fornecedor.getNome());
        holder.dataConvite.setText(VibraStub.formatarData(fornecedor.getDataConvite()));
        holder.mensagem.setText(fornecedor.getMensagem());

        Glide.with(context).load("https://www.shop-backend.example/imagens/" + fornecedor.getFoto()).apply(options).into(holder.fotoUser);

        // A recycled holder may keep the labels and disabled state of the invite it showed before.
        reporBotoes(holder.buttonAceitar, holder.buttonRejeitar);

        holder.buttonAceitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.buttonAceitar.setText("Aguarde...");
                // The position is read at click time instead of using the bound position, because
                // earlier removals shift the rows.
                FornecedorViewModel _model = conviteList.get(holder.getAdapterPosition());
                // Answer code 1 means accept.
                setRespostaConvite(holder.buttonAceitar, holder.buttonRejeitar, 1, _model.getId(), holder);

            }
        });

        holder.buttonRejeitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.buttonRejeitar.setText("Aguarde...");
                FornecedorViewModel _model = conviteList.get(holder.getAdapterPosition());
                // Answer code 2 means reject.
                setRespostaConvite(holder.buttonAceitar, holder.buttonRejeitar, 2, _model.getId(), holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return conviteList.size();
    }

    public static class ConviteViewHolder extends RecyclerView.ViewHolder {
        TextView nomeFornecedor = null;
        TextView dataConvite = null;
        TextView mensagem = null;
        TextView estadoConvite = null;
        CardView cardView = null;
        ImageView fotoUser = null;
        Button buttonAceitar = null;
        Button buttonRejeitar = null;

        public ConviteViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);

            buttonAceitar = itemView.findViewById(R.id.button_aceitar);
            buttonRejeitar = itemView.findViewById(R.id.button_rejeitar);
            mensagem = itemView.findViewById(R.id.mensagem);
            dataConvite = itemView.findViewById(R.id.data_convite);
            nomeFornecedor = itemView.findViewById(R.id.nome_fornecedor);
            fotoUser = itemView.findViewById(R.id.foto_user);
        }
    }

    /** Both buttons with their own labels, ready for an answer. */
    private static void reporBotoes(Button aceitar, Button rejeitar) {
        aceitar.setText("Aceitar");
        rejeitar.setText("Rejeitar");
        aceitar.setEnabled(true);
        rejeitar.setEnabled(true);
    }

    /*
     * Método que define o estado do convite caso seja aceite (1) ou rejeitado (2)
     * */
    private void setRespostaConvite(final Button aceitar, final Button rejeitar, int resposta, int conviteId, final ConviteViewHolder _holder) {

        Utilizador user = UserSharedPreferenceManager.getInstance(context).getUser();
        final String token = user.getToken();

        // The invite id and answer code are sent as the query parameters cid and rid.
        String url = "https://www.shop-backend.example/api/criarConta/responderConvite?cid=" + conviteId + "&rid=" + resposta;

        // The answered invite is kept, because the holder may be recycled to another row before
        // the reply arrives.
        final FornecedorViewModel convite = conviteList.get(_holder.getAdapterPosition());

        // Both buttons stay disabled while the request is in flight, so only one answer is sent
        // per invite. They are re-enabled, with their labels, on an error response, an unreadable
        // reply or when success is false.
        aceitar.setEnabled(false);
        rejeitar.setEnabled(false);

        JsonObjectRequest jsonObj = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            boolean success = response.getBoolean("success");

                            if (success) {
                                // Finds the invite again, because other removals may have moved
                                // it. If it is no longer in the list, indexOf gives -1 and remove
                                // throws. The catch below then restores the buttons and shows the
                                // toast.
                                int position = conviteList.indexOf(convite);
                                // The labels change only if this holder still shows the answered
                                // invite, since the buttons may now belong to another row.
                                if (_holder.getAdapterPosition() == position) {
                                    aceitar.setText("Enviada");
                                    rejeitar.setText("Enviada");
                                }

                                conviteList.remove(position);
                                notifyItemRemoved(position);
                                // Rebinds the rows from the removed position to the end so their
                                // listeners read current positions. Example: with 5 invites,
                                // removing index 1 leaves 4, and rows from index 1 onward are
                                // refreshed.
                                notifyItemRangeChanged(position, conviteList.size());
                            } else {
                                // success false restores the buttons without showing a toast.
                                reporBotoes(aceitar, rejeitar);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            reporBotoes(aceitar, rejeitar);
                            Toast.makeText(context, "PayWallet encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, including a timeout, lets the user answer again.
                reporBotoes(aceitar, rejeitar);

                Toast.makeText(context, "PayWallet encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                // The token from the stored user is sent as a bearer credential.
                params.put("Authorization", "Bearer " + token);

                return params;
            }
        };

        // The answer changes the invite on the server, so a timed-out request is not sent again.
        jsonObj.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        VolleySingleton.getInstance(context).addToRequestQueue(jsonObj);

    }
}
