/*
 * Lists pending reseller invitations, each showing the sender's name, photo, formatted date and
 * message, and lets the user accept or reject it. Each button sets its own label to "Aguarde..."
 * and calls setRespostaConvite with the matching VibraConfig answer code and the item id.
 * setRespostaConvite disables both buttons and posts the answer with the stored user's bearer
 * token. On success it removes the answered item from conviteList, which is the list object the
 * caller passed in. When the reply has success false, or the request fails, the buttons are
 * enabled again so the user can answer once more.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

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
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VibraStub;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class ConviteVendedorAdapter extends RecyclerView.Adapter<ConviteVendedorAdapter.VendedorViewHolder> {

    //vars
    public List<FornecedorViewModel> conviteList;
    /**
     * Used to inflate rows, load photos and show toasts.
     */
    private Context context;
    /**
     * Photos are cropped to fill the view, and the user drawable is shown while loading and if
     * loading fails.
     */
    private RequestOptions options;

    /**
     * The adapter keeps the given list; removals after an answer change that same list.
     */
    public ConviteVendedorAdapter(Context mContext, List<FornecedorViewModel> _list) {
        conviteList = _list;
        context = mContext;
        options = new RequestOptions().centerCrop().placeholder(R.drawable.user).error(R.drawable.user);
    }

    @Override
    public VendedorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_convite_vendedor, parent, false);
        return new VendedorViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(final VendedorViewHolder holder, int position) {

        FornecedorViewModel fornecedor = conviteList.get(position);

        holder.nomeFornecedor.setText(fornecedor.getNome());
        // VibraStub.formatarData turns the stored invitation date into the text shown on the row.
        holder.dataConvite.setText(VibraStub.formatarData(fornecedor.getDataConvite()));
        holder.mensagem.setText(fornecedor.getMensagem());
        // A recycled holder may still show the disabled buttons and labels of an answered row.
        holder.buttonAceitar.setText("Aceitar");
        holder.buttonRejeitar.setText("Rejeitar");
        holder.buttonAceitar.setEnabled(true);
        holder.buttonRejeitar.setEnabled(true);

        // The photo is fetched from the server's image folder by the file name held in getFoto.
        Glide.with(context).load("https://www.eventhub.example/imagens/" + fornecedor.getFoto()).apply(options).into(holder.fotoUser);

        holder.buttonAceitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the pressed button's label changes here; both buttons are disabled inside
                // setRespostaConvite.
                holder.buttonAceitar.setText("Aguarde...");

                //get a convite com base na posicao e envia a resposta para o servidor
                FornecedorViewModel user = conviteList.get(holder.getAdapterPosition());

                // The item is looked up through getAdapterPosition at click time, so it is the
                // row's current invitation even after earlier rows were removed.
                setRespostaConvite(holder.buttonAceitar, holder.buttonRejeitar, VibraConfig.ConviteAceitado, user.getId(), holder);
            }
        });

        holder.buttonRejeitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                holder.buttonRejeitar.setText("Aguarde...");

                //get a convite com base na posicao e envia a resposta para o servidor
                FornecedorViewModel user = conviteList.get(holder.getAdapterPosition());

                // This is the same path as accepting, but with the ConviteRejeitado answer code.
                setRespostaConvite(holder.buttonAceitar, holder.buttonRejeitar, VibraConfig.ConviteRejeitado, user.getId(), holder);
            }
        });

    }

    @Override
    public int getItemCount() {
        return conviteList.size();
    }

    /**
     * Only redraws; new items must already be in conviteList.
     */
    public void addEventos() {

        notifyDataSetChanged();
    }

    /**
     * Sends one answer for the row shown by _holder. aceitar and rejeitar are that holder's
     * buttons, captured so the listeners can enable or relabel them when the reply arrives.
     */
    private void setRespostaConvite(final Button aceitar, final Button rejeitar, int resposta, int userId, final VendedorViewHolder _holder) {

        Utilizador user = UserSharedPreferenceManager.getInstance(context).getUser();
        final String token = user.getToken();

        JSONObject object = new JSONObject();
        try {

            // The item id is sent both as Id and as UserReceptorId, and the logged-in user's id is
            // sent as UserEmissorId.
            object.put("Id", userId);
            object.put("UserEmissorId", user.getId());
            object.put("UserReceptorId", userId);
            object.put("Resposta", resposta);
        } catch (Exception e) {
            e.getStackTrace();
        }

        String url = "https://www.eventhub.example/api/respostaConviteRevendedorService/post";
        // The answered invitation is kept, because the holder may be recycled to another row
        // before the reply arrives.
        final FornecedorViewModel convite = conviteList.get(_holder.getAdapterPosition());
        // Both buttons are disabled before the request is queued, so a second tap cannot send
        // another answer for the same row while this one is pending.
        aceitar.setEnabled(false);
        rejeitar.setEnabled(false);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    boolean success = response.getBoolean("success");
                    if (success) {

                        // The invitation's position now, after any rows removed while this
                        // request was pending. The labels change only if the holder still shows it.
                        int posicao = conviteList.indexOf(convite);
                        if (_holder.getAdapterPosition() == posicao) {
                            aceitar.setText("Enviada");
                            rejeitar.setText("Enviada");
                        }
                        // The item is removed at the index found above, not at the holder's
                        // position, so a holder recycled in the meantime cannot remove the wrong
                        // row.
                        conviteList.remove(posicao);
                        notifyItemRemoved(posicao);
                        notifyItemRangeChanged(posicao, conviteList.size());

                    } else {

                        // When the server declines, both buttons become usable again and the item
                        // stays in the list.
                        aceitar.setEnabled(true);
                        rejeitar.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error both buttons are enabled again and Volley's error
                // text is shown; the list is left as it was.
                aceitar.setEnabled(true);
                rejeitar.setEnabled(true);

                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sent on this request only: a JSON content type and the token read when the
                // request was built.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        // Five times Volley's default timeout and no retry, so a timed-out answer is not sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }


    /**
     * Finds the card, the two buttons, the three texts and the photo once per inflated row.
     */
    public static class VendedorViewHolder extends RecyclerView.ViewHolder {

        TextView nomeFornecedor = null,
                dataConvite = null,
                mensagem = null,
                estadoConvite = null;

        CardView cardView = null;

        ImageView fotoUser = null;

        Button buttonAceitar = null,
                buttonRejeitar = null;

        public VendedorViewHolder(View itemView) {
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

}
