// Part of the stand-in for the app's backend (see BackendServer): the wallet's shop side: caixa, products, favourites, tables, histories, chargers.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.Http.Req;
import stubserver.Http.Router;
import stubserver.Store.User;
import stubserver.Wallet.Caixa;
import stubserver.Wallet.Carregador;
import stubserver.Wallet.Categoria;
import stubserver.Wallet.Comerciante;
import stubserver.Wallet.Conta;
import stubserver.Wallet.Favorito;
import stubserver.Wallet.Linha;
import stubserver.Wallet.Loja;
import stubserver.Wallet.Mesa;
import stubserver.Wallet.Pedido;
import stubserver.Wallet.Produto;
import stubserver.Wallet.Troco;
import stubserver.Wallet.Venda;

import static stubserver.Http.*;

/**
 * The wallet's shop side: the cashier's open caixa, categories, products and favourites, tables
 * and their orders, the shop's sales and change histories, and the chargers' accounts. (The
 * payments, charges, refunds and change themselves are another area's.)
 */
public class WalletApi implements Http.Area {
    private final Store store;
    private final Wallet w;

    public WalletApi(Store store) {
        this.store = store;
        this.w = store.wallet;
    }

    @Override
    public void register(Router r) {
        r.get("api/caixaService/getCaixaAberta", this::caixaAberta);
        r.get("api/productService/getExistingCategorias", this::categorias);
        r.get("api/productService/getForMobile", this::produtos);
        r.get("api/productService/addFavorito", this::addFavorito);
        r.get("api/productService/getFavoritos", this::favoritos);
        r.get("api/caixaService/getMesaByCodigo", this::mesa);
        r.post("api/caixaService/registarPedidoMesa", this::registarPedido);
        r.get("api/caixaService/getPedidosMesa", this::pedidos);
        r.get("api/caixaService/getConsumoMesa", this::consumo);
        r.get("api/lojaService/GetHistoricoVendas", this::vendas);
        r.get("api/lojaService/GetProdutosVendidos", this::produtosVendidos);
        r.get("api/lojaService/GetTrocoDetalhe", this::trocos);
        r.get("api/walletService/getComerciantesGestor", this::comerciantesGestor);
        r.post("api/walletService/verifyCodeRecarga", this::verificarCodigo);
        r.get("api/walletService/getCarregadorContaAndTransactions", this::carregador);
        r.get("api/criarConta/responderConvite", this::responderConvite);
    }

    /** Bearer; cid, rid 1 accept or 2 refuse. An accepted invitation makes the user a charger with an account of its own. */
    Object responderConvite(Req req) {
        User u = req.user();
        long resposta = req.qLong("rid", 0);
        Wallet.Convite c = w.convites.stream().filter(x -> x.id == req.qLong("cid", 0) && x.utilizadorId == u.id).findFirst().orElse(null);
        if (c == null || c.estado != 0 || (resposta != 1 && resposta != 2)) return fail("Convite não encontrado ou já respondido.");
        c.estado = (int) resposta;
        if (resposta == 1) {
            Conta conta = new Conta();
            conta.id = Store.nextId(w.contas, x -> x.id);
            conta.utilizadorId = u.id;
            conta.comercianteId = c.comercianteId;
            conta.nome = u.nome;
            w.contas.add(conta);
            Carregador carregador = new Carregador();
            carregador.utilizadorId = u.id;
            carregador.comercianteId = c.comercianteId;
            carregador.lojaId = c.lojaId;
            carregador.codigoSeguranca = c.codigoSeguranca;
            carregador.contaId = conta.id;
            w.carregadores.add(carregador);
        }
        return ok(resposta == 1 ? "Convite aceite." : "Convite rejeitado.");
    }

    /** Bearer. The caller's open caixa: none, open past its maxHoras, or open. */
    Object caixaAberta(Req req) {
        User u = req.user();
        Caixa c = w.caixaAberta(u.id);
        if (c == null) return fail("Não tem nenhuma caixa aberta.", "exceedMaxHours", false);
        Loja l = w.loja(c.lojaId);
        boolean excede = c.excedeHoras();
        String msg = excede ? "A caixa está aberta há mais de " + c.maxHoras + " horas. Feche a caixa." : "Caixa aberta.";
        return obj("success", !excede, "message", msg, "exceedMaxHours", excede, "caixaId", c.id, "lojaId", l.id,
                "comercianteId", l.comercianteId, "nome", l.nome, "logo", l.logo, "openAt", c.abertaEm.replace('T', ' '));
    }

