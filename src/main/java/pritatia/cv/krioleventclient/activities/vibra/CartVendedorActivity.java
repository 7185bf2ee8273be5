/*
 * Shows a read-only summary of the reserved tickets for the current event, grouped by realization
 * date, and shows their grand total, with all data read through DbAdapter. onCreate opens the
 * adapter in initializeComponents before anything reads from it. It then titles the toolbar from
 * the event and builds the table in displayResumoCompras, which adds to totalPrice as it goes, so
 * the total label can only be written afterwards. The pay button opens checkout only when the
 * database reports reserved tickets, while the toolbar arrow and the back key go to the event
 * details through goBack. The adapter is closed on pause, back and destroy, and pausing also
 * finishes the screen.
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.models.SelectedTicketViewModel;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.VibraConfig;

public class CartVendedorActivity extends AppCompatActivity {

    private static final String TAG = "Cart";
    /**
     * Added to by displayResumoCompras as quantity times price for each ticket row, and read once
     * by onCreate. For example, 2 tickets at 1500 and 1 at 500 give 3500, shown as "3,500$00" in
     * an English locale.
     */
    private double totalPrice = 0.0;

    /**
     * Reset to a new empty list by every initializeComponents call; nothing in this class adds to
     * it.
     */
    public static ArrayList<SelectedTicketViewModel> selectedCartTicket;

    private DbAdapter dbAdapter;

    /**
     * Rounds to a whole number and inserts the locale's grouping separator; callers append the
     * literal "$00" for the cents part. For example, 1234567 becomes "1,234,567" in an English
     * locale.
     */
    private NumberFormat formatter = new DecimalFormat("#,###");

    private TextView textViewTotalPrice;
    private Toolbar toolbar = null;
    private Button button_pagar = null;
    private TableLayout table_datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_vendedor);

        hideSystemUI();

        initializeComponents();

        // Works only because initializeComponents has already opened dbAdapter.
        final Evento _evento = dbAdapter.getEvento();

        //Barra de serviço
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("RESUMO DE BILHETES");
        getSupportActionBar().setSubtitle(_evento.getNome());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        displayResumoCompras();

        // Has to run after displayResumoCompras, because totalPrice is zero until the table is
        // built.
        textViewTotalPrice.setText(formatter.format(this.totalPrice) + "$00");

        button_pagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count comes from the database at click time, not from the rows shown, so it
                // reflects the reservations at that moment.
                int quantity = dbAdapter.getNumberOfTicketsReservados();

                // With zero reserved tickets the click does nothing and shows no message.
                if (quantity > 0) {
                    Intent intent = new Intent(getApplicationContext(), CheckoutVendedorActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void hideSystemUI() {
        // Hides the status and navigation bars in sticky immersive mode: a swipe shows them for a
        // moment and then they hide again. The layout flags lay out the content as if the bars
        // were absent, so it does not jump when they appear.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can bring the bars back while another window has focus, so they are hidden
        // again when this window regains focus.
        if (hasFocus) hideSystemUI();
    }

    /**
     * Rebuilds the event details screen from the stored event, passing its id and name under
     * "EVENTO_ID" and "NOME_EVENTO". finish() then takes this summary off the back stack.
     */
    private void goBack() {
        Evento _event = dbAdapter.getEvento();
        Bundle bundles = new Bundle();
        bundles.putLong("EVENTO_ID", _event.getId());
        bundles.putString("NOME_EVENTO", _event.getNome());
        Intent intent = new Intent(getApplicationContext(), DetailsVenderBilheteActivity.class);
        intent.putExtras(bundles);
        startActivity(intent);
        finish();
    }


    /**
     * Also opens dbAdapter, which every later read in onCreate depends on.
     */
    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);
        table_datas = findViewById(R.id.table_realization_dates);
        selectedCartTicket = new ArrayList<>();
        textViewTotalPrice = findViewById(R.id.totalPrice);
        // This lookup, assigned last, gives the table that displayResumoCompras fills.
        table_datas = findViewById(R.id.table_datas);

        button_pagar = findViewById(R.id.button_pagar_agora);

        dbAdapter = new DbAdapter(this);
        dbAdapter.open();
    }

    /**
     * Walks every realization date of the event and keeps a date only if its id is in the
     * reserved-dates list. For each kept date it adds a date row, a place row and a nested table
     * holding one row per reserved ticket whose date id matches. The work grows with dates times
     * reserved dates plus dates times tickets.
     */
    private void displayResumoCompras() {
        int textSize_12 = (int) getResources().getDimension(R.dimen.tamanho_texto_12);
        table_datas.removeAllViews();
        Context context = getApplicationContext();
        List<SelectedTicketViewModel> _selectedTickets = dbAdapter.getTicketsReservados();
        List<RealizationDate> realizationDatesList = dbAdapter.getRealizationDates();
        List<RealizationDate> datesReservados = dbAdapter.getRealizationDatesReservados();

        // A width of 0 with weight 1 makes each row fill the table's width.
        TableLayout.LayoutParams tableParamsData = new TableLayout.LayoutParams(
                0, TableLayout.LayoutParams.WRAP_CONTENT, 1f);

        TableRow.LayoutParams rowParamsData = new TableRow.LayoutParams(
                0, TableLayout.LayoutParams.WRAP_CONTENT, 1f);

        for (int i = 0; i < realizationDatesList.size(); i++) {
            RealizationDate _dataRealizacao = realizationDatesList.get(i);
            long dateId = _dataRealizacao.getId();

            boolean dateIdExists = false;
            // Verifica se a data tem bilhetes reservados
            for (RealizationDate reserva : datesReservados) {
                if (reserva.getId() == dateId) {
                    dateIdExists = true;
                    break;
                }
            }

            if (dateIdExists) {
                // The parity is that of the index in the full date list, not among the dates
                // shown. For example, reserved dates at indexes 0 and 2 get no divider, and a
                // reserved date at index 1 gets one above it.
                if (i % 2 != 0) { //Linha divisória
                    View view = new View(context);
                    view.setBackgroundResource(R.color.colorWhite);
                    // Minimum height is 5 pixels, and the margins add 20 pixels above and below.
                    view.setMinimumHeight(5);
                    view.setPadding(0, 20, 0, 20);

                    TableLayout.LayoutParams viewParams = new TableLayout.LayoutParams(
                            0, TableLayout.LayoutParams.WRAP_CONTENT, 1f);

                    viewParams.setMargins(0, 20, 0, 20);
                    view.setLayoutParams(viewParams);
                    table_datas.addView(view);
                }

                // Linha principal da data da realização e do lugar
                TableRow rowData = new TableRow(context);
                TableRow rowLugar = new TableRow(context);


                TextView colData = new TextView(context);
                colData.setTypeface(null, Typeface.BOLD);
                colData.setAllCaps(true);
                colData.setTextColor(Color.BLACK);
                colData.setLayoutParams(rowParamsData);

                String dataRealizacao = _dataRealizacao.getStartDate();
                // For dates with DIARIO periodicity the text becomes "start A end", a range,
                // instead of a single start date.
                if (_dataRealizacao.getPeriodicidade() == VibraConfig.DIARIO) {
                    dataRealizacao = dataRealizacao + " A " + _dataRealizacao.getDataFim();
                }
                // The date text is followed by five spaces and the start and end hours joined by
                // an em dash.
                String dataDisplay = dataRealizacao + "     " + realizationDatesList.get(i).getStartHour() + " — " + realizationDatesList.get(i).getEndHour();
                colData.setText(dataDisplay);


                TextView colLugar = new TextView(context);
                colLugar.setTypeface(null, Typeface.BOLD);
                colLugar.setAllCaps(true);
                colLugar.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize_12);
                colLugar.setTextColor(getResources().getColor(R.color.colorRedGray));
                colLugar.setPadding(20, 20, 0, 0);
                colLugar.setText(realizationDatesList.get(i).getLugar());
                colLugar.setLayoutParams(rowParamsData);

                rowData.addView(colData);
                rowLugar.addView(colLugar);

                // A single-cell row that holds the nested ticket table built below.
                TableRow rowTicket = new TableRow(context);

                //Table dos tickets
                TableLayout tableLayoutTicket = new TableLayout(context);
                tableLayoutTicket.setStretchAllColumns(true);

                //Criação da linha com o cabeçalho(títulos)
                TableRow rowTicketHeader = new TableRow(context);

                // The name column has weight 1 and takes the width left over. Price and subtotal
                // are fixed at 50 px and quantity at 30 px, with weight 0. The header and the data
                // cells share these params objects, so the columns line up.
                TableRow.LayoutParams rowParamsBilhete = new TableRow.LayoutParams(
                        0, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);

                rowParamsBilhete.topMargin = 30;

                TextView headerNome = new TextView(context);
                headerNome.setTypeface(null, Typeface.BOLD);
                headerNome.setText("BILHETE");
                headerNome.setTextColor(Color.BLACK);
                headerNome.setLayoutParams(rowParamsBilhete);

                TableRow.LayoutParams rowParamsPreco = new TableRow.LayoutParams(
                        50, TableLayout.LayoutParams.WRAP_CONTENT, 0f);

                rowParamsPreco.topMargin = 30;

                TextView headerPrice = new TextView(context);
                headerPrice.setTypeface(null, Typeface.BOLD);
                headerPrice.setText("PREÇO");
                headerPrice.setGravity(Gravity.RIGHT);
                headerPrice.setTextColor(Color.BLACK);
                headerPrice.setLayoutParams(rowParamsPreco);

                TableRow.LayoutParams rowParamsQty = new TableRow.LayoutParams(
                        30, TableLayout.LayoutParams.WRAP_CONTENT, 0f);

                rowParamsQty.topMargin = 30;

                TextView headerQty = new TextView(context);
                headerQty.setGravity(Gravity.CENTER);
                headerQty.setTypeface(null, Typeface.BOLD);
                headerQty.setText("QTD");
                headerQty.setTextColor(Color.BLACK);
                headerQty.setLayoutParams(rowParamsQty);

                TableRow.LayoutParams rowParamsSubtotal = new TableRow.LayoutParams(
                        50, TableLayout.LayoutParams.WRAP_CONTENT, 0f);

                rowParamsSubtotal.topMargin = 30;

                TextView headerSubtotal = new TextView(context);
                headerSubtotal.setTypeface(null, Typeface.BOLD);
                headerSubtotal.setGravity(Gravity.RIGHT);
                headerSubtotal.setText("SUBTOTAL");
                headerSubtotal.setTextColor(Color.BLACK);
                headerSubtotal.setLayoutParams(rowParamsSubtotal);

                //Preenchimento da linha da table para os tickets
                rowTicketHeader.addView(headerNome);
                rowTicketHeader.addView(headerPrice);
                rowTicketHeader.addView(headerQty);
                rowTicketHeader.addView(headerSubtotal);

                rowTicketHeader.setLayoutParams(tableParamsData);

                tableLayoutTicket.addView(rowTicketHeader);
                // Set only when a ticket matches this date. This keeps a date out of the table
                // when it is in the reserved list but no ticket row was found for it.
                boolean exists = false;

                for (int j = 0; j < _selectedTickets.size(); j++) {

                    long ticketRealDateId = _selectedTickets.get(j).getDateId();

                    if (ticketRealDateId == dateId) {
                        exists = true;
                        //Linha dos restantes tickets
                        TableRow rowTicketData = new TableRow(context);

                        TextView nomeTicket = new TextView(context);
                        nomeTicket.setTextColor(Color.BLACK);
                        nomeTicket.setLayoutParams(rowParamsBilhete);
                        nomeTicket.setText(_selectedTickets.get(j).getNome());

                        TextView precoTicket = new TextView(context);
                        precoTicket.setGravity(Gravity.RIGHT);
                        precoTicket.setTextColor(Color.BLACK);
                        precoTicket.setLayoutParams(rowParamsPreco);
                        double preco = _selectedTickets.get(j).getPrice();
                        // A price of 0 shows "Grátis", but its subtotal cell still shows "0$00".
                        if (preco == 0) {
                            precoTicket.setText("Grátis");
                        } else {
                            precoTicket.setText(formatter.format(preco) + "$00");
                        }

                        // Example: quantity 3 at price 1000 gives a subtotal of 3000, shown as
                        // "3,000$00", and adds 3000 to totalPrice.
                        double subtotal = _selectedTickets.get(j).getQuantity() * preco;
                        totalPrice += subtotal;

                        TextView subtotalTicket = new TextView(context);
                        subtotalTicket.setGravity(Gravity.RIGHT);
                        subtotalTicket.setTextColor(Color.BLACK);
                        subtotalTicket.setText(formatter.format(subtotal) + "$00");
                        subtotalTicket.setLayoutParams(rowParamsSubtotal);

                        TextView quantityTicket = new TextView(context);
                        quantityTicket.setGravity(Gravity.CENTER);
                        quantityTicket.setTextColor(Color.BLACK);
                        quantityTicket.setLayoutParams(rowParamsQty);
                        quantityTicket.setText(String.valueOf(_selectedTickets.get(j).getQuantity()));

                        // The cells are added in the same order as the header (name, price,
                        // quantity, subtotal), so each value sits under its title.
                        rowTicketData.addView(nomeTicket);
                        rowTicketData.addView(precoTicket);
                        rowTicketData.addView(quantityTicket);
                        rowTicketData.addView(subtotalTicket);

                        rowTicketData.setLayoutParams(tableParamsData);

                        tableLayoutTicket.addView(rowTicketData);
                    }
                }

                tableLayoutTicket.setLayoutParams(rowParamsBilhete);
                rowTicket.addView(tableLayoutTicket);

                // The date, place and ticket rows are added only here, after the ticket loop.
                // Dates are therefore added to the screen in realization-date order, each followed
                // at once by its tickets.
                if (exists) { //Se o utilizador escolheu algum ticket para aquela data
                    rowLugar.setLayoutParams(tableParamsData);
                    rowData.setLayoutParams(tableParamsData);
                    table_datas.addView(rowData);
                    table_datas.addView(rowLugar);

                    rowTicket.setLayoutParams(tableParamsData);
                    table_datas.addView(rowTicket);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity, and goBack then opens the details
        // screen in its place.
        super.onBackPressed();
        goBack();
        dbAdapter.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbAdapter.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing closes the database and ends the screen, so opening checkout also removes this
        // summary from the back stack.
        dbAdapter.close();
        finish();
    }

}
