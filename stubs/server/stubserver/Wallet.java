// Part of the stand-in for the app's backend (see BackendServer): the wallet's in-memory state (the "wallet" part of dados.json).
package stubserver;

import com.google.gson.JsonObject;

import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static stubserver.Http.obj;

/**
 * The wallet's (VibraPay's) state: merchants and their shops, the cashiers' caixas, the shops'
 * categories, products and tables, the accounts holding balances, the chargers, and what the
 * calls record (sales with their product lines, change given, table orders, movements on the
 * accounts, favourites). Loaded from the "wallet" key of dados.json, with the field names below.
 * Money is a double in the account's or product's currency: moeda 0 CVE, 1 EUR.
 */
public class Wallet {

    /** A merchant; its own account (contaId) takes what its shops sell. */
    public static class Comerciante {
        public int id, utilizadorId;
        public String nome, foto = "";
        public long contaId;
    }

    public static class Loja {
        public int id, comercianteId;
        public String nome, logo = "";
    }

    /** A cashier's till at a shop: open while fechadaEm is null, over its hours after maxHoras. */
    public static class Caixa {
        public long id;
        public int lojaId, utilizadorId, maxHoras = 12;
        /** dados.json gives how many hours before loading it was opened; abertaEm is set from it. */
        public double abertaHaHoras;
        public String abertaEm, fechadaEm;

        public boolean excedeHoras() {
            return LocalDateTime.parse(abertaEm, Store.ISO).plusMinutes(maxHoras * 60L).isBefore(LocalDateTime.now());
        }
    }

    /** cor as "#RRGGBB". */
    public static class Categoria {
        public int id, lojaId;
        public String nome, cor;
    }

    public static class Produto {
        public long id;
        public int lojaId, categoriaId, moeda;
        public String nome, foto = "", medida = "un";
        public double preco;
    }

    /** A shop's table; codigo is what its QR code holds. */
    public static class Mesa {
        public int id, lojaId;
        public String numero, codigo;
    }

    /**
     * An account with a balance. meio (MeioPagamento) is how a customer pays with it: 1 VibraPay
     * account (codigo is the QR code its app shows), 2 bracelet (pulseira, codigo printed on it),
     * 3 prepaid NFC card (codigo is the card's id); 0 for a merchant's or charger's own account.
     * consumo is what a card has spent since it was last cleared.
     */
    public static class Conta {
        public long id;
        public int meio, utilizadorId, comercianteId, moeda;
        public String codigo, nome, foto = "";
        public double saldo, consumo;
        public boolean activa = true;
    }

    /** A user who sells balance for a merchant at one of its shops, from the account contaId. */
    public static class Carregador {
        public int utilizadorId, comercianteId, lojaId;
        public String codigoSeguranca;
        public long contaId;
    }

    /**
     * A movement on an account: creditoOrDebito 1 credit, 2 debit (CreditoOrBebito); tipoId 1
     * top-up, 2 payment (TipoTransacao); tipo is the text shown; saldo the balance after it; nome
     * and foto those of the other side.
     */
    public static class Transacao {
        public long id, contaId;
        public String transactionId, data, tipo, nome = "", foto = "";
        public int creditoOrDebito, tipoId;
        public double valor, saldo;
    }

    /** A product line of a sale or a table order, at the price it was sold for. */
    public static class Linha {
        public long produtoId;
        public double preco, quantidade;
    }

    /** A sale paid at a shop by the account contaId (meioPagamento as MeioPagamento); saldoConta is that account's balance after it. */
    public static class Venda {
        public long id, contaId, caixaId;
        public int lojaId, comercianteId, meioPagamento, moeda, mesaId;
        public String transactionId, data;
        public double total, saldoConta;
        public List<Linha> produtos = new ArrayList<>();
    }

    /** Change given at a shop to the account contaId; saldoConta is that account's balance after it. */
    public static class Troco {
        public long id, contaId;
        public int lojaId, comercianteId, moeda;
        public String transactionId, data;
        public double valor, saldoConta;
    }

    /** A table's order, registered from the cart; open until paid. */
    public static class Pedido {
        public long id;
        public int lojaId, comercianteId, mesaId, utilizadorId;
        public String data;
        public boolean pago;
        public List<Linha> produtos = new ArrayList<>();
    }

    public static class Favorito {
        public int utilizadorId, lojaId;
        public long produtoId;
    }

    public List<Comerciante> comerciantes = new ArrayList<>();
    public List<Loja> lojas = new ArrayList<>();
    public List<Caixa> caixas = new ArrayList<>();
    public List<Categoria> categorias = new ArrayList<>();
    public List<Produto> produtos = new ArrayList<>();
    public List<Mesa> mesas = new ArrayList<>();
    public List<Conta> contas = new ArrayList<>();
    public List<Carregador> carregadores = new ArrayList<>();
    public List<Transacao> transacoes = new ArrayList<>();
    public List<Venda> vendas = new ArrayList<>();
    public List<Troco> trocos = new ArrayList<>();
    public List<Pedido> pedidos = new ArrayList<>();
    public List<Favorito> favoritos = new ArrayList<>();
    /** Prizes won by customers (PagamentoApi). */
    public List<Premio> premios = new ArrayList<>();
    /** Payment requests made at the caixas (PagamentoApi); recorded by the calls. */
    public List<PedidoPagamento> pedidosPagamento = new ArrayList<>();

