// Replacement server (see ReplacementServer): the owner's side, adding a listing (with the location tree it is placed
// in), the owner's list and the edit screens' sections: description, basic info, times, amenities, prices.
package com.ralvolio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Function;

import static com.ralvolio.server.ReplacementServer.*;

class OwnerActions {

    static void register(ReplacementServer server) {
        server.on("get_All_cheldren_locations_by_parent_id", request -> {
            JsonObject tree = SearchFormActions.locations(server, request.form("parent_id").trim());
            if (tree.getAsJsonArray("children_locations").size() == 0) {
                return failure("parent_id", "لا يوجد مواقع فرعية");
            }
            tree.addProperty("success", "true");
            return tree;
        });

        server.on("submit_new_property", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN);
            }
            JsonObject category = server.find("categories", "category_id", request.data("category"));
            if (category == null) {
                return failure("category", "حدد نوع الوحدة");
            }
            if (!isPlace(server, request.data("location"))) {
                return failure("location", "حدد المكان");
            }
            JsonObject error = textErrors(request);
            if (error != null) {
                return error;
            }
            if (!isAmount(request.data("price")) || Double.parseDouble(request.data("price")) <= 0) {
                return failure("price", "حدد سعر اليوم أو الليلة الواحدة");
            }
            if (server.currencyById(request.data("currency")) == null) {
                return failure("currency", "اختر العملة");
            }
            if (!isAmount(request.data("mesaha")) || Double.parseDouble(request.data("mesaha")) <= 0) {
                return failure("mesaha", "اكتب المساحة بالمتر المربع");
            }
            JsonObject property = new JsonObject();
            int id = server.nextId("properties", "property_id", 101);
            property.addProperty("property_id", id);
            property.addProperty("owner_id", str(user, "user_id"));
            property.addProperty("property_title", request.data("title").trim());
            property.addProperty("property_category_id", Integer.parseInt(str(category, "category_id")));
            property.addProperty("property_location_id", request.data("location"));
            property.addProperty("property_description", request.data("details").trim());
            property.addProperty("property_neighbors", "");
            property.addProperty("property_rules", "");
            property.addProperty("property_bedrooms", 0);
            property.addProperty("property_bathrooms", 0);
            property.addProperty("property_beds", 0);
            property.addProperty("property_max_guests", "0");
            property.addProperty("property_area", request.data("mesaha"));
            property.addProperty("property_check_in", "00:00:00");
            property.addProperty("property_check_out", "00:00:00");
            property.addProperty("property_video", "");
            property.addProperty("property_minimum_nights", 1);
            property.addProperty("property_price", Double.parseDouble(request.data("price")));
            property.addProperty("property_currency_id", request.data("currency"));
            property.addProperty("property_lat", "0.0000000000000000");
            property.addProperty("property_lng", "0.0000000000000000");
            property.addProperty("property_cleaning_fee", 0);
            property.addProperty("property_insurance", 0);
            property.addProperty("property_electricity_fee", 0);
            property.addProperty("property_cancellation_policy", 1);
            property.addProperty("property_week_discount", 0);
            property.addProperty("property_month_discount", 0);
            property.addProperty("property_admin_rent_approve", 0);
            property.addProperty("property_owner_admin_rating", Integer.parseInt(str(user, "admin_rate")));
            property.addProperty("property_admin_rating", 0);
            property.addProperty("property_booking_pre_approve", 0);
            property.addProperty("units", 1);
            property.addProperty("frozen_status", 0);
            property.addProperty("reviews_average", "0.0");
            property.addProperty("reviews_count", "0");
            property.add("amenity_ids", new JsonArray());
            property.add("custom_prices", new JsonObject());
            property.add("blocked_days", new JsonArray());
            property.add("images", new JsonArray());
            server.list("properties").add(property);
            JsonObject answer = success("تم إضافة وحدتك بنجاح، أكمل بياناتها الآن لتظهر في نتائج البحث بعد مراجعة الإدارة");
            answer.addProperty("new_property_id", String.valueOf(id));
            return answer;
        });

        server.on("get_owner_properties_list", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN);
            }
            JsonArray properties = new JsonArray();
            for (JsonElement element : server.list("properties")) {
                JsonObject property = element.getAsJsonObject();
                if (str(property, "owner_id").equals(str(user, "user_id"))) {
                    properties.add(server.propertyJson(property, server.currencyById(str(property, "property_currency_id"))));
                }
            }
            if (properties.size() == 0) {
                return failure("code", "1");
            }
            JsonObject answer = success();
            answer.add("properties", properties);
            return answer;
        });

        server.on("get_all_amenities_list", request -> {
            JsonObject answer = success();
            answer.add("amenities", server.list("amenities"));
            return answer;
        });

        server.on("get_property_amenities", request -> {
            JsonObject property = server.property(request.form("property_id"));
            if (property == null) {
                return failure("code", "1");
            }
            JsonArray amenities = new JsonArray();
            for (JsonElement id : property.getAsJsonArray("amenity_ids")) {
                JsonObject amenity = server.find("amenities", "amenity_id", id.getAsString());
                JsonObject item = new JsonObject();
                item.addProperty("fID", id.getAsString());
                item.addProperty("fName", str(amenity, "amenity_name"));
                amenities.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.add("amenities", amenities);
            return answer;
        });

        server.on("property_update_details_group", request -> update(server, request, property -> {
            if (!request.data("category").equals(str(property, "property_category_id"))) {
                return failure("category", "نوع الوحدة غير قابل للتعديل");
            }
            if (!isPlace(server, request.data("location"))) {
                return failure("location", "حدد الحي أو المدينة");
            }
            JsonObject error = textErrors(request);
            if (error != null) {
                return error;
            }
            if (request.data("neighbors").trim().isEmpty()) {
                return failure("neighbors", "اكتب الاماكن والخدمات القريبة من وحدتك");
            }
            if (request.data("rules").trim().isEmpty()) {
                return failure("rules", "اكتب قواعد الاقامة شروط التعاقد على وحدتك");
            }
            property.addProperty("property_location_id", request.data("location"));
            property.addProperty("property_title", request.data("title").trim());
            property.addProperty("property_description", request.data("details").trim());
            property.addProperty("property_neighbors", request.data("neighbors").trim());
            property.addProperty("property_rules", request.data("rules").trim());
            return success("تم تعديل الوصف التفصيلي للوحدة");
        }));

        server.on("property_update_basic_info_group", request -> update(server, request, property -> {
            String[][] counters = {{"bedrooms", "حدد عدد الغرف"}, {"beds", "حدد عدد السراير الاجمالي داخل الوحدة"},
                    {"toilets", "حدد عدد الحمامات"}, {"max_guests", "حدد أقصى عدد من الأفراد يمكن استيعابه"}};
            for (String[] counter : counters) {
                if (!request.data(counter[0]).matches("[1-9][0-9]*")) {
                    return failure(counter[0], counter[1]);
                }
            }
            property.addProperty("property_bedrooms", Integer.parseInt(request.data("bedrooms")));
            property.addProperty("property_beds", Integer.parseInt(request.data("beds")));
            property.addProperty("property_bathrooms", Integer.parseInt(request.data("toilets")));
            property.addProperty("property_max_guests", request.data("max_guests"));
            property.addProperty("property_area", request.data("area").trim());
            return success("تم تعديل البيانات الأساسية للوحدة");
        }));

        server.on("property_update_check_in_out", request -> update(server, request, property -> {
            String checkIn = request.data("check_in_time"), checkOut = request.data("check_out_time");
            String time = "([01][0-9]|2[0-3]):[0-5][0-9]:00";
            if (!checkIn.matches(time)) {
                return failure("check_in_time", "حدد توقيت الاستلام");
            }
            if (!checkOut.matches(time) || checkOut.equals(checkIn)) {
                return failure("check_out_time", "لابد أن يختلف توقيت المغادرة عن توقيت الاستلام");
            }
            property.addProperty("property_check_in", checkIn);
            property.addProperty("property_check_out", checkOut);
            return success("تم تعديل أوقات الاستلام والمغادرة");
        }));

        server.on("property_update_amenities_group", request -> update(server, request, property -> {
            JsonElement ids = request.data.get("ids");
            JsonArray amenityIds = new JsonArray();
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    amenityIds.add(id.getAsString());
                }
            }
            if (amenityIds.size() == 0) {
                return failure("amenities", "فضلا قم باختيار واحد على الأقل من الاختيارات المتاحة");
            }
            property.add("amenity_ids", amenityIds);
            return success("تم تعديل وسائل الراحة للوحدة");
        }));

        server.on("property_update_prices_group", request -> update(server, request, property -> {
            if (!isAmount(request.data("price")) || Double.parseDouble(request.data("price")) <= 0) {
                return failure("price", "فضلا حدد القيمة الايجارية لليلة الواحدة");
            }
            String[][] amounts = {{"insurance", "اكتب قيمة التأمين المسترد بالأرقام، 0 إن لم يوجد"},
                    {"electricity_fee", "اكتب تكلفة الكهرباء لليوم بالأرقام، 0 إن لم توجد"},
                    {"cleaning_fee", "اكتب تكلفة النظافة بالأرقام، 0 إن لم توجد"}};
            for (String[] amount : amounts) {
                if (!isAmount(request.data(amount[0]))) {
                    return failure(amount[0], amount[1]);
                }
            }
            for (String discount : new String[]{"week_discount", "month_discount"}) {
                if (!request.data(discount).matches("[0-9]{1,2}|100")) {
                    return failure(discount, "اكتب نسبة الخصم رقماً صحيحاً من 0 إلى 100، 0 إن لم يوجد");
                }
            }
            if (!request.data("booking_pre_approve").matches("[01]")) {
                return failure("booking_pre_approve", "حدد هل موافقتك ضرورية قبل الحجز");
            }
            if (!request.data("minimum_nights").matches("[1-9][0-9]*")) {
                return failure("minimum_nights", "حدد أقل عدد من الليالي يمكن قبولها للحجز الواحد");
            }
            if (!server.state.getAsJsonObject("cancellation_policies").has(request.data("cancellation_policy"))) {
                return failure("cancellation_policy", "قم باختيار أحد سياسات الالغاء لتطبيقها على اعلانك");
            }
            JsonObject currency = server.currencyById(request.data("currency"));
            if (currency == null) {
                return failure("message", "اختر العملة المناسبة من القائمة");
            }
            // the owner's custom day prices follow the listing into its new currency
            JsonObject own = server.currencyById(str(property, "property_currency_id"));
            JsonObject custom = property.getAsJsonObject("custom_prices");
            for (String date : custom.keySet()) {
                custom.addProperty(date, convert(custom.get(date).getAsDouble(), own, currency));
            }
            property.addProperty("property_currency_id", str(currency, "currency_id"));
            property.addProperty("property_price", Double.parseDouble(request.data("price")));
            for (String[] amount : amounts) {
                property.addProperty("property_" + amount[0], Double.parseDouble(request.data(amount[0])));
            }
            property.addProperty("property_week_discount", Integer.parseInt(request.data("week_discount")));
            property.addProperty("property_month_discount", Integer.parseInt(request.data("month_discount")));
            property.addProperty("property_booking_pre_approve", Integer.parseInt(request.data("booking_pre_approve")));
            property.addProperty("property_minimum_nights", Integer.parseInt(request.data("minimum_nights")));
            property.addProperty("property_cancellation_policy", Integer.parseInt(request.data("cancellation_policy")));
            return success("تم تعديل الأسعار والخصومات");
        }));
    }

    /** A section update of one of the user's own listings: the change answers a failure, or changes it and answers. */
    private static JsonObject update(ReplacementServer server, Request request, Function<JsonObject, JsonObject> change) {
        JsonObject user = request.user();
        if (user == null) {
            return failure("auth", INVALID_TOKEN);
        }
        JsonObject property = server.property(request.data("property_id"));
        if (property == null || !str(property, "owner_id").equals(str(user, "user_id"))) {
            return failure("the_unit", "هذه الوحدة ليست من وحداتك");
        }
        return change.apply(property);
    }

    /** The title and description checks the add and the description screens share. */
    private static JsonObject textErrors(Request request) {
        if (request.data("title").trim().length() < 15) {
            return failure("title", "الوصف المختصر قصير جداً");
        }
        if (request.data("details").trim().length() < 100) {
            return failure("details", "تفاصيل الاعلان قصير جداً");
        }
        return null;
    }

    /** A known location below the countries: a listing is placed in a city or a district. */
    private static boolean isPlace(ReplacementServer server, String locationId) {
        JsonObject location = server.find("locations", "location_id", locationId);
        return location != null && !str(location, "parent_id").equals("0");
    }

    private static boolean isAmount(String text) {
        return text.trim().matches("[0-9]+(\\.[0-9]+)?");
    }

}
