/*
 * Product holder that is built either empty and then filled by setters, or through the eight-value
 * constructor; it has no logic beyond get and set.
 */
package pritatia.cv.krioleventclient.models;

public class Produto {
    private long id;
    private String nome;
    private String foto;
    /**
     * preco is text, while precoVendaNumerico holds a number; only the numeric one can be used
     * directly in a calculation.
     */
    private String preco;
    private String medida;
    private double precoVendaNumerico;
    /**
     * quantity has no setter, so only the eight-value constructor gives it a value; with the empty
     * constructor it stays 0.0.
     */
    private double quantity;
    private int moeda;
    private int lojaId;
    private boolean isFavorite;
    private String valorTotal;

    /**
     * Leaves every field at its default: null for text, 0 for numbers and false for isFavorite.
     */
    public Produto() {
    }

    /**
     * Sets every field except lojaId, isFavorite and valorTotal, which stay 0, false and null
     * until their setters run.
     */
    public Produto(long id, String nome, String foto, String preco, String medida, double precoVendaNumerico, double quantity, int moeda) {
        this.id = id;
        this.nome = nome;
        this.foto = foto;
        this.preco = preco;
        this.medida = medida;
        this.precoVendaNumerico = precoVendaNumerico;
        this.quantity = quantity;
        this.moeda = moeda;
    }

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

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public String getPreco() {
        return preco;
    }

    public void setPreco(String preco) {
        this.preco = preco;
    }

    public String getMedida() {
        return medida;
    }

    public void setMedida(String medida) {
        this.medida = medida;
    }

    public double getPrecoVendaNumerico() {
        return precoVendaNumerico;
    }

    public void setPrecoVendaNumerico(double precoVendaNumerico) {
        this.precoVendaNumerico = precoVendaNumerico;
    }

    public double getQuantity() {
        return quantity;
    }

    public int getMoeda() {
        return moeda;
    }

    public void setMoeda(int moeda) {
        this.moeda = moeda;
    }

    public int getLojaId() {
        return lojaId;
    }

    public void setLojaId(int lojaId) {
        this.lojaId = lojaId;
    }

    /**
     * Callers use getIsFavorite and setIsFavorite, which follow the field name isFavorite.
     */
    public boolean getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(String valorTotal) {
        this.valorTotal = valorTotal;
    }
}
