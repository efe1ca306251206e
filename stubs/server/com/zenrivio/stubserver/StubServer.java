package com.zenrivio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for every outside host the app calls, which these machines cannot reach: one HTTPS
 * server on port 443 of the loopback address that the JVM's hosts file
 * (-Djdk.net.hosts.file) gives api.service.example, answering each request by its Host header.
 * The app's back end ({@link Backend}) answers api.service.example and stream.service.example,
 * {@link DriveHost} www.googleapis.com and accounts.google.com, {@link GraphHost}
 * graph.facebook.com, {@link MapsHost} maps.googleapis.com and {@link MessagingHost}, to which
 * the back end leaves its notices, messaging.service.example; other hosts join with
 * {@link #addHost}. The key pair is server.p12 beside the trust store named
 * by -Djavax.net.ssl.trustStore (the build makes both with keytool), opened with
 * -Djavax.net.ssl.trustStorePassword. The hosts keep their state in memory; when
 * -Dstubserver.state names a file (the start does, the tests don't), the server writes it there
 * after each request and takes it up again when it starts, so that it outlives the run.
 */
public final class StubServer {

    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<String, HttpHandler>();

    private static final String STATE_FILE = System.getProperty("stubserver.state", "");

    /** The hosts that keep state, in the order that the state file holds them. */
    private static final Object[] KEPT;

    private static HttpsServer server;

    static {
        Object[] kept = load();
        MessagingHost messaging = kept != null ? (MessagingHost) kept[0] : new MessagingHost();
        HOSTS.put(MessagingHost.HOST, messaging);
        Backend backend = kept != null ? (Backend) kept[1] : new Backend(messaging);
        HOSTS.put(Backend.API_HOST, backend);
        HOSTS.put(Backend.STREAM_HOST, backend);
        DriveHost drive = kept != null ? (DriveHost) kept[2] : new DriveHost();
        KEPT = new Object[] {messaging, backend, drive};
        HOSTS.put(DriveHost.API_HOST, drive);
        HOSTS.put(DriveHost.ACCOUNTS_HOST, drive);
        HOSTS.put(GraphHost.HOST, new GraphHost());
        HOSTS.put(MapsHost.HOST, new MapsHost());
    }

    private StubServer() {
    }

    /**
     * Starts the server unless this JVM runs it already. When the address is taken, another run's
     * server is there, and that one is used.
     */
    public static synchronized void ensureRunning() throws IOException {
        if (server != null) {
            return;
        }
        HttpsServer created = HttpsServer.create();
        try {
            created.bind(new InetSocketAddress(InetAddress.getByName(Backend.API_HOST), 443), 64);
        } catch (BindException e) {
            return;
        }
        created.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        created.createContext("/", StubServer::dispatch);
        created.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
    }

    /**
     * Makes handler answer the requests whose Host header names host.
     */
    public static void addHost(String host, HttpHandler handler) {
        HOSTS.put(host.toLowerCase(Locale.ROOT), handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        HttpHandler handler = (host == null) ? null : HOSTS.get(host.toLowerCase(Locale.ROOT));
        if (handler == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        handler.handle(exchange);
        if (!STATE_FILE.isEmpty()) {
            save();
        }
    }

    /** The hosts as the state file keeps them, or null when there is none (or none this server reads). */
    private static Object[] load() {
        File file = new File(STATE_FILE);
        if (STATE_FILE.isEmpty() || !file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new StateIn(new FileInputStream(file))) {
            return (Object[]) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            System.err.println("stub server: starts empty, " + file + " is unreadable: " + e);
            return null;
        }
    }

    /** Writes the hosts to the state file, each held still meanwhile (the back end before messaging, as it posts). */
    private static synchronized void save() throws IOException {
        File file = new File(STATE_FILE).getAbsoluteFile();
        File next = new File(file.getPath() + ".new");
        file.getParentFile().mkdirs();
        synchronized (KEPT[1]) {
            synchronized (KEPT[2]) {
                synchronized (KEPT[0]) {
                    try (ObjectOutputStream out = new StateOut(new FileOutputStream(next))) {
                        out.writeObject(KEPT);
                    }
                }
            }
        }
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A JSON object of a host's state, kept in the state file as its text. */
    private static final class JsonText implements Serializable {
        final String text;

        JsonText(String text) {
            this.text = text;
        }
    }

    private static final class StateOut extends ObjectOutputStream {
        StateOut(OutputStream out) throws IOException {
            super(out);
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object obj) {
            return obj instanceof JSONObject ? new JsonText(obj.toString()) : obj;
        }
    }

    private static final class StateIn extends ObjectInputStream {
        StateIn(InputStream in) throws IOException {
            super(in);
            enableResolveObject(true);
        }

        @Override
        protected Object resolveObject(Object obj) throws IOException {
            try {
                return obj instanceof JsonText ? new JSONObject(((JsonText) obj).text) : obj;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    private static SSLContext serverContext() throws IOException {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore == null) {
            throw new IOException("-Djavax.net.ssl.trustStore is not set");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        File keyFile = new File(new File(trustStore).getAbsoluteFile().getParentFile(), "server.p12");
        try (InputStream in = new FileInputStream(keyFile)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            // the first provider's: under Robolectric that is Conscrypt, after which the JDK's own
            // TLS engine fails to start (its curve list meets Conscrypt's EC parameters)
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot open " + keyFile, e);
        }
    }
}
