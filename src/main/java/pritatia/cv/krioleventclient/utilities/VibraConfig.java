/*
 * Holds app-wide constants read directly by other classes. These are web and API addresses built
 * by appending paths to one root, Portuguese display strings and error messages, and integer codes
 * for access channel, entry or exit, booking type, invitation state and user role.
 */
package pritatia.cv.krioleventclient.utilities;

public class VibraConfig {
    public static final String NOTIFY_CHANNEL_ID = "VIBRA010";
    public static final String URL_YOUTUBE="https://www.youtube.com";
    public static final String EspacoHorizontal= "     ";
    public static final String TracoHorizontal= " — ";
    public static final String EmptyWord="";
    public static final int NullWordLength=5;
    public static final String VibraErrorMessage="Vibra encontrou um erro. Tente novamente!";
    public static final String VibraPayErrorMessage="VibraPay encontrou um erro. Tente novamente!";

    public static final int ViaWeb=1;
    public static final int ViaCliente=2;
    public static final int ViaManager=3;

    private static final String ROOT_URL = "https://www.eventapp.example/";
    /**
     * All derived addresses below are built from vibraRoot, either directly or through
     * vibraWebsite. Changing vibraRoot therefore moves all of them together, while the private
     * ROOT_URL literal feeds none of them.
     */
    public static final String vibraRoot = "https://www.eventapp.example/";
    public static final String apiUrl = vibraRoot + "api/";
    public static final String vibraWebsite = vibraRoot;
    public static final String pritatiaWebsite = "https://www.devstudio.example/";
    public static final String politicaPrivacidade = vibraWebsite + "privacy";
    public static final String termosDeServicos = vibraWebsite + "terms";
    public static final String quemSomos = vibraWebsite + "about";
    /**
     * Values ending in a slash are prefixes, so an appended file name or id gives a full address,
     * e.g. fotoPerfilUrl + name.
     */
    public static final String fotoPerfilUrl = vibraWebsite + "imagens/";
    public static final String urlPagamentoMovel = vibraWebsite + "cesto/movel";
    public static final String fotoProdutoUrl = vibraWebsite + "produtos/";
    public static final String imageUrl = vibraWebsite + "flyers/";
    public static final String detailsUrl = vibraWebsite + "home/details/";
    public static final String urlAssentoPage = vibraWebsite + "assento/index";
    public static final String urlAssento = vibraWebsite + "assento/";
    public static final String qrCodeUrl = vibraWebsite + "qrcode/";

    /**
     * A DecimalFormat pattern with thousands grouping and no fraction digits. In a locale whose
     * grouping separator is a comma, 1234567.8 formats as "1,234,568".
     */
    public static final String MoedaFormato="#,###";
    public static final String Moeda="$00";
    public static final String Gratis="Grátis";

    public static final int MAX_QUANTITY = 15;

    public static int UMA_VEZ = 1;
    public static int DIARIO = 2;

    /**
     * Movement codes: 1 and 2 for the two directions, and 4 for the manager of both.
     */
    public static final int Entrada = 1;
    public static final int Saida = 2;
    public static final int GestorEntradaSaida = 4;

    public static final int Reservation = 2;
    public static final int Normal = 1;

    /**
     * Invitation state codes double as indexes into EstadoConvite, so the array order must match
     * them: EstadoConvite[ConviteRejeitado] is EstadoConvite[2], "Rejeitado".
     */
    public static final int Convidado = 0;
    public static final int ConviteAceitado = 1;
    public static final int ConviteRejeitado = 2;
    public static final int ConviteEliminado = 3;
    public static String[] EstadoConvite = {"Convidado", "Aceitado", "Rejeitado", "Eliminado"};

    /**
     * Each name equals the EstadoConvite entry of the same state.
     */
    public static final String NomeConvidado = "Convidado";
    public static final String NomeAceitado = "Aceitado";
    public static final String NomeRejeitado = "Rejeitado";
    public static final String NomeEliminado = "Eliminado";

    /**
     * Role codes run 0 to 3 with Revendedor, matching VibraStub's Normal, Administrador and
     * Organizer values.
     */
    public static int NormalUser = 0;
    public static int Administrador = 1;
    public static int Organizer = 2;

    public static final int Revendedor = 3;
}
