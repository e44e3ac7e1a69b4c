package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the library's server: a small HTTP server on 127.0.0.1 that the tests and the example point the
 * library at. Each part of the server (meta data, results, dashboard...) adds its own contexts to {@link #http()}.
 */
public final class StubServer {
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private MetaDataStub metaData;
    private DashboardSocket dashboard;
    private ResultsStub results;
    private ImageStub images;

    private StubServer(HttpServer http) {
        this.http = http;
        http.setExecutor(executor);
    }

    /** Starts the server on 127.0.0.1 at the given port (0: any free port). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        server.metaData = MetaDataStub.start(server);
        server.dashboard = DashboardSocket.start(0);
        server.results = ResultsStub.start(server);
        server.images = ImageStub.start(server);
        server.http.start();
        return server;
    }

    /** The base address to give the library (ApptimizeOptions.setServerUrl). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public HttpServer http() {
        return http;
    }

    public MetaDataStub metaData() {
        return metaData;
    }

    public ResultsStub results() {
        return results;
    }

    public ImageStub images() {
        return images;
    }

    public DashboardSocket dashboard() {
        return dashboard;
    }

    public void stop() {
        dashboard.shutdown();
        http.stop(0);
        executor.shutdownNow();
    }

    /** Usage: StubServer PORT [META_DATA_JSON_FILE] — runs until killed. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            server.metaData().serve(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        System.out.println("Stub server at " + server.url() + ", dashboard socket at " + server.dashboard().url());
    }
}
