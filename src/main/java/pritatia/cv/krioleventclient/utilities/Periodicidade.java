/*
 * Two static int codes: UMA_VEZ is 1 and DIARIO is 2.
 */
package pritatia.cv.krioleventclient.utilities;

public class Periodicidade {
    public static int UMA_VEZ=1;
    public static int DIARIO=2;
}
