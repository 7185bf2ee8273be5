/*
 * Mutable holder for an image's name, its small, medium and large values and an int modo. Because
 * it implements Serializable, an instance can be put whole into a Bundle or Intent extra.
 */
package pritatia.cv.krioleventclient.models;

import java.io.Serializable;

public class ImageModel implements Serializable {
    private String name;
    private String small;
    private String medium;
    private String large;
    /**
     * No serialVersionUID is declared, so Java derives one from the class's shape, and adding or
     * removing a field changes it.
     */
    private int modo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public int getModo() {
        return modo;
    }

    public void setModo(int modo) {
        this.modo = modo;
    }
}
