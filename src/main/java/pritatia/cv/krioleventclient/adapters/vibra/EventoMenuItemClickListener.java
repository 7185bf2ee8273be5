/*
 * Handles clicks on the popup menu of one event. Six navigation items each open their own screen,
 * passing the event's id, its name and an empty query in the extras. The copy-link item builds a
 * link from the event's hashed ids, puts it on the system clipboard and shows a toast. Any other
 * item id returns false, which tells the PopupMenu the click was not handled. The event and
 * context are fixed at construction and shared by every click.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.vibra.BilhetesVendidosActivity;
import pritatia.cv.krioleventclient.activities.vibra.DetailsVenderBilheteActivity;
import pritatia.cv.krioleventclient.activities.vibra.EstatisticaActivity;
import pritatia.cv.krioleventclient.activities.vibra.PontoDeVendaMainActivity;
import pritatia.cv.krioleventclient.activities.vibra.RealizationDateActivity;
import pritatia.cv.krioleventclient.activities.vibra.ReencaminharBilhetesVendidosActivity;
import pritatia.cv.krioleventclient.models.Evento;

class EventoMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * Source of the id, name and hashed ids used by every menu action.
     */
    private Evento evento;
    private Context context;

    public EventoMenuItemClickListener(int positon, Evento _evento, Context _context) {
        this.evento = _evento;
        this.context = _context;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // One bundle is built before the switch and reused by all six navigation cases. QUERY is
        // always the empty string here. The copy-link case builds the same bundle but does not use
        // it.
        Bundle extras = new Bundle();
        extras.putLong("EVENTO_ID", evento.getId());
        extras.putString("NOME_EVENTO", evento.getNome());
        extras.putString("QUERY", "");
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.nav_pontos_de_vendas:
                intent = new Intent(this.context, PontoDeVendaMainActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
                return true;
            case R.id.nav_bilhetes_vendidos:
                intent = new Intent(this.context, BilhetesVendidosActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
                return true;
            case R.id.nav_vender_bilhetes:
                intent = new Intent(this.context, DetailsVenderBilheteActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
                return true;
            case R.id.nav_gerir_entrada_and_saida:
                intent = new Intent(this.context, RealizationDateActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
                return true;
            case R.id.nav_estatisticas_venda_bilhetes:
                intent = new Intent(context, EstatisticaActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
                return true;
            case R.id.nav_reencaminhar_bilhetes_vendidos:
                intent = new Intent(this.context, ReencaminharBilhetesVendidosActivity.class);
                intent.putExtras(extras);
                this.context.startActivity(intent);
                return true;
            // The link appends the hashed event id as the last path segment and the hashed user id
            // as the r query parameter, so ids abc and xyz give a link ending in
            // details/abc?r=xyz. The long toast tells the user the copy happened.
            case R.id.nav_copiar_link:
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label",
                        "https://www.events-app.example/home/details/" + evento.getHashedEventoId() + "?r=" + evento.getHashedUserId());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Link copiado!", Toast.LENGTH_LONG).show();
                return true;
            default:
                return false;
        }

    }

    /**
     * Puts text on the system clipboard under the label Copied Text. The clipboard service comes
     * from the context field, not from the _context argument.
     */
    private void setClipboard(Context _context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }
}
