// Stand-in for Facebook's servers (a sign-in service): its login screen hands the app an access token, and its Graph API answers "me" with the profile of the token's user, on 127.0.0.1.
package standin;

import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static standin.StandInServer.obj;

public class Facebook {
    /** access token -> profile of its user */
    private final Map<String, Map<String, Object>> profiles = new ConcurrentHashMap<>();
    private HttpServer http;

    /** Starts the Graph API's stand-in and points the Facebook SDK at it (its domain). */
    public static Facebook start() throws IOException {
        plainOnLoopback();
        Facebook fb = new Facebook();
        fb.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fb.http.createContext("/", fb::graph);
        fb.http.start();
        // the SDK calls https://graph.<domain>/...: "graph.facebook.com" becomes the user part of the URL
        FacebookSdk.setFacebookDomain("facebook.com@127.0.0.1:" + fb.http.getAddress().getPort());
        return fb;
    }

    public void stop() {
        http.stop(0);
        FacebookSdk.setFacebookDomain("facebook.com");
    }

    /**
     * Once per JVM: https on 127.0.0.1 is plain HTTP to the same port, through a connection that, as Android's
     * does, ignores the chunked mode the SDK sets on a GET; any other https URL keeps the JVM's own handler.
     */
    private static synchronized void plainOnLoopback() throws IOException {
        URL https = new URL("https://127.0.0.1/");
        URLStreamHandler loopback = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!"127.0.0.1".equals(u.getHost())) {
                    return new URL(https, u.toExternalForm()).openConnection();
                }
                return new GetConnection(u, new URL("http", u.getHost(), u.getPort(), u.getFile()));
            }
        };
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? loopback : null);
        } catch (Error alreadySet) {
            // set by this class in an earlier test (another Robolectric sandbox loads its own copy)
        }
    }

    /** A GET (the only call the Graph stand-in serves) sent on connect, chunked mode left out as nothing is sent. */
    private static class GetConnection extends HttpURLConnection {
        private final URL plain;
        private HttpURLConnection real;

        GetConnection(URL url, URL plain) {
            super(url);
            this.plain = plain;
        }

        @Override
        public void connect() throws IOException {
            if (real == null) {
                real = (HttpURLConnection) plain.openConnection();
                real.setRequestMethod(method);
                real.setConnectTimeout(getConnectTimeout());
                real.setReadTimeout(getReadTimeout());
                getRequestProperties().forEach((key, values) -> values.forEach(v -> real.addRequestProperty(key, v)));
                connected = true;
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return real.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return real == null ? null : real.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return real.getResponseCode();
        }

        @Override
        public void disconnect() {
            if (real != null) real.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    /**
     * The user signs in on Facebook's login screen and grants the app's read permissions: the result
     * Intent Facebook's login activity hands back to the app (a LoginClient.Result with a new token).
     */
    public Intent login(String id, String firstName, String lastName, String email) throws Exception {
        String token = UUID.randomUUID().toString();
        profiles.put(token, obj("id", id, "name", firstName + " " + lastName, "first_name", firstName,
                "last_name", lastName, "email", email,
                "picture", obj("data", obj("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/" + id + "/picture"))));
        Set<String> permissions = new HashSet<>(Arrays.asList("public_profile", "email"));
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), id, permissions, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600_000L), new Date(), null);
        Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
        Constructor<?> newRequest = request.getDeclaredConstructor(LoginBehavior.class, Set.class, DefaultAudience.class,
                String.class, String.class, String.class);
        newRequest.setAccessible(true);
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request, AccessToken.class);
        tokenResult.setAccessible(true);
        Object result = tokenResult.invoke(null, newRequest.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, permissions,
                DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), UUID.randomUUID().toString()), accessToken);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result);
    }

    /** Graph API: GET /{version}/me?access_token=...&fields=... gives those fields of the token's user; nothing else is served. */
    private void graph(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
            params.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
        }
        Map<String, Object> me = profiles.get(String.valueOf(params.get("access_token")));
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String field : String.valueOf(params.get("fields")).split(",")) {
            if (me != null && me.containsKey(field)) answer.put(field, me.get(field));
        }
        int code = 200;
        if (!ex.getRequestURI().getPath().endsWith("/me")) {
            code = 404;
            answer = obj("error", obj("message", "Unsupported request", "type", "GraphMethodException", "code", 100));
        } else if (me == null) {
            code = 400;
            answer = obj("error", obj("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190));
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        System.out.println("[facebook] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
