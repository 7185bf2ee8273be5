// Part of the stand-in for the app's backend (see BackendServer): wallet payments, card flows, refunds, change, balance sales.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubserver.Http.Req;
import stubserver.Http.Router;
import stubserver.Store.User;
import stubserver.Wallet.Caixa;
import stubserver.Wallet.Carregador;
import stubserver.Wallet.Comerciante;
import stubserver.Wallet.Conta;
import stubserver.Wallet.Linha;
import stubserver.Wallet.Loja;
import stubserver.Wallet.PedidoPagamento;
import stubserver.Wallet.Premio;
import stubserver.Wallet.Produto;
import stubserver.Wallet.Transacao;
import stubserver.Wallet.Troco;
import stubserver.Wallet.Venda;

import static stubserver.Http.*;

/**
 * The wallet's payments, decided from the balances in {@link Wallet}: the caixa's cart payments
 * (account, bracelet or card) and card charges, clears and resets, prizes, payment requests and
 * change; the charger's balance sales and refunds. Every refusal is {success:false, message}.
 */
public class PagamentoApi implements Http.Area {
    static final int MEIO_CONTA = 1, MEIO_PULSEIRA = 2, MEIO_CARTAO = 3;
    static final int CREDITO = 1, DEBITO = 2, CARREGAMENTO = 1, PAGAMENTO = 2;
    private final Wallet w;

    public PagamentoApi(Store store) {
        this.w = store.wallet;
    }

    @Override
    public void register(Router r) {
        r.post("api/caixaService/pagarCarrinho", this::pagarCarrinho);
        r.post("api/caixaService/cobrarCartao", this::cobrarCartao);
        r.post("api/caixaService/limparCartao", this::limparCartao);
        r.post("api/caixaService/resetCartao", this::resetCartao);
        r.post("api/caixaService/entregarPremio", this::entregarPremio);
        r.post("api/caixaService/criarPedidoPagamento", this::criarPedidoPagamento);
        r.post("api/caixaService/darTroco", this::darTroco);
        r.post("api/walletService/carregarSaldo", this::carregarSaldo);
        r.post("api/walletService/reembolsoCartao", this::reembolsoCartao);
        r.post("api/walletService/reembolso", this::reembolso);
    }

    /** Refusal as an exception, so the helpers below can end a call. */
    private static HttpError recusa(String message) {
        return new HttpError(200, message);
    }

    /** The caller's caixa, open within its hours at the shop LojaId of the body. */
    private Caixa caixa(User u, JsonObject b) {
        Caixa c = w.caixaAberta(u.id);
        if (c == null || c.lojaId != lng(b, "LojaId", 0)) throw recusa("Não tem nenhuma caixa aberta nesta loja.");
        if (c.excedeHoras()) throw recusa("A caixa está aberta há mais de " + c.maxHoras + " horas. Feche a caixa.");
        return c;
    }

    /** The customer's account with this code, paid with this way (MeioPagamento), active. */
    private Conta cliente(String codigo, int meio) {
        Conta c = w.contaPorCodigo(codigo);
        if (c == null || (meio > 0 && c.meio != meio)) {
            throw recusa(meio == MEIO_CARTAO ? "Cartão não reconhecido." : meio == MEIO_PULSEIRA ? "Pulseira não reconhecida." : "Código inválido.");
        }
        if (!c.activa) throw recusa("Esta conta está inactiva.");
        return c;
    }

    private static double montante(JsonObject b) {
        double m;
        try {
            m = Double.parseDouble(str(b, "Montante"));
        } catch (RuntimeException e) {
            m = 0;
        }
        if (m <= 0) throw recusa("Montante inválido.");
        return m;
    }

