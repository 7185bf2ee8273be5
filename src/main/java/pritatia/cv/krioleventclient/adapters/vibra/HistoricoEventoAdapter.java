/*
 * Lists past events in a RecyclerView, showing each event's name, place, date and flyer image.
 * Tapping a row's card opens the history details screen for that event, passing its id. Rows are
 * inflated per holder, and on bind they read from a static list that the constructor assigns.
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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.vibra.DetailsHistoricoActivity;
import pritatia.cv.krioleventclient.models.Evento;

public class HistoricoEventoAdapter extends RecyclerView.Adapter<HistoricoEventoAdapter.EventoViewHolder> {


    /**
     * Static, so every instance, and any class that reads it, shares the list passed to the most
     * recently constructed adapter.
     */
    public static List<Evento> eventoList;
    private Context context;
    private RequestOptions options;

    public HistoricoEventoAdapter(Context mContext, List<Evento> _eventoList) {
        this.eventoList = _eventoList;
        this.context = mContext;
        // Applied to every flyer load: the image is center-cropped, and the fundo_vibra drawable
        // shows while loading and on failure.
        options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.fundo_vibra)
                .error(R.drawable.fundo_vibra);

    }

    @Override
    public EventoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_historico_evento, parent, false);
        return new EventoViewHolder(theView);
    }


    @Override
    public void onBindViewHolder(final EventoViewHolder holder, final int position) {
        Evento evento = eventoList.get(position);
        holder.nome.setText(evento.getNome());
        holder.lugar.setText(evento.getLugar());
        holder.data_realization.setText(evento.getData_realization());

        // The flyer value is handed to Glide as the load source exactly as stored, with no base
        // path added.
        Glide.with(context)
                .load(eventoList.get(position).getFlyer())
                .apply(options)
                .into(holder.flyer);

        // The position is read when the tap happens rather than captured at bind, so a row that
        // has moved since binding still opens its current event.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                // Only the event id is passed, under the key ID.
                extras.putLong("ID", eventoList.get(holder.getAdapterPosition()).getId());
                Intent intent = new Intent(context, DetailsHistoricoActivity.class);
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
     * The price, state and loading text views are looked up here, but onBindViewHolder does not
     * set them, so they keep whatever the layout gives them.
     */
    public static class EventoViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView flyer;
        TextView
                lugar,
                preco,
                data_realization,
                nome,
                estado,
                carregamento;

        public EventoViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view_evento);
            flyer = itemView.findViewById(R.id.flyer);
            lugar = itemView.findViewById(R.id.lugar);
            preco = itemView.findViewById(R.id.preco);
            data_realization = itemView.findViewById(R.id.data_realization);
            nome = itemView.findViewById(R.id.nome);
            estado = itemView.findViewById(R.id.estado);
            carregamento = itemView.findViewById(R.id.text_view_carregamento);
        }
    }


}
