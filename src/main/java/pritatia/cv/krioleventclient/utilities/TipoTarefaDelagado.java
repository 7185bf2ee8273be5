/*
 * Two int codes: VenderBilhetes is 1 and GerirEntradaSaida is 2.
 */
package pritatia.cv.krioleventclient.utilities;

public class TipoTarefaDelagado {
    public static final int VenderBilhetes=1;
    public static final int GerirEntradaSaida=2;
}
