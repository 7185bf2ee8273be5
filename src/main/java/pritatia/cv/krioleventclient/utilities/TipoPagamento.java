/*
 * Two int codes: PAGAMENTO is 1 and TROCO is 2.
 */
package pritatia.cv.krioleventclient.utilities;

public class TipoPagamento {
    public static final int PAGAMENTO=1;
    public static final int TROCO=2;
}
