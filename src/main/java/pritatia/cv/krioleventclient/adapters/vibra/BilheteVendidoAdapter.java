/*
 * Adapter for sold tickets, showing the ticket name, purchase date and a QR image on each card,
 * plus the recipient email and shared date for shared tickets. Each row's checkbox stores its
 * state in the ticket's selected flag. Every toggle recounts the selected tickets across the whole
 * list and writes the count into the optional send button, and recolours the card. Cards of shared
 * tickets open DetalhesBilheteEnviadoActivity, and cards of unshared tickets have no click action.
 */
package pritatia.cv.krioleventclient.adapters.vibra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.activities.vibra.DetalhesBilheteEnviadoActivity;
import pritatia.cv.krioleventclient.models.TicketViewModel;

public class BilheteVendidoAdapter extends RecyclerView.Adapter<BilheteVendidoAdapter.BilheteViewHolder> {

    private Context mContext;
    private List<TicketViewModel> ticketList;
    /**
     * Optional send button whose label shows the selected count. It may be null.
     */
    private Button buttonSelectedTickets = null;
    /**
     * Only affects shared tickets; the checkbox on unshared tickets is always visible.
     */
    private boolean showCheckbox = false;

    public BilheteVendidoAdapter(Context mContext, List<TicketViewModel> lst, Button button, boolean _showCheckbox) {
        this.mContext = mContext;
        this.ticketList = lst;
        buttonSelectedTickets = button;
        this.showCheckbox = _showCheckbox;
    }

    @Override
    public BilheteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_bilhete_vendido, parent, false);

        return new BilheteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BilheteViewHolder holder, int position) {

        final TicketViewModel ticket = ticketList.get(position);

        // Sets the name and purchase date fields, which every ticket shows.
        holder.bindData(ticket);

        if (ticket.getShared()) {
            holder.tickeDestinatario.setText(ticket.getEmail());
            holder.dataSharedTicket.setText(ticket.getSharedDate());
            holder.linearLayout.setVisibility(View.VISIBLE);

            if (showCheckbox)
                holder.checkboxTicket.setVisibility(View.VISIBLE);
            else
                holder.checkboxTicket.setVisibility(View.GONE);

        } else {
            holder.linearLayout.setVisibility(View.GONE);
            // Unshared tickets always show the checkbox, whatever showCheckbox says.
            holder.checkboxTicket.setVisibility(View.VISIBLE);
        }

        // Encodes the same fixed content for every row, regenerating a 256x256 bitmap on each
        // bind.
        holder.qrCodeImage.setImageBitmap(generateQRBitmap("https://www.app-server.example/"));

        if (ticket.getShared()) {
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundles = new Bundle();

                    // The position is read at click time so the ticket matches the row's current
                    // place in the list.
                    long ticketId = ticketList.get(holder.getAdapterPosition()).getTicketId();
                    long ticketDetailId = ticketList.get(holder.getAdapterPosition()).getTicketDetailId();
                    String nomeEvento = ticketList.get(holder.getAdapterPosition()).getNomeEvento();
                    long eventoId = ticketList.get(holder.getAdapterPosition()).getEventoId();
                    int userEmissorId = ticketList.get(holder.getAdapterPosition()).getUserId();

                    Intent intent = new Intent(mContext, DetalhesBilheteEnviadoActivity.class);

                    bundles.putLong("TICKET_ID", ticketId);
                    bundles.putLong("TICKET_DETAIL_ID", ticketDetailId);
                    bundles.putString("NOME_EVENTO", nomeEvento);
                    bundles.putLong("EVENTO_ID", eventoId);
                    bundles.putInt("USER_EMISSOR_ID", userEmissorId);

                    intent.putExtras(bundles);

                    mContext.startActivity(intent);
                }
            });
        } else {
            // A recycled holder may still carry the listener of a shared ticket.
            holder.cardView.setOnClickListener(null);
        }

        // The old listener is detached before setChecked. Otherwise setting the checkbox on a
        // recycled holder would fire the previous row's listener, which would mark this ticket
        // from the stale state and recount.
        holder.checkboxTicket.setOnCheckedChangeListener(null);
        holder.checkboxTicket.setChecked(ticket.isSelected());
        // The background is restored from the model, since a recycled card keeps the previous
        // row's colour.
        holder.cardView.setCardBackgroundColor(ticket.isSelected() ? ContextCompat.getColor(mContext, R.color.colorGrayBlue) : Color.TRANSPARENT);

        holder.checkboxTicket.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the state in the model so it survives recycling and is restored on the
                // next bind.
                ticketList.get(holder.getAdapterPosition()).setSelected(isChecked);

                // Counts over the whole list, not just the visible rows. Example: 3 of 5 tickets
                // selected sets the label to "Enviar Bilhete (3)".
                int selectedItem = 0;
                for (TicketViewModel bilhete : ticketList) {
                    if (bilhete.isSelected())
                        selectedItem++;
                }

                // A screen without a send button passes null.
                if (buttonSelectedTickets != null)
                    buttonSelectedTickets.setText("Enviar Bilhete (" + selectedItem + ")");

                // The background follows the box here and on every bind.
                if (isChecked)
                    holder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.colorGrayBlue));
                else
                    holder.cardView.setCardBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    /**
     * Encodes content as a QR BitMatrix of 256x256 modules and copies it pixel by pixel into a
     * bitmap, black for set bits and white otherwise. It returns null if encoding fails, and
     * setImageBitmap(null) then leaves the row without an image.
     */
    public static Bitmap generateQRBitmap(String content) {

        int width = 256;
        int height = 256;
        Bitmap bitmap = null;
        QRCodeWriter writer = new QRCodeWriter();

        try {
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height);
            // RGB_565 stores no alpha and uses 2 bytes per pixel, enough for a black-and-white
            // code.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    public int getItemCount() {
        return ticketList.size();
    }

    /**
     * Holds the row's views, looked up once when the holder is created.
     */
    public static class BilheteViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView ticketName, qrCode, tickeDestinatario, dataSharedTicket, dataCompra;
        ImageView qrCodeImage;
        LinearLayout linearLayout;
        CheckBox checkboxTicket;

        public BilheteViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            ticketName = itemView.findViewById(R.id.ticket_name);
            qrCode = itemView.findViewById(R.id.preco);
            tickeDestinatario = itemView.findViewById(R.id.ticket_destinatario);

            qrCodeImage = itemView.findViewById(R.id.qrcode);
            linearLayout = itemView.findViewById(R.id.linear_bilhete_vendido);
            dataSharedTicket = itemView.findViewById(R.id.data_send);
            dataCompra = itemView.findViewById(R.id.data_compra);
            checkboxTicket = itemView.findViewById(R.id.checkbox_ticket);

        }

        /**
         * Fills the fields that every ticket shows, shared or not.
         */
        public void bindData(TicketViewModel ticket) {
            ticketName.setText(ticket.getTicketName());
            dataCompra.setText(ticket.getDataCompra());
        }
    }
}