    private Loja lojaGerida(Req req, String param) {
        Loja l = w.loja(req.qLong(param, 0));
        if (l == null) throw new HttpError(404, "Loja não encontrada.");
        if (!w.gereLoja(req.user(), l.id)) throw new HttpError(403, "Sem permissão nesta loja.");
        return l;
    }

    /** Bearer; lid. The shop's categories that have products, with how many. */
    Object categorias(Req req) {
        Loja l = lojaGerida(req, "lid");
        JsonArray a = new JsonArray();
        for (Categoria c : w.categorias) {
            long total = w.produtos.stream().filter(p -> p.categoriaId == c.id && p.lojaId == l.id).count();
            if (c.lojaId == l.id && total > 0) a.add(obj("id", c.id, "nome", c.nome, "cor", c.cor, "total", total));
        }
        return a;
    }

    /**
     * Bearer; lid, f (currency), q (name contains), c (category, optional), s (page size, 6),
     * p (page, 1). The shop's products grouped by category, a page of each:
     * [{categoriaId, nome, produtos: [...]}].
     */
    Object produtos(Req req) {
        User u = req.user();
        Loja l = lojaGerida(req, "lid");
        int moeda = (int) req.qLong("f", 0), size = (int) req.qLong("s", 6), page = (int) req.qLong("p", 1);
        long categoria = req.qLong("c", 0);
        String q = req.q("q") == null ? "" : req.q("q").trim().toLowerCase(Locale.ROOT);
        JsonArray a = new JsonArray();
        for (Categoria c : w.categorias) {
            if (c.lojaId != l.id || (categoria > 0 && c.id != categoria)) continue;
            JsonArray ps = new JsonArray();
            w.produtos.stream().filter(p -> p.lojaId == l.id && p.categoriaId == c.id && p.moeda == moeda
                    && p.nome.toLowerCase(Locale.ROOT).contains(q))
                    .skip((long) Math.max(0, page - 1) * size).limit(size).forEach(p -> ps.add(w.produtoJson(p, u.id)));
            a.add(obj("categoriaId", c.id, "nome", c.nome, "produtos", ps));
        }
        return a;
    }

    /** Bearer; id (product), lid. Marks the product as the user's favourite (marking twice changes nothing). */
    Object addFavorito(Req req) {
        User u = req.user();
        Produto p = w.produto(req.qLong("id", 0));
        if (p == null || p.lojaId != req.qLong("lid", 0)) return fail("Produto não encontrado.");
        if (w.favoritos.stream().anyMatch(f -> f.utilizadorId == u.id && f.produtoId == p.id)) {
            return ok("O produto já está nos favoritos.");
        }
        Favorito f = new Favorito();
        f.utilizadorId = u.id;
        f.lojaId = p.lojaId;
        f.produtoId = p.id;
        w.favoritos.add(f);
        return ok("Produto adicionado aos favoritos.");
    }

    /** Bearer; lid. The user's favourite products of the shop. */
    Object favoritos(Req req) {
        User u = req.user();
        Loja l = lojaGerida(req, "lid");
        JsonArray a = new JsonArray();
        for (Favorito f : w.favoritos) {
            if (f.utilizadorId == u.id && f.lojaId == l.id) a.add(w.produtoJson(w.produto(f.produtoId), u.id));
        }
        return a;
    }

    /** Bearer; lid, code. The shop's table whose QR code holds this code. */
    Object mesa(Req req) {
        Loja l = lojaGerida(req, "lid");
        String code = req.q("code") == null ? "" : req.q("code").trim();
        Mesa m = w.mesas.stream().filter(x -> x.lojaId == l.id && x.codigo.equals(code)).findFirst().orElse(null);
        if (m == null) return fail("Mesa não encontrada nesta loja.");
        return ok("Mesa " + m.numero + ".", "mesaId", m.id, "numeroMesa", m.numero);
    }

