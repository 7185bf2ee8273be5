/*
 * RecyclerView adapter that shows one card per Evento: name, date, description and a flyer image
 * loaded with Glide. Tapping a card opens TicketActivity with the event id, ticket order detail
 * id, order id, event name and user id of the item at the row's current position. The adapter
 * keeps the caller's list reference rather than a copy, so after changing that list the caller
 * must notify the adapter.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.vibra.TicketActivity;
import pritatia.cv.krioleventclient.models.Evento;

public class BilheteEnviadoAdapter extends RecyclerView.Adapter<BilheteEnviadoAdapter.BilheteEnviadoViewHolder> {

    /**
     * The list this adapter was given.
     */
    public List<Evento> eventoList;
    /**
     * Used to inflate rows, to scope Glide loads and to start TicketActivity.
     */
    private Context context;

    public BilheteEnviadoAdapter(Context mContext, List<Evento> _eventoList) {
        eventoList = _eventoList;
        context = mContext;
    }

    @NonNull
    @Override
    public BilheteEnviadoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated against parent without attaching, as RecyclerView requires.
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_bilhete_enviado, parent, false);
        return new BilheteEnviadoViewHolder(theView);

    }

    @Override
    public void onBindViewHolder(@NonNull BilheteEnviadoViewHolder holder, int position) {

        Evento evento = eventoList.get(position);

        holder.nome.setText(evento.getNome());
        holder.data_compra.setText(evento.getData_realization());
        holder.mensagem.setText(evento.getDescription());
        // The placeholder drawable shows until the flyer loads and is also reused when the row is
        // recycled.
        Glide.with(context).load(evento.getFlyer()).placeholder(R.drawable.user).into(holder.flyer);

        // Set on every bind, which replaces any listener left from the holder's previous item.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();

                // The position is read at click time because the row may have moved since it was
                // bound. It is -1 while the row is being removed, and the tap is then ignored.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                Evento _evento = eventoList.get(holder.getAdapterPosition());
                // These keys are the extras TicketActivity is started with. USER_SHARED_ID carries
                // the event's user id.
                extras.putLong("ID_EVENTO", _evento.getId());
                extras.putLong("ID_TICKET_ORDER_DETAIL", _evento.getTicketOrderDetailId());
                extras.putLong("ID", _evento.getOrderId());
                extras.putString("NOME_EVENTO", _evento.getNome());
                extras.putInt("USER_SHARED_ID", _evento.getUserId());

                Intent intent = new Intent(context, TicketActivity.class);
                intent.putExtras(extras);

                context.startActivity(intent);

            }
        });

    }

    @Override
    public int getItemCount() {
        // Reads the live list, so the count follows changes the caller has notified.
        return eventoList.size();
    }

    /**
     * Looks up the row's views once so that binding does not search the layout again.
     */
    public static class BilheteEnviadoViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView flyer;
        TextView data_compra;
        TextView nome;
        TextView mensagem;

        public BilheteEnviadoViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view_bilhete_enviado);
            flyer = itemView.findViewById(R.id.flyer);
            data_compra = itemView.findViewById(R.id.data_compra);
            nome = itemView.findViewById(R.id.nome);
            mensagem = itemView.findViewById(R.id.mensagem);

        }
    }
}
