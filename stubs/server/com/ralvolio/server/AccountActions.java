// Replacement server (see ReplacementServer): accounts (registration with phone verification, login, password,
// profile and photo), the countries list, contact messages and the branches list.
package com.ralvolio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Base64;
import java.util.Random;

import static com.ralvolio.server.ReplacementServer.*;

/**
 * Registers the app's account handlers on the server, each under an action name, and every handler
 * reads request fields through request.data, looks up or changes JSON objects held in the server's
 * lists, and answers with a success or failure object. The first failing check returns at once, so
 * at most one error comes back per request. A user from account_create starts with phone_active
 * "0" and a four-digit code queued in server.outbox; account_verify_phone_number sets phone_active
 * to "1", and only then does account_login let the user in. Handlers that call request.user()
 * answer with INVALID_TOKEN whenever it gives null.
 */
class AccountActions {

    /**
     * Handlers only capture server here; they read and change its state each time they run, not at
     * registration.
     */
    static void register(ReplacementServer server) {
        server.on("account_login", request -> {
            JsonObject user = server.find("users", "email", request.data("email").trim().toLowerCase());
            if (user == null) {
                return failure("email_address", "البريد الإلكتروني غير مسجل لدينا");
            }
            if (!str(user, "password").equals(request.data("password"))) {
                return failure("password", "كلمة المرور غير صحيحة");
            }
            // This check runs after the password check, so only a caller who has the right
            // password learns that the phone is not yet active. The extra pair
            // is_mobile_not_active = "1" goes into the failure answer.
            if (!str(user, "phone_active").equals("1")) {
                return failure("login", "رقم هاتفك غير مفعل بعد، فعله بالكود الذي أرسلناه إليك في رسالة نصية", "is_mobile_not_active", "1");
            }
            // Each login stores a fresh token on the user, replacing the one before, and returns
            // it as user_token. session_id comes from a separate newToken call and is not stored
            // on the user.
            user.addProperty("token", newToken());
            JsonObject answer = success();
            answer.addProperty("session_id", newToken());
            answer.addProperty("user_id", str(user, "user_id"));
            answer.addProperty("user_email", str(user, "email"));
            answer.addProperty("user_password", str(user, "password"));
            answer.addProperty("user_full_name", str(user, "fullname"));
            answer.addProperty("user_photo", str(user, "image"));
            answer.addProperty("user_token", str(user, "token"));
            return answer;
        });
        server.on("update_app_rents_firebase_token", request -> {
            // The user is found by user_id alone, and the new fcm_token and device_id overwrite
            // any earlier values.
            JsonObject user = server.find("users", "user_id", request.data("user_id"));
            if (user == null) {
                return failure("edit", "الحساب غير موجود");
            }
            user.addProperty("fcm_token", request.data("fcm_token"));
            user.addProperty("device_id", request.data("device_id"));
            return success();
        });
        server.on("get_countries_list", request -> {
            JsonObject answer = success();
            answer.add("countries", server.list("countries"));
            return answer;
        });
        // The checks run in this order: user_type must be exactly "1", "2" or "3", and the trimmed
        // name must be at least 10 characters. The email must be valid, then not yet registered,
        // and only then match its confirmation.
        server.on("account_create", request -> {
            String email = request.data("email").trim().toLowerCase();
            String telephone = request.data("telephone").trim();
            if (!request.data("user_type").matches("[123]")) {
                return failure("user_type", "حدد نوع حسابك");
            }
            if (request.data("fullname").trim().length() < 10) {
                return failure("fullname", "الاسم قصير جدا");
            }
            if (request.data("password").length() < 6) {
                return failure("password", "كلمة المرور قصيرة جدا");
            }
            if (!request.data("password").equals(request.data("password_confirm"))) {
                return failure("password_confirm", "كلمة المرور وتأكيدها غير متطابقين");
            }
            if (!isEmail(email)) {
                return failure("email", "البريد الألكتروني المدخل غير صالح");
            }
            if (server.find("users", "email", email) != null) {
                return failure("email", "هذا البريد الإلكتروني مسجل لدينا بالفعل");
            }
            if (!email.equals(request.data("email_confirm").trim().toLowerCase())) {
                return failure("email_confirm", "البريد الألكتروني وتاكيده غير متطابقين");
            }
            // The phone must be 6 to 15 digits only, and country_code must equal some country's
            // phonecode. For example, "0123456" passes but "012-3456" fails.
            if (!telephone.matches("\\d{6,15}") || server.find("countries", "phonecode", request.data("country_code")) == null) {
                return failure("telephone", "رقم الهاتف غير صحيح");
            }
            // newUser sets phone_active to "1" and user_type to "1". Both are overwritten here, so
            // this account cannot log in until its phone is verified.
            JsonObject user = newUser(server, request.data("fullname").trim(), email, request.data("password"));
            user.addProperty("user_type", request.data("user_type"));
            user.addProperty("country_id", request.data("country"));
            user.addProperty("country_code", request.data("country_code"));
            user.addProperty("telephone", telephone);
            user.addProperty("phone_active", "0");
            // %04d pads the number to four digits, so a draw of 42 becomes "0042". Every code lies
            // between 0000 and 9999.
            user.addProperty("verification_code", String.format("%04d", new Random().nextInt(10000)));
            // The SMS is recorded as a line of text in server.outbox, addressed to "+" followed by
            // fullPhone.
            server.outbox.add("sms to +" + fullPhone(user) + ": كود تفعيل حسابك في تطبيق إيجارات هو " + str(user, "verification_code"));
            JsonObject answer = success();
            answer.addProperty("app_message", "تم إنشاء حسابك، أرسلنا كود التفعيل في رسالة نصية إلى هاتفك +" + fullPhone(user)
                    + "، اكتبه هنا لتفعيل حسابك");
            return answer;
        });
        // This path checks less than account_create and keeps the defaults from newUser. The user
        // has type "1", an empty country and phone, and phone_active "1", so login works at once.
        server.on("account_register", request -> {
            String email = request.data("email").trim().toLowerCase();
            if (request.data("fullname").trim().isEmpty()) {
                return failure("fullname", "فضلاً أكتب اسمك كاملاً");
            }
            if (!isEmail(email)) {
                return failure("email", "البريد الألكتروني المدخل غير صالح");
            }
            if (server.find("users", "email", email) != null) {
                return failure("email", "هذا البريد الإلكتروني مسجل لدينا بالفعل");
            }
            if (request.data("password").length() < 6) {
                return failure("password", "كلمة المرور قصيرة جدا");
            }
            newUser(server, request.data("fullname").trim(), email, request.data("password"));
            return success("تم تسجيل حسابك بنجاح، ادخل لحسابك ببريدك وكلمة المرور");
        });
        // Users are scanned in list order and the first one whose fullPhone equals the trimmed
        // number decides the answer. Any later user with the same number is never reached.
        server.on("account_verify_phone_number", request -> {
            String number = request.data("full_phone_number").trim();
            for (JsonElement element : server.list("users")) {
                JsonObject user = element.getAsJsonObject();
                if (!fullPhone(user).equals(number)) {
                    continue;
                }
                // An account from account_register has an empty country_code and telephone, so its
                // fullPhone is "". An empty full_phone_number matches it first and gets this
                // already-active answer.
                if (str(user, "phone_active").equals("1")) {
                    return failure("edit", "هذا الرقم مفعل بالفعل، ادخل لحسابك");
                }
                if (!str(user, "verification_code").equals(request.data("verification_code").trim())) {
                    return failure("edit", "كود التفعيل غير صحيح");
                }
                user.addProperty("phone_active", "1");
                // The code is cleared once the phone is active. A repeated request then stops at
                // the phone_active check above.
                user.addProperty("verification_code", "");
                return success("تم تفعيل رقم هاتفك بنجاح، يمكنك الآن الدخول لحسابك");
            }
            return failure("edit", "رقم الهاتف غير مسجل لدينا");
        });
        server.on("account_password_reset_request", request -> {
            JsonObject user = server.find("users", "email", request.data("email").trim().toLowerCase());
            if (user == null) {
                return failure("email", "البريد الإلكتروني غير مسجل لدينا");
            }
            // The reset token is stored on the user and sent in a queued email line. No password
            // is changed in this handler.
            user.addProperty("reset_token", newToken());
            server.outbox.add("email to " + str(user, "email") + ": لتعيين كلمة مرور جديدة افتح الرابط "
                    + "https://www.homestay-portal.example/password-reset/" + str(user, "reset_token"));
            return success("أرسلنا إلى بريدك الإلكتروني رابطاً لتعيين كلمة مرور جديدة");
        });
        server.on("account_password_change", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN);
            }
            // The current password must match exactly before the new one is checked. The new one
            // needs at least 6 characters and must equal its confirmation.
            if (!str(user, "password").equals(request.data("current_password"))) {
                return failure("current_password", "كلمة المرور الحالية غير صحيحة");
            }
            if (request.data("new_password").length() < 6) {
                return failure("new_password", "كلمة المرور الجديدة قصيرة جدا");
            }
            if (!request.data("new_password").equals(request.data("new_password_confirm"))) {
                return failure("new_password_confirm", "كلمة المرور وتأكيدها غير متطابقين");
            }
            user.addProperty("password", request.data("new_password"));
            return success("تم تغيير كلمة المرور بنجاح");
        });
        server.on("get_account_info", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN);
            }
            // A country_id that matches no country, such as the "" that account_register leaves,
            // gives an empty customer_country_name.
            JsonObject country = server.find("countries", "country_id", str(user, "country_id"));
            JsonObject customer = new JsonObject();
            customer.addProperty("customer_type", str(user, "user_type"));
            customer.addProperty("customer_bio", str(user, "bio"));
            customer.addProperty("customer_full_name", str(user, "fullname"));
            customer.addProperty("customer_email", str(user, "email"));
            customer.addProperty("customer_country_id", str(user, "country_id"));
            customer.addProperty("customer_country_name", country == null ? "" : str(country, "country_name"));
            customer.addProperty("customer_telephone", str(user, "telephone"));
            customer.addProperty("customer_telephone_code", str(user, "country_code"));
            // The single customer object is wrapped in a one-element array under "customer".
            JsonArray customers = new JsonArray();
            customers.add(customer);
            JsonObject answer = success();
            answer.add("customer", customers);
            return answer;
        });
        server.on("account_info_edit", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN);
            }
            String email = request.data("user_email").trim().toLowerCase();
            // The references are compared: the request's own address passes only when find yields
            // the very object that request.user() gave. The message tells an address taken by
            // another account apart from a malformed one.
            JsonObject owner = server.find("users", "email", email);
            if (!isEmail(email) || (owner != null && owner != user)) {
                return failure("email", owner != null ? "هذا البريد الإلكتروني مسجل لحساب آخر" : "البريد الألكتروني المدخل غير صالح");
            }
            if (!request.data("user_type").matches("[123]")) {
                return failure("account_type", "حدد نوع حسابك");
            }
            // The country must exist, and user_telephone_code must equal that country's phonecode.
            // For example, if the country's phonecode is "20", then "20" passes and "020" fails.
            JsonObject country = server.find("countries", "country_id", request.data("user_country_id"));
            if (country == null) {
                return failure("country", "فضلاً حدد دولتك");
            }
            if (!request.data("user_telephone").matches("\\d{6,15}") || !request.data("user_telephone_code").equals(str(country, "phonecode"))) {
                return failure("telephone", "رقم الهاتف غير صحيح");
            }
            // Fields are written only after every check passes, so a failed edit leaves the user
            // unchanged. country_code is taken from the country record, not from the request.
            user.addProperty("fullname", request.data("user_fullname").trim());
            user.addProperty("email", email);
            user.addProperty("user_type", request.data("user_type"));
            user.addProperty("country_id", str(country, "country_id"));
            user.addProperty("country_code", str(country, "phonecode"));
            user.addProperty("telephone", request.data("user_telephone"));
            user.addProperty("bio", request.data("user_bio"));
            return success("تم تحديث بيانات حسابك");
        });
        server.on("account_profile_photo_update_using_app", request -> {
            JsonObject user = request.user();
            if (user == null) {
                return failure("auth", INVALID_TOKEN);
            }
            byte[] image;
            try {
                // Whitespace such as line breaks is removed before decoding. Base64 that cannot be
                // decoded gives a zero-length image instead of a failure.
                image = Base64.getDecoder().decode(request.data("image").replaceAll("\\s", ""));
            } catch (IllegalArgumentException e) {
                image = new byte[0];
            }
            // Only the generated name and the byte count are stored on the user. The name is
            // "user-" plus the user_id, a dash and the first 8 characters of a new token, ending
            // in ".jpg".
            String name = "user-" + str(user, "user_id") + "-" + newToken().substring(0, 8) + ".jpg";
            user.addProperty("image", name);
            user.addProperty("image_bytes", image.length);
            JsonObject answer = success("تم تحديث صورتك الشخصية");
            answer.addProperty("new_image_name", name);
            return answer;
        });
        server.on("contact_us", request -> {
            // The email is trimmed but not lower-cased, and it is echoed back as given in the
            // thank-you message.
            String email = request.data("email_address").trim();
            if (request.data("subject").trim().isEmpty()) {
                return failure("subject", "عنوان الرسالة مطلوب");
            }
            if (request.data("country").trim().isEmpty()) {
                return failure("country", "فضلاً حدد دولتك");
            }
            if (request.data("fullname").trim().length() < 10) {
                return failure("fullname", "الاسم قصير جدا");
            }
            if (!isEmail(email)) {
                return failure("email_field", "البريد الألكتروني المدخل غير صالح");
            }
            if (request.data("message").trim().isEmpty()) {
                return failure("message", "اكتب محتوى رسالتك");
            }
            if (!request.data("telephone").trim().matches("\\d{6,15}")) {
                return failure("telephone", "رقم الهاتف غير صحيح");
            }
            JsonObject message = new JsonObject();
            // nextId's result is stored directly, so message_id becomes a JSON number. newUser
            // converts its user_id to a string with String.valueOf.
            message.addProperty("message_id", server.nextId("messages", "message_id", 1));
            // Exactly these seven keys are copied, each one trimmed. "platform" is copied without
            // being checked.
            for (String key : new String[]{"subject", "fullname", "email_address", "country", "telephone", "message", "platform"}) {
                message.addProperty(key, request.data(key).trim());
            }
            // LocalDate.toString gives the ISO form yyyy-mm-dd of the current date in the JVM's
            // default time zone.
            message.addProperty("date", LocalDate.now().toString());
            server.list("messages").add(message);
            return success("شكراً " + str(message, "fullname") + "، وصلتنا رسالتك رقم " + str(message, "message_id")
                    + " وسنرد عليك على بريدك " + email);
        });
        server.on("get_agents_list", request -> {
            // An empty agents list answers with a failure whose code is "1", not with an empty
            // array.
            if (server.list("agents").size() == 0) {
                return failure("code", "1");
            }
            JsonObject answer = success();
            answer.add("agents", server.list("agents"));
            return answer;
        });
    }

    private static boolean isEmail(String text) {
        return text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** A new user with the given name, e-mail and password, added to the state. */
    private static JsonObject newUser(ReplacementServer server, String fullname, String email, String password) {
        // Every field that other handlers read is filled here with a default. phone_active
        // defaults to "1" unless the caller overwrites it, as account_create does.
        JsonObject user = new JsonObject();
        user.addProperty("user_id", String.valueOf(server.nextId("users", "user_id", 1)));
        user.addProperty("fullname", fullname);
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("user_type", "1");
        user.addProperty("country_id", "");
        user.addProperty("country_code", "");
        user.addProperty("telephone", "");
        user.addProperty("phone_active", "1");
        user.addProperty("verification_code", "");
        user.addProperty("bio", "");
        user.addProperty("image", "");
        user.addProperty("registered_date", LocalDate.now().toString());
        user.addProperty("admin_rate", "0");
        user.addProperty("last_logged_in_date", "");
        user.addProperty("token", "");
        user.add("favorites", new JsonArray());
        // The user is added to the users list before it is returned, so later find calls see it
        // even while the caller is still setting fields.
        server.list("users").add(user);
        return user;
    }

    /** The user's phone in international form without "+": country code, then the number without its leading 0. */
    private static String fullPhone(JsonObject user) {
        // Only one leading zero is removed: "20" with "0123456" gives "20123456", and "00123"
        // keeps "0123".
        return str(user, "country_code") + str(user, "telephone").replaceFirst("^0", "");
    }
}
