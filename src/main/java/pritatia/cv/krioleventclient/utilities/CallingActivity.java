/*
 * Twelve int codes, consecutive from 1001 to 1012, one per named screen; as interface fields they
 * are implicitly public static final.
 */
package pritatia.cv.krioleventclient.utilities;

public interface CallingActivity {
    int MAIN_ACTIVITY=1001;
    int CHECKOUUT_ACTIVITY=1002;
    int CART_ACTIVITY=1003;
    int COMPRAS_ACTIVITY=1004;
    int PERFIL_ACTIVITY=1005;
    int CHANGE_PASSWORD_ACTIVITY=1006;
    int CONVITE_ACTIVITY=1007;
    int BILHETE_ENVIADO_ACTIVITY=1008;
    int VENDER_BILHETE_ACTIVITY=1009;
    int FORNECEDOR_ACTIVITY=1010;
    int MY_QR_CODE_ACTIVITY=1011;
    int VIBRA_PAY_ACTIVITY=1012;
}
