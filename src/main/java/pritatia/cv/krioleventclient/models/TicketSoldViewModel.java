/*
 * Pairs a ticket id with a sold quantity as a mutable bean; a new instance holds id 0 and quantity
 * 0 until the setters run.
 */
package pritatia.cv.krioleventclient.models;

public class TicketSoldViewModel {

    private long idTicket;
    private int quantity;


    public TicketSoldViewModel() {
    }

    public long getIdTicket() {
        return idTicket;
    }

    public void setIdTicket(long idTicket) {
        this.idTicket = idTicket;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
