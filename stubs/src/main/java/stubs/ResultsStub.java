package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the library's server: the results part. It receives the uploads the library POSTs under
 * {@link #PATH} (results and events, one JSON body each) and keeps them to be read back; it can be told to refuse
 * the next uploads (answer 503, kept apart) so that a test sees what the library does with a refused upload. A GET
 * on {@link #PATH} answers the kept bodies as one JSON array.
 */
public final class ResultsStub implements HttpHandler {
    public static final String PATH = "/results";

    private final List<String> received = new ArrayList<String>();
    private int refusals;
    private final List<String> refused = new ArrayList<String>();

    static ResultsStub start(StubServer server) {
        ResultsStub stub = new ResultsStub();
        server.http().createContext(PATH, stub);
        return stub;
    }

    /** Answers the next {@code count} uploads with 503; they are kept apart, in {@link #refused()}. */
    public synchronized void refuse(int count) {
        refusals = count;
    }

    /** The bodies of the uploads accepted so far, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    /** The bodies of the uploads refused so far, oldest first. */
    public synchronized List<String> refused() {
        return new ArrayList<String>(refused);
    }

    /** Waits until at least {@code count} uploads were accepted or the time is up; answers the bodies. */
    public synchronized List<String> awaitReceived(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left;
        while (received.size() < count && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return received();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            int status;
            byte[] answer;
            synchronized (this) {
                if ("GET".equals(exchange.getRequestMethod())) {
                    status = 200;
                    answer = ("[" + String.join(",", received) + "]").getBytes(StandardCharsets.UTF_8);
                } else if (refusals > 0) {
                    refusals--;
                    refused.add(read(exchange.getRequestBody()));
                    status = 503;
                    answer = new byte[0];
                } else {
                    received.add(read(exchange.getRequestBody()));
                    notifyAll();
                    status = 200;
                    answer = "{}".getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
