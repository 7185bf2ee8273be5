/*
 * Mutable holder for a ticket selection's values. Some fields are write-only or read-only here,
 * and no logic ties quantity, price and maxAllowed together.
 */
package pritatia.cv.krioleventclient.models;

public class SelectedTicketViewModel {
    /**
     * id and maxAllowed have setters but no getters, so values written to them cannot be read back
     * through this class.
     */
    private long id;
    private long ticketId;
    private long dateId;
    /**
     * eventoId has a getter but no setter, so this class leaves it at 0.
     */
    private long eventoId;
    private String nome;
    private double price;
    /**
     * quantity is not checked against maxAllowed; any int, including 0 or a negative value, is
     * stored.
     */
    private int quantity;
    private int maxAllowed;
    private int tipo;

    public void setId(long id) {
        this.id = id;
    }

    public long getTicketId() {
        return ticketId;
    }

    public void setTicketId(long ticketId) {
        this.ticketId = ticketId;
    }

    public long getDateId() {
        return dateId;
    }

    public void setDateId(long dateId) {
        this.dateId = dateId;
    }

    public long getEventoId() {
        return eventoId;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setMaxAllowed(int maxAllowed) {
        this.maxAllowed = maxAllowed;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }
}
