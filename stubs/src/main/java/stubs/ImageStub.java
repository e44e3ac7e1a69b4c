package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the library's server: the image files. It answers a GET under {@link #PATH} with the bytes it was
 * given for that path (404 for any other path).
 */
public final class ImageStub implements HttpHandler {
    public static final String PATH = "/images/";

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    static ImageStub start(StubServer server) {
        ImageStub stub = new ImageStub();
        server.http().createContext(PATH, stub);
        return stub;
    }

    /** Serves the bytes at {@code PATH + name}; returns that path. */
    public synchronized String serve(String name, byte[] bytes) {
        files.put(PATH + name, bytes);
        return PATH + name;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        synchronized (this) {
            body = files.get(exchange.getRequestURI().getPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}
