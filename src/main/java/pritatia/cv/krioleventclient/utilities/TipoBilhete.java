/*
 * Two int codes: INDIVIDUAL is 0 and PACOTE is 1.
 */
package pritatia.cv.krioleventclient.utilities;

public class TipoBilhete {
    public static final int INDIVIDUAL=0;
    public static final int PACOTE=1;
}
