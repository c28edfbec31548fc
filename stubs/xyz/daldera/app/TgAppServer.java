/*
 * STAND-IN for the server behind "base" (the game bot's tg-app API), which cannot be had here and is
 * not rebuilt. It serves POST /api/tg-app/state and /api/tg-app/cmd over HTTPS on localhost, holds one
 * token and one state object, and changes that state by the commands it takes, so the app's jobs run
 * for real under Robolectric. Its key is the keystore the build makes (target/stub.jks), which the
 * test JVM trusts through javax.net.ssl.trustStore.
 */
package xyz.daldera.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TgAppServer {
    /** The one account's token. */
    public final String token;
    /** What /state answers: {"ok":true,"buyer":{...},"owner":{"tickets":[...]}}. */
    public final JSONObject state;
    private final HttpsServer server;

    public TgAppServer(String token, JSONObject state) throws Exception {
        this.token = token;
        this.state = state;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/tg-app/state", x -> answer(x, false));
        server.createContext("/api/tg-app/cmd", x -> answer(x, true));
        server.start();
    }

    public String base() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange x, boolean cmd) {
        try (HttpExchange ex = x) {
            byte[] out;
            try {
                JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean ok = token.equals(in.optString("token"));
                synchronized (this) {
                    if (ok && cmd) ok = command(in.optString("action"), in.optJSONObject("args"));
                    out = (ok && !cmd ? state : new JSONObject().put("ok", ok)).toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception bad) {
                out = "{\"ok\":false}".getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("content-type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ignored) {
        }
    }

    private boolean command(String action, JSONObject args) throws Exception {
        JSONObject buyer = state.getJSONObject("buyer");
        if (args == null) args = new JSONObject();
        switch (action) {
            case "pause":
                buyer.put("state", "pause");
                return true;
            case "resume":
                buyer.put("state", "on");
                return true;
            case "pause_for": {
                int hours = args.optInt("hours", 0);
                buyer.put("state", hours > 0 ? "rest" : "on");
                if (hours == 0) buyer.remove("rest");
                else buyer.put("rest", new JSONObject().put("until", new SimpleDateFormat("HH:mm", Locale.US)
                        .format(new Date(System.currentTimeMillis() + hours * 3600_000L))));
                return true;
            }
            case "ticket_reply": {
                JSONArray tks = state.getJSONObject("owner").getJSONArray("tickets");
                for (int i = 0; i < tks.length(); i++) {
                    JSONObject t = tks.getJSONObject(i);
                    if (t.optInt("id") == args.optInt("tid") && t.optString("fp").equals(args.optString("fp"))) {
                        t.getJSONArray("m").put(new JSONArray().put(System.currentTimeMillis()).put("owner")
                                .put(args.optString("text")));
                        return true;
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }
}
