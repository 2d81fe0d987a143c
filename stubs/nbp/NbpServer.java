// Stand-in for NBP's rates API (not NBP's code): serves /api/exchangerates/tables/A as NBP's JSON table A,
// made from the rates given when started and today's date, on 127.0.0.1.
// Run: java stubs/nbp/NbpServer.java <port, 0 for any free one> EUR=4.25 USD=3.91 GBP=5.02 CZK=0.171
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * In this stub, currency repeats the code where NBP gives a name, and the table number uses the
 * day of year. Every method and every path under the context get this same table.
 */
public class NbpServer {
    public static void main(String[] args) throws Exception {
        List<String> rates = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String[] codeAndMid = args[i].split("=", 2);
            double mid = Double.parseDouble(codeAndMid[1]);
            rates.add("{\"currency\":\"" + codeAndMid[0] + "\",\"code\":\"" + codeAndMid[0] + "\",\"mid\":" + mid + "}");
        }
        LocalDate today = LocalDate.now();
        byte[] body = ("[{\"table\":\"A\",\"no\":\"" + today.getDayOfYear() + "/A/NBP/" + today.getYear()
            + "\",\"effectiveDate\":\"" + today + "\",\"rates\":[" + String.join(",", rates) + "]}]")
            .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/exchangerates/tables/A", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("NBP stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
