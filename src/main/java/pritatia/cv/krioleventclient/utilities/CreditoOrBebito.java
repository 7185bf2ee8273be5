/*
 * Two int codes: Credito is 1 and Debito is 2.
 */
package pritatia.cv.krioleventclient.utilities;

public class CreditoOrBebito {
    public static final int Credito=1;
    public static final int Debito=2;
}
