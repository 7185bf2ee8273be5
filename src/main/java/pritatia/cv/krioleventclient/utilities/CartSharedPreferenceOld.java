/*
 * Stores a ticket cart and one event's data on disk as Gson JSON strings in the private
 * SharedPreferences file named by APP_NAME, with one key per list or object. Each public add or
 * remove reads the current list through a getter, which deserializes a fresh ArrayList. It then
 * changes that copy and writes the whole list back with a blocking commit, so a change to a
 * returned list is kept only when it goes through a save. Getters return null until their key has
 * been written. Every instance uses the static context set by its constructor.
 */
package pritatia.cv.krioleventclient.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.models.SelectedTicketViewModel;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.models.TicketSoldViewModel;

public class CartSharedPreferenceOld {
    /**
     * Name of the preferences file that holds every key below; removeAll and
     * removeAllSelectedTickets also use the key names as names of separate preferences files to
     * clear.
     */
    public static final String APP_NAME = "VIBRA";
    public static final String SELECTED_TICKETS = "SELECTED_TICKETS";
    public static final String SOLD_TICKETS = "SOLD_TICKETS";
    public static final String TICKETS = "TICKETS";
    public static final String REALIZATION_DATES = "REALIZATION_DATES";
    public static final String EVENTO = "EVENTO";
    /**
     * Static, so the last constructed instance's application context is used by all instances, including the
     * singleton.
     */
    private static Context context;
    /**
     * Created lazily by getInstance; the public constructor still allows other instances to be
     * made.
     */
    private static CartSharedPreferenceOld mInstance;

