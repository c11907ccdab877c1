// Stand-in for the app's own site, which is not part of this code: it answers the one call that the
// app makes, GET /api/index.php?r=alert%2Fpending with the header X-Token, on localhost at the port
// that site_url (src/main/res/values/values.xml) names. A token is known when the folder named on
// the command line holds TOKEN.json, read at each request and served as the token's pending alerts
// and announcement: {"alerts":[{"id":…,"loud":…,"high":…,"reasonName":…,"reg":…}],"ann":{"id":…,
// "title":…,"body":…}}. Any other token gets 401, any other call 404.
// Run: java stubs/SiteServer.java DATA_DIR
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SiteServer {
    static final int PORT = 18427;

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/api/index.php", ex -> {
            String token = ex.getRequestHeaders().getFirst("X-Token");
            Path file = token != null && token.matches("[\\w-]+") ? dir.resolve(token + ".json") : null;
            int code = !"GET".equals(ex.getRequestMethod())
                    || !"r=alert%2Fpending".equals(ex.getRequestURI().getRawQuery()) ? 404
                    : file != null && Files.isRegularFile(file) ? 200 : 401;
            byte[] body = code == 200 ? Files.readAllBytes(file) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("Serving " + dir.toAbsolutePath() + " at http://localhost:" + PORT);
    }
}
