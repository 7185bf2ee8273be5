/*
 * Shows a read-only summary of the tickets reserved for the current event and lets the user go on
 * to checkout or return to ticket details. onCreate opens the local database adapter, fills the
 * header from the stored event, then builds the table in displayResumoCompras, which also adds up
 * totalPrice. Only after that is the total label set, so the table must be built first. The
 * adapter is closed on back, pause and destroy, and leaving through the toolbar or the back key
 * restarts TicketDetailsActivity as a fresh task.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.models.SelectedTicketViewModel;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.TipoBilhete;
import pritatia.cv.krioleventclient.utilities.VibraStaticValues;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class CartActivity extends AppCompatActivity {
    private static final String TAG = "Cart";
    /**
     * Set once in onCreate from totalPrice, after displayResumoCompras has added up every reserved
     * ticket.
     */
    private TextView textViewTotalPrice;
    /**
     * Running sum filled by displayResumoCompras and never reset there, so each call adds onto the
     * previous value.
     */
    private double totalPrice = 0.0;
    /**
     * Groups thousands and drops the fraction, so 1500.0 becomes "1,500", which the price labels
     * then end with "$00".
     */
    private NumberFormat formatter = new DecimalFormat("#,###");
    private TableLayout table_datas;
    /**
     * Static, so it belongs to the class rather than to one screen; initializeComponents replaces
     * it with an empty list and onBackPressed and onDestroy clear it.
     */
    public static List<Spinner> spinnerCartList;
    public ArrayList<SelectedTicketViewModel> selectedCartTicket;
    private DbAdapter dbAdapter = null;
    private Toolbar toolbar = null;
    private Button button_pagar = null;
    private TextView nomeEventoCart = null;
    private ImageView flyer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        hideSystemUI();
        // Must run before any dbAdapter call, because the adapter is created and opened in
        // initializeComponents.
        initializeComponents();

        Evento _evento = dbAdapter.getEvento();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Resumo de Compras");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nomeEventoCart.setText(_evento.getNome());

        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.logo_vibra_100)
                .error(R.drawable.logo_vibra_100);
        Glide.with(getApplicationContext()).load("https://www.eventhost.example/flyers/" + _evento.getFlyer()).apply(requestOptions).into(flyer);

        // Builds the table and accumulates totalPrice, so it has to come before the total label is
        // written.
        displayResumoCompras();

        textViewTotalPrice.setText(formatter.format(totalPrice) + "$00");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        button_pagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is read from the database at click time, so checkout reflects
                // reservations as they are now; with zero reserved tickets the click does nothing.
                int quantity = dbAdapter.getNumberOfTicketsReservados();
                if(quantity > 0) {
                    Intent intent = new Intent(getApplicationContext(), CheckoutActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Hides the status and navigation bars and lays content out beneath them; the sticky immersive
     * flag lets a swipe reveal the bars only briefly.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | SYSTEM_UI_FLAG_FULLSCREEN
                        | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The system can restore the bars while the window has lost focus, so the flags are
        // applied again each time focus returns.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void initializeComponents() {
        // Opened here and closed in onBackPressed, onPause and onDestroy, so every query in this
        // screen must happen between onCreate and those callbacks.
        dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        toolbar = findViewById(R.id.toolbar_vibra);
        textViewTotalPrice = findViewById(R.id.totalPrice);
        table_datas = findViewById(R.id.table_datas);
        spinnerCartList = new ArrayList<>();
        selectedCartTicket = new ArrayList<SelectedTicketViewModel>();
        button_pagar = findViewById(R.id.button_pagar_agora);
        nomeEventoCart = findViewById(R.id.nome_evento_cart);
        flyer = findViewById(R.id.flyer_compra);
    }

    /**
     * For each realization date in the event list, shows a block of date, place and a ticket
     * table, but only if that date is among the reserved dates and at least one reserved ticket
     * points to it. Ticket rows are matched to the date by id, and each row's subtotal is added to
     * totalPrice.
     */
    private void displayResumoCompras() {

        final int textSize8 = (int) getResources().getDimension(R.dimen.tamanho_texto_8);
        final int textSize12 = (int) getResources().getDimension(R.dimen.tamanho_texto_12);

        // Clears earlier rows so a second call does not stack duplicate blocks, though totalPrice
        // is not cleared.
        table_datas.removeAllViews();
        Context context = getApplicationContext();
        List<SelectedTicketViewModel> selectedTickets = dbAdapter.getTicketsReservados();
        List<RealizationDate> realizationDatesList = dbAdapter.getRealizationDates();
        List<RealizationDate> datesReservados = dbAdapter.getRealizationDatesReservados();

        int ticketSize = selectedTickets.size();

        TableLayout.LayoutParams tableParamsData = new TableLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        TableRow.LayoutParams paramsData;
        TableRow.LayoutParams paramsLugar;
        TableRow.LayoutParams rowParamsBilhete;
        TableRow.LayoutParams rowParamsPreco;
        TableRow.LayoutParams rowParamsQty;
        TableRow.LayoutParams rowParamsSubtotal;

        TableRow tableRowDataRealization;
        TableRow tableRowLugar;
        TextView columnDataRealization;
        TextView columnLugar;
        boolean dateHasTickets;
        TableRow rowTicket;
        TableLayout tableLayoutTicket;
        TableRow rowTicketHeader;
        TableRow rowTicketData;
        TextView headerNome;
        TextView headerPrice;
        TextView headerQty;
        TextView headerSubtotal;
        TextView nomeTicket;
        TextView precoTicket;
        TextView subtotalTicket;
        TextView quantityTicket;
        long dateId;

        boolean dateIdExists;

        for(int i = 0; i < realizationDatesList.size(); i++) {

            RealizationDate _dataRealizacao = realizationDatesList.get(i);
            dateId = _dataRealizacao.getId();
            dateIdExists = false;
            // Linear search of the reserved dates for this id, so the cost grows with the number
            // of dates times the number of reservations.
            for (RealizationDate reserva: datesReservados) {
                if(reserva.getId() == dateId) {
                    dateIdExists = true;
                    break;
                }
            }

            if(dateIdExists) {
                // The index is taken from the full date list, not from the shown dates. If dates
                // 0, 1 and 2 are all reserved, only date 1 gets a divider line above it.
                if (i % 2 != 0) {
                    // View que mostra linha divisória
                    View view = new View(context);
                    view.setBackgroundResource(R.color.colorWhite);
                    view.setMinimumHeight(5);
                    TableLayout.LayoutParams viewParams = new TableLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                    viewParams.setMargins(0, 20, 0, 20);
                    view.setLayoutParams(viewParams);
                    table_datas.addView(view);
                }

                tableRowDataRealization = new TableRow(context);
                tableRowLugar = new TableRow(context);

                columnDataRealization = new TextView(context);
                columnDataRealization.setTypeface(null, Typeface.BOLD);
                columnDataRealization.setAllCaps(true);
                columnDataRealization.setTextColor(Color.BLACK);
                paramsData = new TableRow.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                columnDataRealization.setLayoutParams(paramsData);

                String dataRealizacao = _dataRealizacao.getStartDate();
                // Daily dates show a range, start date then " A " then end date; any other
                // periodicity shows only the start date.
                if(_dataRealizacao.getPeriodicidade() == VibraStaticValues.DIARIO) {
                    dataRealizacao += " A " + _dataRealizacao.getDataFim();
                }
                String dataRealizacaoHora = dataRealizacao + "     " + realizationDatesList.get(i).getStartHour() + " — " + realizationDatesList.get(i).getEndHour();
                columnDataRealization.setText(dataRealizacaoHora);

                columnLugar = new TextView(context);
                columnLugar.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize12);
                columnLugar.setTextColor(getResources().getColor(R.color.colorRedGray));
                columnLugar.setText(realizationDatesList.get(i).getLugar());
                paramsLugar = new TableRow.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                paramsLugar.setMargins(10, 10, 0, 0);
                columnLugar.setLayoutParams(paramsLugar);

                tableRowDataRealization.addView(columnDataRealization);
                tableRowLugar.addView(columnLugar);

                rowTicket = new TableRow(context);

                tableLayoutTicket = new TableLayout(context);
                tableLayoutTicket.setStretchAllColumns(true);

                rowTicketHeader = new TableRow(context);
                // The four column weights are 0.45, 0.2, 0.12 and 0.23, which add up to 1.0.
                // Header and data cells reuse the same params objects, so their columns line up.
                rowParamsBilhete = new TableRow.LayoutParams(0, WRAP_CONTENT, 0.45f);
                rowParamsBilhete.topMargin = 15;
                headerNome = new TextView(context);
                headerNome.setTypeface(null, Typeface.BOLD);
                headerNome.setText("BILHETE");
                headerNome.setTextColor(Color.BLACK);
                headerNome.setLayoutParams(rowParamsBilhete);
                rowParamsPreco = new TableRow.LayoutParams(0, WRAP_CONTENT, 0.2f);
                rowParamsPreco.topMargin = 15;
                headerPrice = new TextView(context);
                headerPrice.setTypeface(null, Typeface.BOLD);
                headerPrice.setText("PREÇO");
                headerPrice.setGravity(Gravity.RIGHT);
                headerPrice.setTextColor(Color.BLACK);
                headerPrice.setLayoutParams(rowParamsPreco);
                rowParamsQty = new TableRow.LayoutParams(0, WRAP_CONTENT, 0.12f);
                rowParamsQty.setMargins(5, 15, 5, 0);
                headerQty = new TextView(context);
                headerQty.setGravity(Gravity.CENTER);
                headerQty.setTypeface(null, Typeface.BOLD);
                headerQty.setText("QTD");
                headerQty.setTextColor(Color.BLACK);
                headerQty.setLayoutParams(rowParamsQty);
                rowParamsSubtotal = new TableRow.LayoutParams(0, WRAP_CONTENT, 0.23f);
                rowParamsSubtotal.topMargin = 15;
                headerSubtotal = new TextView(context);
                headerSubtotal.setTypeface(null, Typeface.BOLD);
                headerSubtotal.setGravity(Gravity.RIGHT);
                headerSubtotal.setText("SUBTOTAL");
                headerSubtotal.setTextColor(Color.BLACK);
                headerSubtotal.setLayoutParams(rowParamsSubtotal);

                rowTicketHeader.addView(headerNome);
                rowTicketHeader.addView(headerPrice);
                rowTicketHeader.addView(headerQty);
                rowTicketHeader.addView(headerSubtotal);
                rowTicketHeader.setLayoutParams(tableParamsData);
                tableLayoutTicket.addView(rowTicketHeader);

                // Stays false unless a ticket below matches this date, which decides whether the
                // whole block is added at all.
                dateHasTickets = false;

                // Each ticket is compared with every date, so a ticket whose date id matches no
                // listed date never appears and never counts toward the total.
                for(int j = 0; j < ticketSize; j++) {
                    long ticketDateId = selectedTickets.get(j).getDateId();
                    if(ticketDateId == dateId) {
                        dateHasTickets = true;

                        rowTicketData = new TableRow(context);

                        nomeTicket = new TextView(context);
                        nomeTicket.setTextColor(Color.BLACK);
                        nomeTicket.setLayoutParams(rowParamsBilhete);
                        nomeTicket.setText(selectedTickets.get(j).getNome());

                        precoTicket = new TextView(context);
                        precoTicket.setGravity(Gravity.RIGHT);
                        precoTicket.setTextColor(Color.BLACK);
                        precoTicket.setLayoutParams(rowParamsPreco);
                        double preco = selectedTickets.get(j).getPrice();
                        // A zero price is shown as "Grátis" in the price column, but the subtotal
                        // is still formatted from the number.
                        if(preco == 0) {
                            precoTicket.setText("Grátis");
                        }
                        else {
                            precoTicket.setText(formatter.format(preco) + "$00");
                        }

                        // Only INDIVIDUAL tickets are multiplied by quantity. For example, a price
                        // of 500 with quantity 3 gives a subtotal of 1500 for INDIVIDUAL but stays
                        // 500 for any other type. The price column always shows the unit value,
                        // because it was set before this step.
                        if(selectedTickets.get(j).getTipo() == TipoBilhete.INDIVIDUAL) {
                            preco = preco * selectedTickets.get(j).getQuantity();
                        }
                        totalPrice += preco;

                        subtotalTicket = new TextView(context);
                        subtotalTicket.setGravity(Gravity.RIGHT);
                        subtotalTicket.setTextColor(Color.BLACK);
                        subtotalTicket.setText(formatter.format(preco) + "$00");
                        subtotalTicket.setLayoutParams(rowParamsSubtotal);

                        quantityTicket = new TextView(context);
                        quantityTicket.setGravity(Gravity.CENTER);
                        quantityTicket.setTextColor(Color.BLACK);
                        quantityTicket.setLayoutParams(rowParamsQty);
                        quantityTicket.setText(String.valueOf(selectedTickets.get(j).getQuantity()));

                        rowTicketData.addView(nomeTicket);
                        rowTicketData.addView(precoTicket);
                        rowTicketData.addView(quantityTicket);
                        rowTicketData.addView(subtotalTicket);
                        rowTicketData.setLayoutParams(tableParamsData);
                        tableLayoutTicket.addView(rowTicketData);
                    }
                }

                // The nested ticket table reuses the 0.45 weight params from the name column
                // inside its one-cell outer row.
                tableLayoutTicket.setLayoutParams(rowParamsBilhete);
                rowTicket.addView(tableLayoutTicket);

                // The date, place and ticket rows are added only here. Rows built for a date with
                // no matching tickets are thrown away.
                if(dateHasTickets) {
                    table_datas.addView(tableRowDataRealization);
                    table_datas.addView(tableRowLugar);
                    rowTicket.setLayoutParams(tableParamsData);
                    table_datas.addView(rowTicket);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Calling super first finishes this activity, and goBack then starts the details screen as
        // a new task.
        super.onBackPressed();
        spinnerCartList.clear();
        dbAdapter.close();
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        spinnerCartList.clear();
        dbAdapter.close();
        // Calling finish here only ends an activity that is already being destroyed.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the adapter and finishing on every pause means this screen does not survive
        // going to the background. It is rebuilt from the database the next time it is opened.
        dbAdapter.close();
        finish();
    }

    private void goBack() {
        Intent intent = new Intent(getApplicationContext(), TicketDetailsActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the current task's activities, so
        // TicketDetailsActivity becomes the only screen and back from it does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
