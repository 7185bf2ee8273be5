/*
 * Six int constants numbered 1 to 6, giving each named app a distinct code that callers can
 * compare.
 */
package pritatia.cv.krioleventclient.utilities;

public class AppUtilizado {
    public static final int VibraWeb = 1;
    public static final int VibraCliente = 2;
    public static final int VibraManager = 3;
    public static final int GitaPay = 4;
    public static final int GitaPayComerciante = 5;
    public static final int GitaPayManager = 6;
}
