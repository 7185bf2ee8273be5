/*
 * Three string keys; the first constant's value differs from its field name, while the other two
 * match theirs.
 */
package pritatia.cv.krioleventclient.utilities;

public class RedirecionarPara {
    public static final String ASSOCIAR_CARTAO_CONTA_VIBRAPAY="ASSOCIAR_CARTAO";
    public static final String CONSULTAR_SALDO_CARTAO="CONSULTAR_SALDO_CARTAO";
    public static final String PASSAR_TROCO="PASSAR_TROCO";
}
