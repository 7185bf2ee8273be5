// Part of the stand-in for the app's backend (see BackendServer): events: search, details, past events, visits.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.Http.HttpError;
import stubserver.Http.Req;
import stubserver.Http.Router;
import stubserver.Store.Bilhete;
import stubserver.Store.Data;
import stubserver.Store.Evento;

import static stubserver.Http.*;

/** Public event pages: details, search, past events, visits and the ticket availability check. */
public class EventApi implements Http.Area {
    static final int PAGE_SIZE = 10;
    private final Store store;

    public EventApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router r) {
        r.get("api/eventoService/get", this::details);
        r.get("api/historicoEventos/getDetails", this::history);
        r.get("api/historicoEventos/get", this::pastEvents);
        r.get("api/SearchService/get", this::search);
        r.post("api/visualizationService/post", this::visit);
        r.post("api/CheckTicketAvailability/post", req -> {
            String refusal = checkAvailability(req.body());
            return refusal == null ? ok("Bilhetes disponíveis.") : fail(refusal);
        });
    }

    Evento eventoOr404(long id) {
        Evento e = store.evento(id);
        if (e == null) throw new HttpError(404, "Evento não encontrado.");
        return e;
    }

    Object details(Req req) {
        return store.detalhesJson(eventoOr404(req.qLong("id", 0)));
    }

    /** A past event: its dates and gallery. */
    Object history(Req req) {
        Evento e = eventoOr404(req.qLong("id", 0));
        if (!Store.isPast(e)) throw new HttpError(404, "O evento ainda não foi realizado.");
        JsonArray datas = new JsonArray(), fotos = new JsonArray();
        e.realizationDates.forEach(d -> datas.add(store.dataJson(d)));
        e.galarias.forEach(f -> fotos.add(obj("urlImagem", f)));
        return obj("evento", store.eventoJson(e), "galarias", fotos, "realizationDates", datas,
                "concelhos", store.concelhosJson());
    }

    /** The events already held, the latest first: name, place and first day of their last date, flyer. */
    Object pastEvents(Req req) {
        JsonArray eventos = new JsonArray();
        store.eventos.stream().filter(Store::isPast)
                .sorted((a, b) -> last(b).dataFim.compareTo(last(a).dataFim))
                .forEach(e -> eventos.add(obj("id", e.id, "nome", e.nome, "lugar", last(e).lugar,
                        "startDay", last(e).startDay, "flyer", e.flyer)));
        return obj("eventos", eventos);
    }

    static Data last(Evento e) {
        return e.realizationDates.get(e.realizationDates.size() - 1);
    }

    /** Events whose name, description, place or concelho contain every word of q; p is 1-based. */
    Object search(Req req) {
        String[] words = fold(req.q("q") == null ? "" : req.q("q")).split("\\s+");
        int page = (int) Math.max(1, req.qLong("p", 1));
        List<Evento> found = store.eventos.stream().filter(e -> {
            StringBuilder text = new StringBuilder(e.nome + " " + e.description);
            for (Data d : e.realizationDates) {
                Store.Concelho c = store.concelho(d.concelhuId);
                text.append(' ').append(d.lugar).append(' ').append(c == null ? "" : c.nome);
            }
            String t = fold(text.toString());
            for (String w : words) if (!t.contains(w)) return false;
            return true;
        }).sorted((a, b) -> first(a).startDay.compareTo(first(b).startDay)).collect(Collectors.toList());

        JsonArray eventos = new JsonArray();
        found.stream().skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(e -> {
            Data d = first(e);
            Data last = e.realizationDates.get(e.realizationDates.size() - 1);
            double min = Double.MAX_VALUE, max = 0;
            int left = 0;
            for (Data x : e.realizationDates)
                for (Bilhete b : x.bilhetes) {
                    min = Math.min(min, b.unitPrice);
                    max = Math.max(max, b.unitPrice);
                    if (x.status == 0) left += b.restantes();
                }
            String preco = max == 0 ? Store.money(0)
                    : Store.money(min).equals(Store.money(max)) ? Store.money(max) : Store.money(min) + " — " + Store.money(max);
            String datas = Store.dayText(d.startDay).equals(Store.dayText(last.dataFim)) ? Store.dayText(d.startDay)
                    : Store.dayText(d.startDay) + " — " + Store.dayText(last.dataFim);
            boolean cancelled = e.realizationDates.stream().allMatch(x -> x.status == 2);
            String estado = cancelled ? "Cancelado" : Store.isPast(e) ? "Realizado" : left == 0 ? "Esgotado" : "";
            eventos.add(obj("id", e.id, "nome", e.nome, "isFree", max == 0, "estado", estado,
                    "intervalhoPreco", preco, "intervalhoData", datas, "concelhoId", d.concelhuId,
                    "lugar", d.lugar, "modo", d.modo, "url", "home/details/" + e.hashedId, "flyer", e.flyer));
        });
        return obj("eventos", eventos, "concelhos", store.concelhosJson(), "total", found.size(), "page", page);
    }

    static Data first(Evento e) {
        return e.realizationDates.get(0);
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    Object visit(Req req) {
        JsonObject b = req.body();
        Evento e = store.evento(lng(b, "EventoId", 0));
        if (e == null) return fail("Evento não encontrado.");
        e.visualizacoes++;
        JsonObject v = obj("eventoId", e.id, "userId", lng(b, "UserId", 0), "browser", str(b, "Browser"),
                "ip", str(b, "IP"), "device", lng(b, "Device", 0), "date", Store.now());
        store.visualizacoes.add(v);
        return ok("Visualização registada.", "visualizacoes", e.visualizacoes);
    }

    /**
     * Checks an order body {Shipping:{EventoId}, Ticket:[{Id, RealizationDateId, Quantity}]}
     * against the stock. Returns null when every ticket can be had, else the reason.
     */
    String checkAvailability(JsonObject body) {
        long eventoId = lng(child(body, "Shipping"), "EventoId", 0);
        Map<Bilhete, Integer> asked = new LinkedHashMap<>();
        for (JsonElement el : arr(body, "Ticket")) {
            JsonObject t = el.getAsJsonObject();
            Bilhete b = store.bilhete(lng(t, "Id", 0));
            if (b == null) return "Bilhete inexistente (" + lng(t, "Id", 0) + ").";
            long dateId = lng(t, "RealizationDateId", 0);
            if (dateId > 0 && dateId != b.data.id) return "O bilhete " + b.nome + " não é desta data.";
            int q = (int) lng(t, "Quantity", 0);
            if (q <= 0) return "Quantidade inválida para o bilhete " + b.nome + ".";
            asked.merge(b, q, Integer::sum);
        }
        if (asked.isEmpty()) return "Escolha a quantidade de bilhete antes de continuar.";
        for (Map.Entry<Bilhete, Integer> a : asked.entrySet()) {
            Bilhete b = a.getKey();
            int q = a.getValue();
            if (eventoId > 0 && b.data.evento.id != eventoId) return "O bilhete " + b.nome + " não é deste evento.";
            if (b.data.status != 0) return "A data do bilhete " + b.nome + " não está activa.";
            if (Store.isPast(b.data)) return "A data do bilhete " + b.nome + " já passou.";
            if (b.maxAllowed > 0 && q > b.maxAllowed)
                return "Pode escolher no máximo " + b.maxAllowed + " bilhete(s) " + b.nome + ".";
            if (b.restantes() == 0) return "O bilhete " + b.nome + " está esgotado.";
            if (q > b.restantes()) return "Resta(m) apenas " + b.restantes() + " bilhete(s) " + b.nome + ".";
        }
        return null;
    }
}
