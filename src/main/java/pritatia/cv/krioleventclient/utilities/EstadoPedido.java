/*
 * Three ordered int codes: PEDIDO is 1, PRONTO is 2 and ENTREGADO is 3.
 */
package pritatia.cv.krioleventclient.utilities;

public class EstadoPedido {
    public static final int PEDIDO=1;
    public static final int PRONTO=2;
    public static final int ENTREGADO=3;
}
