/*
 * Keeps the app's local SQLite copy of event data and maps its rows to and from model objects. The
 * data covers the event row, its realization dates, ticket types, reserved tickets and dates,
 * sold-ticket counts, and a product cart. A caller builds the adapter with a Context, calls open()
 * before anything else, and calls close() when done; every other method goes through the one
 * SQLiteDatabase handle that open() stores. The nested helper creates all seven tables the first
 * time the file is opened and records whether that worked. Add methods return a rowid or a
 * negative code, model-building queries log failures and return what they have, and delete methods
 * report success as a boolean.
 */
package pritatia.cv.krioleventclient.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;

import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.Produto;
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.models.SelectedTicketViewModel;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.models.TicketSoldViewModel;

public class DbAdapter
{
    /**
     * Column names for the event table. The same literal strings, such as "id", "nome" and
     * "quantity", recur as column names in several tables, so the table a query targets decides
     * which column a constant refers to.
     */
    public static final String ID_EVENTO = "id";
    public static final String USER_ID_EVENTO = "user_id";
    public static final String NOME_EVENTO = "nome";
    public static final String TIPO_EVENTO = "tipo";
    public static final String PUBLICO_EVENTO = "publico";
    public static final String FLYER_EVENTO = "flyer";
    public static final String DESCRIPTION_EVENTO = "description";


    /**
     * Column names shared by the realization-date table and the reserved-dates table. As onCreate
     * shows, CONCELHO_ID_DATE exists only in the first of the two.
     */
    public static final String ID_DATE = "id";
    public static final String CONCELHO_ID_DATE = "concelhu_id";
    public static final String INICIO_DATE = "StartDay";
    public static final String FIM_DATE = "DataFim";
    public static final String PERIODICIDADE_DATE = "Periodicidade";
    public static final String MODO_DATE = "Modo";
    public static final String LUGAR_DATE = "Lugar";
    public static final String START_HORA_DATE = "StartHour";
    public static final String END_HORA_DATE = "EndHour";
    public static final String STATUS_DATE = "Status";
    public static final String EVENTO_ID_DATE = "EventuId";
    public static final String ISFREE_DATE = "IsFree";

    /**
     * Column names shared by TABLE_TICKET and TABLE_COMPRA, which onCreate builds with identical
     * columns. addTickets and addTicketsReservados write the same fields to one table or the
     * other.
     */
    public static final String ID_TICKET = "id";
    public static final String NOME_TICKET = "nome";
    public static final String DESCRIPTION_TICKET = "description";
    public static final String QUANTITY_TICKET = "quantity";
    public static final String REAL_DATE_ID_TICKET = "date_id";
    public static final String UNIT_PRICE_TICKET = "unit_price";
    public static final String LIMITE_ALERT_TICKET = "alert_limite";
    public static final String MAX_ALLOWED_TICKET = "max_allowed";
    public static final String TIPO_TICKET = "tipo_ticket";


    /**
     * Sold-ticket rows hold just a ticket id and a quantity, with no link to a date or price.
     */
    public static final String ID_TICKET_VENDIDO = "id";
    public static final String QUANTITY_TICKET_VENDIDO = "quantity";

    /**
     * Columns of the product cart table. KEY_QUANTITY and KEY_PRICE are DOUBLE columns, which lets
     * a quantity such as 0.5 be stored, while KEY_MOEDA is an INTEGER column.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_NOME = "nome";
    public static final String KEY_QUANTITY = "quantity";
    public static final String KEY_MOEDA = "moeda";
    public static final String KEY_PRICE = "price";
    public static final String KEY_FOTO = "foto";
    public static final String KEY_MEDIDA = "medida";

    /**
     * Used as the log tag for every Log call in this class.
     */
    public static final String APP_NAME = "Vibra";

    /**
     * Negative result codes. The add methods return ROW_INSERT_FAILED (-3) when their catch block
     * runs. SQLiteDatabase.insert itself returns -1 when it rejects a row, which equals
     * GENERIC_ERROR. A caller can therefore tell a caught exception from a rejected insert by the
     * returned value.
     */
    public static long GENERIC_ERROR = -1;
    public static long GENERIC_NO_RESULTS = -2;
    public static long ROW_INSERT_FAILED = -3;

    /**
     * Table names. As the add and get methods use them, TABLE_COMPRA holds the reserved tickets
     * and TABLE_BILHETE_VENDIDO holds the sold-ticket counts.
     */
    private static final String TABLE_EVENTO = "evento_table";
    private static final String TABLE_REALIZATION_DATE = "dates_table";
    private static final String TABLE_TICKET = "tickets_table";
    private static final String TABLE_COMPRA = "tickets_comprados";
    private static final String TABLE_BILHETE_VENDIDO = "vendido_comprados";
    private static final String TABLE_REALIZATION_DATE_RESERVADO = "dates_reservado_table";
    private static final String TABLE_PRODUTO = "produtos";

    /**
     * The file name and schema version handed to SQLiteOpenHelper. onUpgrade does nothing, so
     * existing installations keep the tables that onCreate first built.
     */
    private static final String DATABASE_NAME = "vibra_db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Both fields are set by open() and are null until then. Every query, insert and delete
     * dereferences sqlDatabase, so open() has to run first.
     */
    private DbHelper dbHelper;
    private SQLiteDatabase sqlDatabase;
    private final Context context;

