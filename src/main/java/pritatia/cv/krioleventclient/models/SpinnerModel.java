/*
 * Pairs an id with a label; toString returns only the label, so any text display of the object
 * shows that label.
 */
package pritatia.cv.krioleventclient.models;

public class SpinnerModel {
    private int id;
    private String label;

    public SpinnerModel(int id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
