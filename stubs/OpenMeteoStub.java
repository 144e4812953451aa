// Stand-in for the Open-Meteo forecast server, which can't be reached here: answers GET
// /v1/forecast for the variables asked in current= and hourly=, from the values given at its start.
// Run: java stubs/OpenMeteoStub.java PORT temperature_2m=-5.5 apparent_temperature=-9.1 weather_code=3 wind_speed_10m=4.2
// then point the app at it with -Dweather.url=http://127.0.0.1:PORT/v1/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public class OpenMeteoStub {
    static final Map<String, String> values = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            values.put(kv[0], kv[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/forecast", OpenMeteoStub::forecast);
        server.start();
        System.out.println("Open-Meteo stand-in on http://127.0.0.1:" + args[0] + "/v1/");
    }

    static void forecast(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        String body;
        try {
            StringJoiner json = new StringJoiner(",", "{", "}");
            // Coordinates are echoed as sent, 0 when missing, and no units, timezone or elevation
            // fields are added, unlike Open-Meteo, which snaps them to its grid and sends those
            // fields.
            json.add("\"latitude\":" + query.getOrDefault("latitude", "0"));
            json.add("\"longitude\":" + query.getOrDefault("longitude", "0"));
            // Uses this machine's local clock and reads no timezone parameter, whereas Open-Meteo
            // gives GMT unless a timezone is asked for.
            LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
            if (query.containsKey("current")) {
                StringJoiner current = new StringJoiner(",", "{", "}");
                current.add("\"time\":\"" + now + "\"").add("\"interval\":900");
                for (String name : query.get("current").split(",")) current.add("\"" + name + "\":" + value(name));
                json.add("\"current\":" + current);
            }
            if (query.containsKey("hourly")) {
                int hours = 24 * Integer.parseInt(query.getOrDefault("forecast_days", "7"));
                LocalDateTime start = LocalDate.now().atStartOfDay();
                StringJoiner hourly = new StringJoiner(",", "{", "}");
                StringJoiner times = new StringJoiner(",", "[", "]");
                for (int h = 0; h < hours; h++) times.add("\"" + start.plusHours(h) + "\"");
                hourly.add("\"time\":" + times);
                for (String name : query.get("hourly").split(",")) {
                    String v = value(name);
                    // Every hour repeats the single value given at start, unlike Open-Meteo, which
                    // gives a modelled value per hour.
                    hourly.add("\"" + name + "\":[" + (v + ",").repeat(hours - 1) + v + "]");
                }
                json.add("\"hourly\":" + hourly);
            }
            body = json.toString();
        } catch (IllegalArgumentException e) {
            status = 400;
            body = "{\"error\":true,\"reason\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String value(String name) {
        String v = values.get(name);
        if (v == null) throw new IllegalArgumentException("Cannot initialize WeatherVariable from invalid String value " + name);
        return v;
    }
}
