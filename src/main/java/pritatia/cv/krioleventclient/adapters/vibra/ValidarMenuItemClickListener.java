/*
 * Handles a popup menu choice for one realization date by opening either the Bluetooth reader
 * screen or the NFC validation screen. Both screens get the same extras: the date's event id and
 * its own id, with ticket and user ids set to 0.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.PopupMenu;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.vibra.BluetoothReaderActivity;
import pritatia.cv.krioleventclient.activities.vibra.ValidarIOComNfcActivity;
import pritatia.cv.krioleventclient.models.RealizationDate;

class ValidarMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * Supplies the event id and date id for every launch.
     */
    private RealizationDate realizationDate;
    /**
     * The chosen activity is started from this context.
     */
    private Context context;

    public ValidarMenuItemClickListener(int positon, RealizationDate _realizationDate, Context _context) {
        realizationDate = _realizationDate;
        context = _context;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The extras are built once before the switch because both branches send the same set.
        Bundle extras = new Bundle();
        extras.putLong("EVENTO_ID", realizationDate.getEventoId());
        extras.putLong("DATE_ID", realizationDate.getId());
        extras.putLong("TICKET_ID", 0);
        extras.putInt("USER_ID", 0);

        // Returning true marks the choice as handled; any other item id falls to false, so it
        // counts as not handled.
        switch (menuItem.getItemId()) {
            case R.id.nav_validar_com_bluetooth: {
                Intent intent = new Intent(context, BluetoothReaderActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
                return true;
            }
            case R.id.nav_validar_com_chip: {
                Intent intent = new Intent(context, ValidarIOComNfcActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
                return true;
            }
            default:
                return false;
        }
    }

    private void setClipboard(Context _context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }
}
