/*
 * Mutable holder for one category's values, with a get/set pair for each field and no logic;
 * nothing is checked, so String fields stay null and int fields 0 until set.
 */
package pritatia.cv.krioleventclient.models;

public class Categoria {
    private int id;
    private String nome;
    private String cor;
    private int total;
    /**
     * lojaId, comercianteId, mesaId and numeroMesa have the same names as the four values
     * CaptureCodigoPulseiraActivity puts into the extras when a table is identified; numeroMesa is
     * text while mesaId is an int.
     */
    private int lojaId;
    private int comercianteId;
    private int mesaId;
    private String numeroMesa;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCor() {
        return cor;
    }

    public void setCor(String cor) {
        this.cor = cor;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getLojaId() {
        return lojaId;
    }

    public void setLojaId(int lojaId) {
        this.lojaId = lojaId;
    }

    public int getComercianteId() {
        return comercianteId;
    }

    public void setComercianteId(int comercianteId) {
        this.comercianteId = comercianteId;
    }

    public int getMesaId() {
        return mesaId;
    }

    public void setMesaId(int mesaId) {
        this.mesaId = mesaId;
    }

    public String getNumeroMesa() {
        return numeroMesa;
    }

    public void setNumeroMesa(String numeroMesa) {
        this.numeroMesa = numeroMesa;
    }
}
