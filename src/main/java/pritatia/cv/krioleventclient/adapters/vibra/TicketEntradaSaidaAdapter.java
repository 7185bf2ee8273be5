/*
 * Binds a list of tickets into rows that show name, price and description, and each row's entry
 * button opens the barcode scanner screen. The scanner receives the ticket, its realization date,
 * the event and user given to the constructor, and a fixed entry direction, all as intent extras.
 * onCreateViewHolder lays out the rows and onBindViewHolder fills them. The click listener set
 * during the bind reads the list again when it is tapped.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.util.BarcodeCaptureActivity;
import pritatia.cv.krioleventclient.utilities.VibraConfig;

public class TicketEntradaSaidaAdapter extends RecyclerView.Adapter<TicketEntradaSaidaAdapter.TicketViewHolder> {

    /**
     * The list this adapter was given.
     */
    public List<Ticket> ticketList;
    /**
     * Used both to inflate rows and to start the scanner activity; the intent sets no new-task
     * flag, so this should be an Activity context.
     */
    private Context context;
    /**
     * The user and event ids are fixed for the adapter's lifetime and copied into every scanner
     * launch.
     */
    private int utilizadorId = 0;
    private long eventoId = 0;

    public TicketEntradaSaidaAdapter(Context mContext, List<Ticket> _listTicket, int userId, long eventoId) {
        ticketList = _listTicket;
        context = mContext;
        utilizadorId = userId;
        this.eventoId = eventoId;
    }

    @NonNull
    @Override
    public TicketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_ticket_entrada_saida, parent, false);
        return new TicketViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(@NonNull final TicketViewHolder holder, int position) {
        final Ticket ticket = ticketList.get(position);

        holder.nome.setText(ticket.getNome());

        // A price above zero is shown as the number with no grouping, followed by "$00", so 1500
        // becomes "1500$00"; zero or below shows "Grátis".
        String price = "Grátis";
        if (ticket.getPrice() > 0) {
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setGroupingUsed(false);
            nf.setMinimumFractionDigits(0);
            price = nf.format(ticket.getPrice()) + "$00";
        }
        holder.preco.setText(price);

        // A description of five characters or fewer hides the view instead of showing the text.
        // A recycled row that hid its description shows it again for a longer one.
        if (ticket.getDescription().length() > 5) {
            holder.description.setText(ticket.getDescription());
            holder.description.setVisibility(View.VISIBLE);
        } else holder.description.setVisibility(View.GONE);

        holder.buttonEntrada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundles = new Bundle();

                // The ticket is looked up at the holder's adapter position when the button is
                // tapped, not taken from the ticket captured at bind, so the extras follow the
                // row's current item.
                long ticketId = ticketList.get(holder.getAdapterPosition()).getId();
                long dateId = ticketList.get(holder.getAdapterPosition()).getRealizationDateId();
                String nomeTicket = ticketList.get(holder.getAdapterPosition()).getNome();

                Intent intent = new Intent(context, BarcodeCaptureActivity.class);
                bundles.putLong("TICKET_ID", ticketId);
                bundles.putLong("DATE_ID", dateId);
                bundles.putLong("EVENTO_ID", eventoId);
                bundles.putString("NOME_TICKET", nomeTicket);
                // The direction sent from this adapter is always VibraConfig.Entrada.
                bundles.putInt("ENTRADA_SAIDA", VibraConfig.Entrada);
                bundles.putInt("USER_ID", utilizadorId);
                intent.putExtras(bundles);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return ticketList.size();
    }

    /**
     * Looks up the four row views once when the row is created, so each bind only sets text,
     * visibility and the click listener.
     */
    public static class TicketViewHolder extends RecyclerView.ViewHolder {
        private TextView nome = null;
        private TextView preco = null;
        private TextView description = null;
        private Button buttonEntrada = null;

        public TicketViewHolder(@NonNull View itemView) {
            super(itemView);

            nome = itemView.findViewById(R.id.nome);
            preco = itemView.findViewById(R.id.preco);
            description = itemView.findViewById(R.id.description);
            buttonEntrada = itemView.findViewById(R.id.button_entrada);
        }
    }
}
