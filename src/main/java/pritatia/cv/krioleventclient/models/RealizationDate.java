/*
 * Mutable holder with a get/set pair for each of its thirteen fields and no logic. Nothing checks
 * the values; for example, dataFim is never compared with startDate here.
 */
package pritatia.cv.krioleventclient.models;

public class RealizationDate {
    private long id;
    /**
     * concelhoId and nomeConcelho are set independently, so nothing keeps the name in step with
     * the id.
     */
    private int concelhoId;
    private String nomeConcelho;
    /**
     * Dates and hours are all plain text, split into start and end parts; none of them is parsed
     * here.
     */
    private String startDate;
    private String dataFim;
    private String startHour;
    private String endHour;
    private String lugar;
    /**
     * periodicidade, modo and status are int codes with no range check; they read 0 until set.
     */
    private int periodicidade;
    private int modo;
    /**
     * eventoId is a long, the same type as Evento's id.
     */
    private long eventoId;
    private int status;
    /**
     * isFree defaults to false; its accessors are getIsFree and setIsFree.
     */
    private boolean isFree;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getConcelhoId() {
        return concelhoId;
    }

    public void setConcelhoId(int concelhoId) {
        this.concelhoId = concelhoId;
    }

    public String getNomeConcelho() {
        return nomeConcelho;
    }

    public void setNomeConcelho(String nomeConcelho) {
        this.nomeConcelho = nomeConcelho;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getDataFim() {
        return dataFim;
    }

    public void setDataFim(String dataFim) {
        this.dataFim = dataFim;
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

    public int getPeriodicidade() {
        return periodicidade;
    }

    public void setPeriodicidade(int periodicidade) {
        this.periodicidade = periodicidade;
    }

    public int getModo() {
        return modo;
    }

    public void setModo(int modo) {
        this.modo = modo;
    }

    public long getEventoId() {
        return eventoId;
    }

    public void setEventoId(long eventoId) {
        this.eventoId = eventoId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(boolean isFree) {
        this.isFree = isFree;
    }
}
