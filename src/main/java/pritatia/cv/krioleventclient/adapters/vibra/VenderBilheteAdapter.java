/*
 * Shows events as cards with name, assigned date and flyer image, and gives each card two ways in.
 * Tapping the card opens the realization-date list, but only when the event manages entry and
 * exit. Tapping the overflow text opens a popup whose items are shown or hidden by the event's
 * entry/exit and ticket-selling flags. Popup choices are handled by EventoMenuItemClickListener,
 * which receives the row position, the event and this adapter's context.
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
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.vibra.RealizationDateActivity;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.utilities.VibraStub;

public class VenderBilheteAdapter extends RecyclerView.Adapter<VenderBilheteAdapter.VenderBilheteViewHolder>{

    /**
     * Static, so it holds the list from the most recently constructed adapter, and every instance
     * reads and counts that same list.
     */
    public static List<Evento> eventoList;
    private Context context;
    /**
     * Built once and reused for every flyer: center-cropped, with the same background drawable
     * shown while loading and on error.
     */
    private RequestOptions options;

    public VenderBilheteAdapter(Context mContext, List<Evento> _eventoList) {
        eventoList = _eventoList;
        context = mContext;
        options = new RequestOptions().centerCrop().placeholder(R.drawable.fundo_vibra).error(R.drawable.fundo_vibra);
    }

    @NonNull
    @Override
    public VenderBilheteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_vender_bilhete, parent, false);
        return new VenderBilheteViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(@NonNull final VenderBilheteViewHolder holder, final int position) {
        final Evento evento = eventoList.get(position);

        holder.nomeEvento.setText(evento.getNome());
        holder.dataAtribuicao.setText("Atribuído: " + VibraStub.formatarData(evento.getData_realization()));

        // Glide ties the load to the context and clears any earlier request on the recycled image
        // view, so a reused row does not keep a stale flyer.
        Glide.with(context).load(eventoList.get(position).getFlyer()).apply(options).into(holder.flyer);

        holder.popupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position and event are the ones captured at bind time, not read again when
                // the text is tapped.
                showPopupMenu(holder.popupMenu, position, evento);
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Events that do not manage entry and exit ignore the tap; the others open the
                // date list with the event id and name.
                if (evento.isGerirEntradaSaida()) {
                    Bundle extras = new Bundle();
                    extras.putLong("EVENTO_ID", evento.getId());
                    extras.putString("NOME_EVENTO", evento.getNome());
                    extras.putString("QUERY", "");

                    Intent intent = new Intent(context, RealizationDateActivity.class);
                    intent.putExtras(extras);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return eventoList.size();
    }

    public static class VenderBilheteViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView flyer;
        TextView dataAtribuicao;
        TextView nomeEvento;
        TextView popupMenu;

        public VenderBilheteViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            flyer = itemView.findViewById(R.id.flyer);
            dataAtribuicao = itemView.findViewById(R.id.data_atribuicao);
            nomeEvento = itemView.findViewById(R.id.nome_evento);
            popupMenu = itemView.findViewById(R.id.text_view_popup_menu);
        }
    }

    /**
     * Each call inflates a fresh popup anchored to the tapped view, so visibility set here never
     * carries over from an earlier tap. Items not named below keep whatever visibility the menu
     * resource gives them.
     */
    private void showPopupMenu(View view, int position, Evento _evento) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();

        inflater.inflate(R.menu.popup_vender_bilhete, menu);
        // Turns on divider lines between menu groups, which MenuCompat applies where the platform
        // supports them.
        MenuCompat.setGroupDividerEnabled(menu, true);

        // Two entry/exit items follow isGerirEntradaSaida and four ticket-selling items follow
        // isVenderBilhete; each flag gives all of its items the same visibility.
        if (_evento.isGerirEntradaSaida()) {
            menu.findItem(R.id.nav_gerir_entrada_and_saida).setVisible(true);
            menu.findItem(R.id.nav_estatisticas_entrada_evento).setVisible(true);
        } else {
            menu.findItem(R.id.nav_gerir_entrada_and_saida).setVisible(false);
            menu.findItem(R.id.nav_estatisticas_entrada_evento).setVisible(false);
        }

        if (_evento.isVenderBilhete()) {
            menu.findItem(R.id.nav_vender_bilhetes).setVisible(true);
            menu.findItem(R.id.nav_bilhetes_vendidos).setVisible(true);
            menu.findItem(R.id.nav_estatisticas_venda_bilhetes).setVisible(true);
            menu.findItem(R.id.nav_reencaminhar_bilhetes_vendidos).setVisible(true);
        } else {
            menu.findItem(R.id.nav_vender_bilhetes).setVisible(false);
            menu.findItem(R.id.nav_bilhetes_vendidos).setVisible(false);
            menu.findItem(R.id.nav_estatisticas_venda_bilhetes).setVisible(false);
            menu.findItem(R.id.nav_reencaminhar_bilhetes_vendidos).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new EventoMenuItemClickListener(position, _evento, context));
        popup.show();
    }
}
