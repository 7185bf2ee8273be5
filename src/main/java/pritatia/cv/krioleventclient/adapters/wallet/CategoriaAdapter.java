/*
 * Shows product categories as colored cards with name and product count; tapping a card opens the
 * product list for that category. bindData fills the row and sets the click listener. The listener
 * sends the category's shop, merchant, category and table identifiers and its name to
 * ShowMoreProdutoActivity.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.wallet.ShowMoreProdutoActivity;
import pritatia.cv.krioleventclient.models.Categoria;

public class CategoriaAdapter extends RecyclerView.Adapter<CategoriaAdapter.ViewHolder> {
    private static final String TAG = "CategoriaAdapter";

    /**
     * The categories this adapter shows, as handed to its constructor.
     */
    public ArrayList<Categoria> list;
    /**
     * Used to inflate rows and to start the product screen.
     */
    private Context context;

    public CategoriaAdapter(Context mContext, ArrayList<Categoria> _list) {
        list = _list;
        context = mContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_categoria, parent, false);
        return new ViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Categoria categoria = list.get(position);
        bindData(categoria, holder);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Called from onBindViewHolder on each bind; the listener captures this category, so a
     * recycled row always launches with the category bound last.
     */
    public void bindData(final Categoria categoria, final ViewHolder holder) {
        holder.nome.setText(categoria.getNome());
        // The count is followed by " Produto(s)", so a total of 3 shows "3 Produto(s)".
        holder.total.setText(categoria.getTotal() + " Produto(s)");

        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so getCor
        // must hold a form such as "#FF5722" or "#80FF5722".
        holder.cardView.setCardBackgroundColor(Color.parseColor(categoria.getCor()));
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                extras.putInt("LOJA_ID", categoria.getLojaId());
                extras.putInt("COMERCIANTE_ID", categoria.getComercianteId());
                extras.putInt("CATEGORIA_ID", categoria.getId());
                extras.putString("CATEGORIA_NOME", categoria.getNome());
                extras.putInt("MESA_ID", categoria.getMesaId());
                extras.putString("NUMERO_MESA", categoria.getNumeroMesa());
                extras.putString("QUERY", "");

                Intent intent = new Intent(context, ShowMoreProdutoActivity.class);
                intent.putExtras(extras);

                // Started with the adapter's context rather than the card's, and without a
                // new-task flag.
                context.startActivity(intent);
            }
        });
    }

    /**
     * Finds the card and its two text views once per row.
     */
    public static class ViewHolder  extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nome;
        TextView total;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            nome = itemView.findViewById(R.id.text_view_nome);
            total = itemView.findViewById(R.id.text_view_total);
        }
    }
}