    /**
     * Synchronized so concurrent first calls create one singleton; later calls ignore their
     * argument and return that instance without touching the context.
     */
    public static synchronized CartSharedPreferenceOld getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CartSharedPreferenceOld(context);
        }
        return mInstance;
    }

    public CartSharedPreferenceOld(Context _context) {
        // Keeps the application context rather than the passed one, so an activity handed in here
        // is not held by the static field.
        context = _context.getApplicationContext();
    }

    /**
     * Serializes the whole list and overwrites the SELECTED_TICKETS key; commit blocks until the
     * write reaches disk.
     */
    private void saveSelectedTickets(ArrayList<SelectedTicketViewModel> tickets) {
        SharedPreferences settings = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String jsonData = gson.toJson(tickets);
        editor.putString(SELECTED_TICKETS, jsonData);
        editor.commit();
    }

    /**
     * Same as saveSelectedTickets, but for the SOLD_TICKETS key.
     */
    private void saveSoldTickets(ArrayList<TicketSoldViewModel> soldTickets) {
        SharedPreferences settings = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String jsonData = gson.toJson(soldTickets);
        editor.putString(SOLD_TICKETS, jsonData);
        editor.commit();
    }

    public void addSelectedTicket(SelectedTicketViewModel ticket) {
        // Removing first means a re-added equal item replaces its old entry at the end: stored
        // [A,B] plus A' equal to A becomes [B], then [B,A'].
        removeSelectedTicket(ticket);
        ArrayList<SelectedTicketViewModel> tickets = getSelectedTickets();
        // Null means the key was never written, as on a first add.
        if (tickets == null)
            tickets = new ArrayList<>();
        tickets.add(ticket);
        saveSelectedTickets(tickets);
    }

    public void addSoldTicket(TicketSoldViewModel _ticket) {
        // Same replace-then-append order as addSelectedTicket.
        removeSoldTicket(_ticket);
        ArrayList<TicketSoldViewModel> _tickets = getSoldTickets();
        if (_tickets == null)
            _tickets = new ArrayList<TicketSoldViewModel>();
        _tickets.add(_ticket);
        saveSoldTickets(_tickets);
    }

    /**
     * Does nothing when the key is absent; otherwise removes the first equal entry, if any, and
     * rewrites the list even when nothing matched.
     */
    public void removeSelectedTicket(SelectedTicketViewModel ticket) {
        ArrayList<SelectedTicketViewModel> tickets = getSelectedTickets();
        if (tickets != null) {
            tickets.remove(ticket);
            saveSelectedTickets(tickets);
        }
    }

    public void removeSoldTicket(TicketSoldViewModel ticket) {
        ArrayList<TicketSoldViewModel> tickets = getSoldTickets();
        if (tickets != null) {
            tickets.remove(ticket);
            saveSoldTickets(tickets);
        }
    }

    public void removeAllSelectedTickets() {
        ArrayList<SelectedTicketViewModel> selectedTickets = getSelectedTickets();
        if (selectedTickets != null) {
            // Removing the list from itself leaves it empty, so "[]" is saved and later getters
            // return an empty list rather than null.
            selectedTickets.removeAll(selectedTickets);
            saveSelectedTickets(selectedTickets);
        }
        // Also clears a separate preferences file named after the key; the cart itself lives in
        // the APP_NAME file written above.
        context.getSharedPreferences(SELECTED_TICKETS, Context.MODE_PRIVATE).edit().clear().commit();
    }


    //Bilhete
    private void saveEventoDatesAndTickets(Evento evento, ArrayList<RealizationDate> dates, ArrayList<Ticket> tickets) {
        // All three values go through one editor and one commit, so they are written together.
        SharedPreferences settings = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gsonEvento = new Gson();
        String jsonEvento = gsonEvento.toJson(evento);
        Gson gsonTickets = new Gson();
        String jsonTickets = gsonTickets.toJson(tickets);
        Gson gsonDates = new Gson();
        String jsonDates = gsonDates.toJson(dates);
        editor.putString(EVENTO, jsonEvento);
        editor.putString(TICKETS, jsonTickets);
        editor.putString(REALIZATION_DATES, jsonDates);
        editor.commit();
    }

    /**
     * Replaces the stored event with _evento and appends _dates and _tickets to the stored lists
     * instead of replacing them; for example, 2 stored tickets plus 3 passed gives 5 saved.
     * Neither list argument may be null, since the loops iterate them directly.
     */
    public void addEventoDatesAndTickets(Evento _evento, ArrayList<RealizationDate> _dates, ArrayList<Ticket> _tickets) {
        Evento evento = getEvento();
        ArrayList<Ticket> tickets = getTickets();
        ArrayList<RealizationDate> dates = getRealizationDates();
        if (evento == null)
            evento = new Evento();
        if (dates == null)
            dates = new ArrayList<>();
        if (tickets == null)
            tickets = new ArrayList<>();
        evento = _evento;

        for (RealizationDate date : _dates)
            dates.add(date);

        for (Ticket ticket : _tickets)
            tickets.add(ticket);

        saveEventoDatesAndTickets(evento, dates, tickets);
    }

    public void removeAll() {
        ArrayList<Ticket> tickets = getTickets();
        ArrayList<RealizationDate> dates = getRealizationDates();
        ArrayList<SelectedTicketViewModel> selectedTickets = getSelectedTickets();
        ArrayList<TicketSoldViewModel> soldTickets = getSoldTickets();
        getEvento();
        // These lists are local copies and are not saved back; the stored data is erased by the
        // file clears that follow.
        if (tickets != null)
            tickets.removeAll(tickets);
        if (soldTickets != null)
            soldTickets.removeAll(soldTickets);
        if (dates != null)
            dates.removeAll(dates);
        if (selectedTickets != null)
            selectedTickets.removeAll(selectedTickets);
        context.getSharedPreferences(SELECTED_TICKETS, Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences(EVENTO, Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences(TICKETS, Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences(REALIZATION_DATES, Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences(SOLD_TICKETS, Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the APP_NAME file removes every key, so all getters return null afterwards;
        // apply updates memory at once and writes to disk in the background.
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    public Evento getEvento() {
        SharedPreferences settings = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        // Checking contains first makes an unwritten key return null instead of being parsed.
        if (settings.contains(EVENTO)) {
            String jsonData = settings.getString(EVENTO, null);
            Gson gson = new Gson();
            return gson.fromJson(jsonData,
                    Evento.class);
        }
        return null;
    }

    public ArrayList<SelectedTicketViewModel> getSelectedTickets() {
        SharedPreferences settings = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        if (settings.contains(SELECTED_TICKETS)) {
            String jsonData = settings.getString(SELECTED_TICKETS, null);
            Gson gson = new Gson();
            SelectedTicketViewModel[] selectedTickets = gson.fromJson(jsonData,
                    SelectedTicketViewModel[].class);
            // Copies into a new ArrayList because Arrays.asList is fixed-size, and callers such as
            // addSelectedTicket add to the result.
            return new ArrayList<>(Arrays.asList(selectedTickets));
        }
        return null;
    }

    public ArrayList<TicketSoldViewModel> getSoldTickets() {
        SharedPreferences settings = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        if (settings.contains(SOLD_TICKETS)) {
            String jsonData = settings.getString(SOLD_TICKETS, null);
            Gson gson = new Gson();
            TicketSoldViewModel[] soldTickets = gson.fromJson(jsonData,
                    TicketSoldViewModel[].class);
            return new ArrayList<>(Arrays.asList(soldTickets));
        }
        return null;
    }

    /**
     * Same read pattern as getSelectedTickets, for the TICKETS key.
     */
    public ArrayList<Ticket> getTickets() {
        SharedPreferences settings = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        if (settings.contains(TICKETS)) {
            String jsonData = settings.getString(TICKETS, null);
            Gson gson = new Gson();
            Ticket[] tickets = gson.fromJson(jsonData,
                    Ticket[].class);
            return new ArrayList<>(Arrays.asList(tickets));
        }
        return null;
    }

    /**
     * Same read pattern as getSelectedTickets, for the REALIZATION_DATES key.
     */
    public ArrayList<RealizationDate> getRealizationDates() {
        SharedPreferences settings = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        if (settings.contains(REALIZATION_DATES)) {
            String jsonData = settings.getString(REALIZATION_DATES, null);
            Gson gson = new Gson();
            RealizationDate[] dates = gson.fromJson(jsonData,
                    RealizationDate[].class);
            return new ArrayList<>(Arrays.asList(dates));
        }
        return null;
    }
}