    public DbAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Builds a new helper and asks it for a writable database, which makes SQLiteOpenHelper create
     * the file and run onCreate if the file does not exist yet. Returns whether the handle is
     * open, and rethrows a SQLException unchanged. Each call makes a fresh DbHelper, so
     * databaseCreated() afterwards reflects only the most recent call.
     */
    public boolean open() throws SQLException
    {
        boolean created = false;
        try
        {
            dbHelper = new DbHelper(context);
            sqlDatabase = dbHelper.getWritableDatabase();
            created = sqlDatabase.isOpen();
        }
        catch (SQLException e)
        {
            throw e;
        }
        return created;
    }

    /**
     * Closes the helper, which closes the database it handed out, and returns true once the stored
     * handle reports it is no longer open. Called before open(), it throws a NullPointerException
     * because dbHelper is still null.
     */
    public boolean close()
    {
        dbHelper.close();
        return !sqlDatabase.isOpen();
    }

    public boolean isOpen()
    {
        return sqlDatabase.isOpen();
    }

    /**
     * True only when the most recent open() ran onCreate and every CREATE TABLE succeeded. Opening
     * a file that already existed leaves it false.
     */
    public boolean databaseCreated()
    {
        return dbHelper.databaseCreated();
    }

    /**
     * Writes one event row with the id the caller supplies. The table has no key or uniqueness
     * constraint, so two calls with the same id store two rows. Returns SQLite's hidden rowid, not
     * the id column; -1 means SQLite rejected the insert, and ROW_INSERT_FAILED means an exception
     * was caught.
     */
    public long addEvento(long id, int user_id, String nome, int tipo, int publico, String flyer, String description)
    {
        long rowInserted = 0;
        try
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put(ID_EVENTO, id);
            initialValues.put(USER_ID_EVENTO, user_id);
            initialValues.put(NOME_EVENTO, nome);
            initialValues.put(TIPO_EVENTO, tipo);
            initialValues.put(PUBLICO_EVENTO, publico);
            initialValues.put(FLYER_EVENTO, flyer);
            initialValues.put(DESCRIPTION_EVENTO, description);
            rowInserted = sqlDatabase.insert(TABLE_EVENTO, null, initialValues);
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while inserting the row: " + ex.toString(), ex);
            rowInserted = ROW_INSERT_FAILED;
        }
        return rowInserted;
    }

    /**
     * status and isFree are stored as plain integers. Only getRealizationDates reads isFree back.
     */
    public long addRealizationDates(long id, int concelho_id, String inicio, String fim, int periodicidade, int modo, String lugar, String hora_inicio, String hora_fim, long evento_id, int status,int isFree)
    {
        long rowInserted = 0;
        try
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put(ID_DATE, id);
            initialValues.put(CONCELHO_ID_DATE, concelho_id);
            initialValues.put(INICIO_DATE, inicio);
            initialValues.put(FIM_DATE, fim);
            initialValues.put(PERIODICIDADE_DATE, periodicidade);
            initialValues.put(MODO_DATE, modo);
            initialValues.put(LUGAR_DATE, lugar);
            initialValues.put(START_HORA_DATE, hora_inicio);
            initialValues.put(END_HORA_DATE, hora_fim);
            initialValues.put(EVENTO_ID_DATE, evento_id);
            initialValues.put(STATUS_DATE, status);
            initialValues.put(ISFREE_DATE, isFree);
            // Same return convention as addEvento: the new rowid, -1 on a rejected insert, or
            // ROW_INSERT_FAILED from the catch block.
            rowInserted = sqlDatabase.insert(TABLE_REALIZATION_DATE, null, initialValues);
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while inserting the row: " + ex.toString(), ex);
            rowInserted = ROW_INSERT_FAILED;
        }
        return rowInserted;
    }

    /**
     * Stores the same fields as addRealizationDates except concelho_id, written to the
     * reserved-dates table, and uses the same return codes as addEvento.
     */
    public long addRealizationDatesReservados(long id, String inicio, String fim, int periodicidade, int modo, String lugar, String hora_inicio, String hora_fim, long evento_id, int status,int isFree)
    {
        long rowInserted = 0;
        try
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put(ID_DATE, id);
            initialValues.put(INICIO_DATE, inicio);
            initialValues.put(FIM_DATE, fim);
            initialValues.put(PERIODICIDADE_DATE, periodicidade);
            initialValues.put(MODO_DATE, modo);
            initialValues.put(LUGAR_DATE, lugar);
            initialValues.put(START_HORA_DATE, hora_inicio);
            initialValues.put(END_HORA_DATE, hora_fim);
            initialValues.put(EVENTO_ID_DATE, evento_id);
            initialValues.put(STATUS_DATE, status);
            initialValues.put(ISFREE_DATE, isFree);
            rowInserted = sqlDatabase.insert(TABLE_REALIZATION_DATE_RESERVADO, null, initialValues);
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while inserting the row: " + ex.toString(), ex);
            rowInserted = ROW_INSERT_FAILED;
        }
        return rowInserted;
    }

    /**
     * Stores one ticket type for a realization date. date_id holds the id that was written by
     * addRealizationDates, though no foreign key enforces the link. unit_price goes into a DOUBLE
     * column and is read back by getTickets.
     */
    public long addTickets(long id, String nome, long date_id, int quantity, int alert_limite, String description, double unit_price, int max_allowed, int tipo)
    {
        long rowInserted = 0;
        try
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put(ID_TICKET, id);
            initialValues.put(NOME_TICKET, nome);
            initialValues.put(REAL_DATE_ID_TICKET, date_id);
            initialValues.put(QUANTITY_TICKET, quantity);
            initialValues.put(LIMITE_ALERT_TICKET, alert_limite);
            initialValues.put(DESCRIPTION_TICKET, description);
            initialValues.put(UNIT_PRICE_TICKET, unit_price);
            initialValues.put(MAX_ALLOWED_TICKET, max_allowed);
            initialValues.put(TIPO_TICKET, tipo);
            rowInserted = sqlDatabase.insert(TABLE_TICKET, null, initialValues);
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while inserting the row: " + ex.toString(), ex);
            rowInserted = ROW_INSERT_FAILED;
        }
        return rowInserted;
    }

    /**
     * Writes exactly the same columns as addTickets, but into TABLE_COMPRA, the table that
     * getTicketsReservados and getNumberOfTicketsReservados read. Of these columns,
     * getTicketsReservados maps back id, name, quantity, date id, max allowed, unit price and
     * type.
     */
    public long addTicketsReservados(long id, String nome, long date_id, int quantity, int alert_limite, String description, double unit_price, int max_allowed, int tipo)
    {
        long rowInserted = 0;
        try
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put(ID_TICKET, id);
            initialValues.put(NOME_TICKET, nome);
            initialValues.put(REAL_DATE_ID_TICKET, date_id);
            initialValues.put(QUANTITY_TICKET, quantity);
            initialValues.put(LIMITE_ALERT_TICKET, alert_limite);
            initialValues.put(DESCRIPTION_TICKET, description);
            initialValues.put(UNIT_PRICE_TICKET, unit_price);
            initialValues.put(MAX_ALLOWED_TICKET, max_allowed);
            initialValues.put(TIPO_TICKET, tipo);
            rowInserted = sqlDatabase.insert(TABLE_COMPRA, null, initialValues);
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while inserting the row: " + ex.toString(), ex);
            rowInserted = ROW_INSERT_FAILED;
        }
        return rowInserted;
    }

    /**
     * Records a sold quantity against a ticket id. Repeated calls for the same id add separate
     * rows rather than summing, and getBilheteVendidos returns each row as its own entry.
     */
    public long addTicketsVendido(long id, int quantity)
    {
        long rowInserted = 0;
        try
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put(ID_TICKET_VENDIDO, id);
            initialValues.put(QUANTITY_TICKET_VENDIDO, quantity);
            rowInserted = sqlDatabase.insert(TABLE_BILHETE_VENDIDO, null, initialValues);
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while inserting the row: " + ex.toString(), ex);
            rowInserted = ROW_INSERT_FAILED;
        }
        return rowInserted;
    }

    /**
     * Shows each table listed in sqlite_master as its own long Toast, in cursor order. Toast needs
     * a thread with a Looper, such as the main thread. Unlike the other queries, this method
     * catches nothing, so an exception from rawQuery reaches the caller.
     */
    public void showAllDatabaseTables()
    {
        Cursor c = sqlDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        // moveToFirst returns false on an empty result, which skips the loop and goes straight to
        // closing the cursor.
        if (c.moveToFirst())
        {
            while (c.isAfterLast() == false)
            {
                Toast.makeText(context, "Table Name => " + c.getString(0), Toast.LENGTH_LONG).show();
                c.moveToNext();
            }
        }
        c.close();
    }

    /**
     * Always returns an Evento object, never null. Only id, user id, name and flyer are selected,
     * so tipo, publico and description keep whatever the Evento constructor gives them.
     */
    public Evento getEvento()
    {
        Evento _evento = new Evento();
        Cursor cursor = null;
        try
        {
            String[] columns = new String[]{ID_EVENTO, USER_ID_EVENTO, NOME_EVENTO, FLYER_EVENTO};
            cursor = sqlDatabase.query(TABLE_EVENTO, columns, null, null, null, null, null);
            // The getCount check makes the cursor run the query. A count of zero skips the mapping
            // and falls through to the finally block; every query method below repeats this guard.
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    int iID = cursor.getColumnIndex(ID_EVENTO);
                    int iNome = cursor.getColumnIndex(NOME_EVENTO);
                    int iFlyer = cursor.getColumnIndex(FLYER_EVENTO);
                    int iUserId = cursor.getColumnIndex(USER_ID_EVENTO);
                    // The loop overwrites the same object on each pass. If the table holds several
                    // rows, the result carries the values of the last row the cursor returns. With
                    // an empty table or a caught error, the freshly constructed Evento is returned
                    // unchanged.
                    do
                    {
                        _evento.setId(cursor.getLong(iID));
                        _evento.setNome(cursor.getString(iNome));
                        _evento.setFlyer(cursor.getString(iFlyer));
                        _evento.setUserId(cursor.getInt(iUserId));
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while feching data from database." + ex.toString(), ex);
        }
        finally
        {
            // Closing in finally releases the cursor whether the loop finished or threw. The null
            // check covers a query that failed before a cursor existed.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return _evento;
    }

    /**
     * Maps each sold-ticket row to its own TicketSoldViewModel, with no grouping. For example, two
     * rows for ticket 7 with quantities 2 and 3 come back as two entries, not one entry with 5.
     * Returns an empty list when the table is empty or the query fails.
     */
    public ArrayList<TicketSoldViewModel> getBilheteVendidos()
    {
        ArrayList<TicketSoldViewModel> ticketSolds = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            String[] columns = new String[]{ID_TICKET_VENDIDO, QUANTITY_TICKET_VENDIDO};
            cursor = sqlDatabase.query(TABLE_BILHETE_VENDIDO, columns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    int iID = cursor.getColumnIndex(ID_TICKET_VENDIDO);
                    int iQuantity = cursor.getColumnIndex(QUANTITY_TICKET_VENDIDO);
                    do
                    {
                        TicketSoldViewModel sold = new TicketSoldViewModel();
                        sold.setIdTicket(cursor.getLong(iID));
                        sold.setQuantity(cursor.getInt(iQuantity));
                        ticketSolds.add(sold);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while feching data from database." + ex.toString(), ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return ticketSolds;
    }

    /**
     * concelho_id and evento id are not selected, so they stay unset on the returned objects.
     * On an error partway through, the rows read so far are still returned.
     */
    public ArrayList<RealizationDate> getRealizationDates()
    {
        ArrayList<RealizationDate> results = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            String[] columns = new String[]{ID_DATE, LUGAR_DATE, INICIO_DATE, FIM_DATE, START_HORA_DATE, END_HORA_DATE, STATUS_DATE, PERIODICIDADE_DATE, MODO_DATE, ISFREE_DATE};
            cursor = sqlDatabase.query(TABLE_REALIZATION_DATE, columns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    // Column indices are looked up once, after moveToFirst, and reused for every
                    // row. They follow the order of the projection, not the table definition.
                    int iID = cursor.getColumnIndex(ID_DATE);
                    int iLugar = cursor.getColumnIndex(LUGAR_DATE);
                    int iDataInicio = cursor.getColumnIndex(INICIO_DATE);
                    int iDataFim = cursor.getColumnIndex(FIM_DATE);
                    int iHoraInicio = cursor.getColumnIndex(START_HORA_DATE);
                    int iHoraFim = cursor.getColumnIndex(END_HORA_DATE);
                    int iStatus = cursor.getColumnIndex(STATUS_DATE);
                    int iPeriodo = cursor.getColumnIndex(PERIODICIDADE_DATE);
                    int iModo = cursor.getColumnIndex(MODO_DATE);
                    int iIsFree = cursor.getColumnIndex(ISFREE_DATE);

                    do
                    {
                        RealizationDate data = new RealizationDate();
                        data.setId(cursor.getLong(iID));
                        data.setLugar(cursor.getString(iLugar));
                        data.setStartDate(cursor.getString(iDataInicio));
                        data.setDataFim(cursor.getString(iDataFim));
                        data.setStartHour(cursor.getString(iHoraInicio));
                        data.setEndHour(cursor.getString(iHoraFim));
                        data.setStatus(cursor.getInt(iStatus));
                        data.setPeriodicidade(cursor.getInt(iPeriodo));
                        data.setModo(cursor.getInt(iModo));
                        // A date counts as free only when its stored integer equals
                        // VibraStaticValues.GRATIS; any other stored value gives false.
                        data.setIsFree(cursor.getInt(iIsFree) == VibraStaticValues.GRATIS);
                        results.add(data);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while feching data from database." + ex.toString(), ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Same mapping as getRealizationDates except IsFree, but reads the reserved-dates table.
     */
    public ArrayList<RealizationDate> getRealizationDatesReservados()
    {
        ArrayList<RealizationDate> results = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            // ISFREE_DATE is absent from this projection, so each RealizationDate returned here
            // keeps whatever isFree value its constructor sets.
            String[] columns = new String[]{ID_DATE, LUGAR_DATE, INICIO_DATE, FIM_DATE, START_HORA_DATE, END_HORA_DATE, STATUS_DATE, PERIODICIDADE_DATE, MODO_DATE};
            cursor = sqlDatabase.query(TABLE_REALIZATION_DATE_RESERVADO, columns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    int iID = cursor.getColumnIndex(ID_DATE);
                    int iLugar = cursor.getColumnIndex(LUGAR_DATE);
                    int iDataInicio = cursor.getColumnIndex(INICIO_DATE);
                    int iDataFim = cursor.getColumnIndex(FIM_DATE);
                    int iHoraInicio = cursor.getColumnIndex(START_HORA_DATE);
                    int iHoraFim = cursor.getColumnIndex(END_HORA_DATE);
                    int iStatus = cursor.getColumnIndex(STATUS_DATE);
                    int iPeriodo = cursor.getColumnIndex(PERIODICIDADE_DATE);
                    int iModo = cursor.getColumnIndex(MODO_DATE);

                    do
                    {
                        RealizationDate data = new RealizationDate();
                        data.setId(cursor.getLong(iID));
                        data.setLugar(cursor.getString(iLugar));
                        data.setStartDate(cursor.getString(iDataInicio));
                        data.setDataFim(cursor.getString(iDataFim));
                        data.setStartHour(cursor.getString(iHoraInicio));
                        data.setEndHour(cursor.getString(iHoraFim));
                        data.setStatus(cursor.getInt(iStatus));
                        data.setModo(cursor.getInt(iModo));
                        data.setPeriodicidade(cursor.getInt(iPeriodo));
                        results.add(data);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while feching data from database." + ex.toString(), ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * unit_price fills both unitPrice and price, so the two start out equal on every Ticket.
     */
    public ArrayList<Ticket> getTickets()
    {
        ArrayList<Ticket> results = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            // The projection lists all the columns this method maps. The index lookups below
            // depend on those names, not on their positions in the table.
            String[] columns = new String[]{ID_TICKET, NOME_TICKET, DESCRIPTION_TICKET, UNIT_PRICE_TICKET, QUANTITY_TICKET, REAL_DATE_ID_TICKET, MAX_ALLOWED_TICKET, TIPO_TICKET, LIMITE_ALERT_TICKET};
            cursor = sqlDatabase.query(TABLE_TICKET, columns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    int iID = cursor.getColumnIndex(ID_TICKET);
                    int iNome = cursor.getColumnIndex(NOME_TICKET);
                    int iDescription = cursor.getColumnIndex(DESCRIPTION_TICKET);
                    int iQuantity = cursor.getColumnIndex(QUANTITY_TICKET);
                    int iDateId = cursor.getColumnIndex(REAL_DATE_ID_TICKET);
                    int iMaxAllowed = cursor.getColumnIndex(MAX_ALLOWED_TICKET);
                    int iUnityPrice = cursor.getColumnIndex(UNIT_PRICE_TICKET);
                    int iTipo = cursor.getColumnIndex(TIPO_TICKET);
                    int iAlertLimite = cursor.getColumnIndex(LIMITE_ALERT_TICKET);

                    do
                    {
                        Ticket ticket = new Ticket();
                        ticket.setId(cursor.getLong(iID));
                        ticket.setNome(cursor.getString(iNome));
                        ticket.setDescription(cursor.getString(iDescription));
                        ticket.setQuantity(cursor.getInt(iQuantity));
                        // The date_id column becomes realizationDateId. Callers can use it to pair
                        // each ticket with a date returned by getRealizationDates.
                        ticket.setRealizationDateId(cursor.getLong(iDateId));
                        ticket.setMaxAllowed(cursor.getInt(iMaxAllowed));
                        ticket.setUnitPrice(cursor.getDouble(iUnityPrice));
                        ticket.setPrice(cursor.getDouble(iUnityPrice));
                        ticket.setTipo(cursor.getInt(iTipo));
                        ticket.setAlertLimite(cursor.getInt(iAlertLimite));
                        results.add(ticket);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while feching data from database." + ex.toString(), ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Reads the reserved-ticket table into SelectedTicketViewModel objects. The stored id fills
     * both id and ticketId, so the two are equal on every returned model. The unit_price column
     * feeds price. Returns an empty list when the table is empty or a query error is caught.
     */
    public ArrayList<SelectedTicketViewModel> getTicketsReservados()
    {
        ArrayList<SelectedTicketViewModel> results = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            String[] columns = new String[]{ID_TICKET, NOME_TICKET, DESCRIPTION_TICKET, QUANTITY_TICKET, REAL_DATE_ID_TICKET, MAX_ALLOWED_TICKET, UNIT_PRICE_TICKET, TIPO_TICKET};
            cursor = sqlDatabase.query(TABLE_COMPRA, columns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    int iId = cursor.getColumnIndex(ID_TICKET);
                    int iNome = cursor.getColumnIndex(NOME_TICKET);
                    int iQuantity = cursor.getColumnIndex(QUANTITY_TICKET);
                    int iDateId = cursor.getColumnIndex(REAL_DATE_ID_TICKET);
                    int iMaxAllowed = cursor.getColumnIndex(MAX_ALLOWED_TICKET);
                    int iUnityPrice = cursor.getColumnIndex(UNIT_PRICE_TICKET);
                    int iTipo = cursor.getColumnIndex(TIPO_TICKET);

                    do
                    {
                        SelectedTicketViewModel ticket = new SelectedTicketViewModel();
                        ticket.setId(cursor.getLong(iId));
                        ticket.setTicketId(cursor.getLong(iId));
                        ticket.setNome(cursor.getString(iNome));
                        ticket.setQuantity(cursor.getInt(iQuantity));
                        ticket.setDateId(cursor.getLong(iDateId));
                        ticket.setMaxAllowed(cursor.getInt(iMaxAllowed));
                        ticket.setPrice(cursor.getDouble(iUnityPrice));
                        ticket.setTipo(cursor.getInt(iTipo));
                        results.add(ticket);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while feching data from database." + ex.toString(), ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Counts rows, not tickets: three reserved rows with quantities 2, 1 and 5 give 3, not 8. It
     * steps through the cursor one row at a time, so without an error the result equals
     * cursor.getCount(). If an error is caught partway, the count reached so far is returned.
     */
    public int getNumberOfTicketsReservados()
    {
        int numberOfTickets = 0;
        Cursor cursor = null;
        try
        {
            String[] columns = new String[]{ID_TICKET, QUANTITY_TICKET, REAL_DATE_ID_TICKET, MAX_ALLOWED_TICKET, UNIT_PRICE_TICKET};
            cursor = sqlDatabase.query(TABLE_COMPRA, columns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        numberOfTickets++;
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while feching data from database." + ex.toString(), ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return numberOfTickets;
    }

    /**
     * Empties the event table with one DELETE that has no WHERE clause; the table itself stays,
     * and the square brackets quote the table name as an SQLite identifier. Returns true whenever
     * execSQL completes, whether or not any rows existed, and false when it throws.
     */
    public boolean deleteEventoTableTableRecords()
    {
        try
        {
            sqlDatabase.execSQL("DELETE FROM [" + TABLE_EVENTO + "];");
            Log.i(APP_NAME, "Data deleted!");
            return true;
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while deleting the database: " + ex.toString(), ex);
            return false;
        }
    }

    /**
     * Clears every sold-ticket row, with the same true/false convention as
     * deleteEventoTableTableRecords.
     */
    public boolean deleteBilhetesVendidosTableTableRecords()
    {
        try
        {
            sqlDatabase.execSQL("DELETE FROM [" + TABLE_BILHETE_VENDIDO + "];");
            Log.i(APP_NAME, "Data deleted!");
            return true;
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while deleting tickets from database: " + ex.toString(), ex);
            return false;
        }
    }

    /**
     * Clears only the realization-date table. Ticket rows whose date_id pointed at those dates
     * stay in TABLE_TICKET.
     */
    public boolean deleteRealizationDatesTableRecords()
    {
        try
        {
            sqlDatabase.execSQL("DELETE FROM [" + TABLE_REALIZATION_DATE + "];");
            Log.i(APP_NAME, "Data deleted!");
            return true;
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while deleting the database: " + ex.toString(), ex);
            return false;
        }
    }

    /**
     * Clears the reserved-dates table, separately from the main dates table.
     */
    public boolean deleteRealizationDatesReservadosTableRecords()
    {
        try
        {
            sqlDatabase.execSQL("DELETE FROM [" + TABLE_REALIZATION_DATE_RESERVADO + "];");
            Log.i(APP_NAME, "Data deleted!");
            return true;
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while deleting the database: " + ex.toString(), ex);
            return false;
        }
    }

    /**
     * Clears TABLE_TICKET, the ticket types that getTickets reads.
     */
    public boolean deleteBilhesTableRecords()
    {
        try
        {
            sqlDatabase.execSQL("DELETE FROM [" + TABLE_TICKET + "];");
            Log.i(APP_NAME, "Data deleted!");
            return true;
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while deleting the database: " + ex.toString(), ex);
            return false;
        }
    }

    /**
     * Clears TABLE_COMPRA, after which getNumberOfTicketsReservados returns 0 and
     * getTicketsReservados returns an empty list.
     */
    public boolean deleteBilhesReservadosTableRecords()
    {
        try
        {
            sqlDatabase.execSQL("DELETE FROM [" + TABLE_COMPRA + "];");
            Log.i(APP_NAME, "Table_Compra Data deleted!");
            return true;
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while deleting the database: " + ex.toString(), ex);
            return false;
        }
    }

    /**
     * Writes a product's cart row. It first looks up the stored quantity, then either updates the
     * rows with a matching id or inserts a new row. The given quantity replaces the stored one
     * rather than being added to it, so storing 2 and then 3 leaves 3. On update the return value
     * is the number of rows changed. On insert it is the new rowid or -1, and ROW_INSERT_FAILED if
     * an exception is caught.
     */
    public long insertOrUpdateProdutoCartRow(Produto _produto, double quantity)
    {
        long rowInserted = 0;
        try
        {
            double quantityOfProduct = getProdutoQuantity(_produto.getId());
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_ID, _produto.getId());
            initialValues.put(KEY_NOME, _produto.getNome());
            initialValues.put(KEY_QUANTITY, quantity);
            initialValues.put(KEY_PRICE, _produto.getPrecoVendaNumerico());
            initialValues.put(KEY_FOTO, _produto.getFoto());
            initialValues.put(KEY_MEDIDA, _produto.getMedida());
            initialValues.put(KEY_MOEDA, _produto.getMoeda());


            // getProdutoQuantity returns 0.0 both when no row matches and when its own query error
            // is caught. Either case, like a stored quantity of zero or less, leads to the insert
            // branch.
            if (quantityOfProduct > 0)
            {
                // The id is concatenated into the WHERE clause as a number and whereArgs is null.
                // Every row carrying this id receives the new values.
                rowInserted = sqlDatabase.update(TABLE_PRODUTO, initialValues, KEY_ID + " = " + _produto.getId(), null);
            }
            else
            {
                rowInserted = sqlDatabase.insert(TABLE_PRODUTO, null, initialValues);
            }

        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while inserting the row in table product: " + ex.toString(), ex);
            rowInserted = ROW_INSERT_FAILED;
        }
        return rowInserted;
    }

    /**
     * Returns the quantity column for the given product id. It returns 0.0 when no row matches or
     * the query throws, so callers cannot tell those two cases apart. If several rows share the
     * id, the loop leaves the last row's quantity.
     */
    public double getProdutoQuantity(long productId)
    {
        Cursor cursor = null;
        double quantityOfProduct = 0.0;
        try
        {
            String[] columns = new String[]{KEY_ID, KEY_NOME, KEY_QUANTITY, KEY_PRICE, KEY_FOTO, KEY_MEDIDA, KEY_MOEDA};
            cursor = sqlDatabase.query(TABLE_PRODUTO, columns, KEY_ID + " = " + productId, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    int iQuantity = cursor.getColumnIndex(KEY_QUANTITY);
                    do
                    {
                        quantityOfProduct = cursor.getDouble(iQuantity);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while searching for productId " + productId + ": " + ex.toString(), ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return quantityOfProduct;
    }

    /**
     * Removes every cart row with this id. Returns true whenever delete() does not throw,
     * including when nothing matched, and false after logging an exception.
     */
    public boolean deleteCartProdutoItem(long productId)
    {
        try
        {
            sqlDatabase.delete(TABLE_PRODUTO, KEY_ID + "=" + productId, null);
            return true;
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while deletin produto for " + productId + ": " + ex.toString(), ex);
        }
        return false;
    }

    /**
     * Empties the whole cart table. Afterwards getTotalPrice returns 0 and countTotalProdutoItems
     * returns 0.
     */
    public boolean deleteProdutos()
    {
        try
        {
            sqlDatabase.execSQL("DELETE FROM [" + TABLE_PRODUTO + "];");
            Log.i(APP_NAME, "Proddutos deleted from database!");
            return true;
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while deleting produtos from database: " + ex.toString(), ex);
            return false;
        }
    }

    /**
     * Builds one human-readable line per cart row, reading every value with getString so numeric
     * columns appear as text. Medida appears twice, once after the quantity and once under its own
     * label. Each string ends in a newline, so joining the list gives one product per line.
     */
    public LinkedList<String> getProdutos()
    {
        LinkedList<String> results = new LinkedList<>();
        Cursor cursor = null;
        try
        {
            String[] columns = new String[]{KEY_ID, KEY_NOME, KEY_QUANTITY, KEY_PRICE, KEY_FOTO, KEY_MEDIDA, KEY_MOEDA};
            cursor = sqlDatabase.query(TABLE_PRODUTO, columns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    int iID = cursor.getColumnIndex(KEY_ID);
                    int iNome = cursor.getColumnIndex(KEY_NOME);
                    int iQuantity = cursor.getColumnIndex(KEY_QUANTITY);
                    int iPrice = cursor.getColumnIndex(KEY_PRICE);
                    int iFoto = cursor.getColumnIndex(KEY_FOTO);
                    int iMedida = cursor.getColumnIndex(KEY_MEDIDA);
                    int iMoeda = cursor.getColumnIndex(KEY_MOEDA);

                    do
                    {
                        String prod = new String("ID: " + cursor.getString(iID) + ", Nome: " + cursor.getString(iNome) + ", Qty: " + cursor.getString(iQuantity) + " " + cursor.getString(iMedida) + ", Pre\u00e7o: " + cursor.getString(iPrice) + ", Medida: " + cursor.getString(iMedida) + ", Moeda: " + cursor.getString(iMoeda) + ", Foto: " + cursor.getString(iFoto) + "\n");
                        results.add(prod);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while feching data from database." + ex.toString(), ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Rebuilds a Produto for each cart row through the eight-argument constructor. It passes null
     * as the fourth argument, the stored price and quantity as doubles, and moeda as an int.
     * Returns an empty list when the table is empty or an error is caught.
     */
    public ArrayList<Produto> getAllProdutos()
    {
        ArrayList<Produto> results = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            String[] columns = new String[]{KEY_ID, KEY_NOME, KEY_QUANTITY, KEY_PRICE, KEY_FOTO, KEY_MEDIDA, KEY_MOEDA};
            cursor = sqlDatabase.query(TABLE_PRODUTO, columns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    int iID = cursor.getColumnIndex(KEY_ID);
                    int iNome = cursor.getColumnIndex(KEY_NOME);
                    int iQuantity = cursor.getColumnIndex(KEY_QUANTITY);
                    int iPrice = cursor.getColumnIndex(KEY_PRICE);
                    int iFoto = cursor.getColumnIndex(KEY_FOTO);
                    int iMedida = cursor.getColumnIndex(KEY_MEDIDA);
                    int iMoeda = cursor.getColumnIndex(KEY_MOEDA);

                    do
                    {
                        Produto product = new Produto(cursor.getLong(iID), cursor.getString(iNome), cursor.getString(iFoto), null, cursor.getString(iMedida),cursor.getDouble(iPrice), cursor.getDouble(iQuantity),cursor.getInt(iMoeda));
                        results.add(product);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while feching data from table produto. " + ex.toString(), ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Sums quantity times price across all cart rows. With rows (2.0, 150.0) and (0.5, 400.0), the
     * total is 300.0 + 200.0 = 500.0. An empty cart gives 0, and a caught error gives the partial
     * sum reached before it.
     */
    public double getTotalPrice()
    {
        double results = 0;
        Cursor cursor = null;
        try
        {
            String[] columns = new String[]{KEY_ID, KEY_NOME, KEY_QUANTITY, KEY_PRICE, KEY_FOTO, KEY_MEDIDA, KEY_MOEDA};
            cursor = sqlDatabase.query(TABLE_PRODUTO, columns, null, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    int iQuantity = cursor.getColumnIndex(KEY_QUANTITY);
                    int iPrice = cursor.getColumnIndex(KEY_PRICE);

                    do
                    {
                        results = results + (cursor.getDouble(iQuantity) * cursor.getDouble(iPrice));
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while compute total total price of produtos : " + ex.toString(), ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Counts cart rows, not units: two rows with quantities 3.0 and 1.5 give 2. If the query
     * throws, the method returns 0.
     */
    public int countTotalProdutoItems()
    {
        int results = 0;
        Cursor cursor = null;
        try
        {
            String[] columns = new String[]{KEY_ID, KEY_NOME, KEY_QUANTITY, KEY_PRICE, KEY_FOTO, KEY_MEDIDA, KEY_MOEDA};
            cursor = sqlDatabase.query(TABLE_PRODUTO, columns, null, null, null, null, null);
            results = cursor.getCount();
        }
        catch (Exception ex)
        {
            Log.e(APP_NAME, "An error occurred while conting data from table produto." + ex.toString(), ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Owns table creation for this database. SQLiteOpenHelper calls onCreate the first time the
     * file is opened, and calls onUpgrade only when DATABASE_VERSION is higher than the version
     * stored in the file.
     */
    private static class DbHelper extends SQLiteOpenHelper
    {
        /**
         * Set to true only at the end of a successful onCreate. It stays false after a failed
         * creation and whenever the file already existed when this helper opened it.
         */
        private boolean databaseCreated = false;

        DbHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates all seven tables in one pass. None of them declares a primary key or constraint,
         * so the id columns are plain data and SQLite's hidden rowid identifies rows. If any
         * CREATE fails, the catch drops every table that the drop method lists, and
         * databaseCreated stays false. Because the exception does not leave onCreate,
         * SQLiteOpenHelper still records the version, so a later open does not call onCreate
         * again.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try
            {

                db.execSQL("CREATE TABLE " + TABLE_EVENTO + "(" +
                        ID_EVENTO + " INTEGER, " +
                        USER_ID_EVENTO + " INTEGER, " +
                        NOME_EVENTO + " TEXT, " +
                        TIPO_EVENTO + " INTEGER, " +
                        PUBLICO_EVENTO + " INTEGER, " +
                        FLYER_EVENTO + " TEXT," +
                        DESCRIPTION_EVENTO + " TEXT" +
                        ");");


                db.execSQL("CREATE TABLE " + TABLE_REALIZATION_DATE + "(" +
                        ID_DATE + " INTEGER, " +
                        CONCELHO_ID_DATE + " INTEGER, " +
                        INICIO_DATE + " TEXT, " +
                        FIM_DATE + " TEXT, " +
                        PERIODICIDADE_DATE + " INTEGER," +
                        MODO_DATE + " INTEGER, " +
                        LUGAR_DATE + " TEXT," +
                        START_HORA_DATE + " TEXT, " +
                        END_HORA_DATE + " TEXT, " +
                        EVENTO_ID_DATE + " INTEGER, " +
                        STATUS_DATE + " INTEGER, " +
                        ISFREE_DATE + " INTEGER" +
                        ");");

                // The reserved-dates table repeats the dates table's columns without concelhu_id.
                db.execSQL("CREATE TABLE " + TABLE_REALIZATION_DATE_RESERVADO + "(" +
                        ID_DATE + " INTEGER, " +
                        INICIO_DATE + " TEXT, " +
                        FIM_DATE + " TEXT, " +
                        PERIODICIDADE_DATE + " INTEGER," +
                        MODO_DATE + " INTEGER, " +
                        LUGAR_DATE + " TEXT," +
                        START_HORA_DATE + " TEXT, " +
                        END_HORA_DATE + " TEXT, " +
                        EVENTO_ID_DATE + " INTEGER, " +
                        STATUS_DATE + " INTEGER, " +
                        ISFREE_DATE + " INTEGER" +
                        ");");

                db.execSQL("CREATE TABLE " + TABLE_TICKET + "(" +
                        ID_TICKET + " INTEGER, " +
                        NOME_TICKET + " TEXT, " +
                        REAL_DATE_ID_TICKET + " INTEGER, " +
                        QUANTITY_TICKET + " INTEGER, " +
                        LIMITE_ALERT_TICKET + " INTEGER," +
                        DESCRIPTION_TICKET + " TEXT, " +
                        UNIT_PRICE_TICKET + " DOUBLE, " +
                        MAX_ALLOWED_TICKET + " INTEGER, " +
                        TIPO_TICKET + " INTEGER" +
                        ");");

                // TABLE_COMPRA has exactly the ticket table's columns, so the same constants
                // address both tables.
                db.execSQL("CREATE TABLE " + TABLE_COMPRA + "(" +
                        ID_TICKET + " INTEGER, " +
                        NOME_TICKET + " TEXT, " +
                        REAL_DATE_ID_TICKET + " INTEGER, " +
                        QUANTITY_TICKET + " INTEGER, " +
                        LIMITE_ALERT_TICKET + " INTEGER," +
                        DESCRIPTION_TICKET + " TEXT, " +
                        UNIT_PRICE_TICKET + " DOUBLE, " +
                        MAX_ALLOWED_TICKET + " INTEGER, " +
                        TIPO_TICKET + " INTEGER" +
                        ");");

                db.execSQL("CREATE TABLE " + TABLE_BILHETE_VENDIDO + "(" +
                        ID_TICKET_VENDIDO + " INTEGER, " +
                        QUANTITY_TICKET_VENDIDO + " INTEGER" +
                        ");");
                // Quantity and price are DOUBLE columns here, unlike the INTEGER quantity columns
                // of the ticket tables.
                db.execSQL("CREATE TABLE " + TABLE_PRODUTO + "(" +
                        KEY_ID + " INTEGER, " +
                        KEY_NOME + " TEXT, " +
                        KEY_QUANTITY + " DOUBLE, " +
                        KEY_PRICE + " DOUBLE, " +
                        KEY_FOTO + " TEXT," +
                        KEY_MEDIDA + " TEXT, " +
                        KEY_MOEDA + " INTEGER" +
                        ");");


                databaseCreated = true;
            }
            catch (Exception ex)
            {
                Log.e(APP_NAME, "An error occurred while creating the database: " + ex.toString(), ex);
                deleteDatabaseStructure(db);
            }
        }

        /**
         * Left empty, so a higher DATABASE_VERSION would update the stored version number without
         * altering any table.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            //do nothing
        }

        public boolean databaseCreated()
        {
            return databaseCreated;
        }

        /**
         * Drops each of the seven tables if it exists; IF EXISTS lets this run after a partial
         * onCreate that made only some of them. If one DROP throws, the tables after it stay, and
         * the method logs the error and returns false.
         */
        private boolean deleteDatabaseStructure(SQLiteDatabase db)
        {
            try
            {
                db.execSQL("DROP TABLE IF EXISTS [" + TABLE_EVENTO + "];");
                db.execSQL("DROP TABLE IF EXISTS [" + TABLE_REALIZATION_DATE + "];");
                db.execSQL("DROP TABLE IF EXISTS [" + TABLE_TICKET + "];");
                db.execSQL("DROP TABLE IF EXISTS [" + TABLE_COMPRA + "];");
                db.execSQL("DROP TABLE IF EXISTS [" + TABLE_BILHETE_VENDIDO + "];");
                db.execSQL("DROP TABLE IF EXISTS [" + TABLE_REALIZATION_DATE_RESERVADO + "];");
                db.execSQL("DROP TABLE IF EXISTS [" + TABLE_PRODUTO + "];");
                return true;
            }
            catch (Exception ex)
            {
                Log.e(APP_NAME, "An error occurred while deleting the database: " + ex.toString(), ex);
            }
            return false;
        }
    }
}
