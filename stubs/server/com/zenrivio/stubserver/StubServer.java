package com.zenrivio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
 * -Djavax.net.ssl.trustStorePassword.
 */
public final class StubServer {

    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<String, HttpHandler>();

    private static HttpsServer server;

    static {
        MessagingHost messaging = new MessagingHost();
        HOSTS.put(MessagingHost.HOST, messaging);
        Backend backend = new Backend(messaging);
        HOSTS.put(Backend.API_HOST, backend);
        HOSTS.put(Backend.STREAM_HOST, backend);
        DriveHost drive = new DriveHost();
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
