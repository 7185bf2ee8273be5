/*
 * Lists points entries as cards, each with a name, a points value and a photo. Tapping a card
 * opens PontoDetailsActivity with that entry's id, points, name and photo file. onBindViewHolder
 * hands each item to bindData, which fills in the row, starts a Glide load using options built
 * once in the constructor, and sets the click listener. The list lives in a static field shared by
 * all instances.
 */
package pritatia.cv.krioleventclient.adapters.wallet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.wallet.PontoDetailsActivity;
import pritatia.cv.krioleventclient.models.Ponto;

public class PontoAdapter extends RecyclerView.Adapter<PontoAdapter.ViewHolder> {

    /**
     * Each new PontoAdapter replaces this shared list for every existing instance as well.
     */
    public static ArrayList<Ponto> list;
    private Context 		context;
    private RequestOptions 	options;

    public PontoAdapter(Context mContext, ArrayList<Ponto> _list) {
        list = _list;
        context = mContext;

        // Built once and reused on every bind. The image is center-cropped, and the same drawable
        // is shown while loading and when the load fails.
        options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.fundo_vibra)
                .error(R.drawable.fundo_vibra);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_ponto, parent, false);
        return new ViewHolder(theView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Ponto ponto = list.get(position);

        bindData(ponto, holder);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Every call replaces the row's texts, its image request and its click listener, so calling it
     * again on a recycled holder leaves nothing from the entry shown before.
     */
    public void bindData(final Ponto _ponto, final ViewHolder holder) {
        holder.nome.setText(_ponto.getNome());
        // getPonto serves as display text and is sent as a String extra, so the points value
        // travels as text, not as a number.
        holder.ponto.setText(_ponto.getPonto());

        Glide.with(context)
                .load("https://www.media-host.example/imagens/" + _ponto.getFoto())
                .apply(options)
                .into(holder.imageView);

        // The listener captures _ponto, and each bind sets a new one, so a recycled card opens the
        // entry it currently shows.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                // The name goes under the key NOME_COMERCIANTE. These keys must match the ones
                // PontoDetailsActivity looks up.
                extras.putInt("PONTO_ID", _ponto.getId());
                extras.putString("PONTO", _ponto.getPonto());
                extras.putString("NOME_COMERCIANTE", _ponto.getNome());
                extras.putString("FOTO", _ponto.getFoto());

                Intent intent = new Intent(context, PontoDetailsActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView 	cardView;
        TextView 	nome, ponto;
        ImageView   imageView;

        public ViewHolder(View itemView) {
            super(itemView);

            cardView        = itemView.findViewById(R.id.card_view);
            nome            = itemView.findViewById(R.id.text_view_nome);
            ponto           = itemView.findViewById(R.id.text_view_ponto);
            imageView       = itemView.findViewById(R.id.foto);
        }
    }
}
