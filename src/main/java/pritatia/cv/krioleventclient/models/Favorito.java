/*
 * Immutable pair of an id and an activo flag; the constructor fixes both, and they are only read
 * afterwards.
 */
package pritatia.cv.krioleventclient.models;

public class Favorito {
    private int id;
    private boolean activo;

    public Favorito(int id, boolean activo) {
        this.id = id;
        this.activo = activo;
    }

    public int getId() {
        return id;
    }

    public boolean getActivo() {
        return activo;
    }
}
