/*
 * Lists orders as cards that show the table and the amount. Tapping a card opens
 * RegistoConsumoActivity for that order's store, merchant and table. The list comes from the
 * constructor and is read both when a row is bound and when a card is clicked.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.wallet.RegistoConsumoActivity;
import pritatia.cv.krioleventclient.models.Pedido;

public class PedidoAdapter extends RecyclerView.Adapter<PedidoAdapter.ViewHolder> {

    /**
     * The orders this adapter shows, as handed to its constructor; its click handlers read it too.
     */
    public List<Pedido> pedidoList;
    private Context context;
    private int comercianteId;

    /**
     * Keeps the list by reference. A caller that changes it must notify the adapter so that
     * getItemCount and the bound rows stay in step.
     */
    public PedidoAdapter(Context mContext, ArrayList<Pedido> _pedidoList, int _comercianteId) {
        pedidoList = _pedidoList;
        context = mContext;
        comercianteId = _comercianteId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_pedido, parent, false);
        return new ViewHolder(theView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Pedido item = pedidoList.get(position);

        // Builds the label by concatenation, for example table number "4" shows "MESA 4". The
        // SetTextI18n lint warning is suppressed for this line.
        holder.mesa.setText("MESA " + item.getNumeroMesa());
        holder.montante.setText(item.getMontante());

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle extras = new Bundle();
                // Looks up the order by the holder's position at click time rather than reusing
                // the bound item. A row that has moved since binding still opens the order it now
                // shows.
                Pedido pedido = pedidoList.get(holder.getAdapterPosition());

                // The table is passed both as its id and as its display number. Any key renamed
                // here must match the key the started activity looks up.
                extras.putInt("LOJA_ID", pedido.getLojaId());
                extras.putInt("COMERCIANTE_ID", pedido.getComercianteId());
                extras.putInt("MESA_ID", pedido.getMesaId());
                extras.putString("NUMERO_MESA", pedido.getNumeroMesa());
                Intent intent = new Intent(context, RegistoConsumoActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return pedidoList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView mesa, montante;

        public ViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            mesa = itemView.findViewById(R.id.text_view_mesa);
            montante = itemView.findViewById(R.id.text_view_montante);
        }
    }
}
