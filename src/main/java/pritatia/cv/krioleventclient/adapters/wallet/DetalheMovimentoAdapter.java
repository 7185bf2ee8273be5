/*
 * Shows the products of one movement as rows with name, price, quantity, total value and a photo
 * from the backend's product image path. The list is a static field, so every instance reads the
 * same list, and each new adapter replaces it.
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
import pritatia.cv.krioleventclient.models.Produto;

public class DetalheMovimentoAdapter extends RecyclerView.Adapter<DetalheMovimentoAdapter.VendaViewHolder> {

    private Context context;
    /**
     * Static, so the constructor's assignment replaces the list that all instances use.
     */
    public static ArrayList<Produto> list;

    public DetalheMovimentoAdapter(Context mContext, ArrayList<Produto> _list) {
        this.list = _list;
        this.context = mContext;
    }

    @Override
    public VendaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_detalhe_produto_vendido   , parent, false);
        return new VendaViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(final VendaViewHolder holder, int position) {
        Produto produto = list.get(position);
        holder.bindData(produto, context);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class VendaViewHolder extends RecyclerView.ViewHolder {
        TextView nome, preco, valor, data;
        CardView cardView;
        ImageView foto;
        private RequestOptions options;
        TextView quantidade;

        public VendaViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            nome = itemView.findViewById(R.id.text_view_nome);
            preco = itemView.findViewById(R.id.text_view_preco);
            valor = itemView.findViewById(R.id.text_view_valor_total);
            foto = itemView.findViewById(R.id.image_view_foto);
            quantidade = itemView.findViewById(R.id.text_view_quantity);

            // Each holder builds its own options: centre-crop, with one drawable as both
            // placeholder and error image.
            options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.fundo_vibra)
                    .error(R.drawable.fundo_vibra);

        }

        public void bindData(Produto produto, Context _context) {
            nome.setText(produto.getNome());

            preco.setText(produto.getPreco());
            // Concatenating with an empty string turns the quantity into text, so setText shows
            // the number and does not treat it as a resource id.
            quantidade.setText(produto.getQuantity()+"");
            // Price and total are shown as the getters return them, without formatting here.
            valor.setText(produto.getValorTotal());
            Glide.with(_context).load("https://www.shop-backend.example/produtos/" + produto.getFoto()).apply(options).into(foto);
        }
    }

}
