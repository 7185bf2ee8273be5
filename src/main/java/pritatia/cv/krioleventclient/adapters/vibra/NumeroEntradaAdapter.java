/*
 * Lists entry counts per place in a RecyclerView, showing the place, the total and the date for
 * each. Binding is delegated to the view holder, which also attaches a click listener to the card.
 * A tap shows a long toast that breaks the entry down by ticket type, one name and total per line.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.EntradaDto;

public class NumeroEntradaAdapter extends RecyclerView.Adapter<NumeroEntradaAdapter.EntradaViewHolder> {

    private Context mContext;
    private ArrayList<EntradaDto> entradas;

    public NumeroEntradaAdapter(Context mContext, ArrayList<EntradaDto> lst) {
        this.mContext = mContext;
        this.entradas = lst;
    }

    @Override
    public NumeroEntradaAdapter.EntradaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.row_layout_numero_entrada_evento, parent, false);
        return new NumeroEntradaAdapter.EntradaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NumeroEntradaAdapter.EntradaViewHolder holder, int position) {
        EntradaDto _entrada = entradas.get(position);
        // Logs the place of each row as it is bound, at info level.
        Log.i("Blabla: ", _entrada.getLugar());
        holder.bindData(_entrada, mContext);
    }

    @Override
    public int getItemCount() {
        return entradas.size();
    }

    public static class EntradaViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView
                lugar,
                total,
                data;

        public EntradaViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            lugar = itemView.findViewById(R.id.text_view_lugar);
            total = itemView.findViewById(R.id.text_view_quantidade);
            data = itemView.findViewById(R.id.text_view_data);
        }

        /**
         * Sets the three text fields and replaces the card's click listener. Because the listener
         * captures _entrada, a recycled holder always reports the entry it was last bound to.
         */
        public void bindData(final EntradaDto _entrada, final Context _context) {
            lugar.setText(_entrada.getLugar());
            data.setText(_entrada.getData());
            // The total is passed to setText as the entry supplies it.
            total.setText(_entrada.getTotal());
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The message is built when the tap happens, so it reflects the ticket list at
                    // that moment. An empty ticket list gives an empty toast.
                    String message = "";
                    int size = _entrada.getBilheteDtos().size();
                    for (int a = 0; a < size; a++) {
                        message += _entrada.getBilheteDtos().get(a).getNome() +
                                " => " +
                                _entrada.getBilheteDtos().get(a).getTotal();
                        // A newline is added only between entries, not after the last one. Tickets
                        // A with 3 and B with 5 give the two lines A => 3 and B => 5.
                        if ((a + 1) < size) {
                            message += "\n";
                        }
                    }

                    Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
