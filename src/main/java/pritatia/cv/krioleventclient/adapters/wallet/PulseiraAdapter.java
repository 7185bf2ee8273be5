/*
 * Lists wallet transactions in a RecyclerView, one card per TransactionViewModel, showing id,
 * balance, type, date, name and a Glide photo. The amount gets a plus sign and green for credits,
 * a minus sign and red otherwise. Tapping a card opens DetalhePulseiraActivity with the
 * transaction id and the qrCode given to the constructor, but only for payment-type transactions;
 * any other type shows a toast. Rows and count are read straight from the list the adapter was
 * given.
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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.wallet.DetalhePulseiraActivity;
import pritatia.cv.krioleventclient.models.TransactionViewModel;
import pritatia.cv.krioleventclient.utilities.CreditoOrBebito;
import pritatia.cv.krioleventclient.utilities.TipoTransacao;

public class PulseiraAdapter extends RecyclerView.Adapter<PulseiraAdapter.ViewHolder> {
    /**
     * The list passed to this instance's constructor.
     */
    public ArrayList<TransactionViewModel> list;
    private Context context;
    /**
     * Sent unchanged to the detail screen for every row, so all details opened from this adapter
     * share it.
     */
    private String qrCode;

    public PulseiraAdapter(Context mContext, ArrayList<TransactionViewModel> _list, String _qrCode) {
        this.list = _list;
        this.qrCode = _qrCode;
        this.context = mContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached; RecyclerView attaches the
        // row.
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_historico_wallet, parent, false);
        return new ViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position must be in range of the shared list; changing the list without notifying the
        // adapter can break that.
        final TransactionViewModel trans =  list.get(position);
        holder.bindData(trans, context);

        // Set on each bind so the listener captures the transaction now shown in this recycled
        // holder.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // only transactions of type 2 have details
                if (trans.getTipoId() == TipoTransacao.PAGAMENTO) {
                    Bundle extras = new Bundle();
                    // The receiving activity gets both values under these exact keys.
                    extras.putString("TRANSACTION_ID", trans.getTransactionId());
                    extras.putString("QR_CODE", qrCode);

                    //create intent
                    Intent intent = new Intent(context, DetalhePulseiraActivity.class);
                    //passing Extras
                    intent.putExtras(extras);
                    //starting activity
                    context.startActivity(intent);
                } else {
                    // Shown for every transaction type other than payment.
                    Toast.makeText(context, "Detalhes n\u00e3o dispon\u00edvel.", Toast.LENGTH_LONG).show();
                }
            }
        });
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
        TextView nome;
        ImageView imageViewFoto;

        /**
         * Looks up the row views once per holder so bindData only assigns values.
         */
        public ViewHolder(@NonNull View itemView) {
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

        /**
         * Resets every field on each bind, since holders are reused across transactions.
         */
        public void bindData(TransactionViewModel trans, Context _context) {
            transactionId.setText(trans.getTransactionId());
            saldo.setText(trans.getSaldo());
            tipo.setText(trans.getTipo());
            data.setText(trans.getData());
            // Any value other than Credito takes the debit branch; a credit of "500" shows as
            // green "+ 500", anything else as red "- 500".
            if (trans.getCreditoOrDebito() == CreditoOrBebito.Credito) {
                valor.setTextColor(ContextCompat.getColor(_context, R.color.colorGreen));
                valor.setText("+ "+ trans.getValor());
            } else {
                valor.setTextColor(ContextCompat.getColor(_context, R.color.colorRed));
                valor.setText("- "+ trans.getValor());
            }

            nome.setText(trans.getNome());
            // Loads the photo by name from a fixed images path, showing the user drawable while it
            // loads.
            Glide.with(_context)
                    .load("https://www.walletpay.example/imagens/"+ trans.getFoto())
                    .placeholder(R.drawable.user)
                    .into(imageViewFoto);
        }
    }
}
