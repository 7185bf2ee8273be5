/*
 * Four int codes from 0 to 3, held as implicit interface constants.
 */
package pritatia.cv.krioleventclient.utilities;

public interface EstadoRealizationDate {
    int Activo=0;
    int Realizado=1;
    int Cancelado=2;
    int Inactivo=3;
}
