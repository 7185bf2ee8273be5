/*
 * Mutable holder for one ticket's values, with a get/set pair for every field and no logic; the
 * class enforces no relation between its numbers.
 */
package pritatia.cv.krioleventclient.models;

public class Ticket {
    private long id;
    private String nome;
    private String description;
    /**
     * realizationDateId and eventuId are longs, the same type as the ids of RealizationDate and
     * Evento; the field is spelled eventuId, and its accessors follow that spelling.
     */
    private long realizationDateId;
    private long eventuId;
    /**
     * quantity, alertLimite and maxAllowed are independent ints; nothing here keeps quantity
     * within maxAllowed or compares it with alertLimite.
     */
    private int quantity;
    private int alertLimite;
    private int maxAllowed;
    private int tipo;
    /**
     * unitPrice and price are separate doubles. price is not computed from unitPrice and quantity
     * here, so a caller that changes one has to set the other itself.
     */
    private double unitPrice;
    private double price;
    private String qrCode;
    /**
     * entrada defaults to false; its getter is getEntrada rather than a name with an is prefix.
     */
    private boolean entrada;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getRealizationDateId() {
        return realizationDateId;
    }

    public void setRealizationDateId(long realizationDateId) {
        this.realizationDateId = realizationDateId;
    }

    public long getEventuId() {
        return eventuId;
    }

    public void setEventuId(long eventuId) {
        this.eventuId = eventuId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getAlertLimite() {
        return alertLimite;
    }

    public void setAlertLimite(int alertLimite) {
        this.alertLimite = alertLimite;
    }

    public int getMaxAllowed() {
        return maxAllowed;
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

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public boolean getEntrada() {
        return entrada;
    }

    public void setEntrada(boolean entrada) {
        this.entrada = entrada;
    }
}
