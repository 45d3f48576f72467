/*
 * Stand-in for the app's backend: the outside HTTP services the app reaches by host name (stubs/hosts
 * maps them to 127.0.0.1), served on ports 80 and 443. Aliyun OSS (PUT/GET of objects by host and path,
 * for chat media and topic images) and the WeChat and Weibo APIs used for sign-in, answered from the
 * request itself.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Routes each request by host: the WeChat and Weibo hosts get sign-in answers built from the
 * request, and every other host is treated as OSS storage, keyed by host plus path in the forum's
 * shared object map and locked on the forum.
 */
final class Storage implements HttpHandler {

    private final Forum forum;

    Storage(Forum forum) {
        this.forum = forum;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestURI().getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
            }
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = Backend.parseQuery(ex.getRequestURI().getRawQuery(), new HashMap<String, String>());
            if ("api.weixin.qq.com".equals(host)) {
                json(ex, 200, wechat(path, q));
            } else if ("api.weibo.com".equals(host)) {
                weibo(ex, path, q);
            } else {
                oss(ex, host, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Backend.send(ex, 500, null, null);
        }
    }

    private void oss(HttpExchange ex, String host, String path) throws IOException {
        String key = host + path;
        String method = ex.getRequestMethod();
        // a request signed with STS credentials carries their token; public reads carry none
        String token = ex.getRequestHeaders().getFirst("x-oss-security-token");
        if (token != null) {
            Long expires;
            synchronized (forum) {
                expires = forum.stsTokens.get(token);
            }
            if (expires == null || expires < System.currentTimeMillis()) {
                String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + (expires == null
                        ? "InvalidSecurityToken</Code><Message>The security token you provided is invalid."
                        : "SecurityTokenExpired</Code><Message>The security token you provided has expired.")
                        + "</Message><RequestId>" + requestId() + "</RequestId><HostId>" + host + "</HostId></Error>";
                Backend.send(ex, 403, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        // Unlike real OSS, which verifies the Authorization signature and bucket permissions, this
        // stub stores any PUT and serves any GET once the optional security token passes.
        if ("PUT".equals(method)) {
            byte[] data = Backend.readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (forum) {
                forum.objects.put(key, new Forum.Blob(type == null ? "application/octet-stream" : type, data));
            }
            ex.getResponseHeaders().set("ETag", "\"" + md5(data).toUpperCase(Locale.ROOT) + "\"");
            ex.getResponseHeaders().set("x-oss-request-id", requestId());
            Backend.send(ex, 200, null, null);
            return;
        }
        Forum.Blob blob;
        synchronized (forum) {
            blob = forum.objects.get(key);
        }
        if (blob == null || !("GET".equals(method) || "HEAD".equals(method))) {
            String id = requestId();
            ex.getResponseHeaders().set("x-oss-request-id", id);
            String code = blob == null ? "NoSuchKey" : "MethodNotAllowed";
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                    + (blob == null ? "The specified key does not exist." : "The method is not allowed.")
                    + "</Message><RequestId>" + id + "</RequestId><HostId>" + host + "</HostId></Error>";
            Backend.send(ex, blob == null ? 404 : 405, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("ETag", "\"" + md5(blob.data).toUpperCase(Locale.ROOT) + "\"");
        ex.getResponseHeaders().set("x-oss-request-id", requestId());
        Backend.send(ex, 200, blob.type, blob.data);
    }

    // The WeChat answers come with status 200 and errcode, as WeChat's do. The token is derived from the
    // code, openid and unionid from the token, so the same code always gives the same WeChat user.
    private JsonObject wechat(String path, Map<String, String> q) {
        JsonObject o = new JsonObject();
        if ("/sns/oauth2/access_token".equals(path)) {
            String code = q.get("code");
            // The appid and secret parameters that WeChat requires are ignored here, and any
            // non-empty code is accepted, not just one that WeChat issued.
            if (code == null || code.isEmpty() || !"authorization_code".equals(q.get("grant_type"))) {
                o.addProperty("errcode", "40029");
                o.addProperty("errmsg", "invalid code");
                return o;
            }
            String token = "WX" + md5("token:" + code);
            o.addProperty("access_token", token);
            o.addProperty("expires_in", "7200");
            o.addProperty("refresh_token", "WXR" + md5("refresh:" + code));
            o.addProperty("openid", openid(token));
            o.addProperty("scope", "snsapi_userinfo");
            o.addProperty("unionid", unionid(token));
            return o;
        }
        if ("/sns/userinfo".equals(path)) {
            String token = q.get("access_token");
            // Any token starting with WX is accepted, whereas WeChat checks it against the tokens
            // it issued and their expiry.
            if (token == null || !token.startsWith("WX")) {
                o.addProperty("errcode", "40001");
                o.addProperty("errmsg", "invalid credential, access_token is invalid");
                return o;
            }
            String openid = openid(token);
            if (!openid.equals(q.get("openid"))) {
                o.addProperty("errcode", "40003");
                o.addProperty("errmsg", "invalid openid");
                return o;
            }
            String unionid = unionid(token);
            o.addProperty("openid", openid);
            o.addProperty("nickname", "wx" + unionid.substring(1, 7));
            o.addProperty("sex", "0");
            o.addProperty("province", "");
            o.addProperty("city", "");
            o.addProperty("country", "CN");
            o.addProperty("headimgurl", forum.generatedImage("wx", openid));
            o.add("privilege", new JsonArray());
            o.addProperty("unionid", unionid);
            o.addProperty("language", "zh_CN");
            return o;
        }
        o.addProperty("errcode", "40066");
        o.addProperty("errmsg", "invalid url");
        return o;
    }

    // Weibo errors are non-2xx with a top-level error_code, which RequestHandler reads.
    private void weibo(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        JsonObject o = new JsonObject();
        String token = q.get("access_token");
        String uid = q.get("uid");
        if (!"/2/users/show.json".equals(path)) {
            o.addProperty("error", "Request Api not found!");
            o.addProperty("error_code", "10023");
            json(ex, 404, o);
        } else if (token == null || token.isEmpty() || uid == null || uid.isEmpty()) {
            o.addProperty("error", "auth faild!");
            o.addProperty("error_code", "21301");
            o.addProperty("request", path);
            json(ex, 400, o);
        } else {
            o.addProperty("id", uid);
            o.addProperty("screen_name", "wb" + (uid.length() > 6 ? uid.substring(uid.length() - 6) : uid));
            o.addProperty("avatar_large", forum.generatedImage("wb", uid));
            json(ex, 200, o);
        }
    }

    private static String openid(String token) {
        return "o" + md5("openid:" + token).substring(0, 27);
    }

    private static String unionid(String token) {
        return "u" + md5("unionid:" + token).substring(0, 27);
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        Backend.send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase(Locale.ROOT);
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
