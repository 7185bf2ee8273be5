/*
 * Shows products in a RecyclerView, one card per Produto with name, price, unit, a Glide image and
 * a favorite icon that reflects the product's favorite flag. Tapping the icon sends an
 * authenticated Volley request behind a shared progress dialog; on a successful answer the product
 * is flagged and the icon swapped. Tapping the card opens a bottom-anchored dialog where the user
 * sets a quantity and confirms. Confirming writes the product and quantity into the local cart
 * through DbAdapter and pushes the new cart total to the CounterFab. The list, DbAdapter, progress
 * dialog and Glide options are created or kept once per adapter and shared by every row.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.andremion.counterfab.CounterFab;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class ProdutoAdapter extends RecyclerView.Adapter<ProdutoAdapter.ProdutoViewHolder> {
    /**
     * Log tag, used here only when logging the favorite request URL.
     */
    private static final String TAG = "Produtos";
    private Context context;
    /**
     * The list this adapter shows, as handed to its constructor.
     */
    public ArrayList<Produto> list;
    /**
     * Receives the cart total after every add to cart, so its badge follows the database rather
     * than any count kept in memory.
     */
    public CounterFab counterFab;

    /**
     * Filled by initPopupViewControls from the popup_quantity_of_product layout; the selection
     * dialog below looks up its own views instead.
     */
    private TextView textViewNomeProdutoPopupDialog;
    private TextView textViewPrecoProdutoPopupDialog;
    private TextView textViewUnidadeMedidaPopupDialog;

    private TextView textViewQuantityPopupDialog;
    private Button buttonMinusQuantity, buttonPlusQuantity;

    private ImageView imageViewPopupDialog;
    private Button buttonValidar;
    private Button buttonCancelar;
    private View popupInputDialogView;
    /**
     * One instance for all cart writes; each write opens it before its calls and closes it after,
     * so it is never left open between taps.
     */
    private DbAdapter dbAdapter;
    /**
     * A single dialog shared by all favorite requests; showDialog and hideDialog guard on
     * isShowing so overlapping calls do not stack or fail.
     */
    private ProgressDialog progressDialog;
    /**
     * Glide options shared by the row images and the dialog image: center-crop, with the same
     * drawable shown while loading and on failure.
     */
    private RequestOptions options;

    /**
     * Keeps the given list and counter as they are; the DbAdapter, progress dialog and Glide
     * options are built once here and reused by every row.
     */
    public ProdutoAdapter(Context mContext, ArrayList<Produto> _list, Menu _menu, CounterFab _counterFab) {
        this.list = _list;
        this.context = mContext;
        this.counterFab = _counterFab;

        options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.fundo_vibra)
                .error(R.drawable.fundo_vibra);

        // database
        dbAdapter = new DbAdapter(context);

        // Built with the constructor's context; because it is not cancelable, back presses do not
        // close it and only hideDialog does.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
    }

    @NonNull
    @Override
    public ProdutoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, since RecyclerView attaches
        // the row itself.
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_produto, parent, false);
        return new ProdutoViewHolder(theView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ProdutoViewHolder holder, int position) {
        // Position must be within this adapter's list. Changing that list without notifying the
        // adapter can put bound positions out of range.
        final Produto produto = list.get(position);
        // All row content and listeners come from bindData, so a recycled holder is fully reset
        // for the new product.
        bindData(produto, holder);
    }

    @Override
    public int getItemCount() {
        // Reads the size straight from the shared list, so the count follows whatever that list
        // holds at layout time.
        return list.size();
    }

    /* O QUE HA-SE FAZER
         Se produto ja estiver em favorito: favorito button img = favorite_24
         Se nao: favorite_border_24
         nao importa, sempre adicionar favorito
     */
    public void bindData(final Produto produto, final ProdutoViewHolder holder) {
        // Every field is set on each bind because holders are reused across products and would
        // otherwise keep old text.
        holder.nome.setText(produto.getNome());
        holder.preco.setText(produto.getPreco());
        holder.medida.setText(produto.getMedida());

        // Both branches set the icon, so a recycled row never keeps the previous product's
        // favorite state.
        if (produto.getIsFavorite()) {
            holder.buttonAddFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.favorite_24));
        } else {
            holder.buttonAddFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.favorite_border_24));
        }

        // The product's photo name is appended to a fixed base path; the options supply the
        // placeholder and error image.
        Glide.with(context)
                .load("https://www.walletpay.example/produtos/" + produto.getFoto())
                .apply(options)
                .into(holder.foto);

        // The listener is replaced on every bind, so it always captures this row's current product
        // and icon.
        holder.buttonAddFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product and the icon of this row are marked once the server has marked it.
                addToFavorito(produto.getId(), produto.getLojaId(), produto, holder.buttonAddFavorite);
            }
        });

        // Opens the quantity dialog for the product bound to this card at the time of the tap.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomDialogSelectedProduto(context, produto);
            }
        });
    }

    /**
     * Only inflates the popup layout without a parent and looks up its views into the fields; it
     * sets no data or listeners.
     */
    private void initPopupViewControls(final Context _context) {
        popupInputDialogView = LayoutInflater.from(_context).inflate(R.layout.popup_quantity_of_product, null);
        textViewNomeProdutoPopupDialog = popupInputDialogView.findViewById(R.id.text_view_popup_nome_produto);
        textViewPrecoProdutoPopupDialog = popupInputDialogView.findViewById(R.id.text_view_popup_preco_produto);
        textViewUnidadeMedidaPopupDialog = popupInputDialogView.findViewById(R.id.popup_text_view_unidade_medida);
        buttonValidar = popupInputDialogView.findViewById(R.id.popup_button_adicionar_ao_carrinho);
        buttonCancelar = popupInputDialogView.findViewById(R.id.popup_button_cancelar);
        imageViewPopupDialog = popupInputDialogView.findViewById(R.id.image_view_popup_produto);
        // quantity
        buttonMinusQuantity = popupInputDialogView.findViewById(R.id.popup_button_minus);
        buttonPlusQuantity = popupInputDialogView.findViewById(R.id.popup_button_plus);
        textViewQuantityPopupDialog = popupInputDialogView.findViewById(R.id.text_view_popup_quantity);
    }

    /**
     * Same steps as the Dialog overload below, but closes the AlertDialog with cancel.
     */
    private void adicionarAoCarrinho(Produto _product, double quantity, AlertDialog alertDialog, final Context context) {
        // The total is read while the database is still open, so it already includes the row just
        // written.
        dbAdapter.open();
        dbAdapter.insertOrUpdateProdutoCartRow(_product, quantity);
        int totalItems = dbAdapter.countTotalProdutoItems();
        dbAdapter.close();
        // The badge shows the total from countTotalProdutoItems, not the quantity just added.
        counterFab.setCount(totalItems);
        alertDialog.cancel();
    }

    /**
     * Marks a favorite through a GET with product and store ids in the query and the stored
     * user's bearer token. A stored user must exist, because getUser() is dereferenced directly.
     */
    private void addToFavorito(long produtoId, int lojaId, final Produto produto, final ImageView button) {
        Utilizador user = UserSharedPreferenceManager.getInstance(context).getUser();
        // Held in a final local so getHeaders can read it when Volley builds the request.
        final String token = user.getToken();
        progressDialog.setMessage("Aguarde...");
        // Shown before queuing; both the response and error listeners hide it first thing.
        showDialog();
        // Product and store ids go into the query string, since the GET carries no body.
        String url = "https://www.walletpay.example/api/productService/addFavorito?id="+produtoId+"&lid="+lojaId;
        Log.d(TAG, url);
        // Volley parses the reply as a JSONObject and calls the listeners on the main thread, so
        // they may touch views directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideDialog();
                try {
                    // A missing "message" key throws into the catch, which shows the error toast.
                    // The progress dialog is already hidden by then.
                    String message = response.getString("message");
                    // Only a true "success" changes the flag and icon; the server message is shown
                    // either way. A reply without "success" throws into the catch instead.
                    if (response.getBoolean("success")) {
                        produto.setIsFavorite(true);
                        button.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.favorite_24));
                    }

                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(context, "WalletPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure shows the generic toast; only a ServerError that carries a
                // response also has its body forwarded to ErroService.
                hideDialog();
                Toast.makeText(context, "WalletPay encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        // Decodes the body with the charset from the response headers, falling
                        // back to utf-8 when none is given.
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                        // A body that is not a JSON object throws JSONException here, so nothing
                        // is sent to ErroService for it.
                        JSONObject obj = new JSONObject(res);
                        ErroService.getInstance(context)
                                .sendError(String.valueOf(obj), 0);
                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        // returned data is not JSONObject?
                        e2.printStackTrace();
                    }
                }
            }
        }){
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A fresh header map per request, carrying the bearer token captured when the tap
                // happened.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer "+token);
                return params;
            }
        };
        // A request that gets no answer in time fails and closes the dialog. It is not retried,
        // since it marks the product on the server.
        request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared Volley queue; the method returns at once and the result arrives
        // only through the listeners.
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    private void showDialog() {
        // Guarded so a second request does not call show on a dialog already visible.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        // Guarded so a late callback after the dialog is gone does nothing.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    // Product selection dialog
    private void showBottomDialogSelectedProduto(final Context _context, final Produto produto) {
        // A new dialog per card tap, with its own local views, so quantities never carry over
        // between products.
        final Dialog dialog = new Dialog(_context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bottom_sheet_selected_produto_popup_layout);

        ImageView imageViewProduto = dialog.findViewById(R.id.image_view_popup_produto);
        TextView textViewNomeProduto = dialog.findViewById(R.id.text_view_popup_nome_produto);
        TextView textViewPrecoProduto = dialog.findViewById(R.id.text_view_popup_preco_produto);
        TextView textViewUnidadeMedida = dialog.findViewById(R.id.popup_text_view_unidade_medida);

        final TextView textViewQuantity = dialog.findViewById(R.id.text_view_popup_quantity);
        Button buttonMinusQuantity = dialog.findViewById(R.id.popup_button_minus);
        Button buttonPlusQuantity = dialog.findViewById(R.id.popup_button_plus);

        Button buttonValidar = dialog.findViewById(R.id.bootom_sheet_button_validar);

        Glide.with(context)
                .load("https://www.walletpay.example/produtos/" + produto.getFoto())
                .apply(options)
                .into(imageViewProduto);
        // Text comes straight from the product getters, as in the row.
        textViewNomeProduto.setText(produto.getNome());
        textViewPrecoProduto.setText(produto.getPreco());
        textViewUnidadeMedida.setText(produto.getMedida());

        buttonPlusQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text view is the only store of the count; the value is parsed from it on
                // each press, so its text must stay an integer.
                int currentQuantity = Integer.parseInt(textViewQuantity.getText().toString());
                currentQuantity++;
                // The cap is checked after the increment: at 15, a press gives 16, returns early,
                // and the text stays 15.
                if(currentQuantity > 15) return;
                textViewQuantity.setText(String.valueOf(currentQuantity));
            }
        });

        buttonMinusQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentQuantity = Integer.parseInt(textViewQuantity.getText().toString());
                currentQuantity--;
                // At 1, a press gives 0, which is reset to 1, so the count never drops below 1.
                if(currentQuantity <= 0) currentQuantity = 1;
                textViewQuantity.setText(String.valueOf(currentQuantity));
            }
        });

        buttonValidar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parsed as double because the cart write takes a double; a shown "3" becomes 3.0.
                double currentQuantity = Double.parseDouble(textViewQuantity.getText().toString());
                // Uses the Dialog overload, which dismisses this dialog after the cart and badge
                // are updated.
                adicionarAoCarrinho(produto, currentQuantity, dialog);
            }
        });

        // Window size, background and gravity are set after show(). The background is fully
        // transparent, so only the layout's own background is visible, anchored to the bottom.
        dialog.show();
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Writes or updates the cart row, reads the new total, closes the database, updates the badge,
     * then dismisses the dialog.
     */
    private void adicionarAoCarrinho(Produto _product, double quantity, Dialog dialog) {
        dbAdapter.open();
        dbAdapter.insertOrUpdateProdutoCartRow(_product, quantity);
        int totalItems = dbAdapter.countTotalProdutoItems();
        dbAdapter.close();
        counterFab.setCount(totalItems);
        dialog.dismiss();
    }

    /**
     * Looks up each row view once when the holder is created, so bindData only sets values.
     */
    public static class ProdutoViewHolder extends RecyclerView.ViewHolder {
        ImageView buttonAddFavorite;
        ImageView foto;
        TextView nome;
        TextView medida;
        TextView preco;
        CardView cardView;

        public ProdutoViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            nome = itemView.findViewById(R.id.text_view_nome);
            foto = itemView.findViewById(R.id.image_view_foto);
            preco = itemView.findViewById(R.id.text_view_preco);
            medida = itemView.findViewById(R.id.text_view_medida);
            buttonAddFavorite = itemView.findViewById(R.id.button_add_favorito);
        }
    }
}
