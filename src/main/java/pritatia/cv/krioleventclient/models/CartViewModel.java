/*
 * Holds a cart's ticket list, shipping details and realization dates as a plain mutable bean. The
 * constructors and setters store the lists passed in, and the getters return those same lists, so
 * changes made through a returned list show up in the cart.
 */
package pritatia.cv.krioleventclient.models;

import java.util.ArrayList;

public class CartViewModel {
    /**
     * Read and written only through getBilhetes and setBilhetes.
     */
    private ArrayList<Ticket> ticket;
    private ShippingDetails shipping;
    private ArrayList<RealizationDate> realizationDate;

    /**
     * Leaves all three fields null until setters run.
     */
    public CartViewModel() {
    }

    /**
     * Leaves realizationDate null, so callers of getRealizationDate must handle that case for
     * carts built this way.
     */
    public CartViewModel(ArrayList<Ticket> bilhetes, ShippingDetails shipping) {
        this.ticket = bilhetes;
        this.shipping = shipping;
    }

    public CartViewModel(ArrayList<Ticket> bilhetes, ShippingDetails shipping, ArrayList<RealizationDate> _realizationDate) {
        this.ticket = bilhetes;
        this.shipping = shipping;
        this.realizationDate = _realizationDate;
    }

    public ArrayList<Ticket> getBilhetes() {
        return ticket;
    }

    public void setBilhetes(ArrayList<Ticket> bilhetes) {
        this.ticket = bilhetes;
    }

    public ShippingDetails getShipping() {
        return shipping;
    }

    public void setShipping(ShippingDetails shipping) {
        this.shipping = shipping;
    }

    public ArrayList<RealizationDate> getRealizationDate() {
        return realizationDate;
    }

    public void setRealizationDate(ArrayList<RealizationDate> realizationDate) {
        this.realizationDate = realizationDate;
    }
}
