/*
 * Immutable value: the constructor sets every field once, and the class only reads them
 * afterwards.
 */
package pritatia.cv.krioleventclient.models;

/**
 * One product a table consumed: its quantity, unit price and amount (both already formatted).
 */
public class Consumo {
    private String nome;
    private String foto;
    /**
     * quantity is a double, so a fractional amount such as 0.5 can be held.
     */
    private double quantity;
    /**
     * The two formated fields are text for display; no arithmetic is done on them here.
     */
    private String formatedPreco;
    private String formatedMontante;

    public Consumo(String nome, String foto, double quantity, String formatedPreco, String formatedMontante) {
        this.nome = nome;
        this.foto = foto;
        this.quantity = quantity;
        this.formatedPreco = formatedPreco;
        this.formatedMontante = formatedMontante;
    }

    public String getNome() {
        return nome;
    }

    public String getFoto() {
        return foto;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getFormatedPreco() {
        return formatedPreco;
    }

    public String getFormatedMontante() {
        return formatedMontante;
    }
}
