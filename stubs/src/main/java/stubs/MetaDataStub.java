package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the library's server: the meta-data part. It serves the document it is given under
 * {@link #PATH}, with an ETag, and answers 304 Not Modified to a request whose If-None-Match names that ETag.
 */
public final class MetaDataStub implements HttpHandler {
    public static final String PATH = "/meta_data/";

    private volatile String document;
    private volatile String etag;

    static MetaDataStub start(StubServer server) {
        MetaDataStub stub = new MetaDataStub();
        server.http().createContext(PATH, stub);
        return stub;
    }

    /** Serves this JSON document from now on; a changed document gets a new ETag. */
    public synchronized void serve(String json) {
        etag = "\"" + Integer.toHexString(json.hashCode()) + "\"";
        document = json;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body;
        String tag;
        synchronized (this) {
            body = document;
            tag = etag;
        }
        try {
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.getResponseHeaders().set("ETag", tag);
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("ETag", tag);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }
}
