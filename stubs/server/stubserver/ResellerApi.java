// Part of the stand-in for the app's backend (see BackendServer): resellers: assigned events, sales, sold and sent tickets, statistics, invitations.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import stubserver.Http.HttpError;
import stubserver.Http.Req;
import stubserver.Http.Router;
import stubserver.Store.ConviteEvento;
import stubserver.Store.ConviteRevendedor;
import stubserver.Store.Emitido;
import stubserver.Store.Evento;
import stubserver.Store.Order;
import stubserver.Store.User;

import static stubserver.Http.*;

/**
 * The reseller's side (point of sale): the assigned events, event details for selling, the sale
 * itself, sold tickets, sending them on and a sent one's details, statistics, organizers'
 * invitations; and deleting an event invitation.
 */
public class ResellerApi implements Http.Area {
    static final int REVENDEDOR = 3, VENDA_REVENDEDOR = 3;
    private final Store store;
    private final EventApi events;

    public ResellerApi(Store store, EventApi events) {
        this.store = store;
        this.events = events;
    }

    @Override
    public void register(Router r) {
        r.get("api/VenderBilheteService/get", this::assignedEvents);
        r.get("api/VenderBilheteService/getDetails", req -> store.detalhesJson(managedEvento(req, req.qLong("id", 0))));
        r.get("api/bilhetePontoDeVendaService/get", req -> store.detalhesJson(managedEvento(req, req.qLong("id", 0))));
        r.post("api/venderBilheteService/post", this::sell);
        r.get("api/managerBilheteReservadoService/get", this::soldTickets);
        r.get("api/EstatisticaRevendedorService/get", this::statistics);
        r.post("api/revendedorSendTicketService/post", this::sendTicket);
        r.get("api/revendedorSendTicketService/get", this::sentTicket);
        r.get("api/fornecedorService/get", this::suppliers);
        r.post("api/respostaConviteRevendedorService/post", this::answerInvitation);
        r.post("api/promotionService", this::deleteEventInvitation);
    }

    /** The event, if the bearer's user may sell or check its tickets: 401, 404 or 403 otherwise. */
    Evento managedEvento(Req req, long id) {
        User u = req.user();
        Evento e = store.evento(id);
        if (e == null) throw new HttpError(404, "Evento não encontrado.");
        if (!store.canManage(u, e)) throw new HttpError(403, "Sem acesso a este evento.");
        return e;
    }

    /**
     * Bearer; ?id=user: the events the user works on, with the date they were assigned (the
     * accepted invitation's, else the event's first date) and what the user may do there: a
     * reseller sells tickets, the others (organizer, admin, gate manager) manage entry and exit.
     */
    Object assignedEvents(Req req) {
        User u = req.user();
        if (req.qLong("id", u.id) != u.id) throw new HttpError(403, "Sem acesso aos eventos de outro utilizador.");
        JsonArray eventos = new JsonArray();
        for (Evento e : store.eventos) {
            if (!store.canManage(u, e)) continue;
            String atribuido = store.convitesRevendedor.stream()
                    .filter(c -> c.revendedorId == u.id && c.resposta == 1 && c.eventos.contains(e.id))
                    .map(c -> c.dateResposta).findFirst()
                    .orElse(e.realizationDates.isEmpty() ? Store.now() : e.realizationDates.get(0).startDay);
            eventos.add(obj("id", e.id, "nome", e.nome, "flyer", e.flyer, "dataAtribuicao", atribuido,
                    "hashedEventoId", e.hashedId, "hashedUserId", u.hashId,
                    "venderBilhete", u.roleId == REVENDEDOR, "gerirEntradaSaida", u.roleId != REVENDEDOR));
        }
        return obj("eventos", eventos);
    }

    /** The seller whose sales are listed: uid when given (only an admin may name another user). */
    User seller(Req req) {
        User u = req.user();
        long uid = req.qLong("uid", u.id);
        if (uid != u.id && u.roleId != 1) throw new HttpError(403, "Sem acesso às vendas de outro utilizador.");
        User s = store.user(uid);
        if (s == null) throw new HttpError(404, "Utilizador não encontrado.");
        return s;
    }

