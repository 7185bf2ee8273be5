/*
 * Lists wallet movements in a RecyclerView and opens a detail screen only for payments. Each bound
 * row shows the transaction id, type, date, name and photo. The amount is prefixed "+ " in green
 * for credits and "- " in red otherwise. Tapping a row whose type id equals
 * TipoTransacao.PAGAMENTO starts DetalheMovimentoActivity with the transaction id under
 * "TRANSACTION_ID"; any other type only shows a toast. Unlike the other wallet adapters, this one
 * keeps its list per instance.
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
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.wallet.DetalheMovimentoActivity;
import pritatia.cv.krioleventclient.models.TransactionViewModel;
import pritatia.cv.krioleventclient.utilities.CreditoOrBebito;
import pritatia.cv.krioleventclient.utilities.TipoTransacao;

public class MovimentoAdapter extends RecyclerView.Adapter<MovimentoAdapter.ViewHolder>{
    /**
     * The list passed to this instance's constructor; getItemCount needs it non-null.
     */
    public ArrayList<TransactionViewModel> list;
    private Context context;
    
    public MovimentoAdapter(Context mContext, ArrayList<TransactionViewModel> items) {
        list = items;
        context = mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the movement row layout, so every id the holder looks up must exist in it.
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_movimento_wallet, parent, false);
        return new ViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TransactionViewModel trans = list.get(position);
        holder.bindData(trans, context);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView transactionId;
        TextView data;
        TextView valor;
        TextView saldo;
        TextView tipo;
        TextView nome;
        ImageView imageViewFoto;

        /**
         * Views are found once per holder and reused on every bind, so bindData only sets values.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            transactionId = itemView.findViewById(R.id.text_view_transaction);
            data = itemView.findViewById(R.id.text_view_data);
            valor = itemView.findViewById(R.id.text_view_valor);
            tipo = itemView.findViewById(R.id.text_view_tipo);
            nome = itemView.findViewById(R.id.text_view_nome);
            imageViewFoto = itemView.findViewById(R.id.image_view_foto);
        }

        public void bindData(TransactionViewModel trans, Context context) {
            transactionId.setText(trans.getTransactionId());
            tipo.setText(trans.getTipo());
            data.setText(trans.getData());
            nome.setText(trans.getNome());

            // The photo loads from the images path, and the user drawable shows until it arrives.
            Glide.with(context)
                    .load("https://www.wallet-app.example/imagens/" + trans.getFoto())
                    .placeholder(R.drawable.user)
                    .into(imageViewFoto);
            // Only Credito gets "+ " and green; any other value, null included, gets "- " and red.
            // For example, a credit whose getValor is "1200" shows "+ 1200". Both branches set the
            // colour, so a recycled row never keeps a stale one.
            if(trans.getCreditoOrDebito() == CreditoOrBebito.Credito) {
                valor.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
                valor.setText("+ " + trans.getValor());
            }
            else {
                valor.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                valor.setText("- " + trans.getValor());
            }

            // The listener is replaced on every bind and captures this row's transaction, so a
            // recycled card acts on the data it currently shows.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only rows whose getTipoId equals PAGAMENTO have a detail screen. Any other
                    // type id shows "Detalhes não disponível." as a long toast instead.
                    if(trans.getTipoId() == TipoTransacao.PAGAMENTO) {
                        Bundle extras = new Bundle();
                        // The key must match the one DetalheMovimentoActivity looks up. The id is
                        // passed as the String that getTransactionId returns.
                        extras.putString("TRANSACTION_ID", trans.getTransactionId());
                        Intent intent = new Intent(context, DetalheMovimentoActivity.class);
                        intent.putExtras(extras);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "Detalhes não disponível.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
