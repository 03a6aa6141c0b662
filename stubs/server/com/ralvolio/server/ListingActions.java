// Replacement server (see ReplacementServer): a listing's photos and its calendar of prices, reservations and
// blocked days, which the details, the booking calendar and the owner's screens share.
package com.ralvolio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;

import static com.ralvolio.server.ReplacementServer.*;

class ListingActions {

    static void register(ReplacementServer server) {
        server.on("get_property_images_for_app", request -> {
            JsonObject property = server.property(request.data("property_id"));
            if (property == null || property.getAsJsonArray("images").size() == 0) {
                return failure("code", "1");
            }
            JsonObject answer = success();
            answer.add("gallery_images", property.getAsJsonArray("images"));
            return answer;
        });
        server.on("get_property_blocked_and_reserved_days", request -> {
            JsonObject property = server.property(request.data("property_id"));
            if (property == null) {
                return failure("code", "1");
            }
            JsonObject own = server.currencyById(str(property, "property_currency_id"));
            JsonObject currency = server.displayCurrency(request.data("user_currency"), own);
            JsonObject answer = success();
            answer.addProperty("default_price", amount(Math.round(convert(property.get("property_price").getAsDouble(), own, currency))));
            answer.addProperty("currency", str(currency, "currency_code"));
            answer.addProperty("property_units", str(property, "units"));
            answer.addProperty("frozen_status", str(property, "frozen_status"));
            JsonArray customPrices = new JsonArray();
            JsonObject custom = property.getAsJsonObject("custom_prices");
            for (String date : custom.keySet()) {
                customPrices.add(dayEntry(date, amount(Math.round(convert(custom.get(date).getAsDouble(), own, currency)))));
            }
            JsonArray reservedDays = new JsonArray();
            for (JsonElement element : server.list("reservations")) {
                JsonObject reservation = element.getAsJsonObject();
                if (str(reservation, "property_id").equals(str(property, "property_id"))) {
                    for (LocalDate night = day(str(reservation, "from")); night.isBefore(day(str(reservation, "to"))); night = night.plusDays(1)) {
                        reservedDays.add(dayEntry(night.format(DAY), String.valueOf(server.reservedUnits(property, night))));
                    }
                }
            }
            JsonArray blockedDays = new JsonArray();
            for (JsonElement date : property.getAsJsonArray("blocked_days")) {
                blockedDays.add(dayEntry(date.getAsString(), str(property, "units")));
            }
            answer.add("custom_prices", customPrices);
            answer.add("reserved_days", reservedDays);
            answer.add("blocked_days", blockedDays);
            return answer;
        });
    }

    private static JsonObject dayEntry(String date, String value) {
        JsonObject entry = new JsonObject();
        entry.addProperty(date, value);
        return entry;
    }
}
