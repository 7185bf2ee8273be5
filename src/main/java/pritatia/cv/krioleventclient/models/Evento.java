/*
 * Mutable holder for an event's values, with get/set pairs and no logic. Fields left unset keep
 * Java defaults: null for text, 0 for numbers and false for the two flags.
 */
package pritatia.cv.krioleventclient.models;

public class Evento {
    /**
     * id is a long while userId is an int; the two hashed fields carry text values alongside these
     * numeric ids.
     */
    private long id;
    private int userId;
    private String nome;
    private String description;
    private String flyer;
    private String estado;
    /**
     * preco is kept as a String, so no arithmetic is done on it in this class.
     */
    private String preco;
    private String url;
    /**
     * data_realization is held as raw text; nothing here parses it or checks its format.
     */
    private String data_realization;
    /**
     * modo is an int code; this class places no limits on its range.
     */
    private int modo;
    private String lugar;
    /**
     * conviteId, orderId and ticketOrderDetailId have getters but no setters, so nothing in this
     * class assigns them, and they read 0 until something outside it does.
     */
    private long conviteId;
    private long orderId;
    private long ticketOrderDetailId;
    private String hashedEventoId;
    private String hashedUserId;
    /**
     * gerirEntradaSaida and venderBilhete are independent flags; both default to false.
     */
    private boolean gerirEntradaSaida;
    private boolean venderBilhete;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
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

    public String getFlyer() {
        return flyer;
    }

    public void setFlyer(String flyer) {
        this.flyer = flyer;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getPreco() {
        return preco;
    }

    public void setPreco(String preco) {
        this.preco = preco;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData_realization() {
        return data_realization;
    }

    public void setData_realization(String data_realization) {
        this.data_realization = data_realization;
    }

    public int getModo() {
        return modo;
    }

    public void setModo(int modo) {
        this.modo = modo;
    }

    public String getLugar() {
        return lugar;
    }

    public void setLugar(String lugar) {
        this.lugar = lugar;
    }

    public long getConviteId() {
        return conviteId;
    }

    public long getOrderId() {
        return orderId;
    }

    public long getTicketOrderDetailId() {
        return ticketOrderDetailId;
    }

    public String getHashedEventoId() {
        return hashedEventoId;
    }

    public void setHashedEventoId(String hashedEventoId) {
        this.hashedEventoId = hashedEventoId;
    }

    public String getHashedUserId() {
        return hashedUserId;
    }

    public void setHashedUserId(String hashedUserId) {
        this.hashedUserId = hashedUserId;
    }

    public boolean isGerirEntradaSaida() {
        return gerirEntradaSaida;
    }

    public void setGerirEntradaSaida(boolean gerirEntradaSaida) {
        this.gerirEntradaSaida = gerirEntradaSaida;
    }

    public boolean isVenderBilhete() {
        return venderBilhete;
    }

    public void setVenderBilhete(boolean venderBilhete) {
        this.venderBilhete = venderBilhete;
    }
}
