// Replacement for the app's web service, which can't be had: a small HTTP server on the address that
// @string/web_service_provider names. It reads the form fields `action` and `data` (JSON text), does the work on
// in-memory state loaded from stubs/server/seed.json, and answers JSON in UTF-8. Outside services it would use
// (SMS, e-mail) are recorded in `outbox`, not sent.
package com.ralvolio.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer {

    public interface Action {
        JsonObject answer(Request request);
    }

    public static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-M-d");

    private static ReplacementServer running;

    private final Map<String, Action> actions = new HashMap<>();
    public JsonObject state;
    public final List<String> outbox = new ArrayList<>();

    private ReplacementServer() {
        SearchActions.register(this);
        AccountActions.register(this);
        ListingActions.register(this);
        CartActions.register(this);
        BookingActions.register(this);
        OwnerCalendarActions.register(this);
        SearchFormActions.register(this);
        OwnerActions.register(this);
    }

    /** Starts the server once per JVM and gives it fresh state from the seed file. */
    public static synchronized ReplacementServer start() throws IOException {
        URI address = URI.create(webServiceProvider());
        if (running == null) {
            running = new ReplacementServer();
            HttpServer http = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
            http.createContext(address.getPath(), running::handle);
            http.start();
        }
        synchronized (running) {
            running.state = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            running.outbox.clear();
        }
        return running;
    }

    static String webServiceProvider() throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("name=\"web_service_provider\">([^<]+)<").matcher(strings);
        if (!matcher.find()) {
            throw new IOException("no web_service_provider in strings.xml");
        }
        return matcher.group(1);
    }

    void on(String action, Action handler) {
        actions.put(action, handler);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange), StandardCharsets.UTF_8);
        Request request = new Request(this, body);
        Action action = actions.get(request.form("action"));
        JsonObject answer = action == null ? failure("action", "unknown action") : action.answer(request);
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    // ------------------------------------------------------------------ the request

    public static class Request {
        final ReplacementServer server;
        final Map<String, String> form = new HashMap<>();
        final JsonObject data;

        Request(ReplacementServer server, String body) {
            this.server = server;
            for (String pair : body.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
            JsonObject parsed = new JsonObject();
            try {
                JsonElement element = JsonParser.parseString(form.getOrDefault("data", "{}"));
                if (element.isJsonObject()) {
                    parsed = element.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                // not JSON: no data
            }
            data = parsed;
        }

        private static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }

        public String form(String key) {
            return form.getOrDefault(key, "");
        }

        /** A key of `data`; "" when absent. */
        public String data(String key) {
            JsonElement value = data.get(key);
            if (value == null || value.isJsonNull()) {
                return "";
            }
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }

        public boolean has(String key) {
            return data.has(key);
        }

        /** The user whose user_id and user_token match, or null. */
        public JsonObject user() {
            JsonObject user = server.find("users", "user_id", data("user_id"));
            if (user == null || str(user, "token").isEmpty() || !str(user, "token").equals(data("user_token"))) {
                return null;
            }
            return user;
        }
    }

    // ------------------------------------------------------------------ answers

    public static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", "true");
        return answer;
    }

    public static JsonObject success(String message) {
        JsonObject answer = success();
        answer.addProperty("message", message);
        return answer;
    }

    /** {"success":"false","errors":{key:text, ...}} from key, text pairs. */
    public static JsonObject failure(String... keysAndTexts) {
        JsonObject errors = new JsonObject();
        for (int i = 0; i + 1 < keysAndTexts.length; i += 2) {
            errors.addProperty(keysAndTexts[i], keysAndTexts[i + 1]);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", "false");
        answer.add("errors", errors);
        return answer;
    }

    public static final String INVALID_TOKEN = "invalid token";

    // ------------------------------------------------------------------ state

    public JsonArray list(String name) {
        return state.getAsJsonArray(name);
    }

    public JsonObject find(String listName, String key, String value) {
        for (JsonElement element : list(listName)) {
            JsonObject item = element.getAsJsonObject();
            if (item.has(key) && item.get(key).getAsString().equals(value)) {
                return item;
            }
        }
        return null;
    }

    public static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public int nextId(String listName, String key, int first) {
        int next = first;
        for (JsonElement element : list(listName)) {
            next = Math.max(next, element.getAsJsonObject().get(key).getAsInt() + 1);
        }
        return next;
    }

    // ------------------------------------------------------------------ currencies

    public JsonObject currencyByCode(String code) {
        return find("currencies", "currency_code", code);
    }

    public JsonObject currencyById(String id) {
        return find("currencies", "currency_id", id);
    }

    /** The display currency: the asked code when known, else the given fallback currency. */
    public JsonObject displayCurrency(String code, JsonObject fallback) {
        JsonObject currency = currencyByCode(code);
        return currency != null ? currency : fallback;
    }

    public static double convert(double amount, JsonObject from, JsonObject to) {
        return round(amount / from.get("usd_rate").getAsDouble() * to.get("usd_rate").getAsDouble());
    }

    public static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** A whole amount without ".0", else two decimals. */
    public static String amount(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.2f", value);
    }

    // ------------------------------------------------------------------ locations

    /** The id of a location and of all its descendants, comma separated. */
    public String locationFamily(String locationId) {
        StringBuilder family = new StringBuilder(locationId);
        for (JsonElement element : list("locations")) {
            JsonObject child = element.getAsJsonObject();
            if (str(child, "parent_id").equals(locationId)) {
                family.append(",").append(locationFamily(str(child, "location_id")));
            }
        }
        return family.toString();
    }

    // ------------------------------------------------------------------ listings

    public JsonObject property(String propertyId) {
        return find("properties", "property_id", propertyId);
    }

    public static LocalDate day(String text) {
        try {
            return LocalDate.parse(text.trim(), DAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The price of one night in the listing's own currency: the owner's custom price for that day, else the default. */
    public static double nightPrice(JsonObject property, LocalDate night) {
        JsonObject custom = property.getAsJsonObject("custom_prices");
        String key = night.format(DAY);
        return custom.has(key) ? custom.get(key).getAsDouble() : property.get("property_price").getAsDouble();
    }

    /** Nightly prices summed from check-in to the night before check-out, less the week or month discount. */
    public static double stayTotal(JsonObject property, LocalDate from, LocalDate to) {
        double total = 0;
        int nights = 0;
        for (LocalDate night = from; night.isBefore(to); night = night.plusDays(1)) {
            total += nightPrice(property, night);
            nights++;
        }
        int discount = nights >= 28 ? property.get("property_month_discount").getAsInt()
                : nights >= 7 ? property.get("property_week_discount").getAsInt() : 0;
        return round(total * (100 - discount) / 100.0);
    }

    /** Units of the listing taken on a night by reservations, plus all units when the owner blocked it. */
    public int unitsTaken(JsonObject property, LocalDate night) {
        int units = property.get("units").getAsInt();
        for (JsonElement element : property.getAsJsonArray("blocked_days")) {
            if (element.getAsString().equals(night.format(DAY))) {
                return units;
            }
        }
        return reservedUnits(property, night);
    }

    public int reservedUnits(JsonObject property, LocalDate night) {
        int taken = 0;
        for (JsonElement element : list("reservations")) {
            JsonObject reservation = element.getAsJsonObject();
            if (str(reservation, "property_id").equals(str(property, "property_id"))
                    && !night.isBefore(day(str(reservation, "from"))) && night.isBefore(day(str(reservation, "to")))) {
                taken++;
            }
        }
        return taken;
    }

    /** Whether every night from check-in to the night before check-out has a free unit. */
    public boolean isFree(JsonObject property, LocalDate from, LocalDate to) {
        for (LocalDate night = from; night.isBefore(to); night = night.plusDays(1)) {
            if (unitsTaken(property, night) >= property.get("units").getAsInt()) {
                return false;
            }
        }
        return true;
    }

    /** A listing as the app's Property class reads it, its amounts in the given currency. */
    public JsonObject propertyJson(JsonObject property, JsonObject currency) {
        JsonObject own = currencyById(str(property, "property_currency_id"));
        JsonObject json = new JsonObject();
        for (String key : property.keySet()) {
            if (key.startsWith("property_")) {
                json.add(key, property.get(key));
            }
        }
        for (String key : new String[]{"property_price", "property_cleaning_fee", "property_insurance", "property_electricity_fee"}) {
            json.addProperty(key, convert(property.get(key).getAsDouble(), own, currency));
        }
        json.addProperty("property_currency_id", str(currency, "currency_id"));
        json.addProperty("property_currency_title", str(currency, "currency_code"));
        JsonObject location = find("locations", "location_id", str(property, "property_location_id"));
        JsonObject parent = location == null ? null : find("locations", "location_id", str(location, "parent_id"));
        json.addProperty("property_location_name", location == null ? "" : str(location, "location_name"));
        json.addProperty("property_location_parent_name", parent == null ? "" : str(parent, "location_name"));
        JsonObject category = find("categories", "category_id", str(property, "property_category_id"));
        json.addProperty("property_category_name", category == null ? "" : str(category, "category_name"));
        json.addProperty("property_amenities", "");
        json.addProperty("property_cancellation_policy_description",
                str(state.getAsJsonObject("cancellation_policies"), str(property, "property_cancellation_policy")));
        JsonArray images = property.getAsJsonArray("images");
        JsonObject main = images.size() == 0 ? null : images.get(0).getAsJsonObject();
        json.addProperty("property_image", main == null ? "" : str(main, "image_name"));
        json.addProperty("property_image_path", main == null ? "" : str(main, "image_path"));
        return json;
    }

    /**
     * Adds a reservation of the listing for the user from check-in to check-out: status "request" waits for the
     * owner's approval, "cart" is ready to pay. Totals are in the listing's own currency.
     */
    public JsonObject addReservation(JsonObject property, String userId, LocalDate from, LocalDate to, String status) {
        double before = 0;
        for (LocalDate night = from; night.isBefore(to); night = night.plusDays(1)) {
            before += nightPrice(property, night);
        }
        double after = stayTotal(property, from, to);
        JsonObject reservation = new JsonObject();
        reservation.addProperty("request_id", nextId("reservations", "request_id", 5001));
        reservation.addProperty("property_id", str(property, "property_id"));
        reservation.addProperty("user_id", userId);
        reservation.addProperty("from", from.format(DAY));
        reservation.addProperty("to", to.format(DAY));
        reservation.addProperty("status", status);
        reservation.addProperty("total", round(before));
        reservation.addProperty("total_after_discount", after);
        reservation.addProperty("discount_value", round(before - after));
        reservation.addProperty("note", "");
        reservation.addProperty("note_admin_checked", "0");
        list("reservations").add(reservation);
        return reservation;
    }
}
