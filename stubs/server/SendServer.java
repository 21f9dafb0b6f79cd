// Stand-in for the game's send server, which is outside the project. It answers the requests of
// unnamed.ResourceLoader (HTTP GET <Send-URL>?n=<n>) for tries and tests on this machine.
// Plain Java SE; run: java -cp <classes> server.SendServer [port] [status]
// (port 0 picks a free one; status 200 = sends succeed, anything else = they fail).
// Point the game at it with the MIDlet property  Send-URL: http://localhost:<port>/send
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class SendServer {
    /** Requests answered so far. */
    public static volatile int received;
    /** Query of the last request, e.g. "n=1". */
    public static volatile String lastQuery;

    /** Starts a server on localhost:port answering every request under /send with status. */
    public static HttpServer start(int port, final int status) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/send", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                lastQuery = exchange.getRequestURI().getQuery();
                received++;
                System.out.println("SendServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
                byte[] body = (status == 200 ? "OK" : "FAIL").getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int status = args.length > 1 ? Integer.parseInt(args[1]) : 200;
        HttpServer server = start(port, status);
        System.out.println("SendServer: Send-URL: http://localhost:" + server.getAddress().getPort() + "/send");
    }
}
