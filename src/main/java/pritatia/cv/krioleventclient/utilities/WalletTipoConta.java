/*
 * Integer codes for wallet account types, not contiguous: Vendedor is 7.
 */
package pritatia.cv.krioleventclient.utilities;

public class WalletTipoConta {
    public static final int Ordinario=1;
    public static final int Comerciante=2;
    public static final int Carregador=3;
    public static final int Vendedor=7;

}
