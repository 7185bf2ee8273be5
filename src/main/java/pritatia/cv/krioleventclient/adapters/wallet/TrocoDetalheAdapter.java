/*
 * Shows a read-only list of transactions, binding each TransactionViewModel's id, amount, type and
 * date as plain text into a row_layout_troco_detalhe card. Rows have no click handling, and the
 * count and rows are read straight from the list given to the constructor.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.TransactionViewModel;

public class TrocoDetalheAdapter extends RecyclerView.Adapter<TrocoDetalheAdapter.ViewHolder> {
    /**
     * The list passed to this instance's constructor.
     */
    public ArrayList<TransactionViewModel> list;
    /**
     * Used only to inflate rows.
     */
    private Context context;

    public TrocoDetalheAdapter(Context mContext, ArrayList<TransactionViewModel> _list) {
        this.list = _list;
        this.context = mContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached; RecyclerView attaches it.
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_troco_detalhe, parent, false);
        return new ViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position must be within the shared list; changing it without notifying the adapter can
        // break that.
        final TransactionViewModel trans =  list.get(position);
        holder.bindData(trans, context);
    }

    @Override
    public int getItemCount() {
        // Reads the size straight from the shared list.
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView transactionId;
        TextView data;
        TextView valor;
        TextView saldo;
        TextView tipo;

        /**
         * Looks up the row views once per holder so bindData only sets text.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            transactionId = itemView.findViewById(R.id.text_view_transaction);
            data = itemView.findViewById(R.id.text_view_data);
            valor = itemView.findViewById(R.id.text_view_valor);
            tipo = itemView.findViewById(R.id.text_view_tipo);
        }

        /**
         * Sets every bound field on each call, since holders are reused across rows.
         */
        public void bindData(TransactionViewModel trans, Context _context) {
            transactionId.setText(trans.getTransactionId());
            // The amount is shown as given, with no sign or color added.
            valor.setText(trans.getValor());
            tipo.setText(trans.getTipo());
            data.setText(trans.getData());
        }
    }
}
