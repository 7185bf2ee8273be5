/*
 * Mutable holder with a get/set pair for each field and no logic; String fields stay null and int
 * fields 0 until set.
 */
package pritatia.cv.krioleventclient.models;

public class FornecedorViewModel {
    private int id;
    private String nome;
    private String foto;
    private String mensagem;
    /**
     * dataConvite and dataResposta are kept as text; nothing here parses or compares them, so no
     * order between them is enforced.
     */
    private String dataConvite;
    private String dataResposta;
    /**
     * estadoConvite is an int with no range check here; any value a caller sets is stored as
     * given.
     */
    private int estadoConvite;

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

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getDataConvite() {
        return dataConvite;
    }

    public void setDataConvite(String dataConvite) {
        this.dataConvite = dataConvite;
    }

    public String getDataResposta() {
        return dataResposta;
    }

    public void setDataResposta(String dataResposta) {
        this.dataResposta = dataResposta;
    }

    public int getEstadoConvite() {
        return estadoConvite;
    }

    public void setEstadoConvite(int estadoConvite) {
        this.estadoConvite = estadoConvite;
    }
}
