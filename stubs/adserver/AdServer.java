package adserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the ad server, not the real one: the four endpoints the SDK calls, on 127.0.0.1,
 * answering from the request and from an inventory of ads (a JSON list of suggestion items, each
 * with its "type" and "award"). It keeps each device's coin balance by its device-imei header.
 * Run: AdServer inventory.json [port]
 */
public class AdServer {
    private final JsonArray            inventory;
    private final Map<String, Integer> balances = new HashMap<>();
    /** "device suggestionId" of each award already paid. */
    private final Set<String>          credited = new HashSet<>();

    private AdServer(JsonArray inventory) {
        this.inventory = inventory;
    }

    private interface Endpoint {
        JsonObject answer(String device, JsonObject request);
    }

    public static HttpServer start(String inventoryJson, int port) throws IOException {
        AdServer ads = new AdServer(JsonParser.parseString(inventoryJson).getAsJsonArray());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ads.serve(server, "/api/token/initiate/", ads::initiate);
        ads.serve(server, "/api/token/", ads::token);
        ads.serve(server, "/api/v1/suggestions/", ads::suggestions);
        ads.serve(server, "/api/v1/suggestions/parallel-job/done/", ads::parallelJobDone);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        start(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), port);
        System.out.println("ad server stand-in on http://127.0.0.1:" + port + "/api/");
    }

    private void serve(HttpServer server, String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            String device = exchange.getRequestHeaders().getFirst("device-imei");
            JsonObject answer = null;
            if (path.equals(exchange.getRequestURI().getPath())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (this) {
                    answer = endpoint.answer(device, parse(exchange, body));
                }
            }
            System.out.println("ad server: " + exchange.getRequestURI().getPath() + " from " + device
                               + " -> " + (answer == null ? "400" : answer));
            reply(exchange, answer);
        });
    }

    private static JsonObject parse(HttpExchange exchange, String body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json"))
            return JsonParser.parseString(body).getAsJsonObject();
        JsonObject form = new JsonObject();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2)
                form.addProperty(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                                 URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void reply(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] bytes = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject initiate(String device, JsonObject request) {
        JsonObject answer = new JsonObject();
        answer.addProperty("guid", UUID.randomUUID().toString());
        answer.addProperty("serverDate", System.currentTimeMillis());
        return answer;
    }

    private JsonObject token(String device, JsonObject request) {
        if (!request.has("guid") || !request.has("secretKey"))
            return null;
        JsonObject answer = new JsonObject();
        answer.addProperty("currentKey", UUID.randomUUID().toString().replace("-", ""));
        answer.addProperty("validityDate", String.valueOf(System.currentTimeMillis() + 24 * 3600 * 1000L));
        return answer;
    }

    /**
     * Pays each listed done suggestion's award once when toGetAward is set, then answers the ads
     * whose type matches and whose award is at least minimumAward.
     */
    private JsonObject suggestions(String device, JsonObject request) {
        if (device == null || !request.has("requestType"))
            return null;
        int balance = balances.getOrDefault(device, 0);
        if (request.has("toGetAward") && request.get("toGetAward").getAsBoolean() && request.has("doneSuggestions"))
            for (JsonElement done : request.getAsJsonArray("doneSuggestions"))
                for (JsonElement ad : inventory) {
                    JsonObject item = ad.getAsJsonObject();
                    if (item.get("suggestionId").getAsString().equals(done.getAsString())
                        && credited.add(device + " " + done.getAsString()))
                        balance += item.get("award").getAsInt();
                }
        balances.put(device, balance);
        JsonArray suggestions = new JsonArray();
        for (JsonElement ad : inventory) {
            JsonObject item = ad.getAsJsonObject().deepCopy();
            boolean typeMatches = !request.has("type") || request.get("type").getAsInt() == item.get("type").getAsInt();
            boolean awardEnough = !request.has("minimumAward")
                                  || request.get("minimumAward").getAsInt() <= item.get("award").getAsInt();
            if (typeMatches && awardEnough) {
                item.remove("type");
                item.remove("award");
                suggestions.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("suggestions", suggestions);
        answer.addProperty("selectDirectAdRandomly", false);
        answer.addProperty("userTapCoinAmount", balance);
        answer.addProperty("awardedCoin", 0);
        return answer;
    }

    private JsonObject parallelJobDone(String device, JsonObject request) {
        return request.has("suggestionId") && request.has("callToActionId") ? new JsonObject() : null;
    }
}
