// Replacement server (see ReplacementServer): a listing's details screen (the owner, photos, amenities and the total
// for the chosen dates) and booking it: the reservation (into the guest's cart, or a request to the owner) and the
// guest's note to the owner on a request.
package com.ralvolio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import static com.ralvolio.server.ReplacementServer.*;

class BookingActions {

    static void register(ReplacementServer server) {
        server.on("get_property_full_data_for_app", request -> {
            JsonObject property = server.property(request.data("property_id"));
            if (property == null) {
                return failure("code", "1");
            }
            JsonObject answer = success();
            answer.addProperty("reviews_average", str(property, "reviews_average"));
            answer.addProperty("reviews_count", str(property, "reviews_count"));

            JsonObject owner = server.find("users", "user_id", str(property, "owner_id"));
            answer.addProperty("customer_success", owner == null ? "false" : "true");
            if (owner != null) {
                JsonObject customer = new JsonObject();
                customer.addProperty("customer_id", str(owner, "user_id"));
                customer.addProperty("customer_type", str(owner, "user_type"));
                customer.addProperty("customer_image", str(owner, "image"));
                customer.addProperty("customer_full_name", str(owner, "fullname"));
                customer.addProperty("customer_bio", str(owner, "bio"));
                customer.addProperty("customer_admin_rate", str(owner, "admin_rate"));
                customer.addProperty("customer_telephone", "+" + str(owner, "country_code") + str(owner, "telephone"));
                customer.addProperty("customer_telephone_local", str(owner, "telephone"));
                customer.addProperty("customer_last_logged_in_date", str(owner, "last_logged_in_date"));
                customer.addProperty("customer_registered_date", str(owner, "registered_date"));
                JsonArray customers = new JsonArray();
                customers.add(customer);
                answer.add("customer", customers);
            }

            JsonArray images = property.getAsJsonArray("images");
            answer.addProperty("gallery_success", images.size() == 0 ? "false" : "true");
            if (images.size() > 0) {
                answer.add("gallery_images", images);
            }

            JsonArray amenities = new JsonArray();
            for (JsonElement id : property.getAsJsonArray("amenity_ids")) {
                JsonObject amenity = server.find("amenities", "amenity_id", id.getAsString());
                if (amenity != null) {
                    JsonObject item = new JsonObject();
                    item.addProperty("amenity", str(amenity, "amenity_name"));
                    amenities.add(item);
                }
            }
            answer.addProperty("amenities_success", "true");
            answer.add("amenities", amenities);

            // the stay's total for the chosen dates, in the user's currency; 0 while no dates are chosen
            JsonObject own = server.currencyById(str(property, "property_currency_id"));
            JsonObject currency = server.displayCurrency(request.data("user_currency"), own);
            LocalDate from = day(request.data("start_date"));
            LocalDate to = day(request.data("end_date"));
            double total = from == null || to == null ? 0 : convert(stayTotal(property, from, to), own, currency);
            answer.addProperty("peroid_total", amount(total));
            answer.addProperty("peroid_currency", str(currency, "currency_code"));
            return answer;
        });

        server.on("submit_new_reservation", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN);
            }
            JsonObject property = server.property(request.data("property_id"));
            LocalDate from = day(request.data("reservation_from"));
            LocalDate to = day(request.data("reservation_to"));
            if (property == null) {
                return failure("order", "الوحدة غير موجودة");
            }
            if (from == null || to == null) {
                return failure("order", "اختر موعدي الوصول والمغادرة");
            }
            if (from.isBefore(LocalDate.now())) {
                return failure("order", "لا يمكن الحجز في تاريخ مضى");
            }
            if (!from.isBefore(to)) {
                return failure("order", "موعد المغادرة يجب أن يكون بعد موعد الوصول");
            }
            int minimum = property.get("property_minimum_nights").getAsInt();
            if (ChronoUnit.DAYS.between(from, to) < minimum) {
                return failure("order", "أقل مدة للحجز في هذه الوحدة " + minimum + " ليال");
            }
            if (!server.isFree(property, from, to)) {
                return failure("order", "بعض أيام هذه الفترة محجوزة أو غير متاحة، اختر تواريخ أخرى");
            }
            boolean instant = property.get("property_booking_pre_approve").getAsInt() == 0;
            JsonObject reservation = server.addReservation(property, str(user, "user_id"), from, to, instant ? "cart" : "request");
            String id = str(reservation, "request_id");
            JsonObject answer = success();
            answer.addProperty("reservation_id", id);
            answer.addProperty("instant_booking", instant ? "yes" : "no");
            answer.addProperty("app_message", instant
                    ? "تم حجز الوحدة لك (حجز رقم " + id + ") وأضيف الحجز إلى سلة حجوزاتك، ادفع الآن لتأكيده"
                    : "تم إرسال طلب الحجز رقم " + id + " لمالك الوحدة، وسننبهك عند موافقته لتدفع وتؤكد حجزك");
            return answer;
        });

        server.on("submit_new_reservation_note", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN, "edit", INVALID_TOKEN);
            }
            JsonObject reservation = server.find("reservations", "request_id", request.data("reservation_id"));
            if (reservation == null || !str(reservation, "user_id").equals(str(user, "user_id"))) {
                return failure("edit", "طلب الحجز غير موجود");
            }
            reservation.addProperty("note", request.data("note"));
            reservation.addProperty("note_admin_checked", "0");
            return success();
        });
    }
}
