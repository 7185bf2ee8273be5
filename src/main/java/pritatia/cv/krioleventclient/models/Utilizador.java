/*
 * Immutable user value: the nine-argument constructor sets every field once, and only getters
 * follow, so changing any value means building a new object.
 */
package pritatia.cv.krioleventclient.models;

public class Utilizador {
    private int id;
    private String nome;
    private String email;
    /**
     * token and refreshToken are stored as given; nothing here checks or renews them.
     */
    private String token;
    private String telefone;
    private String refreshToken;
    private String foto;
    private int roleId;
    private String hashId;

    /**
     * Several String parameters sit side by side, such as token, telefone and refreshToken, so
     * passing them in the wrong order still compiles and silently swaps the values.
     */
    public Utilizador(int id, String nome, String email, String token, String telefone, String refreshToken, String foto, int roleId, String hashId) {
        this.id = id;
        this.nome = nome;
        this.email = email;
        this.token = token;
        this.telefone = telefone;
        this.refreshToken = refreshToken;
        this.foto = foto;
        this.roleId = roleId;
        this.hashId = hashId;
    }

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public String getTelefone() {
        return telefone;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getFoto() {
        return foto;
    }

    public int getRoleId() {
        return roleId;
    }

    public String getHashId() {
        return hashId;
    }
}