    /** Bearer; {QrCode (the table's number), LojaId, MesaId, ComercianteId, Produtos: [{Id, Price, Quantity}]}. */
    Object registarPedido(Req req) {
        User u = req.user();
        JsonObject b = req.body();
        Loja l = w.loja(lng(b, "LojaId", 0));
        if (l == null || !w.gereLoja(u, l.id)) return fail("Loja não encontrada.");
        long mesaId = lng(b, "MesaId", 0);
        Mesa m = w.mesas.stream().filter(x -> x.id == mesaId && x.lojaId == l.id).findFirst().orElse(null);
        if (m == null) return fail("Mesa não encontrada nesta loja.");
        Pedido p = new Pedido();
        for (JsonElement e : arr(b, "Produtos")) {
            JsonObject o = e.getAsJsonObject();
            Produto prod = w.produto(lng(o, "Id", 0));
            double qtd = Double.parseDouble(str(o, "Quantity"));
            if (prod == null || prod.lojaId != l.id || qtd <= 0) return fail("Produto inválido no pedido.");
            Linha linha = new Linha();
            linha.produtoId = prod.id;
            linha.preco = prod.preco;
            linha.quantidade = qtd;
            p.produtos.add(linha);
        }
        if (p.produtos.isEmpty()) return fail("O pedido não tem produtos.");
        p.id = Store.nextId(w.pedidos, x -> x.id);
        p.lojaId = l.id;
        p.comercianteId = l.comercianteId;
        p.mesaId = m.id;
        p.utilizadorId = u.id;
        p.data = Store.now();
        w.pedidos.add(p);
        return ok("Pedido registado para a mesa " + m.numero + ".", "pedidoId", p.id);
    }

    private static double total(List<Linha> linhas) {
        return linhas.stream().mapToDouble(x -> x.preco * x.quantidade).sum();
    }

    private int moedaDe(List<Linha> linhas) {
        return linhas.isEmpty() ? 0 : w.produto(linhas.get(0).produtoId).moeda;
    }

    /** Bearer; lid. One row per table with open (unpaid) orders, with their amount. */
    Object pedidos(Req req) {
        Loja l = lojaGerida(req, "lid");
        Map<Integer, List<Linha>> porMesa = new LinkedHashMap<>();
        for (Pedido p : w.pedidos) {
            if (p.lojaId == l.id && !p.pago) porMesa.computeIfAbsent(p.mesaId, k -> new ArrayList<>()).addAll(p.produtos);
        }
        JsonArray a = new JsonArray();
        porMesa.forEach((mesaId, linhas) -> {
            Mesa m = w.mesas.stream().filter(x -> x.id == mesaId).findFirst().get();
            a.add(obj("lojaId", l.id, "comercianteId", l.comercianteId, "mesaId", m.id, "numeroMesa", m.numero,
                    "montante", Wallet.dinheiro(total(linhas), moedaDe(linhas))));
        });
        return a;
    }

    /** Bearer; lid, mid. What the table has open, one row per product: {numeroMesa, total, consumos}. */
    Object consumo(Req req) {
        Loja l = lojaGerida(req, "lid");
        long mesaId = req.qLong("mid", 0);
        Mesa m = w.mesas.stream().filter(x -> x.id == mesaId && x.lojaId == l.id).findFirst().orElse(null);
        if (m == null) return fail("Mesa não encontrada nesta loja.");
        Map<Long, Linha> porProduto = new LinkedHashMap<>();
        for (Pedido p : w.pedidos) {
            if (p.mesaId != m.id || p.pago) continue;
            for (Linha x : p.produtos) {
                Linha soma = porProduto.computeIfAbsent(x.produtoId, k -> {
                    Linha n = new Linha();
                    n.produtoId = k;
                    n.preco = x.preco;
                    return n;
                });
                soma.quantidade += x.quantidade;
            }
        }
        JsonArray a = new JsonArray();
        for (Linha x : porProduto.values()) {
            Produto p = w.produto(x.produtoId);
            a.add(obj("id", p.id, "nome", p.nome, "foto", p.foto, "quantity", x.quantidade,
                    "preco", Wallet.dinheiro(x.preco, p.moeda), "montante", Wallet.dinheiro(x.preco * x.quantidade, p.moeda)));
        }
        List<Linha> linhas = new ArrayList<>(porProduto.values());
        return ok("", "numeroMesa", m.numero, "total", Wallet.dinheiro(total(linhas), moedaDe(linhas)), "consumos", a);
    }

    private static <T> List<T> pagina(List<T> lista, Req req) {
        int size = (int) req.qLong("s", 10), page = (int) req.qLong("p", 1);
        return lista.stream().skip((long) Math.max(0, page - 1) * size).limit(size).collect(Collectors.toList());
    }

