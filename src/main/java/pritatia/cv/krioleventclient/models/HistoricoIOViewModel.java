/*
 * Holder of four text values. codigo, data and tipo have get/set pairs, while user can only be
 * read, so nothing in this class assigns it and it stays null.
 */
package pritatia.cv.krioleventclient.models;

public class HistoricoIOViewModel {
    private String codigo;
    private String data;
    private String tipo;
    private String user;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getUser() {
        return user;
    }
}
