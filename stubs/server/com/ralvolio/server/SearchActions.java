// Replacement server (see ReplacementServer): the app's version switch and the property search.
package com.ralvolio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import static com.ralvolio.server.ReplacementServer.*;

class SearchActions {

    static void register(ReplacementServer server) {
        server.on("get_mobile_app_version_settings", request -> {
            JsonObject answer = new JsonObject();
            answer.add("versions", server.state.get("versions"));
            answer.add("message", server.state.get("version_message"));
            return answer;
        });
        server.on("properties_search", request -> search(server, request));
    }

    static JsonObject search(ReplacementServer server, Request request) {
        JsonArray found = new JsonArray();
        JsonObject user = server.find("users", "user_id", request.data("user_id"));
        for (JsonElement element : server.list("properties")) {
            JsonObject property = element.getAsJsonObject();
            if (matches(server, request, user, property)) {
                JsonObject own = server.currencyById(str(property, "property_currency_id"));
                JsonObject json = server.propertyJson(property, server.displayCurrency(request.data("user_currency"), own));
                LocalDate from = day(request.data("check_in_date")), to = day(request.data("check_out_date"));
                if (from != null && to != null && from.isBefore(to)) {
                    // with dates, a card shows the stay's average nightly price
                    double total = 0;
                    for (LocalDate night = from; night.isBefore(to); night = night.plusDays(1)) {
                        total += nightPrice(property, night);
                    }
                    json.addProperty("property_price", convert(total / (to.toEpochDay() - from.toEpochDay()), own,
                            server.displayCurrency(request.data("user_currency"), own)));
                }
                if (inPriceRange(request, json)) {
                    found.add(json);
                }
            }
        }
        if (found.size() == 0) {
            return failure("code", "1");
        }
        int perPage = Math.max(1, parseInt(request.data("items_per_page"), 10));
        int page = Math.max(1, parseInt(request.data("page"), 1));
        if ((page - 1) * perPage >= found.size()) {
            return failure("code", "2");
        }
        JsonArray pageItems = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            pageItems.add(found.get(i));
        }
        JsonObject answer = success();
        answer.add("properties", pageItems);
        return answer;
    }

    private static boolean matches(ReplacementServer server, Request request, JsonObject user, JsonObject property) {
        String id = str(property, "property_id");
        if (request.data("get_favorites").equals("true")) {
            return request.user() != null && user.getAsJsonArray("favorites").contains(new JsonPrimitive(id));
        }
        if (property.get("property_admin_rent_approve").getAsInt() != 1 || property.get("frozen_status").getAsInt() == 1) {
            return false;
        }
        if (request.has("property_id") && !request.has("Admin_Offer")) {
            return id.equals(request.data("property_id"));
        }
        if (request.has("Admin_Offer") && !request.data("properties_ids").isEmpty()
                && !ids(request.data("properties_ids")).contains(id)) {
            return false;
        }
        if (!request.data("categories").isEmpty()
                && !ids(request.data("categories")).contains(str(property, "property_category_id"))) {
            return false;
        }
        if (!request.data("locations").isEmpty()
                && !ids(request.data("locations")).contains(str(property, "property_location_id"))) {
            return false;
        }
        JsonObject options = server.state.getAsJsonObject("search_options");
        for (String option : options.keySet()) {
            if (request.data(option).equals("true") && !property.getAsJsonArray("amenity_ids").contains(options.get(option))) {
                return false;
            }
        }
        LocalDate from = day(request.data("check_in_date")), to = day(request.data("check_out_date"));
        return from == null || to == null || !from.isBefore(to) || server.isFree(property, from, to);
    }

    private static boolean inPriceRange(Request request, JsonObject json) {
        double price = json.get("property_price").getAsDouble();
        return (request.data("minprice").isEmpty() || price >= parseInt(request.data("minprice"), 0))
                && (request.data("maxprice").isEmpty() || price <= parseInt(request.data("maxprice"), Integer.MAX_VALUE));
    }

    static List<String> ids(String commaList) {
        return Arrays.asList(commaList.replace(" ", "").split(","));
    }

    static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
