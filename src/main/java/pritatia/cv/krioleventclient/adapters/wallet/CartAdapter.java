/*
 * Shows the products in the cart with quantity, unit price, subtotal and photo, and lets each row
 * remove its product. A removal deletes the row from the local database through DbAdapter and
 * drops it from produtoList. It then reads the new total back from the database and writes it to
 * the payment button and the action bar title. When the last product goes, the payment and
 * consumption buttons are hidden and the empty-cart panel is shown. The views passed to the
 * constructor belong to the hosting screen; the adapter only changes their text, visibility and
 * layout.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.VibraStub;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {
    /**
     * Both lists belong to this adapter. The constructor takes produtoList and starts
     * tempProdutoList as a new empty list.
     */
    public List<Produto> produtoList;
    public List<Produto> tempProdutoList;
    int _moeda = 0;
    /**
     * Serves inflation, the Glide loads and both database connections.
     */
    private final Context context;
    private final RequestOptions options;
    private LinearLayout carrinho;
    private ImageView imageViewCestoEmpty;
    private TextView textViewCestoEmpty;
    /**
     * Opened in the constructor; the remove handler opens and closes its own DbAdapter instead of
     * using this one.
     */
    private DbAdapter dbAdapter;
    private Button buttonFinalizarCompra;
    private Button buttonRegistoConsumo;
    private ActionBar mActionBar;

    public CartAdapter(Context mContext, List<Produto> _produtoList, Button finalizarCompra, LinearLayout _carrinho, ImageView _imageViewCestoEmpty, TextView _textViewCestoEmpty, Button _buttonRegistocConsumo) {
        produtoList = _produtoList;
        context = mContext;
        buttonFinalizarCompra = finalizarCompra;
        buttonRegistoConsumo = _buttonRegistocConsumo;
        carrinho = _carrinho;
        imageViewCestoEmpty = _imageViewCestoEmpty;
        textViewCestoEmpty = _textViewCestoEmpty;

        tempProdutoList = new ArrayList<>();

        dbAdapter = new DbAdapter(context);
        dbAdapter.open();

        options = new RequestOptions().centerCrop().placeholder(R.drawable.logo_vibra_32).error(R.drawable.logo_vibra_32);

        // The context is cast here, so the adapter must be created with an AppCompatActivity; any
        // other context throws ClassCastException.
        mActionBar = ((AppCompatActivity) context).getSupportActionBar();
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_cart_produto, parent, false);
        return new CartViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(@NonNull final CartViewHolder holder, int position) {
        final Produto produto = produtoList.get(position);
        holder.nome.setText(produto.getNome());
        holder.nome.setTag(produto.getId());
        holder.quantity.setText("Qtd: " + produto.getQuantity());
        holder.precoUnitario.setText("Preço: " + VibraStub.formatarPrecoCurrency(produto.getPrecoVendaNumerico(), produto.getMoeda()));
        // The subtotal is quantity times unit price in the product's currency: 3 at 250 gives 750,
        // formatted by VibraStub.formatarPrecoCurrency.
        holder.subtotal.setText(VibraStub.formatarPrecoCurrency((produto.getQuantity() * produto.getPrecoVendaNumerico()), produto.getMoeda()));

        // The photo name is appended to a fixed base address; the logo drawable shows while
        // loading and if the load fails.
        Glide.with(context).load("https://www.shop.example/produtos/" + produtoList.get(position).getFoto()).apply(options).into(holder.foto);

        holder.removeCartItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The product is read from the holder's position at click time, so the correct
                // item is removed after earlier rows have shifted. A row already removed (a second
                // tap before the list is laid out again) has no position and is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                Produto _produto = produtoList.get(position);

                DbAdapter dbAdapter = new DbAdapter(context);
                dbAdapter.open();
                // The database row is deleted first, so the total read below already leaves this
                // product out.
                dbAdapter.deleteCartProdutoItem(_produto.getId());

                produtoList.remove(position);
                notifyItemRemoved(position);
                // Rows from the removed position onward are rebound so their data matches the
                // shorter list.
                notifyItemRangeChanged(position, produtoList.size());

                // The total comes from the database after the delete and is formatted in the
                // removed product's currency; the database is closed once the total is read.
                String totalPrice = VibraStub.formatarPrecoCurrency(dbAdapter.getTotalPrice(), _produto.getMoeda());
                dbAdapter.close();
                buttonFinalizarCompra.setText("Pagamento (" + totalPrice + ")");
                mActionBar.setTitle("Total: " + totalPrice);

                // Empty cart: hide the actions and center the empty-cart placeholder
                if(getItemCount() == 0) {
                    buttonFinalizarCompra.setVisibility(View.GONE);
                    buttonRegistoConsumo.setVisibility(View.GONE);
                    carrinho.setVisibility(View.VISIBLE);
                    imageViewCestoEmpty.setVisibility(View.VISIBLE);
                    textViewCestoEmpty.setVisibility(View.VISIBLE);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    params.gravity = Gravity.CENTER;
                    // The panel is given FrameLayout params that fill its parent with center
                    // gravity, so its parent must be a FrameLayout.
                    carrinho.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return produtoList.size();
    }

    /**
     * Finds the row views once when the row is created; binds only set text, the photo and the
     * remove listener.
     */
    public static class CartViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nome;
        TextView quantity;
        TextView precoUnitario;
        TextView subtotal;
        ImageView foto;
        Button removeCartItem;

        public CartViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view_cart);
            foto = itemView.findViewById(R.id.foto_produto);
            precoUnitario = itemView.findViewById(R.id.preco_produto);
            nome = itemView.findViewById(R.id.nome_produto);
            subtotal = itemView.findViewById(R.id.subtotal_price);
            removeCartItem = itemView.findViewById(R.id.button_remove_cart_item);
            quantity = itemView.findViewById(R.id.quantity_produto);
        }
    }
}
