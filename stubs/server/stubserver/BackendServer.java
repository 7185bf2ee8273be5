// Stands in for the app's own backend, which cannot be had: a small in-memory server that
// answers the app's API calls from the data in stubs/server/dados.json, so that the screens can
// be run and tested against it (the app's VolleySingleton sends every request to the base URL
// in the system property "vibra.server").
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage: {@code BackendServer s = BackendServer.start(0); ... s.baseUrl() ... s.stop();}
 * Each area of the API is a class registering its paths on the shared router; add a new area
 * (e.g. a WalletApi) to {@link #areas}.
 */
public class BackendServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private volatile Store store;
    private volatile Http.Router router;

    private BackendServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
    }

    /** The API areas served. */
    static List<Http.Area> areas(Store store) {
        EventApi events = new EventApi(store);
        return List.of(new AccountApi(store), events, new ResellerApi(store, events), new GateApi(store),
                new CompraApi(store, events),
                new WalletApi(store),
                new PagamentoApi(store));
    }

    /** Loads dados.json and serves it on 127.0.0.1:port (0 picks a free port). */
    public static BackendServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        BackendServer server = new BackendServer(http, pool);
        server.reset();
        http.createContext("/", exchange -> server.router.dispatch(exchange));
        for (String pasta : new String[]{"/flyers/", "/imagens/", "/produtos/"}) {
            http.createContext(pasta, BackendServer::imagem);
        }
        http.start();
        return server;
    }

    /**
     * The picture paths the app asks for (flyers/, imagens/, produtos/ + a name from dados.json):
     * the file of that name in stubs/server/fotos/, or 404.
     */
    static void imagem(HttpExchange ex) throws IOException {
        String nome = ex.getRequestURI().getPath().replaceFirst("^/[^/]+/", "");
        Path f = Path.of(Files.isDirectory(Path.of("stubs/server/fotos")) ? "stubs/server/fotos" : "fotos", nome);
        if (!Files.isRegularFile(f)) {
            Http.send(ex, 404, Http.fail("Imagem desconhecida: " + nome));
            return;
        }
        byte[] bytes = Files.readAllBytes(f);
        ex.getResponseHeaders().set("Content-Type", nome.endsWith(".png") ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Reloads dados.json, dropping every change the calls made. */
    public void reset() throws IOException {
        Store fresh = Store.load();
        Http.Router freshRouter = new Http.Router(fresh);
        for (Http.Area a : areas(fresh)) a.register(freshRouter);
        store = fresh;
        router = freshRouter;
    }

    /** e.g. "http://127.0.0.1:40123/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The live state, for tests that look at what the calls changed. */
    public Store store() {
        return store;
    }

    public Http.Router router() {
        return router;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }
}
