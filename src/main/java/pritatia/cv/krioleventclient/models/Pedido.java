/*
 * Immutable value: the constructor sets all five fields, and only getters follow.
 */
package pritatia.cv.krioleventclient.models;

/**
 * A table's open orders at a shop, with the amount they come to (already formatted).
 */
public class Pedido {
    private int lojaId;
    private int comercianteId;
    /**
     * mesaId is an int and numeroMesa a String; Categoria carries fields with the same four names
     * and types.
     */
    private int mesaId;
    private String numeroMesa;
    /**
     * montante is text, so no totals are summed from it here.
     */
    private String montante;

    public Pedido(int lojaId, int comercianteId, int mesaId, String numeroMesa, String montante) {
        this.lojaId = lojaId;
        this.comercianteId = comercianteId;
        this.mesaId = mesaId;
        this.numeroMesa = numeroMesa;
        this.montante = montante;
    }

    public int getLojaId() {
        return lojaId;
    }

    public int getComercianteId() {
        return comercianteId;
    }

    public int getMesaId() {
        return mesaId;
    }

    public String getNumeroMesa() {
        return numeroMesa;
    }

    public String getMontante() {
        return montante;
    }
}
