// Part of the stand-in for the app's backend (see BackendServer): the in-memory state, loaded from stubs/server/dados.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

import static stubserver.Http.obj;

/**
 * The server's whole state, in memory. It is read once from dados.json, whose field names are
 * the ones of the classes below, and then changed only by the calls. Shared look-ups and the
 * JSON shapes that several areas answer with live here too.
 */
public class Store {

    // ---- the data, as in dados.json ----

    public static class Concelho {
        public int id;
        public String nome;
    }

    public static class User {
        public int id;
        public String nome, email, palavraPasse, telefone = "", foto = "", hashId;
        /** 0 client, 1 administrator, 2 organizer, 3 reseller (VibraConfig), 4 entry/exit manager. */
        public int roleId;
        /** Reseller: the code asked for at every sale. */
        public String codigoSeguranca;
        /** Reseller or gate manager: the events they work on. */
        public List<Long> eventos = new ArrayList<>();
        /** Organizer: shown as the event's organization. */
        public String descricao = "", logo = "";
        /** Optional session already open at start (handy for tests). */
        public String token, refreshToken;
        public List<String> fcmTokens = new ArrayList<>();
    }

    public static class Evento {
        public long id;
        public String nome, description = "", flyer = "", originalFlyer = "", urlVideo = "", hashedId;
        /** The organizer (a user). */
        public int utilizadorId;
        /** Photo file names shown once the event is over. */
        public List<String> galarias = new ArrayList<>();
        public List<Data> realizationDates = new ArrayList<>();
        public int visualizacoes;
    }

    /** A realization date of an event, with its ticket types. */
    public static class Data {
        public long id;
        public int concelhuId, periodicidade = 1, modo = 1, status;
        /** "yyyy-MM-ddTHH:mm:ss"; startHour/endHour "HH:mm". */
        public String startDay, dataFim, lugar = "", startHour = "", endHour = "";
        public List<Bilhete> bilhetes = new ArrayList<>();
        transient Evento evento;
    }

    /** A ticket type: quantity is the stock put on sale, vendidos how many of it are sold. */
    public static class Bilhete {
        public long id;
        public int tipo, quantity, vendidos, alertLimite, maxAllowed;
        public String nome, description = "";
        public double unitPrice;
        transient Data data;

        public int restantes() {
            return Math.max(0, quantity - vendidos);
        }
    }

    public static class Order {
        public long id, eventoId;
        public int userId, userEmissorId, tipo;
        public String orderDate, invoiceNumber;
        public double total;
        /** A paid order bought online, waiting for the payment (a service that can't be had): no tickets issued. */
        public boolean pendente;
    }

    /** One issued ticket (one unit sold), with its QR code. */
    public static class Emitido {
        public long id, ticketId, dateId, eventoId, orderId;
        /** The seller. */
        public int utilizadorId;
        public String qrCode, email = "", telefone = "", mensagem = "", createdDate, sharedDate = "";
        public boolean shared;
    }

    /** An entry (tipo 1) or exit (tipo 2) through the gate. */
    public static class Movimento {
        public long id, eventoId, dateId;
        public int tipo, utilizadorId;
        public String qrCode, dataHora;
    }

    /** An organizer's invitation to a reseller; resposta 0 pending, 1 accepted, 2 rejected. */
    public static class ConviteRevendedor {
        public long id;
        public int organizadorId, revendedorId, resposta;
        public String mensagem = "", dateConvite, dateResposta = "";
        /** Events the reseller gets to sell on accepting. */
        public List<Long> eventos = new ArrayList<>();
    }

    /** An invitation to an event sent to a user; estado as VibraConfig (0 invited ... 3 deleted). */
    public static class ConviteEvento {
        public long id, eventoId;
        public int userId, estado;
        public String email = "", mensagem = "", dateConvite;
    }

    public List<Concelho> concelhos = new ArrayList<>();
    public List<User> utilizadores = new ArrayList<>();
    public List<Evento> eventos = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<Emitido> bilhetesEmitidos = new ArrayList<>();
    public List<Movimento> movimentos = new ArrayList<>();
    public List<ConviteRevendedor> convitesRevendedor = new ArrayList<>();
    public List<ConviteEvento> convitesEvento = new ArrayList<>();
    /** The wallet (VibraPay): shops, caixas, products, accounts, sales... (Wallet.java). */
    public Wallet wallet = new Wallet();
    /** Recorded by the calls, not loaded. */
    public List<JsonObject> erros = new ArrayList<>();
    public List<JsonObject> visualizacoes = new ArrayList<>();

    // ---- loading ----

    public static final String DATA_FILE = "stubs/server/dados.json";

