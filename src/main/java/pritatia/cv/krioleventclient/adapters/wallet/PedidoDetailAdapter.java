/*
 * Lists the products of one order, each row showing a name, a quantity and a photo. Glide loads
 * the photo from a fixed host path plus the product's file name. The product list is kept in a
 * static field, so every instance of this adapter reads the same list.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Produto;

public class PedidoDetailAdapter extends RecyclerView.Adapter<PedidoDetailAdapter.ViewHolder> {

    /**
     * Static, so each constructor call replaces the list for every PedidoDetailAdapter instance.
     * Two adapters alive at once show the same products.
     */
    public static List<Produto> produtoList;
    private Context context;

    public PedidoDetailAdapter(Context mContext, ArrayList<Produto> _produtoList) {
        produtoList = _produtoList;
        context = mContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_pedido_details, parent, false);
        return new ViewHolder(theView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Produto item = produtoList.get(position);

        holder.nome.setText(item.getNome());
        // Appending "" turns the number into a String. A bare int passed to setText would be
        // treated as a string resource id.
        holder.quantity.setText(item.getQuantity() + "");
        // Cleared on every bind, so a recycled row never keeps text left over from an earlier
        // product.
        holder.createdAt.setText("");

        // Glide.with(context) ties the request to that context's lifecycle. into() replaces any
        // earlier load still pending on this recycled ImageView.
        Glide.with(context)
                .load("https://www.media-host.example/produtos/" + item.getFoto())
                .into(holder.imageViewFoto);
    }

    @Override
    public int getItemCount() {
        return produtoList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView nome, quantity, createdAt;
        ImageView imageViewFoto;

        public ViewHolder(View itemView) {
            super(itemView);

            cardView        = itemView.findViewById(R.id.card_view);
            nome            = itemView.findViewById(R.id.text_view_nome);
            quantity        = itemView.findViewById(R.id.text_view_quantity);
            createdAt       = itemView.findViewById(R.id.text_view_createdAt);
            imageViewFoto   = itemView.findViewById(R.id.image_view_foto_produto);
        }
    }
}
