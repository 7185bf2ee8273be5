/*
 * Lists the dates on which an event takes place, each with its day, its place or online mode, and
 * its start and end hour. The ticket button opens TicketEntradaSaidaActivity with the event id
 * under "EVENTO_ID" and the date id under "DATE_ID". The row's menu text opens a popup built from
 * popup_opcao_validar_bilhete. Choices in that popup go to ValidarMenuItemClickListener along with
 * the row's position, date and context.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.vibra.TicketEntradaSaidaActivity;
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.utilities.VibraStaticValues;

public class EntradaSaidaRealizationDateAdapter extends RecyclerView.Adapter<EntradaSaidaRealizationDateAdapter.DateViewHolder> {

    //vars
    private Context mContext;
    /**
     * The list is kept by reference, so it always reads the caller's current contents.
     */
    private List<RealizationDate> realizationDateList;
    private int utilizadorId = 0;

    //Constructor
    public EntradaSaidaRealizationDateAdapter(Context mContext, List<RealizationDate> lst, int userId) {
        this.mContext = mContext;
        this.realizationDateList = lst;
        this.utilizadorId = userId;
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_entrada_saida_realization_dates, parent, false);
        return new DateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DateViewHolder holder, int position) {

        // Declared final so the popup listener below can capture this date exactly as it was
        // bound.
        final RealizationDate date = realizationDateList.get(position);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        //rightmargin (marginEnd)
        buttonLayoutParams.setMargins(0, 0, 20, 0);

        //setting data da realização
        holder.data.setText(date.getStartDate());

        // ONLINE and PRESENCIAL_AND_ONLINE show fixed labels; any other mode shows the date's own
        // place.
        if (date.getModo() == VibraStaticValues.ONLINE) {

            holder.lugar.setText("Online");
        }
        else if (date.getModo() == VibraStaticValues.PRESENCIAL_AND_ONLINE) {

            holder.lugar.setText("Presencial e Online");
        }
        else {

            holder.lugar.setText(date.getLugar());
        }

        // Joins the two hours with a dash; for example, start 20:00 and end 23:00 give "20:00 —
        // 23:00".
        holder.hora.setText(date.getStartHour() + " — " + date.getEndHour());

        holder.buttonMostrarBilhete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundles = new Bundle();
                // Both ids are read through getAdapterPosition at click time, so they belong to
                // the item the row shows now.
                long eventoId = realizationDateList.get(holder.getAdapterPosition()).getEventoId();
                long dateId = realizationDateList.get(holder.getAdapterPosition()).getId();

                Intent intent = new Intent(mContext, TicketEntradaSaidaActivity.class);
                bundles.putLong("EVENTO_ID", eventoId);
                bundles.putLong("DATE_ID", dateId);

                intent.putExtras(bundles);

                mContext.startActivity(intent);
            }
        });

        holder.textViewPopupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the ticket button, this passes the position and date captured when the
                // row was bound.
                showPopupMenu(holder.textViewPopupMenu, position, date);
            }
        });

    }

    /**
     * Builds a new popup anchored on the tapped view each time the menu is opened.
     */
    private void showPopupMenu(View view, int position, RealizationDate _date) {
        //passar a opcao dos dados para o pop-up
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.popup_opcao_validar_bilhete, menu);

        //para aparecer os divisores entre os grupos do menu
        MenuCompat.setGroupDividerEnabled(menu, true);
        // Menu item clicks are handled by ValidarMenuItemClickListener, which receives the row's
        // position, date and context.
        popup.setOnMenuItemClickListener(new ValidarMenuItemClickListener(position, _date, mContext));
        popup.show();
    }

    @Override
    public int getItemCount() {
        return realizationDateList.size();
    }

    public static class DateViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;

        Button buttonMostrarBilhete;

        TextView data, lugar, hora;

        TextView textViewPopupMenu;

        public DateViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            data = itemView.findViewById(R.id.data);
            lugar = itemView.findViewById(R.id.lugar);
            hora = itemView.findViewById(R.id.hora);
            buttonMostrarBilhete = itemView.findViewById(R.id.details_button_mostrar_bilhete);
            textViewPopupMenu = itemView.findViewById(R.id.text_view_popup_menu);
        }
    }
}