    public static Store load() throws IOException {
        Path p = Path.of(DATA_FILE);
        if (!Files.exists(p)) p = Path.of("dados.json"); // when run from stubs/server itself
        Store s = Http.GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), Store.class);
        s.link();
        return s;
    }

    private void link() {
        wallet.link();
        for (Evento e : eventos) {
            for (Data d : e.realizationDates) {
                d.evento = e;
                for (Bilhete b : d.bilhetes) b.data = d;
            }
        }
        for (User u : utilizadores) {
            if (u.token != null) sessions.put(u.token, new Session(u.id, u.token, u.refreshToken));
        }
    }

    // ---- sessions ----

    public static class Session {
        public final int userId;
        public final String accessToken, refreshToken;

        Session(int userId, String accessToken, String refreshToken) {
            this.userId = userId;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public Session openSession(User u) {
        Session s = new Session(u.id, "at-" + randomHex(), "rt-" + randomHex());
        sessions.put(s.accessToken, s);
        return s;
    }

    /**
     * Swaps a matching access/refresh pair for a new one; null if they do not match. The old
     * access token stays usable (a real one lives until it expires); only its refresh token is
     * retired, so a call sent with it alongside the refresh still passes.
     */
    public Session refresh(String accessToken, String refreshToken) {
        Session old = accessToken == null ? null : sessions.get(accessToken);
        if (old == null || old.refreshToken == null || !old.refreshToken.equals(refreshToken)) return null;
        sessions.put(accessToken, new Session(old.userId, accessToken, null));
        return openSession(user(old.userId));
    }

    public User userByToken(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s == null ? null : user(s.userId);
    }

    static String randomHex() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- look-ups ----

    public User user(long id) {
        return utilizadores.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    public User userByEmail(String email) {
        return email == null ? null : utilizadores.stream()
                .filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    public Evento evento(long id) {
        return eventos.stream().filter(e -> e.id == id).findFirst().orElse(null);
    }

    public Data data(long id) {
        for (Evento e : eventos) for (Data d : e.realizationDates) if (d.id == id) return d;
        return null;
    }

    public Bilhete bilhete(long id) {
        for (Evento e : eventos) for (Data d : e.realizationDates) for (Bilhete b : d.bilhetes) if (b.id == id) return b;
        return null;
    }

    public Emitido emitido(long id) {
        return bilhetesEmitidos.stream().filter(t -> t.id == id).findFirst().orElse(null);
    }

    public Emitido emitidoByQr(String qr) {
        return qr == null ? null : bilhetesEmitidos.stream().filter(t -> t.qrCode.equals(qr.trim())).findFirst().orElse(null);
    }

    public Order order(long id) {
        return orders.stream().filter(o -> o.id == id).findFirst().orElse(null);
    }

    public Concelho concelho(long id) {
        return concelhos.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    /** Whether the user may sell or check tickets of the event: its organizer, an admin, or assigned to it. */
    public boolean canManage(User u, Evento e) {
        return u != null && e != null && (u.roleId == 1 || e.utilizadorId == u.id || u.eventos.contains(e.id));
    }

    public static <T> long nextId(List<T> list, ToLongFunction<T> id) {
        return list.stream().mapToLong(id).max().orElse(0) + 1;
    }

    /** A new order dated now, with its invoice number and the total of tickets [{Id, Quantity}]. */
    public Order novaOrder(long eventoId, int userId, int userEmissorId, int tipo, JsonArray tickets) {
        Order o = new Order();
        o.id = nextId(orders, x -> x.id);
        o.eventoId = eventoId;
        o.userId = userId;
        o.userEmissorId = userEmissorId;
        o.tipo = tipo;
        o.orderDate = now();
        o.invoiceNumber = String.format("FT%d/%06d", Year.now().getValue(), o.id);
        for (JsonElement el : tickets) {
            o.total += Http.lng(el.getAsJsonObject(), "Quantity", 0) * bilhete(Http.lng(el.getAsJsonObject(), "Id", 0)).unitPrice;
        }
        orders.add(o);
        return o;
    }

    /**
     * Issues the order's tickets [{Id, Quantity}], one per unit with its own QR code, recorded as
     * sold by utilizadorId; each ticket type's sold count goes up. Returns them as emitidoJson.
     */
    public JsonArray emitir(Order o, JsonArray tickets, int utilizadorId) {
        JsonArray issued = new JsonArray();
        for (JsonElement el : tickets) {
            Bilhete b = bilhete(Http.lng(el.getAsJsonObject(), "Id", 0));
            int q = (int) Http.lng(el.getAsJsonObject(), "Quantity", 0);
            b.vendidos += q;
            for (int i = 0; i < q; i++) {
                Emitido t = new Emitido();
                t.id = nextId(bilhetesEmitidos, x -> x.id);
                t.ticketId = b.id;
                t.dateId = b.data.id;
                t.eventoId = o.eventoId;
                t.orderId = o.id;
                t.utilizadorId = utilizadorId;
                t.createdDate = o.orderDate;
                t.qrCode = String.format("VB%04d%04d%010d", o.eventoId, b.data.id % 10000, t.id);
                bilhetesEmitidos.add(t);
                issued.add(emitidoJson(t));
            }
        }
        return issued;
    }

    // ---- time ----

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public static String now() {
        return LocalDateTime.now().format(ISO);
    }

    static LocalDate day(String iso) {
        return LocalDate.parse(iso.substring(0, 10));
    }

    /** A date is over once its last day has ended (at endHour when given). */
    public static boolean isPast(Data d) {
        LocalTime end = LocalTime.MAX;
        try {
            end = LocalTime.parse(d.endHour.length() == 4 ? "0" + d.endHour : d.endHour);
        } catch (RuntimeException ignored) {
            // no usable hour: the whole day counts
        }
        return LocalDateTime.of(day(d.dataFim), end).isBefore(LocalDateTime.now());
    }

    public static boolean isPast(Evento e) {
        return !e.realizationDates.isEmpty() && e.realizationDates.stream().allMatch(Store::isPast);
    }

    public static boolean isFree(Data d) {
        return d.bilhetes.stream().allMatch(b -> b.unitPrice == 0);
    }

    /** As the app prints money: 1500 gives "1,500$00", 0 gives "Grátis". */
    public static String money(double v) {
        return v == 0 ? "Grátis" : new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(Locale.US)).format(v) + "$00";
    }

    static String dayText(String iso) {
        return day(iso).format(DateTimeFormatter.ofPattern("dd MMM yyyy", new Locale("pt", "PT")));
    }

    // ---- JSON shapes shared by the areas (keys exactly as the app reads them) ----

    public JsonObject eventoJson(Evento e) {
        return obj("id", e.id, "nome", e.nome, "utilizadorId", e.utilizadorId, "description", e.description,
                "flyer", e.flyer, "originalFlyer", e.originalFlyer, "urlVideo", e.urlVideo, "hashedId", e.hashedId,
                "visualizacoes", e.visualizacoes);
    }

    public JsonObject organizacaoJson(Evento e) {
        User o = user(e.utilizadorId);
        return o == null ? obj("id", 0, "nome", "", "description", "", "telefone", "", "email", "", "logo", "")
                : obj("id", o.id, "nome", o.nome, "description", o.descricao, "telefone", o.telefone,
                "email", o.email, "logo", o.logo);
    }

    public JsonObject dataJson(Data d) {
        return obj("id", d.id, "concelhuId", d.concelhuId, "startDay", d.startDay, "dataFim", d.dataFim,
                "periodicidade", d.periodicidade, "modo", d.modo, "lugar", d.lugar, "startHour", d.startHour,
                "endHour", d.endHour, "eventuId", d.evento.id, "status", d.status, "isFree", isFree(d));
    }

    public JsonObject bilheteJson(Bilhete b) {
        return obj("id", b.id, "tipo", b.tipo, "nome", b.nome, "realizationDateId", b.data.id,
                "eventuId", b.data.evento.id, "quantity", b.quantity, "alertLimite", b.alertLimite,
                "description", b.description, "unitPrice", b.unitPrice, "maxAllowed", b.maxAllowed,
                "restantes", b.restantes());
    }

    /**
     * The event with its dates, ticket types, sold counts, concelhos and organization, the shape
     * of eventoService/get and VenderBilheteService/getDetails.
     */
    public JsonObject detalhesJson(Evento e) {
        JsonArray datas = new JsonArray(), bilhetes = new JsonArray(), vendidos = new JsonArray();
        for (Data d : e.realizationDates) {
            datas.add(dataJson(d));
            for (Bilhete b : d.bilhetes) {
                bilhetes.add(bilheteJson(b));
                vendidos.add(obj("idTicket", b.id, "quantity", b.vendidos));
            }
        }
        return obj("evento", eventoJson(e), "organizacao", organizacaoJson(e), "realizationDates", datas,
                "bilhetes", bilhetes, "ticketSold", vendidos, "concelhos", concelhosJson());
    }

    public JsonArray concelhosJson() {
        JsonArray a = new JsonArray();
        for (Concelho c : concelhos) a.add(obj("id", c.id, "nome", c.nome));
        return a;
    }

    /** An issued ticket as the sold-ticket lists read it. */
    public JsonObject emitidoJson(Emitido t) {
        Bilhete b = bilhete(t.ticketId);
        Data d = data(t.dateId);
        Evento e = evento(t.eventoId);
        return obj("id", t.id, "ticketDetailId", t.id, "ticketId", t.ticketId, "dateId", t.dateId,
                "orderId", t.orderId, "utilizadorId", t.utilizadorId, "ticketName", b.nome,
                "ticketQrCode", t.qrCode, "email", t.email, "telefone", t.telefone, "shared", t.shared,
                "createdDate", t.shared ? t.sharedDate : t.createdDate, "nome", e.nome, "modo", d.modo,
                "url", t.qrCode + ".png", "periodicidade", d.periodicidade, "dataFim", d.dataFim,
                "flyer", e.flyer, "startDay", d.startDay, "startHour", d.startHour, "endHour", d.endHour,
                "lugar", d.lugar, "unitPrice", b.unitPrice);
    }

    public JsonObject orderJson(Order o) {
        return obj("id", o.id, "orderDate", o.orderDate, "invoiceNumber", o.invoiceNumber, "eventoId", o.eventoId,
                "userId", o.userId, "tipo", o.tipo, "total", o.total);
    }
}
