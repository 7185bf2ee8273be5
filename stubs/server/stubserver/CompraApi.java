// Part of the stand-in for the app's backend (see BackendServer): orders, purchases and issued tickets.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.Http.Req;
import stubserver.Http.Router;
import stubserver.Store.Emitido;
import stubserver.Store.Evento;
import stubserver.Store.Movimento;
import stubserver.Store.Order;
import stubserver.Store.User;

import static stubserver.Http.*;

/** A client's online purchase: the order, the purchases by event and an event's tickets. */
public class CompraApi implements Http.Area {
    static final int NORMAL = 1;
    private final Store store;
    private final EventApi events;

    public CompraApi(Store store, EventApi events) {
        this.store = store;
        this.events = events;
    }

    @Override
    public void register(Router r) {
        r.post("api/checkoutService/post", this::checkout);
        r.get("api/comprasService/get", this::purchases);
        r.get("api/ticketService/get", this::tickets);
    }

    /**
     * Bearer; the seller's order shape {Shipping:{EventoId, UserEmissorId, Tipo, ...}, Ticket:[{Id,
     * RealizationDateId, Quantity, UnitPrice}], RealizationDate:[...]}, bought by the bearer at the
     * server's prices. A free order is issued at once; a paid one waits for its payment, which is a
     * service that can't be had here, so it stays pending and issues nothing.
     */
    Object checkout(Req req) {
        User u = req.user();
        JsonObject body = req.body(), ship = child(body, "Shipping");
        Evento e = store.evento(lng(ship, "EventoId", 0));
        if (e == null) return fail("Evento não encontrado.");
        String refusal = events.checkAvailability(body);
        if (refusal != null) return fail(refusal);
        Order o = store.novaOrder(e.id, u.id, (int) lng(ship, "UserEmissorId", e.utilizadorId),
                (int) lng(ship, "Tipo", NORMAL), arr(body, "Ticket"));
        if (o.total > 0) {
            o.pendente = true;
            return ok("Encomenda registada. Conclua o pagamento.", "orderId", o.id,
                    "invoiceNumber", o.invoiceNumber, "total", o.total, "pago", false);
        }
        JsonArray issued = store.emitir(o, arr(body, "Ticket"), u.id);
        return ok("Reserva efectuada.", "orderId", o.id, "invoiceNumber", o.invoiceNumber, "total", o.total,
                "pago", true, "bilhetes", issued);
    }

    /** The tickets the user bought (not a reseller's sales, nor orders still unpaid). */
    List<Emitido> bought(User u) {
        return store.bilhetesEmitidos.stream().filter(t -> {
            Order o = store.order(t.orderId);
            return o != null && o.userId == u.id && o.tipo != ResellerApi.VENDA_REVENDEDOR && !o.pendente;
        }).collect(Collectors.toList());
    }

    /** Bearer: one row per event the user bought tickets of, the latest purchase first. */
    Object purchases(Req req) {
        User u = req.user();
        Map<Long, List<Emitido>> byEvent = new LinkedHashMap<>();
        for (Emitido t : bought(u)) byEvent.computeIfAbsent(t.eventoId, k -> new ArrayList<>()).add(t);
        JsonArray eventos = new JsonArray();
        byEvent.entrySet().stream()
                .sorted(Comparator.comparing((Map.Entry<Long, List<Emitido>> x) -> last(x.getValue())).reversed())
                .forEach(x -> {
                    Evento e = store.evento(x.getKey());
                    eventos.add(obj("id", e.id, "nome", e.nome, "flyer", e.flyer, "dataCompra", last(x.getValue()),
                            "bilhetes", x.getValue().size()));
                });
        return obj("eventos", eventos);
    }

    static String last(List<Emitido> tickets) {
        return tickets.stream().map(t -> t.createdDate).max(String::compareTo).orElse("");
    }

    /** Bearer; ?id=event: the user's tickets of the event; entrada tells whether its holder is in. */
    Object tickets(Req req) {
        User u = req.user();
        long eventoId = req.qLong("id", 0);
        JsonArray bilhetes = new JsonArray();
        for (Emitido t : bought(u)) {
            if (t.eventoId != eventoId) continue;
            JsonObject b = store.emitidoJson(t);
            Movimento last = null;
            for (Movimento m : store.movimentos) if (m.qrCode.equals(t.qrCode)) last = m;
            b.addProperty("entrada", last != null && last.tipo == 1);
            bilhetes.add(b);
        }
        return obj("bilhetes", bilhetes);
    }
}
