/*
 * Lists the dates on which an event takes place, with the day, place, hour and council for each.
 * Each row's buy button opens the ticket details screen and passes the event id and the date id of
 * the row that was tapped. The list given to the constructor is read directly on each bind and
 * each click.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.vibra.TicketDetailsActivity;
import pritatia.cv.krioleventclient.models.RealizationDate;

public class RealizationDateAdapter extends RecyclerView.Adapter<RealizationDateAdapter.DateViewHolder> {

    private Context mContext;
    private List<RealizationDate> realizationDateList;


    /**
     * Takes a raw List, so the element type is not checked at compile time. Every element must be
     * a RealizationDate or the get in onBindViewHolder throws ClassCastException.
     */
    public RealizationDateAdapter(Context mContext, List _list) {
        this.mContext = mContext;
        this.realizationDateList = _list;

    }


    @Override
    public DateViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflates with the parent's context, while the click handler starts activities with the
        // stored context.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_layout_realization_dates, parent, false);
        return new DateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DateViewHolder holder, int position) {
        RealizationDate date = realizationDateList.get(position);

        holder.dia.setText(date.getStartDate());
        holder.lugar.setText(date.getLugar());
        holder.hora.setText(date.getStartHour());
        holder.concelho.setText(date.getConcelhoId());
        // A new listener is attached on every bind and replaces the previous one.
        holder.buttonComprarBilhete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundles = new Bundle();
                // Both ids are read at click time through getAdapterPosition, so the values match
                // the row's current place in the list rather than the position it had at bind.
                long eventoId = realizationDateList.get(holder.getAdapterPosition()).getEventoId();
                long dateId = realizationDateList.get(holder.getAdapterPosition()).getId();

                Intent intent = new Intent(mContext, TicketDetailsActivity.class);
                // Passed under the keys EVENTO_ID and DATE_ID.
                bundles.putLong("EVENTO_ID", eventoId);
                bundles.putLong("DATE_ID", dateId);
                intent.putExtras(bundles);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return realizationDateList.size();
    }

    public static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView
                dia,
                lugar,
                hora,
                concelho;
        Button
                buttonComprarBilhete;

        public DateViewHolder(View itemView) {
            super(itemView);
            dia = itemView.findViewById(R.id.dia);
            lugar = itemView.findViewById(R.id.lugar);
            hora = itemView.findViewById(R.id.hora);
            concelho = itemView.findViewById(R.id.details_event_concelho);
            buttonComprarBilhete = itemView.findViewById(R.id.details_button_comprar_bilhete);

        }
    }
}