    /** A prize the account contaId has won at the merchant's shops; delivered once. */
    public static class Premio {
        public long id, contaId;
        public int comercianteId;
        public String descricao, entregueEm;
        public boolean entregue;
    }

    /** An amount a caixa asks to be paid; codigo is what its QR code holds for the customer's app. */
    public static class PedidoPagamento {
        public long id, caixaId;
        public int lojaId, comercianteId, moeda;
        public String codigo, data;
        public double montante;
        public boolean pago;
    }

    /** A merchant's invitation to the user to sell its balance at shop lojaId: estado 0 open, 1 accepted, 2 refused. */
    public static class Convite {
        public long id;
        public int comercianteId, lojaId, utilizadorId, estado;
        public String codigoSeguranca;
    }

    public List<Convite> convites = new ArrayList<>();

    void link() {
        for (Caixa c : caixas) {
            if (c.abertaEm == null) c.abertaEm = LocalDateTime.now().minusMinutes((long) (c.abertaHaHoras * 60)).format(Store.ISO);
        }
    }

    // ---- look-ups ----

    public Comerciante comerciante(long id) {
        return comerciantes.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    public Loja loja(long id) {
        return lojas.stream().filter(l -> l.id == id).findFirst().orElse(null);
    }

    public Produto produto(long id) {
        return produtos.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    public Conta conta(long id) {
        return contas.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    /** The customer account (any meio) with this QR code, bracelet code or card id, or null. */
    public Conta contaPorCodigo(String codigo) {
        return codigo == null ? null : contas.stream().filter(c -> c.meio > 0 && codigo.trim().equals(c.codigo)).findFirst().orElse(null);
    }

    /** The caixa this user has open, or null. */
    public Caixa caixaAberta(int utilizadorId) {
        return caixas.stream().filter(c -> c.utilizadorId == utilizadorId && c.fechadaEm == null).findFirst().orElse(null);
    }

    public Carregador carregador(int utilizadorId, long comercianteId) {
        return carregadores.stream().filter(c -> c.utilizadorId == utilizadorId && c.comercianteId == comercianteId)
                .findFirst().orElse(null);
    }

    /** Whether the user works the shop: has a caixa there or owns its merchant. */
    public boolean gereLoja(Store.User u, long lojaId) {
        Loja l = loja(lojaId);
        if (u == null || l == null) return false;
        Comerciante c = comerciante(l.comercianteId);
        return (c != null && c.utilizadorId == u.id) || caixas.stream().anyMatch(x -> x.lojaId == lojaId && x.utilizadorId == u.id);
    }

    /** A new transaction code, e.g. "VD-0003" for the third sale. */
    public static String codigo(String prefixo, long id) {
        return String.format("%s-%04d", prefixo, id);
    }

    // ---- money, as the app prints it (VibraStub.formatarPrecoCurrency) ----

    public static String dinheiro(double valor, int moeda) {
        return NumberFormat.getNumberInstance(Locale.FRANCE).format(valor) + (moeda == 0 ? " ECV" : " EUR");
    }

    // ---- JSON shapes ----

    /** A product as the product lists read it (isFavorite for this user). */
    public JsonObject produtoJson(Produto p, int utilizadorId) {
        boolean favorito = favoritos.stream().anyMatch(f -> f.utilizadorId == utilizadorId && f.produtoId == p.id);
        return obj("id", p.id, "nome", p.nome, "foto", p.foto, "priceVenda", dinheiro(p.preco, p.moeda),
                "medida", p.medida, "precoVendaNumerico", p.preco, "isFavorite", favorito, "moeda", p.moeda,
                "categoriaId", p.categoriaId, "lojaId", p.lojaId);
    }

    /** A history row (TransactionViewModel). */
    public static JsonObject transacaoJson(long id, String data, String transactionId, int creditoOrDebito, String tipo,
                                           String saldo, String valor, int tipoId, String foto, String nome) {
        return obj("id", id, "data", data, "transactionId", transactionId, "creditoOrDebito", creditoOrDebito,
                "tipo", tipo, "saldo", saldo, "valor", valor, "tipoId", tipoId, "foto", foto, "nome", nome);
    }

    public JsonObject transacaoJson(Transacao t) {
        Conta c = conta(t.contaId);
        return transacaoJson(t.id, t.data.replace('T', ' '), t.transactionId, t.creditoOrDebito, t.tipo, dinheiro(t.saldo, c.moeda),
                dinheiro(t.valor, c.moeda), t.tipoId, t.foto, t.nome);
    }

    /** The name shown for a way of paying (MeioPagamento). */
    public static String nomeMeio(int meio) {
        switch (meio) {
            case 1: return "VibraPay";
            case 2: return "Pulseira Vibra";
            case 3: return "Cartão NFC";
            case 4: return "Numerário";
            default: return "Outro";
        }
    }
}
