/*
 * Stand-in for the report server (a remote service that can't be had here).
 * A small local HTTP server that takes the reports posted to it, unzips
 * them when they are gzip-encoded, keeps them and answers with a status.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class ReportServer {
    private final HttpServer server;
    /** The bodies of the reports received, as text. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** The status answered to each report. */
    public volatile int status = 200;

    private ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static ReportServer start() throws IOException {
        ReportServer s = new ReportServer();
        s.server.start();
        return s;
    }

    /** The address to give the client's report.server.url setting. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/report";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        reports.add(body.toString("UTF-8"));
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
