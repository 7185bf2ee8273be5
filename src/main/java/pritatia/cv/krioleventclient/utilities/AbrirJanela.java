/*
 * String constants whose values equal their own field names, so callers can pass or compare one of
 * six fixed keys without typing the text inline.
 */
package pritatia.cv.krioleventclient.utilities;

public class AbrirJanela {
    public static final String ConviteFornecedor = "ConviteFornecedor";
    public static final String EventoConvidado = "EventoConvidado";
    public static final String TarefaDelegada = "TarefaDelegada";
    public static final String MinhasCompras = "MinhasCompras";
    public static final String BilheteRecebido = "BilheteRecebido";
    public static final String VibraPay = "VibraPay";
}