    /** Records a movement on the account, with its balance after it. */
    private void movimento(Conta c, String transactionId, int creditoOrDebito, int tipoId, String tipo, double valor, String nome, String foto) {
        Transacao t = new Transacao();
        t.id = Store.nextId(w.transacoes, x -> x.id);
        t.contaId = c.id;
        t.transactionId = transactionId;
        t.data = Store.now();
        t.creditoOrDebito = creditoOrDebito;
        t.tipoId = tipoId;
        t.tipo = tipo;
        t.valor = valor;
        t.saldo = c.saldo;
        t.nome = nome;
        t.foto = foto;
        w.transacoes.add(t);
    }

    /**
     * A sale at the caixa's shop paid by the account: its balance goes down by the total (a card's
     * consumption up) and the merchant's account up; refused when the balance is too low.
     */
    private Venda vender(Caixa caixa, Conta conta, int meio, double total, Venda v) {
        if (conta.moeda != v.moeda) throw recusa("A conta do cliente é de outra moeda.");
        if (conta.saldo < total) throw recusa("Saldo insuficiente. Saldo disponível: " + Wallet.dinheiro(conta.saldo, conta.moeda) + ".");
        Loja loja = w.loja(caixa.lojaId);
        Comerciante comerciante = w.comerciante(loja.comercianteId);
        conta.saldo -= total;
        if (meio == MEIO_CARTAO) conta.consumo += total;
        w.conta(comerciante.contaId).saldo += total;
        v.id = Store.nextId(w.vendas, x -> x.id);
        v.transactionId = Wallet.codigo("VD", v.id);
        v.data = Store.now();
        v.lojaId = loja.id;
        v.comercianteId = comerciante.id;
        v.caixaId = caixa.id;
        v.contaId = conta.id;
        v.meioPagamento = meio;
        v.total = total;
        v.saldoConta = conta.saldo;
        w.vendas.add(v);
        movimento(conta, v.transactionId, DEBITO, PAGAMENTO, "Pagamento", total, loja.nome, loja.logo);
        return v;
    }

    /**
     * Bearer; {QrCode (account or bracelet code, or card id), MeioPagamento, Montante, LojaId,
     * ComercianteId, MesaId, Produtos: [{Id, Price, Quantity}]}. The total is the shop's prices
     * times the quantities.
     */
    Object pagarCarrinho(Req req) {
        JsonObject b = req.body();
        Caixa caixa = caixa(req.user(), b);
        int meio = (int) lng(b, "MeioPagamento", 0);
        Conta conta = cliente(str(b, "QrCode"), meio);
        Venda v = new Venda();
        double total = 0;
        for (JsonElement e : arr(b, "Produtos")) {
            Produto p = w.produto(lng(e.getAsJsonObject(), "Id", 0));
            double qtd = Double.parseDouble(str(e.getAsJsonObject(), "Quantity"));
            if (p == null || p.lojaId != caixa.lojaId || qtd <= 0) return fail("Produto inválido no carrinho.");
            Linha linha = new Linha();
            linha.produtoId = p.id;
            linha.preco = p.preco;
            linha.quantidade = qtd;
            v.produtos.add(linha);
            v.moeda = p.moeda;
            total += p.preco * qtd;
        }
        if (v.produtos.isEmpty()) return fail("O carrinho está vazio.");
        v.mesaId = (int) lng(b, "MesaId", 0);
        vender(caixa, conta, meio, total, v);
        return ok("Pagamento efectuado. Saldo: " + Wallet.dinheiro(conta.saldo, conta.moeda) + ".", "transactionId", v.transactionId);
    }

    /** Bearer; {CartaoId, Montante, LojaId, ComercianteId}: a sale without products, paid by the card. */
    Object cobrarCartao(Req req) {
        JsonObject b = req.body();
        Caixa caixa = caixa(req.user(), b);
        Conta cartao = cliente(str(b, "CartaoId"), MEIO_CARTAO);
        Venda v = new Venda();
        v.moeda = w.conta(w.comerciante(w.loja(caixa.lojaId).comercianteId).contaId).moeda;
        vender(caixa, cartao, MEIO_CARTAO, montante(b), v);
        return ok("Cobrança efectuada. Saldo do cartão: " + Wallet.dinheiro(cartao.saldo, cartao.moeda) + ".", "transactionId", v.transactionId);
    }

