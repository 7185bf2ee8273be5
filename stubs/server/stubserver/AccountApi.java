// Part of the stand-in for the app's backend (see BackendServer): accounts: login, sign-up, password change, token refresh, device tokens, error reports.
package stubserver;

import com.google.gson.JsonObject;

import java.util.regex.Pattern;

import stubserver.Http.Req;
import stubserver.Http.Router;
import stubserver.Store.Session;
import stubserver.Store.User;

import static stubserver.Http.*;

/** Accounts and sessions: login, registration, password change, tokens, FCM tokens and error reports. */
public class AccountApi implements Http.Area {
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private final Store store;

    public AccountApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router r) {
        r.post("api/login/auth", this::login);
        r.post("api/login/register", this::registerUser);
        r.post("api/login/change", this::changePassword);
        r.post("api/tokenService/refresh", req -> refresh(req, false));
        r.post("api/tokenService/post", req -> refresh(req, true));
        r.post("api/registerUserFcmTokenService/post", this::fcmToken);
        r.post("api/erroService/post", this::error);
    }

    /** The answer of login and register: every key is always there, as the app reads them all first. */
    JsonObject userAnswer(boolean success, String message, User u, Session s) {
        return obj("success", success, "message", message,
                "id", u == null ? 0 : u.id, "name", u == null ? "" : u.nome,
                "email", u == null ? "" : u.email,
                "token", s == null ? "" : s.accessToken, "refreshToken", s == null ? "" : s.refreshToken,
                "telefone", u == null ? "" : u.telefone, "foto", u == null ? "" : u.foto,
                "hashId", u == null ? "" : u.hashId, "roleId", u == null ? 0 : u.roleId);
    }

    /** {Email, Password, Via, IP, Navegador}. */
    Object login(Req req) {
        JsonObject b = req.body();
        User u = store.userByEmail(str(b, "Email"));
        if (u == null || !u.palavraPasse.equals(str(b, "Password"))) {
            return userAnswer(false, "E-mail ou palavra-passe inválidos.", null, null);
        }
        return userAnswer(true, "Sessão iniciada.", u, store.openSession(u));
    }

    /** {Nome, Email, PalavraPasse, ConfirmarPalavraPasse, Via}: a new client account, logged in. */
    Object registerUser(Req req) {
        JsonObject b = req.body();
        String email = str(b, "Email"), pass = str(b, "PalavraPasse");
        String refusal = email == null || !EMAIL.matcher(email.trim()).matches() ? "Endereço e-mail inválido."
                : pass == null || pass.isEmpty() ? "A palavra-passe é obrigatória."
                : !pass.equals(str(b, "ConfirmarPalavraPasse")) ? "A confirmação da palavra-passe não coincide."
                : store.userByEmail(email) != null ? "Já existe uma conta com este e-mail." : null;
        if (refusal != null) return userAnswer(false, refusal, null, null);
        User u = new User();
        u.id = (int) Store.nextId(store.utilizadores, x -> x.id);
        u.email = email.trim();
        u.nome = str(b, "Nome") == null ? u.email : str(b, "Nome");
        u.palavraPasse = pass;
        u.hashId = "u" + Store.randomHex().substring(0, 12);
        store.utilizadores.add(u);
        return userAnswer(true, "Registo efectuado com sucesso.", u, store.openSession(u));
    }

    /** Bearer; {CurrentPassword, NewPassword, ConfirmarPassword}. */
    Object changePassword(Req req) {
        User u = req.user();
        JsonObject b = req.body();
        String nova = str(b, "NewPassword");
        if (!u.palavraPasse.equals(str(b, "CurrentPassword"))) return fail("A palavra-passe actual está errada.");
        if (nova == null || nova.isEmpty()) return fail("A nova palavra-passe é obrigatória.");
        if (!nova.equals(str(b, "ConfirmarPassword"))) return fail("A confirmação da palavra-passe não coincide.");
        u.palavraPasse = nova;
        return ok("Palavra-passe modificada.");
    }

    /**
     * {AccessToken, RefreshToken, Via} (refresh) or {Id, Email, AccessToken, RefreshToken, Via}
     * (post, which also checks Id and Email): a new pair replaces the old one.
     */
    Object refresh(Req req, boolean checkUser) {
        JsonObject b = req.body();
        String access = str(b, "AccessToken"), refreshToken = str(b, "RefreshToken");
        User owner = store.userByToken(access);
        boolean userOk = !checkUser || (owner != null && owner.id == lng(b, "Id", -1)
                && owner.email.equalsIgnoreCase(String.valueOf(str(b, "Email"))));
        Session s = userOk ? store.refresh(access, refreshToken) : null;
        if (s == null) return fail("Sessão inválida.", "accessToken", "", "refreshToken", "");
        return ok("Token renovado.", "accessToken", s.accessToken, "refreshToken", s.refreshToken);
    }

    /** Bearer; {Token, AppId}. */
    Object fcmToken(Req req) {
        User u = req.user();
        String token = str(req.body(), "Token");
        if (token == null || token.isBlank()) return fail("Token FCM em falta.");
        if (!u.fcmTokens.contains(token)) u.fcmTokens.add(token);
        return ok("Token registado.", "userId", u.id, "appId", lng(req.body(), "AppId", 0));
    }

    /** {Erro, UserId} (ErroService): an error report from the app, kept in order. */
    Object error(Req req) {
        JsonObject b = req.body();
        JsonObject e = obj("id", store.erros.size() + 1, "json", String.valueOf(str(b, "Erro")),
                "userId", lng(b, "UserId", 0), "date", Store.now());
        store.erros.add(e);
        return ok("Erro registado.", "id", e.get("id"));
    }
}