    /** Bearer; l (shop), p, s. The shop's sales, newest first: {total, transactions}. */
    Object vendas(Req req) {
        Loja l = lojaGerida(req, "l");
        List<Venda> todas = w.vendas.stream().filter(v -> v.lojaId == l.id)
                .sorted(Comparator.comparing((Venda v) -> v.data).reversed()).collect(Collectors.toList());
        JsonArray a = new JsonArray();
        for (Venda v : pagina(todas, req)) {
            Conta c = w.conta(v.contaId);
            a.add(Wallet.transacaoJson(v.id, v.data.replace('T', ' '), v.transactionId, 1, Wallet.nomeMeio(v.meioPagamento),
                    Wallet.dinheiro(v.saldoConta, c.moeda), Wallet.dinheiro(v.total, v.moeda), 2, c.foto, c.nome));
        }
        double total = todas.stream().mapToDouble(v -> v.total).sum();
        return obj("total", Wallet.dinheiro(total, todas.isEmpty() ? 0 : todas.get(0).moeda), "transactions", a);
    }

    /** Bearer; t (the sale's transactionId). The sale's product lines. */
    Object produtosVendidos(Req req) {
        User u = req.user();
        Venda v = w.vendas.stream().filter(x -> x.transactionId.equals(req.q("t"))).findFirst().orElse(null);
        if (v == null || !w.gereLoja(u, v.lojaId)) throw new HttpError(404, "Venda não encontrada.");
        JsonArray a = new JsonArray();
        for (Linha x : v.produtos) {
            Produto p = w.produto(x.produtoId);
            a.add(obj("id", p.id, "nome", p.nome, "foto", p.foto, "medida", p.medida, "quantity", x.quantidade,
                    "preco", Wallet.dinheiro(x.preco, v.moeda), "valorTotal", Wallet.dinheiro(x.preco * x.quantidade, v.moeda)));
        }
        return a;
    }

    /** Bearer; l (shop), p, s. The change given at the shop, newest first: {code (its sum), transactions}. */
    Object trocos(Req req) {
        Loja l = lojaGerida(req, "l");
        List<Troco> todos = w.trocos.stream().filter(t -> t.lojaId == l.id)
                .sorted(Comparator.comparing((Troco t) -> t.data).reversed()).collect(Collectors.toList());
        JsonArray a = new JsonArray();
        for (Troco t : pagina(todos, req)) {
            Conta c = w.conta(t.contaId);
            a.add(Wallet.transacaoJson(t.id, t.data.replace('T', ' '), t.transactionId, 2, "Troco",
                    Wallet.dinheiro(t.saldoConta, c.moeda), Wallet.dinheiro(t.valor, t.moeda), 2, c.foto, c.nome));
        }
        double total = todos.stream().mapToDouble(t -> t.valor).sum();
        return obj("code", Wallet.dinheiro(total, todos.isEmpty() ? 0 : todos.get(0).moeda), "transactions", a);
    }

    /** Bearer. The merchants the user sells balance for, each with the shop where it does. */
    Object comerciantesGestor(Req req) {
        User u = req.user();
        JsonArray a = new JsonArray();
        for (Carregador c : w.carregadores) {
            if (c.utilizadorId != u.id) continue;
            Comerciante m = w.comerciante(c.comercianteId);
            a.add(obj("id", m.id, "nome", m.nome, "foto", m.foto, "lojaId", c.lojaId));
        }
        return a;
    }

    /** Bearer; {SecretCode, LojaId, ComercianteId}: the user's charger code for that merchant's shop. */
    Object verificarCodigo(Req req) {
        User u = req.user();
        JsonObject b = req.body();
        Carregador c = w.carregador(u.id, lng(b, "ComercianteId", 0));
        if (c == null || c.lojaId != lng(b, "LojaId", 0)) return fail("Não é carregador desta loja.");
        if (!c.codigoSeguranca.equals(str(b, "SecretCode"))) return fail("Código de segurança inválido.");
        return ok("Código válido.");
    }

    /** Bearer; c (merchant), p. The user's charger account for it: {saldo, validSaldo, transactions}, 10 a page. */
    Object carregador(Req req) {
        User u = req.user();
        Carregador c = w.carregador(u.id, req.qLong("c", 0));
        if (c == null) throw new HttpError(404, "Conta de carregador não encontrada.");
        Conta conta = w.conta(c.contaId);
        List<Wallet.Transacao> todas = w.transacoes.stream().filter(t -> t.contaId == conta.id)
                .sorted(Comparator.comparing((Wallet.Transacao t) -> t.data).reversed()).collect(Collectors.toList());
        JsonArray a = new JsonArray();
        for (Wallet.Transacao t : pagina(todas, req)) a.add(w.transacaoJson(t));
        return obj("saldo", Wallet.dinheiro(conta.saldo, conta.moeda), "validSaldo", conta.saldo > 0, "transactions", a);
    }
}
