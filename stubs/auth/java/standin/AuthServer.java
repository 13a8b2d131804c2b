// A stand-in for the Pugpig auth server, for running and testing the app on this machine (see the class comment).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the Pugpig auth server that the app's config names (auth base_url and google_store base_url), over
 * HTTPS where auth.example.com resolves (stubs/hosts). Everything it knows comes from a JSON data file (accounts.json):
 * "providers", each named as the first part of the path, with "sign_in_fields" (the credentials sign-in takes),
 * "token_lifetime_seconds", "refusal_message", optional "callback_url"/"callback_param" (the web sign-in's redirect) and
 * "accounts" (each with "credentials", "subscription" active|inactive|suspended, "message", optional "issues",
 * "userinfo" scheme to term(s), "token_lifetime_seconds"); and "purchases", the store purchases it knows by
 * purchaseToken ("subscription", "issues"). Per provider, under /&lt;provider&gt;/:
 * <ul>
 * <li>sign_in/?&lt;fields&gt; : &lt;token&gt;T&lt;/token&gt; for matching credentials, else 403 &lt;token message=".."/&gt;</li>
 * <li>web_sign_in/ : the web sign-in page, a form of the sign-in fields; its POST redirects (303) to
 * callback_url?&lt;callback_param&gt;=T (or ?code=C when the page was opened with a PKCE code_challenge), or shows
 * the form again with the refusal</li>
 * <li>verify_subscription/?token=T : &lt;subscription state=".." message=".."&gt; with issues/issue and userinfo/category;
 * state "stale" for an expired token, "unknown" for a token it never issued or has replaced</li>
 * <li>renew_token/?token=T : a new token for a known one (expired or not), which replaces it; else 403</li>
 * <li>token/ (POST, OAuth 2 with PKCE) : for grant_type authorization_code, the code the web sign-in redirected with when
 * its page was opened with a code_challenge, and its code_verifier; for grant_type refresh_token, a refresh token
 * it gave; answers {"access_token", "refresh_token"} (the provider's "client_id", if set, must come too)</li>
 * <li>receipt_postback_googleplay/ (POST token, receipt) : links the receipt's known purchases to the token's account</li>
 * <li>verify_subscription (POST receipt) : the state and issues that the receipt's known purchases give</li>
 * <li>edition_credentials/?token=T&amp;product_id=P (Pugpig), ?sku=P with a POST receipt (Google) or
 * ?product_sku=P&amp;token=&lt;purchase token&gt; (Amazon) : &lt;credentials&gt; with the userid and password that
 * "edition_credentials" names for P, when an active subscription or an issue grant covers P, else
 * &lt;credentials&gt;&lt;error status="PurchaseCancelled|SubscriptionExpired" message=".."/&gt;</li>
 * <li>sign_out/?token=T : forgets the token; register_googleplay_receipt/ : as receipt_postback_googleplay/</li>
 * </ul>
 * A purchase marked "cancelled" grants nothing.
 * Issued tokens and links live in memory. The TLS key is a PKCS12 key store with the password "standin".
 */
public final class AuthServer {
    /** The auth server's host name: the stand-in listens where it resolves (stubs/hosts). */
    public static final String HOST = "auth.example.com";

    private final Map<String, Object> data;
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<Map<String, Object>, List<Map<String, Object>>> links = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Map<String, Object>> refreshTokens = new HashMap<>();

    private record Token(Map<String, Object> account, Instant expires) {}

    private record Code(Map<String, Object> account, String challenge) {}

    private AuthServer(Path dataFile, int port, Path keystore) throws Exception {
        data = asMap(new Json(Files.readString(dataFile)).value());
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now, while the JDK's own providers come first (see PublicationServer).
        tls.createSSLEngine().getSupportedCipherSuites();

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static AuthServer start(Path dataFile, int port, Path keystore) throws Exception {
        return new AuthServer(dataFile, port, keystore);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            Map<String, Object> provider = path.length == 2 ? asMap(asMap(data.get("providers")).get(path[0])) : null;
            if (provider == null) {
                reply(exchange, 404, "text/plain", "Not Found\n");
                return;
            }
            synchronized (this) {
                switch (path[1]) {
                    case "sign_in" -> signIn(exchange, provider, params);
                    case "web_sign_in" -> webSignIn(exchange, provider, params);
                    case "verify_subscription" -> {
                        if (params.containsKey("receipt")) verifyReceipt(exchange, params.get("receipt"));
                        else verify(exchange, params.get("token"));
                    }
                    case "renew_token" -> renew(exchange, params.get("token"));
                    case "token" -> exchangeToken(exchange, provider, params);
                    case "receipt_postback_googleplay", "register_googleplay_receipt" -> link(exchange, params.get("token"), params.get("receipt"));
                    case "edition_credentials" -> editionCredentials(exchange, params);
                    case "sign_out" -> {
                        tokens.remove(String.valueOf(params.get("token")));
                        reply(exchange, 200, "application/xml", "<token/>");
                    }
                    default -> reply(exchange, 404, "text/plain", "Not Found\n");
                }
            }
        }
    }

    // the provider's account whose credentials the request gives, or null
    private static Map<String, Object> account(Map<String, Object> provider, Map<String, String> params) {
        for (Object account : asList(provider.get("accounts"))) {
            Map<String, Object> credentials = asMap(asMap(account).get("credentials"));
            if (!credentials.isEmpty() && credentials.entrySet().stream().allMatch(c -> c.getValue().equals(params.get(c.getKey())))) {
                return asMap(account);
            }
        }
        return null;
    }

    private String random() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private String issue(Map<String, Object> provider, Map<String, Object> account) {
        String token = random();
        Object lifetime = account.getOrDefault("token_lifetime_seconds", provider.get("token_lifetime_seconds"));
        tokens.put(token, new Token(account, Instant.now().plusSeconds(((Number) lifetime).longValue())));
        return token;
    }

    private void signIn(HttpExchange exchange, Map<String, Object> provider, Map<String, String> params) throws IOException {
        Map<String, Object> account = account(provider, params);
        if (account == null) {
            reply(exchange, 403, "application/xml", "<token message=\"" + xml(provider.get("refusal_message")) + "\"/>");
        } else {
            reply(exchange, 200, "application/xml", "<token>" + issue(provider, account) + "</token>");
        }
    }

    private void webSignIn(HttpExchange exchange, Map<String, Object> provider, Map<String, String> params) throws IOException {
        String refusal = "";
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, Object> account = account(provider, params);
            if (account != null) {
                String challenge = params.get("code_challenge"), code = null;
                if (challenge != null) {
                    code = random();
                    codes.put(code, new Code(account, challenge));
                }
                String callback = provider.get("callback_url") + "?" + (code != null ? "code=" + code : provider.get("callback_param") + "="
                        + URLEncoder.encode(issue(provider, account), StandardCharsets.UTF_8));
                exchange.getResponseHeaders().set("Location", callback);
                exchange.sendResponseHeaders(303, -1);
                return;
            }
            refusal = "<p class=\"error\">" + xml(provider.get("refusal_message")) + "</p>\n";
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Sign in</title></head><body>\n<h1>Sign in</h1>\n")
                .append(refusal).append("<form method=\"post\">\n");
        for (Object field : asList(provider.get("sign_in_fields"))) {
            page.append("<label>").append(xml(field)).append(" <input name=\"").append(xml(field)).append("\" type=\"")
                    .append(field.equals("password") ? "password" : "text").append("\"></label>\n");
        }
        reply(exchange, 200, "text/html; charset=utf-8", page.append("<button type=\"submit\">Sign in</button>\n</form>\n</body></html>\n").toString());
    }

    // OAuth 2 token endpoint: an authorization code with its PKCE verifier, or a refresh token, for an access token
    private void exchangeToken(HttpExchange exchange, Map<String, Object> provider, Map<String, String> params) throws IOException {
        Map<String, Object> account = null;
        if ("authorization_code".equals(params.get("grant_type"))) {
            Code code = codes.remove(String.valueOf(params.get("code")));
            String verifier = params.get("code_verifier");
            if (code != null && verifier != null && code.challenge().equals(challenge(verifier))) {
                account = code.account();
            }
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            account = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
        }
        if (account == null || provider.containsKey("client_id") && !provider.get("client_id").equals(params.get("client_id"))) {
            reply(exchange, 400, "application/json", "{\"error\": \"invalid_grant\"}");
            return;
        }
        String refreshToken = random();
        refreshTokens.put(refreshToken, account);
        reply(exchange, 200, "application/json", "{\"access_token\": \"" + issue(provider, account) + "\", \"token_type\": \"Bearer\", "
                + "\"refresh_token\": \"" + refreshToken + "\"}");
    }

    // the S256 code challenge of a PKCE code verifier
    private static String challenge(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void verify(HttpExchange exchange, String token) throws IOException {
        Token known = token == null ? null : tokens.get(token);
        if (known == null) {
            reply(exchange, 200, "application/xml", "<subscription state=\"unknown\" message=\"Please sign in again.\"/>");
        } else if (Instant.now().isAfter(known.expires())) {
            reply(exchange, 200, "application/xml", "<subscription state=\"stale\"/>");
        } else {
            List<Map<String, Object>> grants = new ArrayList<>(List.of(known.account()));
            grants.addAll(links.getOrDefault(known.account(), List.of()));
            reply(exchange, 200, "application/xml", subscription(grants, known.account()));
        }
    }

    private void renew(HttpExchange exchange, String token) throws IOException {
        Token known = token == null ? null : tokens.remove(token);
        if (known == null) {
            reply(exchange, 403, "application/xml", "<token message=\"Please sign in again.\"/>");
            return;
        }
        Map<String, Object> provider = null;
        for (Object p : asMap(data.get("providers")).values()) {
            if (asList(asMap(p).get("accounts")).contains(known.account())) provider = asMap(p);
        }
        reply(exchange, 200, "application/xml", "<token>" + issue(provider, known.account()) + "</token>");
    }

    private void verifyReceipt(HttpExchange exchange, String receipt) throws IOException {
        List<Map<String, Object>> purchases = purchases(receipt);
        if (purchases == null) {
            reply(exchange, 400, "application/xml", "<subscription message=\"The receipt could not be read.\"/>");
        } else {
            reply(exchange, 200, "application/xml", subscription(purchases, null));
        }
    }

    private void link(HttpExchange exchange, String token, String receipt) throws IOException {
        Token known = token == null ? null : tokens.get(token);
        List<Map<String, Object>> purchases = purchases(receipt);
        if (known == null || Instant.now().isAfter(known.expires())) {
            reply(exchange, 401, "application/xml", "<receipt message=\"Please sign in again.\"/>");
        } else if (purchases == null || purchases.isEmpty()) {
            reply(exchange, 400, "application/xml", "<receipt message=\"The receipt has no purchase we know.\"/>");
        } else {
            links.computeIfAbsent(known.account(), a -> new ArrayList<>()).addAll(purchases);
            reply(exchange, 200, "application/xml", "<receipt status=\"linked\"/>");
        }
    }

    // the credentials of the product that the request's grants cover: a token's account with its linked purchases, a
    // store receipt's purchases, or a store purchase token's purchase
    private void editionCredentials(HttpExchange exchange, Map<String, String> params) throws IOException {
        String product = params.getOrDefault("product_id", params.getOrDefault("sku", params.get("product_sku")));
        Token known = params.get("token") == null ? null : tokens.get(params.get("token"));
        Object purchase = asMap(data.get("purchases")).get(String.valueOf(params.get("token")));
        List<Map<String, Object>> grants = new ArrayList<>();
        if (known != null && Instant.now().isBefore(known.expires())) {
            grants.add(known.account());
            grants.addAll(links.getOrDefault(known.account(), List.of()));
        } else if (params.containsKey("receipt") && purchases(params.get("receipt")) != null) {
            grants.addAll(purchases(params.get("receipt")));
        } else if (purchase != null) {
            grants.add(asMap(purchase));
        }
        boolean granted = false, cancelled = false;
        for (Map<String, Object> grant : grants) {
            boolean covers = "active".equals(grant.get("subscription")) || asList(grant.get("issues")).contains(product);
            cancelled |= covers && Boolean.TRUE.equals(grant.get("cancelled"));
            granted |= covers && !Boolean.TRUE.equals(grant.get("cancelled"));
        }
        Map<String, Object> credentials = asMap(asMap(data.get("edition_credentials")).get(product));
        if (granted && !credentials.isEmpty()) {
            reply(exchange, 200, "application/xml", "<credentials><userid>" + xml(credentials.get("userid")) + "</userid><password>"
                    + xml(credentials.get("password")) + "</password></credentials>");
        } else {
            Object message = known != null ? known.account().get("message") : null;
            reply(exchange, 200, "application/xml", "<credentials><error status=\"" + (cancelled ? "PurchaseCancelled" : "SubscriptionExpired")
                    + "\" message=\"" + xml(message) + "\"/></credentials>");
        }
    }

    // the known purchases in a store receipt: base64 (line breaks allowed) of [{"r": {purchase JSON}, "s": signature}, ...]; null if unreadable
    private List<Map<String, Object>> purchases(String receipt) {
        try {
            List<Map<String, Object>> purchases = new ArrayList<>();
            for (Object entry : asList(new Json(new String(Base64.getMimeDecoder().decode(receipt), StandardCharsets.UTF_8)).value())) {
                Object purchaseToken = asMap(asMap(entry).get("r")).get("purchaseToken");
                Object purchase = purchaseToken == null ? null : asMap(data.get("purchases")).get(purchaseToken.toString());
                if (purchase != null) purchases.add(asMap(purchase));
            }
            return purchases;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // the subscription answer of a set of grants (an account, its linked purchases): active if one is, issues of all
    private static String subscription(List<Map<String, Object>> grants, Map<String, Object> account) {
        String state = "inactive", message = account != null && account.get("message") != null ? account.get("message").toString() : "";
        List<Object> issues = null;
        for (Map<String, Object> grant : grants) {
            if (Boolean.TRUE.equals(grant.get("cancelled"))) continue;
            if ("active".equals(grant.get("subscription")) || "suspended".equals(grant.get("subscription")) && state.equals("inactive")) {
                state = grant.get("subscription").toString();
            }
            if (grant.containsKey("issues")) {
                if (issues == null) issues = new ArrayList<>();
                issues.addAll(asList(grant.get("issues")));
            }
        }
        StringBuilder answer = new StringBuilder("<subscription state=\"").append(state).append("\" message=\"").append(xml(message)).append("\">");
        if (issues != null) {
            answer.append("<issues>");
            issues.forEach(issue -> answer.append("<issue>").append(xml(issue)).append("</issue>"));
            answer.append("</issues>");
        }
        if (account != null && account.get("userinfo") != null) {
            answer.append("<userinfo>");
            asMap(account.get("userinfo")).forEach((scheme, terms) -> {
                for (Object term : terms instanceof List ? asList(terms) : List.of(terms)) {
                    answer.append("<category scheme=\"").append(xml(scheme)).append("\" term=\"").append(xml(term)).append("\"/>");
                }
            });
            answer.append("</userinfo>");
        }
        return answer.append("</subscription>").toString();
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /** The text escaped for XML content and attribute values (also the publication stand-in's search feed). */
    static String xml(Object text) {
        return String.valueOf(text == null ? "" : text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : List.of();
    }

    /** A small JSON reader: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Double), booleans, null (also the
     * publication stand-in's story lookups). */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (next() != '}') {
                    String key = (String) value();
                    expect(':');
                    map.put(key, value());
                    if (next() == ',') at++;
                }
                at++;
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') at++;
                }
                at++;
                return list;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            ch = switch (ch) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> ch; };
                        }
                    }
                    s.append(ch);
                }
                at++;
                return s.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return switch (word) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> Double.parseDouble(word);
            };
        }

        private char next() {
            skipSpace();
            return text.charAt(at);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("Expected " + c + " at " + at);
            at++;
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }

    /** Arguments: the data file, the port (443) and the key store. Runs until the process is killed. */
    public static void main(String[] args) throws Exception {
        Path dataFile = Paths.get(args.length > 0 ? args[0] : "stubs/auth/accounts.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path keystore = Paths.get(args.length > 2 ? args[2] : "target/standin.p12");
        start(dataFile, port, keystore);
        System.out.println("Auth stand-in: " + dataFile + " on port " + port + " of " + HOST);
    }
}
