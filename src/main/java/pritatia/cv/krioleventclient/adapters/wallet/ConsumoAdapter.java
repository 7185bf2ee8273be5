/*
 * Shows consumption records as rows with name, formatted price, formatted total amount and
 * quantity, plus a photo loaded from the backend's product image path. The list is a static field,
 * so all instances share it, and constructing any adapter replaces it for every other one.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Consumo;

public class ConsumoAdapter extends RecyclerView.Adapter<ConsumoAdapter.ViewHolder> {

    public static ArrayList<Consumo> list;
    private Context context;

    public ConsumoAdapter(Context mContext, ArrayList<Consumo> _list) {
        // Writing through this still sets the static field shared by all instances.
        this.list = _list;
        this.context = mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_consumo, parent, false);
        return new ViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Consumo consumo = list.get(position);
        holder.bindData(consumo, context);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nome, preco, valor, quantity;
        CardView cardView;
        ImageView foto;
        /**
         * Each holder builds its own options: centre-crop, with the same drawable as placeholder
         * and error image.
         */
        private RequestOptions options;

        public ViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            nome = itemView.findViewById(R.id.text_view_nome);
            preco = itemView.findViewById(R.id.text_view_preco);
            valor = itemView.findViewById(R.id.text_view_valor);
            quantity = itemView.findViewById(R.id.text_view_quantity);
            foto = itemView.findViewById(R.id.image_view_foto);

            options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.fundo_vibra)
                    .error(R.drawable.fundo_vibra);

        }

        /**
         * Quantity is turned into a String first, because setText with an int would be read as a
         * string resource id.
         */
        public void bindData(final Consumo consumo, Context _context) {
            nome.setText(consumo.getNome());
            preco.setText(consumo.getFormatedPreco());
            valor.setText(consumo.getFormatedMontante());
            quantity.setText(String.valueOf(consumo.getQuantity()));
            Glide.with(_context).load("https://www.shop-backend.example/produtos/" + consumo.getFoto()).apply(options).into(foto);
        }
    }
}
