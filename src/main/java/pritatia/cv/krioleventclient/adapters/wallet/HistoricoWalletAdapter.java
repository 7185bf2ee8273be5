/*
 * Shows a wallet's transaction history in a RecyclerView. For each position, the adapter looks up
 * the TransactionViewModel and passes it, with the stored context, to WalletViewHolder.bindData.
 * bindData fills the views that the holder's constructor found once: transaction id, balance,
 * type, date, name and a profile photo. It also shows the amount with a sign and colour chosen by
 * whether the transaction is a credit.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.TransactionViewModel;
import pritatia.cv.krioleventclient.utilities.CreditoOrBebito;

public class HistoricoWalletAdapter extends RecyclerView.Adapter<HistoricoWalletAdapter.WalletViewHolder>{
    /**
     * Static and shared by all instances of this adapter, so the most recent constructor call
     * decides what every instance lists.
     */
    public static ArrayList<TransactionViewModel> list;
    private Context context;
    
    public HistoricoWalletAdapter(Context mContext, ArrayList<TransactionViewModel> items) {
        list = items;
        context = mContext;
    }

    @Override
    public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_historico_wallet, parent, false);
        return new WalletViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(WalletViewHolder holder, int position) {
        TransactionViewModel trans = list.get(position);
        holder.bindData(trans, context);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class WalletViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView transactionId;
        TextView data;
        TextView valor;
        TextView saldo;
        TextView tipo;
        TextView nome;
        ImageView imageViewFoto;

        /**
         * Views are looked up once per holder and reused across binds, so bindData only has to set
         * values.
         */
        public WalletViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            transactionId = itemView.findViewById(R.id.text_view_transaction);
            data = itemView.findViewById(R.id.text_view_data);
            valor = itemView.findViewById(R.id.text_view_valor);
            saldo = itemView.findViewById(R.id.text_view_saldo);
            tipo = itemView.findViewById(R.id.text_view_tipo);
            nome = itemView.findViewById(R.id.text_view_nome);
            imageViewFoto = itemView.findViewById(R.id.image_view_foto);
        }

        public void bindData(TransactionViewModel trans, Context context) {
            transactionId.setText(trans.getTransactionId());
            saldo.setText(trans.getSaldo());
            tipo.setText(trans.getTipo());
            data.setText(trans.getData());
            nome.setText(trans.getNome());

            // The user drawable shows until the transaction's image arrives from the images path.
            Glide.with(context)
                    .load("https://www.wallet-app.example/imagens/" + trans.getFoto())
                    .placeholder(R.drawable.user)
                    .into(imageViewFoto);
            // Only CreditoOrBebito.Credito counts as a credit, and any other value, null included,
            // takes the debit branch. For example, a credit whose getValor is "250" shows "+ 250"
            // in green, and a debit shows "- 250" in red. Both branches set the colour, so a
            // recycled row never keeps the previous row's colour.
            if(trans.getCreditoOrDebito() == CreditoOrBebito.Credito) {
                valor.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
                valor.setText("+ " + trans.getValor());
            }
            else {
                valor.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                valor.setText("- " + trans.getValor());
            }

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }
}
