// Stand-in for the platform's gateway process (not the platform's): answers GET /system/gwinfo on 127.0.0.1.
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Runs from lib/core/common/common-*.jar of an installation (args[0]). Port from data/ignition.conf
 * (gateway.httpPort). STARTING (503) for its first two seconds, then RUNNING; FAULTED when the
 * .conf was not upgraded to the lib's version or the web app (webserver/webapps/main) is missing.
 */
public class GatewayStandIn {
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Properties conf = new Properties();
        try (Reader in = Files.newBufferedReader(base.resolve("data/ignition.conf"))) {
            conf.load(in);
        }
        Properties common = new Properties();
        try (InputStream in = GatewayStandIn.class.getResourceAsStream("/common.properties")) {
            common.load(in);
        }
        String version = common.getProperty("ignition.version");
        boolean healthy = version.equals(conf.getProperty("conf.version"))
                && Files.exists(base.resolve("webserver/webapps/main/WEB-INF/web.xml"));
        long runningAt = System.currentTimeMillis() + 2000;

        int port = Integer.parseInt(conf.getProperty("gateway.httpPort"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/system/gwinfo", exchange -> {
            String state = System.currentTimeMillis() < runningAt ? "STARTING" : healthy ? "RUNNING" : "FAULTED";
            byte[] body = ("ContextStatus=" + state + ";Version=" + version).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("STARTING".equals(state) ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Stand-in gateway " + version + " on 127.0.0.1:" + port + (healthy ? "" : " (faulted)"));
    }
}
