/*
 * Adapter that shows purchased events as cards with name, date and a flyer loaded through Glide
 * with one shared set of request options. Tapping a card opens TicketActivity with the event id
 * under "ID", the event name and a USER_SHARED_ID of 0. The list is held in a static field, so
 * creating another ComprasAdapter replaces the list that every existing instance reads.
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
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.vibra.TicketActivity;
import pritatia.cv.krioleventclient.models.Evento;

public class ComprasAdapter extends RecyclerView.Adapter<ComprasAdapter.ComprasViewHolder>  {

    /**
     * Static and shared by all instances. Each constructor call overwrites it with the caller's
     * list reference.
     */
    public static List<Evento> eventoList;
    private Context context;

    RequestOptions options;

    public ComprasAdapter(Context mContext, List<Evento> _eventoList) {
        eventoList = _eventoList;
        context = mContext;

        // Crops flyers to fill the image view and uses the same drawable while loading and when
        // loading fails.
        options = new RequestOptions().centerCrop().placeholder(R.drawable.fundo_vibra).error(R.drawable.fundo_vibra);
    }

    @NonNull
    @Override
    public ComprasViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_compras, parent, false);
        return new ComprasViewHolder(theView);

    }

    @Override
    public void onBindViewHolder(@NonNull ComprasViewHolder holder, int position) {

        Evento evento = eventoList.get(position);

        holder.nome.setText(evento.getNome());
        holder.data_compra.setText(evento.getData_realization());
        // Reads the same item as evento above, fetched from the list again.
        Glide.with(context).load(eventoList.get(position).getFlyer()).apply(options).into(holder.flyer);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();

                // The position is read at click time, so the ticket opened matches the row's
                // current place in the list.
                Evento _evento = eventoList.get(holder.getAdapterPosition());
                extras.putLong("ID", _evento.getId());
                extras.putString("NOME_EVENTO",  _evento.getNome());
                // 0 is passed for USER_SHARED_ID. The sent-tickets adapter passes the event's user
                // id here instead.
                extras.putInt("USER_SHARED_ID", 0);

                Intent intent = new Intent(context, TicketActivity.class);
                intent.putExtras(extras);

                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return eventoList.size();
    }

    /**
     * Only refreshes all rows. Callers must first add the new events to the list they passed in,
     * which this adapter reads directly.
     */
    public void addEventos() {
        notifyDataSetChanged();
    }

    /**
     * Holds the card, flyer, date and name views so binding does not search the layout again.
     */
    public static class ComprasViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView flyer;
        TextView data_compra;
        TextView nome;

        public ComprasViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view_compras);
            flyer = itemView.findViewById(R.id.flyer);
            data_compra = itemView.findViewById(R.id.data_compra);
            nome = itemView.findViewById(R.id.nome);

        }
    }

}
