/*
 * Constants held in an interface: display strings, a number format pattern and several small int
 * codes, all implicitly public static final.
 */
package pritatia.cv.krioleventclient.utilities;

public interface Elemento {
    String Moeda="$00";
    String Gratis="Grátis";
    String TracoHorizontal=" — ";
    String EspacoHorizontal="     ";
    String EmptyWord="";
    int NullWordLength=5;
    int ViaWeb=1;
    int ViaCliente=2;
    int ViaManager=3;
    String MoedaFormato="#,###";
    int Normal=1;
    int Reservation=2;
}
