package pritatia.cv.krioleventclient.models;

/**
 * A merchant the user sells balance for (as a charger), with the shop where the user does it.
 */
public class ComercianteGestorDto {
    private int id;
    private String nome;
    private String foto;
    private int lojaId;

    public ComercianteGestorDto(int id, String nome, String foto, int lojaId) {
        this.id = id;
        this.nome = nome;
        this.foto = foto;
        this.lojaId = lojaId;
    }

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getFoto() {
        return foto;
    }

    public int getLojaId() {
        return lojaId;
    }
}