    /** A card of the caixa's merchant (a card given by another merchant is refused). */
    private Conta cartaoDaLoja(Req req) {
        JsonObject b = req.body();
        Caixa caixa = caixa(req.user(), b);
        Conta cartao = cliente(str(b, "CartaoId"), MEIO_CARTAO);
        if (cartao.comercianteId != w.loja(caixa.lojaId).comercianteId) throw recusa("Este cartão é de outro comerciante.");
        return cartao;
    }

    /** Bearer; {CartaoId, LojaId, ComercianteId}: the card's consumption goes back to 0. */
    Object limparCartao(Req req) {
        cartaoDaLoja(req).consumo = 0;
        return ok("Consumo do cartão limpo.");
    }

    /** Bearer; {CartaoId, LojaId, ComercianteId}: the prepaid card is left with no balance and no consumption. */
    Object resetCartao(Req req) {
        Conta cartao = cartaoDaLoja(req);
        cartao.saldo = 0;
        cartao.consumo = 0;
        return ok("Cartão pré-pago reposto.");
    }

    /** Bearer; {QrCode, LojaId, ComercianteId}: delivers the customer's prize at the merchant's shops, once. */
    Object entregarPremio(Req req) {
        JsonObject b = req.body();
        Caixa caixa = caixa(req.user(), b);
        Conta conta = cliente(str(b, "QrCode"), 0);
        int comercianteId = w.loja(caixa.lojaId).comercianteId;
        Premio premio = w.premios.stream().filter(p -> p.contaId == conta.id && p.comercianteId == comercianteId)
                .min((x, y) -> Boolean.compare(x.entregue, y.entregue)).orElse(null);
        if (premio == null) return fail("Este cliente não tem nenhum prémio.");
        if (premio.entregue) return fail("O prémio deste cliente já foi entregue.");
        premio.entregue = true;
        premio.entregueEm = Store.now();
        return ok("Prémio entregue: " + premio.descricao + ".");
    }

    /** Bearer; {Montante, LojaId, ComercianteId}: a payment request of the caixa, with its code. */
    Object criarPedidoPagamento(Req req) {
        JsonObject b = req.body();
        Caixa caixa = caixa(req.user(), b);
        Loja loja = w.loja(caixa.lojaId);
        PedidoPagamento p = new PedidoPagamento();
        p.montante = montante(b);
        p.id = Store.nextId(w.pedidosPagamento, x -> x.id);
        p.codigo = "PP-" + Store.randomHex().substring(0, 12).toUpperCase();
        p.caixaId = caixa.id;
        p.lojaId = loja.id;
        p.comercianteId = loja.comercianteId;
        p.moeda = w.conta(w.comerciante(loja.comercianteId).contaId).moeda;
        p.data = Store.now();
        w.pedidosPagamento.add(p);
        return ok("Pedido de pagamento de " + Wallet.dinheiro(p.montante, p.moeda) + " criado.", "codigo", p.codigo);
    }

