package stubs;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the library's server: the dashboard socket (Java-WebSocket server on 127.0.0.1).
 * The library connects to {@link #url()}; a person connects to {@link #url()} + "/dashboard" with any WebSocket
 * client. What a test ({@link #sendToLibrary}) or a person sends is relayed to the library; what the library sends
 * is recorded ({@link #received}, {@link #awaitMessage}) and passed on to the persons connected.
 */
public class DashboardSocket extends WebSocketServer {
    static final String PERSON_PATH = "/dashboard";

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    private final List<String> received = new ArrayList<String>();
    private final List<WebSocket> libraries = new ArrayList<WebSocket>();

    private DashboardSocket(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts the socket on the port (0 = any free port) and waits until it listens. */
    public static DashboardSocket start(int port) throws IOException {
        DashboardSocket socket = new DashboardSocket(port);
        socket.start();
        boolean listening;
        try {
            listening = socket.started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (!listening) {
            throw new IllegalStateException("dashboard socket did not start");
        }
        if (socket.failure != null) {
            throw new IllegalStateException("dashboard socket did not start", socket.failure);
        }
        return socket;
    }

    /** Stops the socket, closing every connection. */
    public void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** Sends the text to every connected library; false when none is connected. */
    public synchronized boolean sendToLibrary(String text) {
        for (WebSocket library : libraries) {
            library.send(text);
        }
        return !libraries.isEmpty();
    }

    /** Waits until a library is connected. */
    public synchronized boolean awaitLibrary(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (libraries.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return !libraries.isEmpty();
    }

    /** The messages the library sent so far, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    /** Waits for the library's message number {@code index} (0 = the first it sent); null on timeout. */
    public synchronized String awaitMessage(int index, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received.size() <= index && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received.size() > index ? received.get(index) : null;
    }

    private static boolean isPerson(WebSocket conn) {
        return PERSON_PATH.equals(conn.getResourceDescriptor());
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!isPerson(conn)) {
            libraries.add(conn);
            notifyAll();
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        libraries.remove(conn);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        if (isPerson(conn)) {
            sendToLibrary(message);
            return;
        }
        received.add(message);
        notifyAll();
        for (WebSocket other : getConnections()) {
            if (isPerson(other)) {
                other.send(message);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
