/*
 * Four int codes, numbered 1 to 4, one per named constant.
 */
package pritatia.cv.krioleventclient.utilities;

public class MeioPagamento {
    public static final int VibraPay=1;
    public static final int PulseiraVibra=2;
    public static final int CardNfc=3;
    public static final int Cash=4;
}
