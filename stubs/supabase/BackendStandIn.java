// Stand-in for the Supabase backend's REST RPC (mark_call_ended, call_participant_ping) over HTTPS on loopback, recording each call.
package supabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS server on loopback for {@code <url>/rest/v1/rpc/<function>}: 401 on a wrong apikey or a
 * missing bearer token, 404 on an unknown function, else 204 and the call is recorded.
 * The certificate is stubs/supabase/localhost.p12 (CN=localhost, SAN dns:localhost), read from
 * the working directory (Maven's basedir).
 */
public final class BackendStandIn {
    public static final String KEYSTORE = "stubs/supabase/localhost.p12";
    private static final char[] PASSWORD = "renreza-standin".toCharArray();

    private final String apiKey;
    private HttpsServer server;

    /** mark_call_ended: p_call_id -> {p_status, p_reason}. */
    public final Map<String, String[]> ended = new LinkedHashMap<>();
    /** call_participant_ping: p_calls_id -> number of pings. */
    public final Map<String, Integer> pings = new LinkedHashMap<>();
    /** Requests answered 401. */
    public volatile int unauthorized;

    public BackendStandIn(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public BackendStandIn start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeyStore(), PASSWORD);
        ssl.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/rest/v1/rpc/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "https://localhost:" + port();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Makes every HttpsURLConnection of this process trust the stand-in's certificate. */
    public static void trustCertificate() throws Exception {
        Certificate cert = loadKeyStore().getCertificate("localhost");
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("localhost", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    public synchronized int pings(String callsId) {
        Integer n = pings.get(callsId);
        return n == null ? 0 : n;
    }

    public synchronized String[] ended(String callId) {
        return ended.get(callId);
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("backend: pings=").append(pings).append(" ended={");
        String sep = "";
        for (Map.Entry<String, String[]> e : ended.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=').append(Arrays.toString(e.getValue()));
            sep = ", ";
        }
        return sb.append("} unauthorized=").append(unauthorized).toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String function = ex.getRequestURI().getPath().substring("/rest/v1/rpc/".length());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = 204;
            synchronized (this) {
                // Any non-empty token after "Bearer " passes in this stub, unlike Supabase, which
                // verifies the token as a signed JWT and answers 401 when it is invalid or
                // expired.
                if (!apiKey.equals(ex.getRequestHeaders().getFirst("apikey"))
                        || auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                    unauthorized++;
                    code = 401;
                } else if (!"POST".equals(ex.getRequestMethod())) {
                    code = 405;
                } else if ("mark_call_ended".equals(function)) {
                    JSONObject json = new JSONObject(body);
                    ended.put(json.getString("p_call_id"),
                        new String[] {json.getString("p_status"), json.getString("p_reason")});
                } else if ("call_participant_ping".equals(function)) {
                    pings.merge(new JSONObject(body).getString("p_calls_id"), 1, Integer::sum);
                } else {
                    code = 404;
                }
            }
            ex.sendResponseHeaders(code, -1);
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    private static KeyStore loadKeyStore() throws Exception {
        File file = new File(KEYSTORE);
        if (!file.isFile()) file = new File(System.getProperty("basedir", "."), KEYSTORE);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }
}
