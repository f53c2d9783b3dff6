// Stand-in for the three servers that UpdateWidgetService calls and that can't be had here: the
// airline's availability server, the geo lookup and the maker's status file. One HTTPS server on
// 127.0.0.1:443 answers for all three host names (stubs/hosts points them here, and
// stubs/tls/trust.p12 trusts its certificate). Its data files are read on each request from the
// folder given at start: timetable.txt, geo.txt and RYAN_status.htm.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static final int MAX_FLIGHTS_A_DAY = 6;

    private final HttpsServer server;
    private final Path data;

    /** Starts serving on 127.0.0.1:443 from the data folder (stubs/data when null). */
    public StandInServer(Path dataFolder) throws Exception {
        Path stubs = Paths.get(System.getProperty("user.dir"), "stubs");
        data = dataFolder != null ? dataFolder : stubs.resolve("data");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(stubs.resolve("tls/server.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/en-gb/availability", ex -> answer(ex, availability(query(ex))));
        server.createContext("/json/", ex -> answer(ex, geo(ex.getRemoteAddress().getAddress().getHostAddress())));
        server.createContext("/RYAN_status.htm", ex -> answer(ex, read("RYAN_status.htm")));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** One JSON line: the outbound trip and, for a round trip, the return trip; none with no timetable. */
    String availability(Map<String, String> q) throws IOException {
        if (!Files.exists(data.resolve("timetable.txt"))) {
            return null;
        }
        StringBuilder json = new StringBuilder("{\"trips\":[");
        json.append(trip(q.get("Origin"), q.get("Destination"), q.get("DateOut"), q.get("FlexDaysOut")));
        if (Boolean.parseBoolean(q.get("RoundTrip"))) {
            json.append(',').append(trip(q.get("Destination"), q.get("Origin"), q.get("DateIn"), q.get("FlexDaysIn")));
        }
        return json.append("]}").toString();
    }

    /** The dates of the flex window around the date, each with the timetable's flights that day. */
    String trip(String from, String to, String date, String flexDays) throws IOException {
        LocalDate day = LocalDate.parse(date);
        int flex = Integer.parseInt(flexDays);
        List<String[]> route = new ArrayList<>();
        for (String line : read("timetable.txt").split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 8 && f[0].equals(from) && f[1].equals(to)) {
                route.add(f);
            }
        }
        StringBuilder json = new StringBuilder("{\"dates\":[");
        for (LocalDate d = day.minusDays(flex); !d.isAfter(day.plusDays(flex)); d = d.plusDays(1)) {
            json.append(d.isAfter(day.minusDays(flex)) ? "," : "");
            json.append("{\"dateOut\":\"").append(d).append("T00:00:00.000\",\"flights\":[");
            int flights = 0;
            for (String[] f : route) {
                if (f[2].contains(Integer.toString(d.getDayOfWeek().getValue())) && flights < MAX_FLIGHTS_A_DAY) {
                    // An arrival time earlier than the departure lands the next day.
                    LocalDate arrival = LocalTime.parse(f[4]).isBefore(LocalTime.parse(f[3])) ? d.plusDays(1) : d;
                    json.append(flights++ > 0 ? "," : "")
                            .append("{\"time\":[\"").append(d).append('T').append(f[3]).append(":00.000\",\"")
                            .append(arrival).append('T').append(f[4]).append(":00.000\"]")
                            .append(",\"businessFare\":").append(fare(f[5]))
                            .append(",\"leisureFare\":").append(fare(f[6]))
                            .append(",\"regularFare\":").append(fare(f[7])).append('}');
                }
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    static String fare(String amount) {
        return amount.equals("-") ? "{}" : "{\"fares\":[{\"amount\":" + amount + "}]}";
    }

    /** The caller's address looked up in geo.txt: "address latitude longitude country". */
    String geo(String address) throws IOException {
        for (String line : read("geo.txt").split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && f[0].equals(address)) {
                return "{\"ip\":\"" + f[0] + "\",\"latitude\":" + f[1] + ",\"longitude\":" + f[2]
                        + ",\"country_code\":\"" + f[3] + "\"}";
            }
        }
        return null;
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return q;
    }

    /** 200 with the body, uncompressed and with no Content-Encoding header; 404 when there is none. */
    static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
