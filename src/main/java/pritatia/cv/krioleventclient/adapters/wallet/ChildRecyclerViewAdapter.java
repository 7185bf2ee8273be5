/*
 * Shows products as cards with name, price, unit and photo, and offers two actions on each.
 * Tapping a card opens a popup with a quantity stepper held between 1 and 15. Confirming stores
 * the product and quantity in the local cart database and sets the counter button to the cart's
 * new total. The favourite icon sends an authenticated GET to the backend and shows the server's
 * message in a toast. The popup's view fields are shared and replaced on each tap, so each popup's
 * texts and listeners are set right after it is inflated.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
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

public class ChildRecyclerViewAdapter extends RecyclerView.Adapter<ChildRecyclerViewAdapter.MyViewHolder>{

    /**
     * Used to build the database helper and the progress dialog, and for Glide loads, the popup
     * and toasts.
     */
    Context context;
    /**
     * One card per product, read by position when binding and by size for the item count.
     */
    public ArrayList<Produto> childModelArrayList;
    private DbAdapter dbAdapter;
    /**
     * This view and the popup fields below point at the most recently opened popup;
     * initPopupViewControls replaces them on every card tap.
     */
    private View popupInputDialogView;
    private TextView
            textViewNomeProdutoPopupDialog,
            textViewPrecoProdutoPopupDialog,
            textViewUnidadeMedidaPopupDialog,
            textViewQuantityPopupDialog;
    private ImageView imageViewPopupDialog;
    /**
     * Its badge shows the cart's total item count after each add.
     */
    public CounterFab counterFab;
    /**
     * Shared Glide options: centre-crop, with the same drawable shown while loading and when a
     * load fails.
     */
    private RequestOptions options;
    /**
     * One progress dialog serves every favourite request. It cannot be cancelled by the user, so
     * it stays up until a response or error callback hides it.
     */
    private ProgressDialog progressDialog;
    private Button
            buttonPlusQuantity,
            buttonMinusQuantity,
            buttonCancelar,
            buttonValidar;

    // Constructor For initialization
    public ChildRecyclerViewAdapter(ArrayList<Produto> produtos, Context mContext, CounterFab _counterFab) {
        context = mContext;
        childModelArrayList = produtos;
        dbAdapter = new DbAdapter(context);
        counterFab = _counterFab;
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.fundo_vibra)
                .error(R.drawable.fundo_vibra);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.child_recyclerview_items, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The click listeners below capture this product. Each bind sets new listeners, so a
        // reused holder acts on the product it now shows.
        final Produto produto = childModelArrayList.get(position);
        holder.nomeProduto.setText(produto.getNome());
        holder.preco.setText(produto.getPreco());
        holder.medida.setText(produto.getMedida());
        // The photo URL is the backend's product image path followed by the product's photo name.
        Glide.with(context).load("https://www.shop-backend.example/produtos/" + produto.getFoto()).apply(options).into(holder.fotoProduto);

        holder.buttonAddFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToFavorito(produto.getId(), produto.getLojaId(), produto.getIsFavorite(), holder.buttonAddFavorite);
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancelable, so back or a tap outside closes the popup without adding anything.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setCancelable(true);

                // Must run before the texts and listeners below are set, because it points the
                // popup fields at a newly inflated view.
                initPopupViewControls(context);
                Glide.with(context).load("https://www.shop-backend.example/produtos/" + produto.getFoto()).apply(options).into(imageViewPopupDialog);
                textViewNomeProdutoPopupDialog.setText(produto.getNome());
                textViewPrecoProdutoPopupDialog.setText(produto.getPreco());
                textViewUnidadeMedidaPopupDialog.setText(produto.getMedida());

                // The view has to be set before create() for the dialog to contain it.
                alertDialogBuilder.setView(popupInputDialogView);
                // Create the alert dialog using the builder class
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                buttonValidar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text holds the integer written by the stepper. It is parsed as a
                        // double because adicionarAoCarrinho takes a double quantity.
                        double currentQuantity = Double.parseDouble(textViewQuantityPopupDialog.getText().toString());
                        adicionarAoCarrinho(produto, currentQuantity, alertDialog, context);
                    }
                });
                buttonCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.cancel();
                    }
                });
                buttonPlusQuantity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int currentQuantity = Integer.parseInt(textViewQuantityPopupDialog.getText().toString());

                        // Checks the value after incrementing. From 14 it becomes 15 and is shown.
                        // From 15 it becomes 16, the method returns and the text stays 15, so 15
                        // is the maximum.
                        if (++currentQuantity > 15) {
                            return;
                        }
                        textViewQuantityPopupDialog.setText(String.valueOf(currentQuantity));
                    }
                });
                buttonMinusQuantity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int currentQuantity = Integer.parseInt(textViewQuantityPopupDialog.getText().toString());

                        // The floor is 1: from 2 the text shows 1, and from 1 the value drops to 0
                        // and is reset to 1.
                        if (--currentQuantity <= 0) {
                            currentQuantity = 1;
                        }

                        textViewQuantityPopupDialog.setText(String.valueOf(currentQuantity));
                    }
                });
            }
        });
    }

    // return total item from List
    @Override
    public int getItemCount() {
        return childModelArrayList.size();
    }

    /**
     * Inflates a fresh popup layout with no parent, since the dialog supplies the container, and
     * reassigns every popup field to a view in it.
     */
    private void initPopupViewControls(Context _context) {


        popupInputDialogView = LayoutInflater.from(_context).inflate(R.layout.popup_quantity_of_product, null);


        textViewNomeProdutoPopupDialog = popupInputDialogView.findViewById(R.id.text_view_popup_nome_produto);
        textViewPrecoProdutoPopupDialog = popupInputDialogView.findViewById(R.id.text_view_popup_preco_produto);
        textViewUnidadeMedidaPopupDialog = popupInputDialogView.findViewById(R.id.popup_text_view_unidade_medida);
        buttonValidar = popupInputDialogView.findViewById(R.id.popup_button_adicionar_ao_carrinho);
        buttonCancelar = popupInputDialogView.findViewById(R.id.popup_button_cancelar);
        imageViewPopupDialog = popupInputDialogView.findViewById(R.id.image_view_popup_produto);
        buttonMinusQuantity = popupInputDialogView.findViewById(R.id.popup_button_minus);
        buttonPlusQuantity = popupInputDialogView.findViewById(R.id.popup_button_plus);
        textViewQuantityPopupDialog = popupInputDialogView.findViewById(R.id.text_view_popup_quantity);
    }

    /**
     * Opens the database, stores the product with its quantity and reads the total item count
     * before closing. The badge shows that database total, not the list size, and the popup closes
     * only after the write.
     */
    private void adicionarAoCarrinho(final Produto _product, double quantity, AlertDialog alertDialog, Context context) {

        dbAdapter.open();
        dbAdapter.insertOrUpdateProdutoCartRow(_product, quantity);
        int totalItems = dbAdapter.countTotalProdutoItems();
        dbAdapter.close();
        counterFab.setCount(totalItems);
        alertDialog.cancel();

    }

    // This class is to initialize the Views present in the
    // single-item layout file of RecyclerView
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView buttonAddFavorite;

        public TextView nomeProduto, preco, medida;
        public ImageView fotoProduto;

        CardView cardView;

        public MyViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            fotoProduto = itemView.findViewById(R.id.image_view_foto);
            nomeProduto = itemView.findViewById(R.id.text_view_nome);
            preco = itemView.findViewById(R.id.text_view_preco);
            medida = itemView.findViewById(R.id.text_view_medida);
            buttonAddFavorite = itemView.findViewById(R.id.button_add_favorito);
        }
    }

    /**
     * Sends the product and shop ids as query parameters of an authenticated GET. On success the
     * server's message is shown. On failure a generic toast appears, and a server error with a
     * JSON body is passed on to ErroService.
     */
    private void addToFavorito(final long produtoId, int lojaId, final boolean isFavorito, final ImageView button) {

        final Utilizador user = UserSharedPreferenceManager.getInstance(context).getUser();
        // Captured as final so that getHeaders can add it when Volley builds the request.
        final String token = user.getToken();
        String url = "";
        progressDialog.setMessage("Aguarde...");
        showDialog();

        url = "https://www.shop-backend.example/api/productService/addFavorito?id=" + produtoId + "&lid=" + lojaId;

        JsonObjectRequest jsonObj = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        hideDialog();

                        // A missing "message" or "success" key throws and is caught here, where the
                        // error toast is shown instead.
                        try {
                            String message = response.getString("message");
                            response.getBoolean("success");

                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                        } catch (Exception ex) {
                            Toast.makeText(context, "PayWallet encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                Toast.makeText(context, "PayWallet encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

                // networkResponse is null when no HTTP reply arrived, as on a timeout, so only
                // server errors that carry a body are forwarded.
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        // Decodes the body with the charset named in the response headers, falling
                        // back to utf-8.
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);

                        // The parsed body is forwarded as its JSON text.
                        ErroService.getInstance(context).sendError(String.valueOf(obj), 0);

                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        // returned data is not JSONObject?
                        e2.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + token);

                return params;
            }
        };

        // A request that gets no answer in time fails and closes the dialog. It is not retried,
        // since it marks the product on the server.
        jsonObj.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Volley runs the listeners on the main thread, so the callbacks can dismiss the dialog
        // and show toasts directly.
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObj);
    }

    /**
     * Both guards make the calls idempotent: showing a visible dialog or hiding a hidden one does
     * nothing.
     */
    private void showDialog() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