    /**
     * Bearer; {Shipping:{SecurityCode, EventoId, UserEmissorId, Tipo, ...}, Ticket:[{Id,
     * RealizationDateId, Quantity, UnitPrice}], RealizationDate:[...]}. The seller is the bearer.
     */
    Object sell(Req req) {
        User u = req.user();
        JsonObject body = req.body(), ship = child(body, "Shipping");
        Evento e = store.evento(lng(ship, "EventoId", 0));
        if (e == null) return fail("Evento não encontrado.");
        if (u.roleId != REVENDEDOR || !store.canManage(u, e)) return fail("Não é revendedor deste evento.");
        String code = str(ship, "SecurityCode");
        if (u.codigoSeguranca == null || !u.codigoSeguranca.equals(code == null ? null : code.trim()))
            return fail("Código de segurança inválido.");
        String refusal = events.checkAvailability(body);
        if (refusal != null) return fail(refusal);

        Order o = store.novaOrder(e.id, u.id, (int) lng(ship, "UserEmissorId", 0),
                (int) lng(ship, "Tipo", VENDA_REVENDEDOR), arr(body, "Ticket"));
        JsonArray issued = store.emitir(o, arr(body, "Ticket"), u.id);
        return ok("Venda efectuada.", "orderId", o.id, "invoiceNumber", o.invoiceNumber, "total", o.total,
                "bilhetes", issued);
    }

    /** The seller's tickets of event id, of orders of type "to" when given. */
    List<Emitido> salesOf(User seller, long eventoId, long tipo) {
        return store.bilhetesEmitidos.stream().filter(t -> {
            Order o = store.order(t.orderId);
            return t.utilizadorId == seller.id && t.eventoId == eventoId && (tipo <= 0 || o == null || o.tipo == tipo);
        }).collect(Collectors.toList());
    }

    JsonObject ticketsAnswer(List<Emitido> tickets) {
        JsonArray bilhetes = new JsonArray(), orders = new JsonArray();
        Set<Long> orderIds = new LinkedHashSet<>();
        for (Emitido t : tickets) {
            bilhetes.add(store.emitidoJson(t));
            orderIds.add(t.orderId);
        }
        String invoice = "";
        for (long id : orderIds) {
            Order o = store.order(id);
            if (o == null) continue;
            orders.add(store.orderJson(o));
            invoice = o.invoiceNumber;
        }
        return obj("bilhetes", bilhetes, "orders", orders, "invoiceNumber", invoice);
    }

    /**
     * Bearer; ?id=event&uid=seller&to=order type&q=text. q (optional) keeps the tickets whose
     * recipient e-mail contains it, or whose invoice number or QR code equals it.
     */
    Object soldTickets(Req req) {
        User seller = seller(req);
        Evento e = managedEvento(req, req.qLong("id", 0));
        String q = req.q("q") == null ? "" : req.q("q").trim().toLowerCase(Locale.ROOT);
        List<Emitido> list = salesOf(seller, e.id, req.qLong("to", 0)).stream().filter(t -> {
            if (q.isEmpty()) return true;
            Order o = store.order(t.orderId);
            return t.email.toLowerCase(Locale.ROOT).contains(q) || t.qrCode.equalsIgnoreCase(q)
                    || (o != null && o.invoiceNumber.equalsIgnoreCase(q));
        }).collect(Collectors.toList());
        return ticketsAnswer(list);
    }

    /** Bearer; ?id=event&uid=seller: all the seller's tickets of the event, with totals. */
    Object statistics(Req req) {
        User seller = seller(req);
        Evento e = managedEvento(req, req.qLong("id", 0));
        List<Emitido> list = salesOf(seller, e.id, 0);
        JsonObject a = ticketsAnswer(list);
        a.addProperty("totalBilhetes", list.size());
        a.addProperty("totalPartilhados", list.stream().filter(t -> t.shared).count());
        a.addProperty("totalVendas", list.stream().mapToDouble(t -> store.bilhete(t.ticketId).unitPrice).sum());
        return a;
    }

    /**
     * Bearer; {Email, Telefone, Mensagem, TicketId, TicketDetailId, EventoId, UserId,
     * UserEmissorId}: records the recipient of one sold ticket and marks it shared.
     */
    Object sendTicket(Req req) {
        User u = req.user();
        JsonObject b = req.body();
        Emitido t = store.emitido(lng(b, "TicketDetailId", 0));
        long ticketId = lng(b, "TicketId", 0), eventoId = lng(b, "EventoId", 0);
        if (t == null || (ticketId > 0 && t.ticketId != ticketId) || (eventoId > 0 && t.eventoId != eventoId))
            return fail("Bilhete não encontrado.");
        if (t.utilizadorId != u.id && u.roleId != 1) return fail("Este bilhete não foi vendido por si.");
        String email = str(b, "Email");
        if (email == null || !AccountApi.EMAIL.matcher(email.trim()).matches()) return fail("Endereço e-mail inválido.");
        t.email = email.trim();
        t.telefone = String.valueOf(str(b, "Telefone") == null ? "" : str(b, "Telefone"));
        t.mensagem = String.valueOf(str(b, "Mensagem") == null ? "" : str(b, "Mensagem"));
        t.shared = true;
        t.sharedDate = Store.now();
        return ok("Bilhete enviado.", "eventoId", t.eventoId, "ticketDetailId", t.id, "email", t.email);
    }

