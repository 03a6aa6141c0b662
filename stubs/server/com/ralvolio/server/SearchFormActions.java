// Replacement server (see ReplacementServer): what the search form and its pickers ask for (the location tree,
// the currencies) and the user's favourites.
package com.ralvolio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import static com.ralvolio.server.ReplacementServer.*;

class SearchFormActions {

    static void register(ReplacementServer server) {
        server.on("get_active_locations_list", request -> locations(server, request.form("parent_id").trim()));
        server.on("get_currencies_list", request -> {
            JsonArray currencies = new JsonArray();
            for (JsonElement element : server.list("currencies")) {
                JsonObject currency = new JsonObject();
                currency.addProperty("currency_title", str(element.getAsJsonObject(), "currency_title"));
                currency.addProperty("currency_code", str(element.getAsJsonObject(), "currency_code"));
                currencies.add(currency);
            }
            JsonObject answer = success();
            answer.add("currencies", currencies);
            return answer;
        });
        server.on("toggle_favorites", request -> toggleFavorite(server, request));
    }

    /** The children of a location (the countries under "0") and the breadcrumb from the root down to it. */
    static JsonObject locations(ReplacementServer server, String parentId) {
        JsonArray children = new JsonArray();
        for (JsonElement element : server.list("locations")) {
            JsonObject location = element.getAsJsonObject();
            if (str(location, "parent_id").equals(parentId)) {
                JsonObject child = new JsonObject();
                child.addProperty("location_id", str(location, "location_id"));
                child.addProperty("location_name", str(location, "location_name"));
                child.addProperty("location_childs", server.locationFamily(str(location, "location_id")));
                if (parentId.equals("0")) {
                    child.addProperty("location_flag", str(location, "location_flag"));
                }
                children.add(child);
            }
        }
        List<JsonObject> trail = new ArrayList<>();
        for (JsonObject at = server.find("locations", "location_id", parentId); at != null;
             at = server.find("locations", "location_id", str(at, "parent_id"))) {
            trail.add(0, crumb(str(at, "location_id"), str(at, "location_name")));
        }
        trail.add(0, crumb("0", "كل الدول"));
        JsonArray parents = new JsonArray();
        trail.forEach(parents::add);
        JsonObject answer = new JsonObject();
        answer.add("children_locations", children);
        answer.add("parents_locations", parents);
        return answer;
    }

    private static JsonObject crumb(String id, String name) {
        JsonObject crumb = new JsonObject();
        crumb.addProperty("location_id", id);
        crumb.addProperty("location_name", name);
        return crumb;
    }

    /** Adds the listing to the user's favourites, or takes it out when it is there. */
    static JsonObject toggleFavorite(ReplacementServer server, Request request) {
        JsonObject user = request.user();
        if (user == null) {
            return failure("auth", INVALID_TOKEN);
        }
        String postId = request.data("post_id").trim();
        if (server.property(postId) == null) {
            return failure("edit", "هذا العرض غير موجود");
        }
        JsonArray favorites = user.getAsJsonArray("favorites");
        boolean added = !favorites.remove(new JsonPrimitive(postId));
        if (added) {
            favorites.add(postId);
        }
        List<String> ids = new ArrayList<>();
        favorites.forEach(id -> ids.add(id.getAsString()));
        JsonObject answer = success(added ? "تم حفظ العرض في مفضلتك" : "تم حذف العرض من مفضلتك");
        answer.addProperty("user_updated_fav", String.join(",", ids));
        answer.addProperty("code", added ? "1" : "0");
        return answer;
    }
}
