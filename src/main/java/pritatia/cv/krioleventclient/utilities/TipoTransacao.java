/*
 * Two int codes: CARREGAMENTO is 1 and PAGAMENTO is 2.
 */
package pritatia.cv.krioleventclient.utilities;

public class TipoTransacao {
    public static final int CARREGAMENTO=1;
    public static final int PAGAMENTO=2;
}
