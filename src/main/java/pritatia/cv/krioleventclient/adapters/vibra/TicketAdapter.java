/*
 * Shows tickets in a RecyclerView, each as a name plus a QR code image generated on every bind.
 * The QR code is sized to three quarters of the display's shorter side. Its colors depend on
 * whether the ticket has already been used to enter, so used and unused tickets look different.
 * The ticket list is held in a static field set by the constructor.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Ticket;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

    /**
     * Static, so all instances share the list given to the last constructor.
     */
    public static List<Ticket> ticketList;
    private Context context;

    public TicketAdapter(Context mContext, List<Ticket> _list) {
        this.ticketList = _list;
        this.context = mContext;

    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View theView = LayoutInflater.from(context).inflate(R.layout.row_layout_ticket, parent, false);
        return new TicketViewHolder(theView);
    }


    @Override
    public void onBindViewHolder(final TicketViewHolder holder, final int position) {
        Ticket bilhete = ticketList.get(position);
        holder.nome.setText(bilhete.getNome());

        // A new bitmap is generated on every bind. The ticket's entrada flag picks the color
        // scheme.
        holder.qrCodeImage.setImageBitmap(generateQrCode(bilhete.getQrCode(), bilhete.getEntrada()));


    }

    /**
     * Reads the display size on each call and uses the shorter side. On a 1080 by 1920 display,
     * the side is 1080 and the dimension becomes 1080 * 3 / 4 = 810. The multiply runs before the
     * integer divide, so 1081 gives 3243 / 4 = 810.
     */
    private Bitmap generateQrCode(String codigo, boolean entrado) {

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;

        // Encodes codigo as text, with no extra bundle and the type passed as the string
        // TEXT_TYPE, at a square size of smallerDimension pixels.
        QRGEncoder qrgEncoder = new QRGEncoder(
                codigo,
                null,
                "TEXT_TYPE",
                smallerDimension);

        // Both schemes use white for the encoder's black color. The second color is blue for a
        // ticket that has entered and black otherwise.
        if (entrado) {
            qrgEncoder.setColorBlack(Color.WHITE);
            qrgEncoder.setColorWhite(Color.BLUE);
        } else {
            qrgEncoder.setColorBlack(Color.WHITE);
            qrgEncoder.setColorWhite(Color.BLACK);
        }
        return qrgEncoder.getBitmap();
    }

    @Override
    public int getItemCount() {
        return ticketList.size();
    }

    public static class TicketViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView qrCodeImage;
        TextView nome;

        public TicketViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view_ticket);
            qrCodeImage = itemView.findViewById(R.id.qr_code);
            nome = itemView.findViewById(R.id.nome);
        }
    }
}
