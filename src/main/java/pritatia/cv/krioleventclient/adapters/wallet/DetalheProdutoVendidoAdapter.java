/*
 * Fills a RecyclerView with sold-product rows. The adapter inflates one row layout per holder.
 * onBindViewHolder picks the Produto at the bound position and passes it, with the adapter's
 * context, to VendaViewHolder.bindData. bindData copies the product's name, price, quantity and
 * total into text views and loads the product photo with Glide.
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

public class DetalheProdutoVendidoAdapter extends RecyclerView.Adapter<DetalheProdutoVendidoAdapter.VendaViewHolder>{
    /**
     * Static, so every instance of this adapter shares it: each constructor call replaces the list
     * that all instances read, and getItemCount fails while it is still null.
     */
    public static ArrayList<Produto> list;
    private Context context;
    
    public DetalheProdutoVendidoAdapter(Context mContext, ArrayList<Produto> items) {
        list = items;
        context = mContext;
    }

    @Override
    public DetalheProdutoVendidoAdapter.VendaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_detalhe_produto_vendido, parent, false);
        return new DetalheProdutoVendidoAdapter.VendaViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(DetalheProdutoVendidoAdapter.VendaViewHolder holder, int position) {
        Produto produto = list.get(position);
        holder.bindData(produto, context);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class VendaViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nome;
        TextView preco;
        TextView data;
        TextView quantidade;
        TextView valor;
        ImageView foto;
        /**
         * Built once per holder and reused on every bind: the photo is centre-cropped, and the
         * same drawable shows while the image loads and when loading fails.
         */
        private RequestOptions options;

        public VendaViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            nome = itemView.findViewById(R.id.text_view_nome);
            preco = itemView.findViewById(R.id.text_view_preco);
            valor = itemView.findViewById(R.id.text_view_valor_total);
            foto = itemView.findViewById(R.id.image_view_foto);
            quantidade = itemView.findViewById(R.id.text_view_quantity);

            options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.fundo_vibra)
                    .error(R.drawable.fundo_vibra);
        }

        public void bindData(Produto produto, Context context) {
            nome.setText(produto.getNome());
            preco.setText(produto.getPreco());
            // Concatenation turns the quantity into a String, so the CharSequence overload of
            // setText is used. If getQuantity returns an int, passing it alone would pick
            // setText(int), which expects a string resource id.
            quantidade.setText(produto.getQuantity() + "");
            valor.setText(produto.getValorTotal());

            // The product's photo value is appended to the products path. When a holder is
            // recycled, loading into the same ImageView replaces the earlier Glide request for it.
            Glide.with(context)
                    .load("https://www.wallet-app.example/produtos/"+produto.getFoto())
                    .apply(options)
                    .into(foto);
        }
    }
}
