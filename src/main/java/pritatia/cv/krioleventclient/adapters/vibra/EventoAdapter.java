/*
 * Lists events as cards showing the name, an optional state label, the place or online mode, the
 * price, the date and the flyer. Tapping a card opens DetailsActivity with the event id under
 * "ID". The list is held in a static field, so building a new EventoAdapter replaces the list that
 * every instance reads. addEventos only asks RecyclerView to redraw from that field.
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
import pritatia.cv.krioleventclient.activities.vibra.DetailsActivity;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.utilities.VibraStaticValues;

public class EventoAdapter extends RecyclerView.Adapter<EventoAdapter.EventoViewHolder> {

    //vars
    public static List<Evento> eventoList;
    private Context context;
    private RequestOptions options;

    public EventoAdapter(Context mContext, List<Evento> _eventoList) {
        // Assigning the static field here means an adapter built earlier now shows this list too.
        eventoList = _eventoList;
        context = mContext;
        options = new RequestOptions().centerCrop().placeholder(R.drawable.fundo_vibra).error(R.drawable.fundo_vibra);
    }

    @Override
    public EventoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_evento, parent, false);
        return new EventoViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(final EventoViewHolder holder, int position) {

        Evento evento = eventoList.get(position);

        holder.nome.setText(evento.getNome());

        //Verificar se estado = "" para esconder o campo
        if (evento.getEstado().length() == 0) {

            // GONE removes the empty label from the layout instead of leaving a blank gap.
            holder.estado.setVisibility(View.GONE);

        } else {

            holder.estado.setText(evento.getEstado());
            // Visibility is set again here because a recycled row may have had the label hidden.
            holder.estado.setVisibility(View.VISIBLE);
        }

        //modo -> Verificar se o evento é online ou presencial
        if (evento.getModo() == VibraStaticValues.PRESENCIAL) {

            // In-person events show their place, while the two other modes show fixed labels.
            holder.lugar.setText(evento.getLugar());

        } else if (evento.getModo() == VibraStaticValues.ONLINE) {

            holder.lugar.setText("Online");

        } else if (evento.getModo() == VibraStaticValues.PRESENCIAL_AND_ONLINE) {

            holder.lugar.setText("Presencial e Online");
        }

        holder.preco.setText(evento.getPreco());
        holder.data_realization.setText(evento.getData_realization());

        // The flyer is loaded with the shared options, which show fundo_vibra while loading and on
        // failure.
        Glide.with(context).load(eventoList.get(position).getFlyer()).apply(options).into(holder.flyer);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                // The id is read through getAdapterPosition at click time, so it belongs to the
                // item the row shows now.
                extras.putLong("ID", eventoList.get(holder.getAdapterPosition()).getId());

                Intent intent = new Intent(context, DetailsActivity.class);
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
     * Redraws every row from the static eventoList.
     */
    public void addEventos(List<Evento> eventos) {

        notifyDataSetChanged();
    }

    public static class EventoViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView flyer;
        TextView lugar;
        TextView preco;
        TextView data_realization;
        TextView nome;
        TextView estado;
        TextView carregamento;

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
