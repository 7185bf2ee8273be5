/*
 * Mutable holder for one transaction's display values. The money and date values are all text, so
 * nothing here formats them or sums them.
 */
package pritatia.cv.krioleventclient.models;

public class TransactionViewModel {
    /**
     * id can be set but not read back, since it has no getter.
     */
    private long id;
    /**
     * transactionId is a String kept apart from the numeric id.
     */
    private String transactionId;
    private String data;
    /**
     * creditoOrDebito is an int code with no range check here; any value is stored as given.
     */
    private int creditoOrDebito;
    private String tipo;
    /**
     * tipo holds text and tipoId an int; they are set separately, so nothing keeps them in step.
     */
    private int tipoId;
    private String saldo;
    private String valor;
    private String foto;
    private String nome;

    public void setId(long id) {
        this.id = id;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getCreditoOrDebito() {
        return creditoOrDebito;
    }

    public void setCreditoOrDebito(int creditoOrDebito) {
        this.creditoOrDebito = creditoOrDebito;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public int getTipoId() {
        return tipoId;
    }

    public void setTipoId(int tipoId) {
        this.tipoId = tipoId;
    }

    public String getSaldo() {
        return saldo;
    }

    public void setSaldo(String saldo) {
        this.saldo = saldo;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }
}
