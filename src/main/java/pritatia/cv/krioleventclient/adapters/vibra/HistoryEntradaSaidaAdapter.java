/*
 * Shows entry/exit history in a RecyclerView, with each row holding a code, date, type and user.
 * Binding copies the four fields of the model at the row's position into the cached views. The
 * list is held in a static field set by the constructor, and a non-cancelable progress dialog is
 * created for the adapter's context.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.HistoricoIOViewModel;

public class HistoryEntradaSaidaAdapter extends RecyclerView.Adapter<HistoryEntradaSaidaAdapter.HistoryViewHolder> {

    private static final String TAG = "HistoryIO";
    /**
     * Static, so all instances share the list handed to the most recent constructor.
     */
    public static ArrayList<HistoricoIOViewModel> historyArrayList;
    private Context context;
    private ProgressDialog progressDialog;

    public HistoryEntradaSaidaAdapter(Context mContext, ArrayList<HistoricoIOViewModel> listEntradaSaida) {
        this.historyArrayList = listEntradaSaida;
        this.context = mContext;
        // Created with the adapter's context and made non-cancelable, so while it is shown the
        // back key and taps outside do not dismiss it.
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setCancelable(false);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout must provide the codigo, data, tipo and user ids that the holder looks up. If
        // one is missing, its field is null and binding that field throws.
        View theView = LayoutInflater.from(context).inflate(R.layout.list_view_historico_io, parent, false);
        return new HistoryViewHolder(theView);
    }


    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, final int position) {
        // The four setText calls copy the model's strings as they are, without formatting.
        HistoricoIOViewModel history = historyArrayList.get(position);
        holder.codigo.setText(history.getCodigo());
        holder.data.setText(history.getData());
        holder.tipo.setText(history.getTipo());
        holder.user.setText(history.getUser());
    }


    @Override
    public int getItemCount() {
        return historyArrayList.size();
    }


    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView
                codigo,
                data,
                tipo,
                user;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            codigo = itemView.findViewById(R.id.codigo);
            data = itemView.findViewById(R.id.data);
            tipo = itemView.findViewById(R.id.tipo);
            user = itemView.findViewById(R.id.user);
        }
    }
}
