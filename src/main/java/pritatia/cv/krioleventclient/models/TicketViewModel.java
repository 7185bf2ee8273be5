/*
 * Holds one ticket's display data, such as event and ticket names, QR code text, flyer, schedule,
 * place, sharing state and dates, as a mutable bean with a getter and setter for each field. Days,
 * hours and dates are kept as strings exactly as set, with no parsing or checks here, so their
 * format is whatever the caller supplies. ticketId, ticketDetailId and realDateId carry the same
 * three ids that SelectedTicket writes into a Parcel.
 */
package pritatia.cv.krioleventclient.models;

public class TicketViewModel {
    /**
     * A separate id from ticketId and ticketDetailId below; the three are stored and returned
     * independently.
     */
    private long id;
    private String nomeEvento;
    private String ticketName;
    private String ticketQrCode;
    private String email;
    private String flyer;
    /**
     * startDay, startHour and endHour are plain strings, so comparing or sorting them works on
     * text, not on time values.
     */
    private String startDay;
    private String startHour;
    private String endHour;
    private String lugar;
    /**
     * Exposed twice, through getShared and isShared, and both return this same field.
     */
    private boolean shared;
    private String sharedDate;
    private long eventoId;
    private int modo;
    private String url;
    private int periodo;
    private String dataFim;
    private long ticketId;
    private long ticketDetailId;
    private String dataCompra;
    /**
     * The only field that is not private, so code in the same package or in subclasses can change
     * it without going through setRealDateId.
     */
    protected long realDateId;
    /**
     * Starts at 0 until setUserId is called; the other numeric fields also start at 0 by Java
     * defaults.
     */
    private int userId = 0;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNomeEvento() {
        return nomeEvento;
    }

    public void setNomeEvento(String nomeEvento) {
        this.nomeEvento = nomeEvento;
    }

    public String getTicketName() {
        return ticketName;
    }

    public void setTicketName(String ticketName) {
        this.ticketName = ticketName;
    }

    /**
     * Declared among the methods, but it is an ordinary instance field like the others. The price
     * is held as a string, so any arithmetic needs parsing first.
     */
    private String unitPrice;

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getTicketQrCode() {
        return ticketQrCode;
    }

    public void setTicketQrCode(String ticketQrCode) {
        this.ticketQrCode = ticketQrCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFlyer() {
        return flyer;
    }

    public void setFlyer(String flyer) {
        this.flyer = flyer;
    }

    public String getStartDay() {
        return startDay;
    }

    public void setStartDay(String startDay) {
        this.startDay = startDay;
    }

    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public String getEndHour() {
        return endHour;
    }

    public void setEndHour(String endHour) {
        this.endHour = endHour;
    }

    public String getLugar() {
        return lugar;
    }

    public void setLugar(String lugar) {
        this.lugar = lugar;
    }

    public boolean getShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public long getEventoId() {
        return eventoId;
    }

    public void setEventoId(long eventoId) {
        this.eventoId = eventoId;
    }

    public boolean isShared() {
        return shared;
    }

    public String getSharedDate() {
        return sharedDate;
    }

    public void setSharedDate(String sharedDate) {
        this.sharedDate = sharedDate;
    }

    public int getModo() {
        return modo;
    }

    public void setModo(int modo) {
        this.modo = modo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPeriodo() {
        return periodo;
    }

    public void setPeriodo(int periodo) {
        this.periodo = periodo;
    }

    public String getDataFim() {
        return dataFim;
    }

    public void setDataFim(String dataFim) {
        this.dataFim = dataFim;
    }

    public long getTicketId() {
        return this.ticketId;
    }

    public void setTicketId(long ticketId) {
        this.ticketId = ticketId;
    }

    public long getTicketDetailId() {
        return this.ticketDetailId;
    }

    public void setTicketDetailId(long ticketDetailId) {
        this.ticketDetailId = ticketDetailId;
    }

    public String getDataCompra() {
        return this.dataCompra;
    }

    public void setDataCompra(String dataCompra) {
        this.dataCompra = dataCompra;
    }

    public long getRealDateId() {
        return this.realDateId;
    }

    public void setRealDateId(long realDateId) {
        this.realDateId = realDateId;
    }

    /**
     * Defaults to false, and it is the one flag read through isSelected and written through
     * setSelected.
     */
    private boolean isSelected;

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean _isSelected) {
        this.isSelected = _isSelected;
    }
}
