/*
 * Lists product categories, each row holding the category name, a two-column grid of that
 * category's products and a "more" link. Binding a row builds a fresh ChildRecyclerViewAdapter for
 * its products and hands it the CounterFab given to this adapter's constructor, so every product
 * grid shares that one button. Tapping the link opens ShowMoreProdutoActivity with the category's
 * store, merchant, id and name as extras. The link is shown only when a category has six or more
 * products.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andremion.counterfab.CounterFab;

import java.util.ArrayList;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.wallet.ShowMoreProdutoActivity;
import pritatia.cv.krioleventclient.models.CategoriaProduto;
import pritatia.cv.krioleventclient.models.Produto;

public class ParentRecyclerViewAdapter extends RecyclerView.Adapter<ParentRecyclerViewAdapter.MyViewHolder> {

    private int pageNumber = 1;
    private int visibleItemCount, totalItemCount, pastVisibleItems;
    private int previousTotal = 0;
    private int viewThreshold = 10;
    private boolean isLoading = true;
    private ArrayList<CategoriaProduto> categoriaProdutos;
    public Context context;
    public CounterFab counterFab;

    /**
     * Keeps the category list by reference, so changes made to it later show up once the adapter
     * is notified. The context is used both to build grid layout managers and to start activities.
     */
    public ParentRecyclerViewAdapter(ArrayList<CategoriaProduto> categoriaProdutos, Context context, CounterFab _counterFab){
        this.context 	= context;
        this.categoriaProdutos = categoriaProdutos;
        counterFab 		= _counterFab;
    }

    @NonNull
    @Override
    public ParentRecyclerViewAdapter.MyViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parent_recyclerview_items, parent, false);
        return new ParentRecyclerViewAdapter.MyViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return categoriaProdutos.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView category, showMoreProduto;
        public RecyclerView childRecyclerView;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            category = itemView.findViewById(R.id.text_view_category);
            showMoreProduto = itemView.findViewById(R.id.text_view_more_produto);
            childRecyclerView =  itemView.findViewById(R.id.Child_RV);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ParentRecyclerViewAdapter.MyViewHolder holder, final int position) {

        // The click listener below captures this item. Each rebind of a recycled holder sets a new
        // listener, so a tap always opens the category the row shows now.
        final CategoriaProduto item = categoriaProdutos.get(position);

        // A layout manager cannot be shared between RecyclerViews, so each bind makes its own
        // two-column grid for this row's child list.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(
                context,
                2
        );

        holder.childRecyclerView.setLayoutManager(gridLayoutManager);
        holder.childRecyclerView.setHasFixedSize(true);

        holder.category.setText(item.getCategoria().getNome());

        holder.showMoreProduto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putInt("LOJA_ID", item.getCategoria().getLojaId());
                extras.putInt("COMERCIANTE_ID", item.getCategoria().getComercianteId());
                extras.putInt("CATEGORIA_ID", item.getCategoria().getId());
                extras.putString("CATEGORIA_NOME", item.getCategoria().getNome());

                Intent intent = new Intent(context, ShowMoreProdutoActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
            }
        });

        ArrayList<Produto> produtos = item.getProdutos();


        // Both branches are needed because holders are recycled, and a row that once showed the
        // link must hide it again. For example, 5 products gives GONE and 6 gives VISIBLE.
        if (produtos.size()<6) {
            holder.showMoreProduto.setVisibility(View.GONE);
        } else {
            holder.showMoreProduto.setVisibility(View.VISIBLE);
        }

        // A new child adapter on every bind replaces whatever the recycled holder showed before.
        // Its context comes from the child RecyclerView, and the shared counterFab is passed on
        // unchanged.
        ChildRecyclerViewAdapter childRecyclerViewAdapter =
                new ChildRecyclerViewAdapter(
                        produtos,
                        holder.childRecyclerView.getContext(),
                        counterFab
                );

        holder.childRecyclerView.setAdapter(childRecyclerViewAdapter);

    }

}
