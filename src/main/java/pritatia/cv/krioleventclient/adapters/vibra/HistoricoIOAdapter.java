/*
 * Backs a ListView of entry/exit history records, showing a code, date and type for each. Row
 * views are recycled: a new row is inflated only when none is offered, and its text views are
 * cached in a holder kept as the view's tag. Items come straight from the list passed to the
 * constructor.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.HistoricoIOViewModel;

public class HistoricoIOAdapter extends BaseAdapter {
    private List<HistoricoIOViewModel> _listHisorico = null;
    private Context mContext;
    private LayoutInflater inflater;

    public HistoricoIOAdapter(Context context, ArrayList<HistoricoIOViewModel> _list){
        this.mContext = context;
        this._listHisorico = _list;
        this.inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return this._listHisorico.size();
    }

    @Override
    public HistoricoIOViewModel getItem(int i) {
        return this._listHisorico.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes whenever the list order changes.
        return i;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its three
        // views are cached in a tagged holder. Otherwise the holder is taken from the tag, so
        // findViewById runs once per row view.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.list_view_historico_io,null);
            holder.codigo = convertView.findViewById(R.id.codigo);
            holder.data = convertView.findViewById(R.id.data);
            holder.tipo = convertView.findViewById(R.id.tipo);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // getItem is called per field, and each call reads the same list element.
        holder.codigo.setText(getItem(position).getCodigo());
        holder.data.setText(getItem(position).getData());
        holder.tipo.setText(getItem(position).getTipo());
        return convertView;
    }

    /**
     * Only asks the ListView to redraw from the list's current contents. charText is not read.
     */
    public void filter(String charText) {
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView
                codigo,
                data,
                tipo;
    }
}
