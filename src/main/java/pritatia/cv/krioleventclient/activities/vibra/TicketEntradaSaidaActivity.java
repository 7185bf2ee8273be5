/*
 * Lists, one per row, the ticket types sold for a single realization date of an event, reading
 * them from the local database through DbAdapter. The event and date ids come from the launching
 * intent and the user id from the stored login, and all three go on to TicketEntradaSaidaAdapter,
 * which builds each row. Everything is read once in onCreate, and the list is not refreshed while
 * the screen stays open.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.adapters.vibra.TicketEntradaSaidaAdapter;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;

/**
 * The ticket types of one realization date, read from the tables RealizationDateActivity fills.
 * Each row's entry button opens the camera reader for that ticket type.
 */
public class TicketEntradaSaidaActivity extends AppCompatActivity {

    private Toolbar toolbar = null;
    private RecyclerView recyclerView = null;
    private TextView textViewNoRecordFound = null;
    /**
     * Both ids default to 0 when the intent lacks them, and a dateId of 0 keeps only the tickets
     * whose realization date id is also 0.
     */
    private long eventoId = 0, dateId = 0;
    private int utilizadorId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //força modo vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_ticket_entrada_saida);

        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recycler_view);
        textViewNoRecordFound = findViewById(R.id.no_record_found);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        eventoId = extras.getLong("EVENTO_ID", 0);
        dateId = extras.getLong("DATE_ID", 0);
        utilizadorId = UserSharedPreferenceManager.getInstance(this).getUser().getId();

        // Only the tickets of this date; the table holds those of every date of the event.
        DbAdapter dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        // The toolbar title is the event name kept by DbAdapter, read while the database is open.
        getSupportActionBar().setTitle(dbAdapter.getEvento().getNome());
        List<Ticket> bilhetes = new ArrayList<>();
        for (Ticket ticket : dbAdapter.getTickets()) {
            if (ticket.getRealizationDateId() == dateId) bilhetes.add(ticket);
        }
        dbAdapter.close();

        // The empty-list message is only ever made visible here. When there are tickets, it keeps
        // the visibility set in the layout.
        if (bilhetes.isEmpty()) textViewNoRecordFound.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        // A grid of one column lays the rows out as a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(new TicketEntradaSaidaAdapter(this, bilhetes, utilizadorId, eventoId));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
