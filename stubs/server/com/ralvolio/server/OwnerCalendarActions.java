// Replacement server (see ReplacementServer): what an owner changes on a listing of theirs: its photos (upload,
// delete, make main), its map position, its blocked days and its custom nightly prices.
package com.ralvolio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static com.ralvolio.server.ReplacementServer.*;

class OwnerCalendarActions {

    private static final String NOT_YOURS = "هذه الوحدة غير موجودة ضمن وحداتك";

    static void register(ReplacementServer server) {
        onOwnListing(server, "property_image_upload_by_user", "edit", (request, property) -> {
            int imageId = 1001;
            for (JsonElement listing : server.list("properties")) {
                for (JsonElement stored : listing.getAsJsonObject().getAsJsonArray("images")) {
                    imageId = Math.max(imageId, stored.getAsJsonObject().get("image_id").getAsInt() + 1);
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("image_id", String.valueOf(imageId));
            entry.addProperty("image_name", str(property, "property_id") + "-" + imageId + ".jpg");
            entry.addProperty("image_path", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM")));
            property.getAsJsonArray("images").add(entry);
            JsonObject answer = success("تم رفع الصورة بنجاح");
            for (String key : new String[]{"image_id", "image_name", "image_path"}) {
                answer.add(key, entry.get(key));
            }
            return answer;
        });
        onOwnListing(server, "property_image_delete_by_user", "edit", (request, property) -> {
            JsonArray images = property.getAsJsonArray("images");
            int index = imageIndex(images, request.data("image_id"));
            if (index < 0) {
                return failure("image", "الصورة غير موجودة");
            }
            images.remove(index);
            return success("تم حذف الصورة");
        });
        onOwnListing(server, "property_image_set_as_default_by_user", "edit", (request, property) -> {
            JsonArray images = property.getAsJsonArray("images");
            int index = imageIndex(images, request.data("image_id"));
            if (index < 0) {
                return failure("image", "الصورة غير موجودة");
            }
            // the first image is the main one
            JsonArray reordered = new JsonArray();
            reordered.add(images.remove(index));
            reordered.addAll(images);
            property.add("images", reordered);
            return success("تم تعيين الصورة كصورة رئيسية للوحدة");
        });
        onOwnListing(server, "property_update_map", "the_unit", (request, property) -> {
            BigDecimal lat, lng;
            try {
                lat = new BigDecimal(request.data("lat").trim());
                lng = new BigDecimal(request.data("lng").trim());
            } catch (NumberFormatException e) {
                return failure("message", "الموقع المرسل غير صحيح");
            }
            property.addProperty("property_lat", lat.setScale(16, RoundingMode.HALF_UP).toPlainString());
            property.addProperty("property_lng", lng.setScale(16, RoundingMode.HALF_UP).toPlainString());
            return success("تم حفظ موقع الوحدة على الخريطة");
        });
        onOwnListing(server, "property_day_blocker_action", "the_unit", (request, property) -> {
            LocalDate date = day(request.data("date"));
            if (date == null) {
                return failure("date", "التاريخ غير صحيح");
            }
            JsonArray blocked = property.getAsJsonArray("blocked_days");
            int index = -1;
            for (int i = 0; i < blocked.size(); i++) {
                if (date.equals(day(blocked.get(i).getAsString()))) {
                    index = i;
                }
            }
            if (request.data("blocking_type").equals("block")) {
                if (index >= 0) {
                    return failure("date", "هذا اليوم محظور بالفعل");
                }
                blocked.add(date.format(DAY));
                return success("تم حظر اليوم " + date.format(DAY));
            }
            if (index < 0) {
                return failure("date", "هذا اليوم غير محظور");
            }
            blocked.remove(index);
            return success("تم رفع الحظر عن اليوم " + date.format(DAY));
        });
        onOwnListing(server, "property_set_custom_price", "the_unit", (request, property) -> {
            double price;
            try {
                price = Double.parseDouble(request.data("custom_price").trim());
            } catch (NumberFormatException e) {
                price = 0;
            }
            if (!(price > 0)) {
                return failure("custom_price", "أدخل سعراً صحيحاً أكبر من صفر");
            }
            JsonObject prices = new JsonObject();
            for (String text : request.data("dates").split(",")) {
                LocalDate date = day(text);
                if (date == null) {
                    return failure("edit", "التواريخ المختارة غير صحيحة");
                }
                prices.addProperty(date.format(DAY), round(price));
            }
            // in the listing's own currency, like its default price
            JsonObject custom = property.getAsJsonObject("custom_prices");
            for (String date : prices.keySet()) {
                custom.add(date, prices.get(date));
            }
            return success("تم حفظ السعر المخصص لـ " + prices.size() + " يوم");
        });
    }

    interface ListingAction {
        JsonObject answer(Request request, JsonObject property);
    }

    /** An action on one of the user's listings: a bad token answers errors.auth, another's listing the given key. */
    private static void onOwnListing(ReplacementServer server, String action, String notYoursKey, ListingAction handler) {
        server.on(action, request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN);
            }
            JsonObject property = server.property(request.data("property_id"));
            if (property == null || !str(property, "owner_id").equals(str(user, "user_id"))) {
                return failure(notYoursKey, NOT_YOURS);
            }
            return handler.answer(request, property);
        });
    }

    private static int imageIndex(JsonArray images, String imageId) {
        for (int i = 0; i < images.size(); i++) {
            if (str(images.get(i).getAsJsonObject(), "image_id").equals(imageId)) {
                return i;
            }
        }
        return -1;
    }
}