    /**
     * Bearer; ?id=ticketDetailId&tid=ticketId&eid=event: a sent ticket, with its recipient, phone,
     * message and sending date, to its seller (or an admin).
     */
    Object sentTicket(Req req) {
        User u = req.user();
        Emitido t = store.emitido(req.qLong("id", 0));
        long ticketId = req.qLong("tid", 0), eventoId = req.qLong("eid", 0);
        if (t == null || (ticketId > 0 && t.ticketId != ticketId) || (eventoId > 0 && t.eventoId != eventoId))
            return fail("Bilhete não encontrado.");
        if (t.utilizadorId != u.id && u.roleId != 1) return fail("Este bilhete não foi vendido por si.");
        if (!t.shared) return fail("Este bilhete ainda não foi enviado.");
        JsonObject b = store.emitidoJson(t);
        b.addProperty("mensagem", t.mensagem);
        b.addProperty("sharedDate", t.sharedDate);
        return ok("Bilhete enviado.", "bilhete", b);
    }

    /**
     * Bearer; ?id=user&p=page: the organizers' invitations still unanswered ("convites") and the
     * organizers the user sells for ("fornecedores"), PAGE_SIZE of each per page.
     */
    Object suppliers(Req req) {
        User u = req.user();
        if (req.qLong("id", u.id) != u.id && u.roleId != 1) throw new HttpError(403, "Sem acesso.");
        long id = req.qLong("id", u.id);
        int page = (int) Math.max(1, req.qLong("p", 1));
        JsonArray convites = new JsonArray(), fornecedores = new JsonArray();
        List<ConviteRevendedor> mine = store.convitesRevendedor.stream().filter(c -> c.revendedorId == id)
                .collect(Collectors.toList());
        pageOf(mine.stream().filter(c -> c.resposta == 0).collect(Collectors.toList()), page)
                .forEach(c -> convites.add(conviteJson(c)));
        pageOf(mine.stream().filter(c -> c.resposta == 1).collect(Collectors.toList()), page)
                .forEach(c -> fornecedores.add(conviteJson(c)));
        return obj("convites", convites, "fornecedores", fornecedores);
    }

    static <T> List<T> pageOf(List<T> all, int page) {
        return all.stream().skip((long) (page - 1) * EventApi.PAGE_SIZE).limit(EventApi.PAGE_SIZE)
                .collect(Collectors.toList());
    }

    /** "id" is the organizer's user id: the app answers an invitation with it. */
    JsonObject conviteJson(ConviteRevendedor c) {
        User o = store.user(c.organizadorId);
        return obj("id", c.organizadorId, "conviteId", c.id, "nome", o == null ? "" : o.nome,
                "dateConvite", c.dateConvite, "dateResposta", c.dateResposta, "resposta", c.resposta,
                "mensagem", c.mensagem, "foto", o == null ? "" : o.logo, "eventos", c.eventos);
    }

    /** Bearer; {Id, UserEmissorId, UserReceptorId (the organizer), Resposta 1 accept / 2 reject}. */
    Object answerInvitation(Req req) {
        User u = req.user();
        JsonObject b = req.body();
        long organizer = lng(b, "UserReceptorId", lng(b, "Id", 0));
        int resposta = (int) lng(b, "Resposta", 0);
        if (resposta != 1 && resposta != 2) return fail("Resposta inválida.");
        ConviteRevendedor c = store.convitesRevendedor.stream()
                .filter(x -> x.revendedorId == u.id && x.organizadorId == organizer && x.resposta == 0)
                .findFirst().orElse(null);
        if (c == null) return fail("Convite não encontrado.");
        c.resposta = resposta;
        c.dateResposta = Store.now();
        if (resposta == 1) for (long ev : c.eventos) if (!u.eventos.contains(ev)) u.eventos.add(ev);
        return ok(resposta == 1 ? "Convite aceite." : "Convite rejeitado.", "eventos", new ArrayList<>(u.eventos));
    }

    /**
     * Bearer; {UserId, ConviteId, EventoId}: deletes (estado 3) an invitation to an event, if it
     * was sent to the user or the user organizes the event.
     */
    Object deleteEventInvitation(Req req) {
        User u = req.user();
        JsonObject b = req.body();
        long id = lng(b, "ConviteId", 0), eventoId = lng(b, "EventoId", 0);
        ConviteEvento c = store.convitesEvento.stream()
                .filter(x -> x.id == id && (eventoId <= 0 || x.eventoId == eventoId) && x.estado != 3)
                .findFirst().orElse(null);
        if (c == null) return fail("Convite não encontrado.");
        Evento e = store.evento(c.eventoId);
        boolean mine = c.userId == u.id || c.email.equalsIgnoreCase(u.email) || (e != null && e.utilizadorId == u.id);
        if (!mine) return fail("Este convite não é seu.");
        c.estado = 3;
        return ok("Convite eliminado.", "conviteId", c.id);
    }
}
