/*
 * Fills a RecyclerView with invited suppliers. Each row shows the supplier's name, the invitation
 * date, the reply date, a state label and a photo loaded through Glide. Rows are inflated per view
 * holder and filled on bind from the list given to the constructor. The adapter keeps that list's
 * reference, so a caller that changes the list calls addEventos to rebind the visible rows.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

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

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.FornecedorViewModel;
import pritatia.cv.krioleventclient.utilities.VibraConfig;
import pritatia.cv.krioleventclient.utilities.VibraStub;

public class FornecedorAdapter extends RecyclerView.Adapter<FornecedorAdapter.FornecedorViewHolder> {

    /**
     * The list passed to this instance's constructor.
     */
    public List<FornecedorViewModel> fornecedorList;
    private Context context;
    /**
     * Built once and applied to every photo load: the image is center-cropped, and the user
     * drawable shows while loading and when a load fails.
     */
    private RequestOptions options;

    public FornecedorAdapter(Context mContext, List<FornecedorViewModel> _fornecedorList) {
        this.fornecedorList = _fornecedorList;
        this.context = mContext;
        options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.user)
                .error(R.drawable.user);

    }

    @Override
    public FornecedorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_fornecedor, parent, false);
        return new FornecedorViewHolder(theView);
    }


    @Override
    public void onBindViewHolder(final FornecedorViewHolder holder, final int position) {
        FornecedorViewModel convite = fornecedorList.get(position);
        holder.nomeFornecedor.setText(convite.getNome());
        // Both dates are shown as the text that VibraStub.formatarDataShort returns for the
        // model's value.
        holder.dataConvite.setText(VibraStub.formatarDataShort(convite.getDataConvite()));
        holder.dataResposta.setText(VibraStub.formatarDataShort(convite.getDataResposta()));
        // The state int is used as an index into VibraConfig.EstadoConvite, so it must lie within
        // that array's bounds or the bind throws ArrayIndexOutOfBoundsException.
        holder.estadoConvite.setText(VibraConfig.EstadoConvite[convite.getEstadoConvite()]);

        // The URL is the images base path followed by the model's photo name. Glide loads it
        // asynchronously into the holder's image view. Because the request targets the recycled
        // view, rebinding the row replaces any earlier pending load.
        Glide.with(context)
                .load("https://www.events-app.example/imagens/" + convite.getFoto())
                .apply(options)
                .into(holder.imageViewFoto);
    }


    @Override
    public int getItemCount() {
        return fornecedorList.size();
    }

    /**
     * Adds nothing itself: it only signals that the whole data set changed, so every visible row
     * is rebound from the current list.
     */
    public void addEventos() {
        notifyDataSetChanged();
    }


    /**
     * Looks up each row's views once, when the holder is created, so binding does not repeat
     * findViewById.
     */
    public static class FornecedorViewHolder extends RecyclerView.ViewHolder {

        TextView
                nomeFornecedor = null,
                dataConvite = null,
                dataResposta = null,
                estadoConvite = null;

        CardView cardView = null;

        ImageView imageViewFoto = null;

        public FornecedorViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            estadoConvite = itemView.findViewById(R.id.estado_convite);
            dataResposta = itemView.findViewById(R.id.data_resposta);
            dataConvite = itemView.findViewById(R.id.data_convite);
            nomeFornecedor = itemView.findViewById(R.id.nome_fornecedor);
            imageViewFoto = itemView.findViewById(R.id.foto);
        }
    }
}
