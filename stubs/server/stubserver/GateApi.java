// Part of the stand-in for the app's backend (see BackendServer): entry and exit control.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.Http.Req;
import stubserver.Http.Router;
import stubserver.Store.Data;
import stubserver.Store.Emitido;
import stubserver.Store.Evento;
import stubserver.Store.Movimento;
import stubserver.Store.User;

import static stubserver.Http.*;

/** The entrance: scanning a ticket's QR code in or out, and a code's history. */
public class GateApi implements Http.Area {
    static final int ENTRADA = 1, SAIDA = 2;
    private final Store store;

    public GateApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router r) {
        r.post("api/managerEntradaSaidaService/post", this::scan);
        r.get("api/monitorarEntradaSaidaService/get", this::history);
    }

    List<Movimento> movementsOf(String qr, long eventoId) {
        return store.movimentos.stream().filter(m -> m.qrCode.equals(qr) && (eventoId <= 0 || m.eventoId == eventoId))
                .collect(Collectors.toList());
    }

    /**
     * Bearer; {EventoId, RealDateId, TicketId, QrCode, Tipo 1 entry / 2 exit, UtilizadorId}. An
     * issued ticket of that event (and date and type, when given) goes in when it is outside and
     * out only when it is inside; anything else is refused with a message.
     */
    Object scan(Req req) {
        User u = req.user();
        JsonObject b = req.body();
        long eventoId = lng(b, "EventoId", 0), dateId = lng(b, "RealDateId", 0), ticketId = lng(b, "TicketId", 0);
        int tipo = (int) lng(b, "Tipo", 0);
        Evento e = store.evento(eventoId);
        if (e == null) return fail("Evento não encontrado.");
        if (!store.canManage(u, e)) return fail("Sem permissão para controlar entradas deste evento.");
        if (tipo != ENTRADA && tipo != SAIDA) return fail("Tipo de registo inválido.");
        String qr = str(b, "QrCode") == null ? "" : str(b, "QrCode").trim();
        Emitido t = store.emitidoByQr(qr);
        if (t == null) return fail("Bilhete inválido.");
        if (t.eventoId != eventoId) return fail("Este bilhete é de outro evento.");
        if (dateId > 0 && t.dateId != dateId) return fail("Este bilhete é de outra data.");
        if (ticketId > 0 && t.ticketId != ticketId) return fail("Este bilhete é de outro tipo.");
        Data d = store.data(t.dateId);
        if (d.status == 2) return fail("A data deste bilhete foi cancelada.");
        List<Movimento> past = movementsOf(qr, eventoId);
        boolean inside = !past.isEmpty() && past.get(past.size() - 1).tipo == ENTRADA;
        if (tipo == ENTRADA && inside) return fail("Este bilhete já deu entrada.");
        if (tipo == SAIDA && !inside) return fail("Este bilhete não deu entrada.");
        Movimento m = new Movimento();
        m.id = Store.nextId(store.movimentos, x -> x.id);
        m.eventoId = eventoId;
        m.dateId = t.dateId;
        m.tipo = tipo;
        m.qrCode = qr;
        m.utilizadorId = u.id;
        m.dataHora = Store.now();
        store.movimentos.add(m);
        return ok(tipo == ENTRADA ? "Entrada registada." : "Saída registada.", "ticketName",
                store.bilhete(t.ticketId).nome, "movimentos", past.size() + 1);
    }

    /** Bearer; ?eid=event&c=code: the code's movements, newest first, as [{dataHora, tipo}]. */
    Object history(Req req) {
        User u = req.user();
        long eventoId = req.qLong("eid", 0);
        Evento e = store.evento(eventoId);
        if (e != null && !store.canManage(u, e)) throw new Http.HttpError(403, "Sem acesso a este evento.");
        JsonArray a = new JsonArray();
        DateTimeFormatter show = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        movementsOf(req.q("c") == null ? "" : req.q("c").trim(), eventoId).stream()
                .sorted(Comparator.comparingLong((Movimento m) -> m.id).reversed())
                .forEach(m -> {
                    User who = store.user(m.utilizadorId);
                    a.add(obj("id", m.id, "dataHora", LocalDateTime.parse(m.dataHora, Store.ISO).format(show),
                            "tipo", m.tipo == ENTRADA ? "Entrada" : "Saída", "codigo", m.qrCode,
                            "utilizador", who == null ? "" : who.nome));
                });
        return a;
    }
}
