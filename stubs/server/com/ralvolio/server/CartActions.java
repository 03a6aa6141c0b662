// Replacement server (see ReplacementServer): the guest's cart of reservations ready to pay, and the owner's
// incoming requests to book, which the owner accepts (they move to the guest's cart) or refuses (they are removed).
package com.ralvolio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static com.ralvolio.server.ReplacementServer.*;

class CartActions {

    static void register(ReplacementServer server) {
        server.on("get_cart_contents", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN);
            }
            JsonObject usd = server.currencyByCode("USD");
            JsonObject currency = server.displayCurrency(request.data("user_currency"), usd);
            JsonArray requests = new JsonArray();
            double total = 0;
            double totalUsd = 0;
            for (JsonObject reservation : reservations(server, "cart")) {
                if (str(reservation, "user_id").equals(str(user, "user_id"))) {
                    JsonObject property = server.property(str(reservation, "property_id"));
                    JsonObject own = server.currencyById(str(property, "property_currency_id"));
                    requests.add(bookingRequest(server, reservation, currency));
                    total += convert(reservation.get("total_after_discount").getAsDouble(), own, currency);
                    totalUsd += convert(reservation.get("total_after_discount").getAsDouble(), own, usd);
                }
            }
            if (requests.size() == 0) {
                return failure("message", "سلة حجوزاتك فارغة، لا يوجد حجوزات جاهزة للدفع");
            }
            JsonObject answer = success();
            answer.add("requests", requests);
            answer.addProperty("total_user_currency", amount(round(total)));
            answer.addProperty("user_currency", str(currency, "currency_code"));
            answer.addProperty("total_usd", amount(round(totalUsd)));
            return answer;
        });
        server.on("delete_cart_items", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN);
            }
            List<JsonObject> chosen = new ArrayList<>();
            for (String id : request.data("reservations_ids").split(",")) {
                JsonObject reservation = server.find("reservations", "request_id", id.trim());
                if (reservation == null || !str(reservation, "status").equals("cart")
                        || !str(reservation, "user_id").equals(str(user, "user_id"))) {
                    return failure("edit", "أحد الحجوزات المحددة غير موجود في سلتك");
                }
                chosen.add(reservation);
            }
            for (JsonObject reservation : chosen) {
                server.list("reservations").remove(reservation);
            }
            return success();
        });
        server.on("get_booking_requests_in", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN);
            }
            JsonArray requests = new JsonArray();
            for (JsonObject reservation : reservations(server, "request")) {
                JsonObject property = server.property(str(reservation, "property_id"));
                if (str(property, "owner_id").equals(str(user, "user_id"))) {
                    requests.add(bookingRequest(server, reservation, server.currencyById(str(property, "property_currency_id"))));
                }
            }
            if (requests.size() == 0) {
                return failure("message", "لا يوجد طلبات حجز جديدة على وحداتك");
            }
            JsonObject answer = success();
            answer.add("requests", requests);
            return answer;
        });
        server.on("booking_request_accept_by_owner", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN, "edit", INVALID_TOKEN);
            }
            JsonObject reservation = ownersRequest(server, user, request.data("request_id"));
            if (reservation == null) {
                return failure("auth", "", "edit", "طلب الحجز غير موجود أو تم الرد عليه من قبل");
            }
            reservation.addProperty("status", "cart");
            JsonObject property = server.property(str(reservation, "property_id"));
            server.outbox.add("email to " + guestEmail(server, reservation) + ": وافق المالك على طلب حجزك في " + str(property, "property_title")
                    + " من " + str(reservation, "from") + " الي " + str(reservation, "to") + "، أتمم حجزك وادفع المقدم من سلة حجوزاتك");
            return success("تمت الموافقة على طلب الحجز وسننبه الحاجز لإتمام الدفع");
        });
        server.on("booking_request_refuse_by_owner", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN, "edit", INVALID_TOKEN);
            }
            JsonObject reservation = ownersRequest(server, user, request.data("request_id"));
            if (reservation == null) {
                return failure("auth", "", "edit", "طلب الحجز غير موجود أو تم الرد عليه من قبل");
            }
            server.list("reservations").remove(reservation);
            JsonObject property = server.property(str(reservation, "property_id"));
            server.outbox.add("email to " + guestEmail(server, reservation) + ": اعتذر المالك عن طلب حجزك في " + str(property, "property_title")
                    + " من " + str(reservation, "from") + " الي " + str(reservation, "to") + "، السبب: " + request.data("refuse_reason"));
            return success("تم رفض طلب الحجز وحذفه");
        });
    }

    private static List<JsonObject> reservations(ReplacementServer server, String status) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : server.list("reservations")) {
            if (str(element.getAsJsonObject(), "status").equals(status)) {
                found.add(element.getAsJsonObject());
            }
        }
        return found;
    }

    /** The reservation waiting for this owner's answer, or null. */
    private static JsonObject ownersRequest(ReplacementServer server, JsonObject owner, String requestId) {
        JsonObject reservation = server.find("reservations", "request_id", requestId);
        if (reservation == null || !str(reservation, "status").equals("request")) {
            return null;
        }
        JsonObject property = server.property(str(reservation, "property_id"));
        return str(property, "owner_id").equals(str(owner, "user_id")) ? reservation : null;
    }

    private static String guestEmail(ReplacementServer server, JsonObject reservation) {
        return str(server.find("users", "user_id", str(reservation, "user_id")), "email");
    }

    /** A reservation as the app's BookingRequest class reads it, its amounts in the given currency. */
    private static JsonObject bookingRequest(ReplacementServer server, JsonObject reservation, JsonObject currency) {
        JsonObject property = server.property(str(reservation, "property_id"));
        JsonObject own = server.currencyById(str(property, "property_currency_id"));
        JsonObject json = new JsonObject();
        json.addProperty("request_id", str(reservation, "request_id"));
        json.addProperty("property_id", str(property, "property_id"));
        json.addProperty("property_title", str(property, "property_title"));
        json.addProperty("request_check_in_date", str(reservation, "from"));
        json.addProperty("request_check_out_date", str(reservation, "to"));
        json.addProperty("request_total", amount(convert(reservation.get("total").getAsDouble(), own, currency)));
        json.addProperty("request_discount_value", amount(convert(reservation.get("discount_value").getAsDouble(), own, currency)));
        json.addProperty("request_total_after_discount", amount(convert(reservation.get("total_after_discount").getAsDouble(), own, currency)));
        json.addProperty("request_currency", str(currency, "currency_code"));
        JsonArray images = property.getAsJsonArray("images");
        JsonObject main = images.size() == 0 ? null : images.get(0).getAsJsonObject();
        json.addProperty("request_property_image", main == null ? "" : str(main, "image_name"));
        json.addProperty("request_property_image_path", main == null ? "" : str(main, "image_path"));
        json.addProperty("request_total_default_currency", amount(reservation.get("total_after_discount").getAsDouble()));
        json.addProperty("request_default_currency", str(own, "currency_code"));
        json.addProperty("request_note", str(reservation, "note"));
        json.addProperty("request_note_admin_checked", str(reservation, "note_admin_checked"));
        return json;
    }
}
