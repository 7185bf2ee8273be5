/*
 * Shows a list of event invitations as cards with a flyer, a description and a date, and lets the
 * user open the event or delete the invitation. Tapping a card starts DetailsActivity with the
 * event's id under "ID". The delete icon opens a confirmation dialog whose Yes button calls
 * deleteConvite. deleteConvite posts the invitation, event and user ids with the stored user's
 * bearer token and shows the shared progress dialog. On a successful reply it removes the row from
 * eventoList, which is the list object the caller passed in. showDialog and hideDialog check
 * isShowing first, so repeated calls neither show the single ProgressDialog twice nor dismiss it
 * when it is already hidden.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import pritatia.cv.krioleventclient.activities.vibra.DetailsActivity;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class ConviteAdapter extends RecyclerView.Adapter<ConviteAdapter.ConviteViewHolder> {

    //vars
    public List<Evento> eventoList = null;
    /**
     * Used to inflate rows, load flyers, show toasts and start DetailsActivity, and both the
     * ProgressDialog and the AlertDialog are built from it. It must therefore be a context that
     * can host dialogs.
     */
    private Context context = null;
    /**
     * Shared by every row's Glide load: the image is cropped to fill the view, and fundo_vibra is
     * shown while it loads and again if loading fails.
     */
    private RequestOptions options = null;
    /**
     * There is one progress dialog for the whole adapter, and it is reused by every delete
     * request.
     */
    private ProgressDialog progressDialog = null;

    /**
     * The adapter keeps the given list. Removals after a delete change that same list object.
     */
    public ConviteAdapter(Context mContext, List<Evento> _eventoList) {
        eventoList = _eventoList;
        context = mContext;
        options = new RequestOptions().centerCrop().placeholder(R.drawable.fundo_vibra).error(R.drawable.fundo_vibra);
        this.progressDialog = new ProgressDialog(context);
        // Not cancelable, so the user cannot dismiss it while a delete is pending and only
        // hideDialog closes it.
        progressDialog.setCancelable(false);
    }

    @Override
    public ConviteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_convite, parent, false);
        return new ConviteViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(final ConviteViewHolder holder, int position) {

        // position holds only for this bind. The listeners below look the item up again with
        // getAdapterPosition, so they act on the row's current place after earlier rows were
        // removed.
        Evento evento = eventoList.get(position);
        holder.mensagem.setText(evento.getDescription());
        holder.dataConvite.setText(evento.getData_realization());

        // The flyer value is passed to Glide as is, with the shared crop and placeholder options.
        Glide.with(context).load(eventoList.get(position).getFlyer()).apply(options).into(holder.flyer);
        holder.cardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Bundle extras = new Bundle();
                // DetailsActivity receives the event id, not the invitation id, under the key
                // "ID".
                extras.putLong("ID", eventoList.get(holder.getAdapterPosition()).getId());

                Intent intent = new Intent(context, DetailsActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
            }
        });

        holder.deleteConvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setMessage("Deseja realmente eliminar este convite?");
                alertDialogBuilder.setIcon(R.drawable.logo_vibra_32);
                alertDialogBuilder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //pedido de eliminação do convite ao servidor
                        Evento _evento = eventoList.get(holder.getAdapterPosition());
                        deleteConvite(_evento.getConviteId(), _evento.getId(), null, holder, null);
                        // The confirmation dialog closes as soon as the request is queued, and the
                        // progress dialog covers the wait for the reply.
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setTitle(R.string.app_name);
                // Button colours are set in the show listener because the dialog's buttons can be
                // fetched only after it has been shown; No becomes black and Yes becomes red.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                    }
                });

                alertDialog.show();

            }
        });
    }

    private void deleteConvite(long conviteId, long eventoId, String emailAddress, final ConviteViewHolder _holder, final DialogInterface _dialog) {

        // The user stored in shared preferences supplies both the UserId field and the bearer
        // token, so this needs a logged-in user.
        Utilizador user = UserSharedPreferenceManager.getInstance(context).getUser();
        final String token = user.getToken();

        // Request body: the current user's id, the invitation id to delete and the event it
        // belongs to.
        JSONObject object = new JSONObject();
        try {

            object.put("UserId", user.getId());
            object.put("ConviteId", conviteId);
            object.put("EventoId", eventoId);
            object.put("Email", null);

        } catch (Exception e) {
            e.getStackTrace();
        }

        String url = "https://www.eventhub.example/api/promotionService";
        progressDialog.setMessage("Aguarde...");
        // The dialog is shown before the request is queued, and both response listeners hide it,
        // so it stays up until the server answers or the request fails.
        showDialog();

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                hideDialog();

                try {

                    // A response without a boolean "success" throws into the catch below, which
                    // leaves the list unchanged and shows an error toast.
                    boolean success = response.getBoolean("success");
                    if (success) {

                        // Read once: after notifyItemRemoved the holder has no position.
                        int posicao = _holder.getAdapterPosition();
                        eventoList.remove(posicao);
                        notifyItemRemoved(posicao);
                        // Rebinds the rows from posicao onward so that each holder picks up its
                        // shifted position.
                        notifyItemRangeChanged(posicao, eventoList.size());
                    } else {
                        // When the reply has success false, the server's message is shown as is
                        // and the row stays.
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure the dialog closes, Volley's error text is shown,
                // and eventoList is left as it was.
                hideDialog();
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // These headers belong to this request only: a JSON content type and the token
                // read when the request was built.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        // Five times Volley's default timeout and no retry, so a timed-out delete is not sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is added to the app-wide Volley queue. Volley delivers the listeners on the
        // main thread, so they can touch views and the list.
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    @Override
    public int getItemCount() {
        return eventoList.size();
    }

    /**
     * Only redraws; new invitations must already be in eventoList.
     */
    public void addConvites() {

        notifyDataSetChanged();
    }

    private void showDialog() {

        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    private void hideDialog() {

        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }


    /**
     * Finds the row's card, flyer, two texts and delete icon once per inflated row, so binding
     * does not search the layout again.
     */
    public static class ConviteViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView flyer;
        TextView mensagem;
        TextView dataConvite;
        ImageView deleteConvite = null;

        public ConviteViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view_convite);
            flyer = itemView.findViewById(R.id.flyer);
            mensagem = itemView.findViewById(R.id.text_view_message);
            dataConvite = itemView.findViewById(R.id.data_realization);
            deleteConvite = itemView.findViewById(R.id.image_view_delete);
        }
    }

}