    /** Bearer; {QrCode, Montante, TipoPagamento, LojaId, ComercianteId}: change from the merchant's account to the customer's. */
    Object darTroco(Req req) {
        JsonObject b = req.body();
        Caixa caixa = caixa(req.user(), b);
        Conta conta = cliente(str(b, "QrCode"), 0);
        double valor = montante(b);
        Loja loja = w.loja(caixa.lojaId);
        Conta contaLoja = w.conta(w.comerciante(loja.comercianteId).contaId);
        if (conta.moeda != contaLoja.moeda) return fail("A conta do cliente é de outra moeda.");
        if (contaLoja.saldo < valor) return fail("A loja não tem saldo para dar este troco.");
        contaLoja.saldo -= valor;
        conta.saldo += valor;
        Troco t = new Troco();
        t.id = Store.nextId(w.trocos, x -> x.id);
        t.transactionId = Wallet.codigo("TR", t.id);
        t.data = Store.now();
        t.lojaId = loja.id;
        t.comercianteId = loja.comercianteId;
        t.contaId = conta.id;
        t.moeda = conta.moeda;
        t.valor = valor;
        t.saldoConta = conta.saldo;
        w.trocos.add(t);
        movimento(conta, t.transactionId, CREDITO, PAGAMENTO, "Troco", valor, loja.nome, loja.logo);
        return ok("Troco de " + Wallet.dinheiro(valor, conta.moeda) + " enviado para " + conta.nome + ".", "transactionId", t.transactionId);
    }

    /** The caller's charger account for the merchant ComercianteId of the body. */
    private Conta contaCarregador(Req req) {
        Carregador c = w.carregador(req.user().id, lng(req.body(), "ComercianteId", 0));
        if (c == null) throw recusa("Não é carregador deste comerciante.");
        return w.conta(c.contaId);
    }

    /** Moves the amount from one account to the other, with a movement on each. */
    private void transferir(Conta de, Conta para, double valor, String prefixo, String tipo) {
        if (de.moeda != para.moeda) throw recusa("As contas são de moedas diferentes.");
        if (de.saldo < valor) throw recusa("Saldo insuficiente. Saldo disponível: " + Wallet.dinheiro(de.saldo, de.moeda) + ".");
        de.saldo -= valor;
        para.saldo += valor;
        String transactionId = Wallet.codigo(prefixo, Store.nextId(w.transacoes, x -> x.id));
        movimento(de, transactionId, DEBITO, CARREGAMENTO, tipo, valor, para.nome, para.foto);
        movimento(para, transactionId, CREDITO, CARREGAMENTO, tipo, valor, de.nome, de.foto);
    }

    /** Bearer; {QrCode, Montante, Moeda, ComercianteId}: balance sold from the charger's account to the customer's. */
    Object carregarSaldo(Req req) {
        JsonObject b = req.body();
        Conta carregador = contaCarregador(req);
        Conta conta = cliente(str(b, "QrCode"), 0);
        double valor = montante(b);
        if (lng(b, "Moeda", 0) != carregador.moeda) return fail("Moeda diferente da conta do carregador.");
        transferir(carregador, conta, valor, "CR", "Carregamento");
        return ok("Saldo de " + Wallet.dinheiro(valor, conta.moeda) + " carregado para " + conta.nome + ".");
    }

    /** Bearer; {CartaoId, Montante, ComercianteId}: the amount goes from the card's balance back to the charger. */
    Object reembolsoCartao(Req req) {
        JsonObject b = req.body();
        Conta carregador = contaCarregador(req);
        Conta cartao = cliente(str(b, "CartaoId"), MEIO_CARTAO);
        double valor = montante(b);
        transferir(cartao, carregador, valor, "RB", "Reembolso");
        return ok("Reembolso de " + Wallet.dinheiro(valor, cartao.moeda) + " efectuado.");
    }

    /** Bearer; {QrCode, ComercianteId}: the whole balance of the account or bracelet goes back to the charger. */
    Object reembolso(Req req) {
        JsonObject b = req.body();
        Conta carregador = contaCarregador(req);
        Conta conta = cliente(str(b, "QrCode"), 0);
        if (conta.meio != MEIO_CONTA && conta.meio != MEIO_PULSEIRA) return fail("Código inválido.");
        if (conta.saldo <= 0) return fail("Não há saldo para reembolsar.");
        double valor = conta.saldo;
        transferir(conta, carregador, valor, "RB", "Reembolso");
        return ok("Reembolso de " + Wallet.dinheiro(valor, conta.moeda) + " efectuado.");
    }
}
