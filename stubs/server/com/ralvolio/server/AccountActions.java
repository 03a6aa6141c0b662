// Replacement server (see ReplacementServer): accounts.
package com.ralvolio.server;

import com.google.gson.JsonObject;

import static com.ralvolio.server.ReplacementServer.*;

class AccountActions {

    static void register(ReplacementServer server) {
        server.on("account_login", request -> {
            JsonObject user = server.find("users", "email", request.data("email").trim().toLowerCase());
            if (user == null) {
                return failure("email_address", "البريد الإلكتروني غير مسجل لدينا");
            }
            if (!str(user, "password").equals(request.data("password"))) {
                return failure("password", "كلمة المرور غير صحيحة");
            }
            if (!str(user, "phone_active").equals("1")) {
                return failure("login", "رقم هاتفك غير مفعل بعد، فعله بالكود الذي أرسلناه إليك في رسالة نصية", "is_mobile_not_active", "1");
            }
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
            JsonObject user = server.find("users", "user_id", request.data("user_id"));
            if (user == null) {
                return failure("edit", "الحساب غير موجود");
            }
            user.addProperty("fcm_token", request.data("fcm_token"));
            user.addProperty("device_id", request.data("device_id"));
            return success();
        });
    }
}
