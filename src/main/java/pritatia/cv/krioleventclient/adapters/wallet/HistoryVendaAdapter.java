/*
 * Lists sale transactions in a RecyclerView, reusing the wallet-history row layout. Each
 * position's TransactionViewModel goes to VendaViewHolder.bindData, which fills the text views,
 * loads the photo with Glide, and signs and colours the amount by credit or debit. bindData also
 * sets a click listener that opens DetalheProdutoVendidoActivity and passes the row's transaction
 * id under the "TRANSACTION_ID" key.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import pritatia.cv.krioleventclient.activities.wallet.DetalheProdutoVendidoActivity;
import pritatia.cv.krioleventclient.models.TransactionViewModel;
import pritatia.cv.krioleventclient.utilities.CreditoOrBebito;

public class HistoryVendaAdapter extends RecyclerView.Adapter<HistoryVendaAdapter.VendaViewHolder>{
    /**
     * Static, so all instances share it, and each new adapter replaces the list the others read.
     */
    public static ArrayList<TransactionViewModel> list;
    private Context context;
    
    public HistoryVendaAdapter(Context mContext, ArrayList<TransactionViewModel> items) {
        list = items;
        context = mContext;
    }

    @Override
    public VendaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates row_layout_historico_wallet, so every id the holder looks up must exist in that
        // layout.
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_historico_wallet, parent, false);
        return new VendaViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(VendaViewHolder holder, int position) {
        TransactionViewModel trans = list.get(position);
        holder.bindData(trans, context);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class VendaViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView transactionId;
        TextView data;
        TextView valor;
        TextView saldo;
        TextView tipo;
        TextView nome;
        ImageView imageViewFoto;

        public VendaViewHolder(View itemView) {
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

            // The photo loads from the images path, and the user drawable shows until it arrives.
            Glide.with(context)
                    .load("https://www.wallet-app.example/imagens/" + trans.getFoto())
                    .placeholder(R.drawable.user)
                    .into(imageViewFoto);
            // Only the Credito value gets "+ " and green; every other value gets "- " and red. For
            // example, a debit whose getValor is "80" shows "- 80". Both branches set the colour,
            // so a recycled row never keeps the previous row's colour.
            if(trans.getCreditoOrDebito() == CreditoOrBebito.Credito) {
                valor.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
                valor.setText("+ " + trans.getValor());
            }
            else {
                valor.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                valor.setText("- " + trans.getValor());
            }

            // A new listener replaces the old one on every bind. It captures the bindData
            // parameter, so a recycled card always opens the transaction it currently shows.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle extras = new Bundle();
                    // The key must match the one DetalheProdutoVendidoActivity looks up. The id is
                    // passed as the String that getTransactionId returns.
                    extras.putString("TRANSACTION_ID", trans.getTransactionId());
                    Intent intent = new Intent(context, DetalheProdutoVendidoActivity.class);
                    intent.putExtras(extras);
                    context.startActivity(intent);
                }
            });
        }
    }
}
