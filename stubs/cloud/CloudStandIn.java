/*
 * Stand-in for the IoT cloud (ApiPaths.endpointUrl) and its token service (ApiPaths.secureTokenUrl),
 * for the tests and the example: it is not the real cloud. It serves on this machine, keeps users,
 * codes, tokens and cloud configs in memory, and "mails" a code by keeping it for codeFor(email).
 * The cloud answers under /api/v1/, the token service under /securetoken.
 */
package cloud;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class CloudStandIn {
    private static final long TOKEN_SECONDS = 3600;

    private static final class User {
        final JSONObject record = new JSONObject();
        String password;
        boolean verified;
        boolean disabled;
    }

    private static final class IdToken {
        final String userId;
        final long expiresAt;

        IdToken(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Refusal extends RuntimeException {
        final int status;
        final JSONObject body;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
            this.body = new JSONObject().put("message", message);
        }
    }

    private final HttpServer server;
    private final String appKey;
    private final String appSecret;
    private final String appName;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, IdToken> idTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> customTokens = new HashMap<>();
    private final Map<String, String> codeEmails = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, JSONObject> configs = new HashMap<>();

    private CloudStandIn(int port, String appKey, String appSecret, String appName) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.appName = appName;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves the app with this key pair and name; port 0 takes a free one. */
    public static CloudStandIn start(int port, String appKey, String appSecret, String appName) throws IOException {
        return new CloudStandIn(port, appKey, appSecret, appName);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The last code mailed to this address. */
    public synchronized String codeFor(String email) {
        return lastCodes.get(email);
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            answer = answer(exchange);
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = refusal.body;
        } catch (RuntimeException e) {
            status = 400;
            answer = new JSONObject().put("message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized JSONObject answer(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String path = exchange.getRequestURI().getPath();
        Headers headers = exchange.getRequestHeaders();
        String authorization = headers.getFirst("Authorization");
        String bearer = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
        // This token path ignores the key query value and the grant_type field, and answers any
        // refresh_token it issued. The public secure token service instead refuses a request with
        // a missing or invalid API key or with a grant_type other than refresh_token.
        if (path.equals("/securetoken")) {
            String refreshToken = form(text).get("refresh_token");
            if (!refreshTokens.containsKey(refreshToken))
                throw new Refusal(400, "unknown refresh token");
            return tokens(refreshTokens.get(refreshToken), refreshToken);
        }
        if (!path.startsWith("/api/v1/"))
            throw new Refusal(404, "no such path " + path);
        String route = exchange.getRequestMethod() + " " + path.substring("/api/v1/".length());
        JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (route.equals("POST authen/user/renewtoken")) {
            IdToken token = idTokens.get(bearer);
            if (token == null || !token.userId.equals(in.getString("id")))
                throw new Refusal(401, "token was not issued to " + in.optString("id"));
            return tokens(token.userId, issue(refreshTokens, token.userId));
        }
        if (!appKey.equals(headers.getFirst("x-appkey")) || !appSecret.equals(headers.getFirst("x-appsecret")))
            throw new Refusal(403, "unknown app");
        User user = null;
        if (bearer != null) {
            IdToken token = idTokens.get(bearer);
            if (token == null || token.expiresAt < System.currentTimeMillis()) {
                Refusal refusal = new Refusal(401, "token unknown or expired");
                refusal.body.put("errorCode", 1004);
                throw refusal;
            }
            user = users.get(token.userId);
        }
        switch (route) {
            case "POST authen/signup": {
                String email = in.getString("email");
                if (find("email", email) != null || find("username", in.optString("username", null)) != null)
                    throw new Refusal(409, "account taken");
                User created = new User();
                String userId = "u" + (users.size() + 1);
                created.record.put("userId", userId).put("username", in.opt("username")).put("email", email).put("phone", in.opt("phone"));
                created.password = in.getString("password");
                users.put(userId, created);
                mail(email);
                return new JSONObject().put("userId", userId);
            }
            case "POST authen/signin":
                for (User candidate : users.values()) {
                    boolean named = false;
                    boolean same = candidate.password.equals(in.optString("password"));
                    for (String key : new String[] {"username", "email", "phone"}) {
                        if (in.has(key)) {
                            named = true;
                            same &= in.getString(key).equals(candidate.record.optString(key));
                        }
                    }
                    if (named && same && candidate.verified && !candidate.disabled)
                        return signedIn(candidate);
                }
                throw new Refusal(403, "wrong account or password");
            case "POST authen/password/forgot":
                if (find("email", in.getString("email")) == null)
                    throw new Refusal(404, "unknown email");
                mail(in.getString("email"));
                return success();
            case "POST authen/password/reset": {
                String email = codeEmails.remove(in.getString("code"));
                if (email == null)
                    throw new Refusal(400, "bad code");
                User owner = find("email", email);
                if (in.has("newpassword"))
                    owner.password = in.getString("newpassword");
                owner.verified = true;
                return signedIn(owner);
            }
            case "POST authen/token/custom": {
                String grant = headers.getFirst("x-granttype");
                if (grant == null)
                    return new JSONObject().put("token", issue(customTokens, record(user).getString("userId")));
                String token = headers.getFirst("x-token");
                if (grant.equals("CUSTOM_TOKEN") && customTokens.containsKey(token))
                    return signedIn(users.get(customTokens.remove(token)));
                if (grant.equals("REFRESH_TOKEN") && refreshTokens.containsKey(token))
                    return tokens(refreshTokens.get(token), token);
                throw new Refusal(401, "bad " + grant);
            }
            case "GET user/extrainfo":
                return record(user);
            case "POST user/extrainfo/remove":
                record(user).remove(in.getString("key"));
                return record(user);
            case "POST user/extrainfo/usermode":
                record(user).put("userMode", in.getInt("userMode"));
                return success();
            case "POST user/disable": {
                String userId = record(user).getString("userId");
                user.disabled = true;
                idTokens.values().removeIf(token -> token.userId.equals(userId));
                refreshTokens.values().removeIf(userId::equals);
                customTokens.values().removeIf(userId::equals);
                return success();
            }
            case "GET app/info":
                return new JSONObject().put("appKey", appKey).put("appName", appName);
            case "POST cloudconfig/generate": {
                String code = UUID.randomUUID().toString();
                configs.put(code, new JSONObject().put("verifyId", in.getString("verifyId")).put("config", in.getJSONObject("config"))
                        .put("expiresAt", System.currentTimeMillis() + in.getLong("expireIn") * 1000));
                return new JSONObject().put("code", code);
            }
            case "GET cloudconfig/get": {
                Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
                JSONObject config = configs.get(query.get("id"));
                if (config == null || !config.getString("verifyId").equals(query.get("verifyId"))
                        || config.getLong("expiresAt") < System.currentTimeMillis())
                    throw new Refusal(404, "no such config");
                return new JSONObject().put("config", config.getJSONObject("config"));
            }
            default:
                throw new Refusal(404, "no such route " + route);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String field : text == null ? new String[0] : text.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2)
                fields.put(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair[1], UTF_8));
        }
        return fields;
    }

    private User find(String key, String value) {
        for (User user : users.values())
            if (value != null && value.equals(user.record.optString(key, null)))
                return user;
        return null;
    }

    private JSONObject record(User user) {
        if (user == null)
            throw new Refusal(401, "sign in first");
        return user.record;
    }

    private void mail(String email) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codeEmails.put(code, email);
        lastCodes.put(email, code);
    }

    private String issue(Map<String, String> tokens, String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    private JSONObject signedIn(User user) {
        String userId = user.record.getString("userId");
        return tokens(userId, issue(refreshTokens, userId));
    }

    private JSONObject tokens(String userId, String refreshToken) {
        String idToken = UUID.randomUUID().toString();
        idTokens.put(idToken, new IdToken(userId, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        return new JSONObject().put("id_token", idToken).put("refresh_token", refreshToken)
                .put("expires_in", String.valueOf(TOKEN_SECONDS)).put("user_id", userId);
    }

    private static JSONObject success() {
        return new JSONObject().put("success", true);
    }
}
