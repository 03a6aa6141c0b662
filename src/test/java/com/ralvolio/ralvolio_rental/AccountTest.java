/*
 * Drives the account screens end to end in Robolectric against the replacement server set up by
 * AppTest, then checks both what the screens show and what the server stored or sent. Each test
 * types into fields and taps views, then waits with idleUntil, dialogSaying or toastSaying until
 * asynchronous replies land; next picks up the activity that a tap started. Server rows are read
 * back as JsonObjects through the user helper, and the tests rely on a row fetched early also
 * showing the server's later writes to it. pickCountry, countryRow and clickDialogButton handle
 * the country picker fragment and the dialog confirmation that several screens share.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * Looks a user up on the server by email. Edits made to the returned row, such as replacing
     * its token, take effect on the server, and the token tests rely on this.
     */
    private JsonObject user(String email) {
        return server.find("users", "email", email);
    }

    /** Opens the country picker through the screen's country row and taps the country. */
    private static void pickCountry(AppCompatActivity screen, int countryRow, String country) {
        // The tap opens the picker asynchronously, so the helper polls until the wanted row exists
        // before clicking it. Clicking any earlier would dereference null.
        click(screen, countryRow);
        idleUntil(() -> countryRow(screen, country) != null);
        countryRow(screen, country).performClick();
    }

    /**
     * Returns null while the picker fragment tagged "Dialog Fragment" is missing or has no view
     * yet. This is what lets idleUntil keep polling instead of failing.
     */
    private static View countryRow(AppCompatActivity screen, String country) {
        Fragment picker = screen.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        if (picker == null || picker.getView() == null) {
            return null;
        }
        // Scans the picker's rows in order and returns the first one that has a click listener and
        // contains a view whose text contains the country name. A child without a listener is
        // passed over even if its text matches.
        LinearLayout rows = picker.getView().findViewById(R.id.childrenLinearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            rows.getChildAt(i).findViewsWithText(found, country, View.FIND_VIEWS_WITH_TEXT);
            if (rows.getChildAt(i).hasOnClickListeners() && !found.isEmpty()) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * button1 is the dialog's positive button. Idling the main looper afterwards lets the click's
     * handlers finish before the test reads state.
     */
    private static void clickDialogButton(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationLeadsToAVerifiedPhoneAndALogin() {
        // Registers an account as type 2 with a country picked. The phone must stay unverified and
        // an SMS with the code must be sent.
        AccountCreateActivity create = open(AccountCreateActivity.class);
        type(create, R.id.full_name_field, "منى سامي الشريف");
        type(create, R.id.email_address_field, "mona@homestay.example");
        type(create, R.id.email_address_field_confirm, "mona@homestay.example");
        type(create, R.id.password_field, "mona1234");
        type(create, R.id.password_confirm_field, "mona1234");
        ((RadioButton) create.findViewById(R.id.radio_account_type_2)).setChecked(true);
        pickCountry(create, R.id.layout_new_account_country, "مصر");
        type(create, R.id.phone_field, "01001112233");
        click(create, R.id.btn_account_create);

        AccountVerifyPhoneActivity verify = next(AccountVerifyPhoneActivity.class);
        // The row is read once here and asserted on again further down, so those later checks see
        // the server's updates to this same object.
        JsonObject mona = user("mona@homestay.example");
        assertEquals("2", mona.get("user_type").getAsString());
        assertEquals("64", mona.get("country_id").getAsString());
        assertEquals("0", mona.get("phone_active").getAsString());
        String code = mona.get("verification_code").getAsString();
        // The dial code is joined to the typed number without its leading zero, so 01001112233
        // becomes +201001112233 in the SMS text. The verify screen shows +20.
        assertEquals("sms to +201001112233: كود تفعيل حسابك في تطبيق إيجارات هو " + code, server.outbox.get(0));
        assertTrue(text(verify, R.id.success_message).contains("أرسلنا كود التفعيل"));
        assertEquals("+20", text(verify, R.id.country_phone_code_field));

        // Typing 2222 when the real code is 1111, and 1111 otherwise, guarantees a wrong code
        // whatever the server generated. The refusal dialog must appear and phone_active must stay
        // 0.
        type(verify, R.id.phone_verify_code, code.equals("1111") ? "2222" : "1111");
        click(verify, R.id.btn_activate_phone);
        clickDialogButton(dialogSaying("كود التفعيل غير صحيح"));
        assertEquals("0", mona.get("phone_active").getAsString());

        type(verify, R.id.phone_verify_code, code);
        click(verify, R.id.btn_activate_phone);
        // Success is detected by the button's label changing. On the next tap the same button
        // leads to the login screen.
        idleUntil(() -> text(verify, R.id.btn_activate_phone).equals("ادخل لحسابك"));
        assertEquals("تم تفعيل رقم هاتفك بنجاح، يمكنك الآن الدخول لحسابك", text(verify, R.id.success_message));
        assertEquals("1", mona.get("phone_active").getAsString());

        click(verify, R.id.btn_activate_phone);
        AccountLoginActivity login = next(AccountLoginActivity.class);
        type(login, R.id.email_address_field, "mona@homestay.example");
        type(login, R.id.password_field, "mona1234");
        click(login, R.id.btn_login);
        // After login the main listing opens. The session holds the server's user id and token,
        // and the full name is cached in preferences.
        next(MainActivity.class);
        assertTrue(new Session(login).isLoggedIn());
        assertEquals(mona.get("user_id").getAsString(), new Session(login).getUserID());
        assertEquals("منى سامي الشريف", pref("user_full_name"));
        assertEquals(mona.get("token").getAsString(), pref("user_token"));
        // The device id reaches the server in a later background request, so the test polls for it
        // rather than asserting it at once.
        idleUntil(() -> mona.has("device_id"));
    }

    @Test
    public void loginRefusesAWrongPasswordAndOffersToVerifyAnInactivePhone() {
        // The first account exists but the password is wrong. The second has correct credentials
        // but an inactive phone, so no session is made and the dialog's positive button offers
        // verification.
        AccountLoginActivity login = open(AccountLoginActivity.class);
        type(login, R.id.email_address_field, "guest@homestay.example");
        type(login, R.id.password_field, "guest999");
        click(login, R.id.btn_login);
        clickDialogButton(dialogSaying("كلمة المرور غير صحيحة"));

        type(login, R.id.email_address_field, "new@homestay.example");
        type(login, R.id.password_field, "new12345");
        click(login, R.id.btn_login);
        Dialog offer = dialogSaying("رقم هاتفك غير مفعل بعد");
        assertFalse(new Session(login).isLoggedIn());
        assertEquals("اضغط هنا لتفعيل هاتفك", ((TextView) offer.findViewById(android.R.id.button1)).getText().toString());
        clickDialogButton(offer);

        // verified from the login screen: the number typed with its leading 0, the country picked
        AccountVerifyPhoneActivity verify = next(AccountVerifyPhoneActivity.class);
        // On the verify screen reached from login, the country and number are entered here. 4821
        // is accepted for this account, as the final phone_active check proves.
        pickCountry(verify, R.id.layout_new_account_country, "مصر");
        type(verify, R.id.phone_field, "01119876543");
        type(verify, R.id.phone_verify_code, "4821");
        click(verify, R.id.btn_activate_phone);
        idleUntil(() -> text(verify, R.id.btn_activate_phone).equals("ادخل لحسابك"));
        assertEquals("1", user("new@homestay.example").get("phone_active").getAsString());
    }

    @Test
    public void aRefusedTokenIsRenewedByABackgroundLoginAndTheRequestRepeated() {
        // After logIn nothing is kept under the user_password preference, so the renewal below
        // does not read a password from that key.
        logIn("guest@homestay.example", "guest123");
        assertEquals("", pref("user_password"));
        // Invalidating the token on the server makes the edit screen's first load get refused. The
        // name only appears after the app logs in again in the background and repeats the request,
        // and the stored token then matches the server's new one.
        user("guest@homestay.example").addProperty("token", "expired");

        AccountInfoEditActivity edit = open(AccountInfoEditActivity.class);
        idleUntil(() -> text(edit, R.id.full_name_field).equals("ليلى حسن"));
        assertNotEquals("expired", pref("user_token"));
        assertEquals(user("guest@homestay.example").get("token").getAsString(), pref("user_token"));
        assertTrue(new Session(edit).isLoggedIn());
    }

    @Test
    public void aPasswordResetIsSentToARegisteredAddressOnly() {
        AccountPasswordForgottenActivity forgotten = open(AccountPasswordForgottenActivity.class);
        // An unregistered address gets an error dialog and nothing is sent.
        type(forgotten, R.id.email_address_field, "nobody@homestay.example");
        click(forgotten, R.id.btn_retrieve);
        clickDialogButton(dialogSaying("البريد الإلكتروني غير مسجل لدينا"));
        assertTrue(server.outbox.isEmpty());

        // A registered address gets exactly one email carrying the reset token the server stored
        // for that user, and then the screen finishes itself.
        type(forgotten, R.id.email_address_field, "guest@homestay.example");
        click(forgotten, R.id.btn_retrieve);
        clickDialogButton(dialogSaying("أرسلنا إلى بريدك الإلكتروني رابطاً"));
        assertEquals("email to guest@homestay.example: لتعيين كلمة مرور جديدة افتح الرابط "
                + "https://www.homestay-portal.example/password-reset/"
                + user("guest@homestay.example").get("reset_token").getAsString(), server.outbox.get(0));
        assertTrue(forgotten.isFinishing());
    }

    @Test
    public void aChangedPasswordIsTheOneThatLogsIn() {
        setPref("default_currency_code", "USD");
        logIn("guest@homestay.example", "guest123");
        AccountSettingsActivity settings = open(AccountSettingsActivity.class);
        click(settings, R.id.layout_setting_change_password);
        AccountPasswordChangeActivity change = next(AccountPasswordChangeActivity.class);
        // A wrong current password is refused before anything changes on the server.
        type(change, R.id.current_password_field, "guest999");
        type(change, R.id.password_field, "leila2025");
        type(change, R.id.password_confirm_field, "leila2025");
        click(change, R.id.btn_change_password);
        clickDialogButton(dialogSaying("كلمة المرور الحالية غير صحيحة"));

        // Only the current password is retyped; the new password and its confirmation keep their
        // values from the first attempt.
        type(change, R.id.current_password_field, "guest123");
        click(change, R.id.btn_change_password);
        toastSaying("تم تغيير كلمة المرور بنجاح");
        // The server now holds the new password, while the user_password preference stays empty.
        assertEquals("leila2025", user("guest@homestay.example").get("password").getAsString());
        assertEquals("", pref("user_password"));

        // the next background login uses the new password
        user("guest@homestay.example").addProperty("token", "expired");
        AccountInfoEditActivity edit = open(AccountInfoEditActivity.class);
        idleUntil(() -> text(edit, R.id.full_name_field).equals("ليلى حسن"));
        assertTrue(new Session(edit).isLoggedIn());

        // log out from the drawer's header, then in with the new password
        MainActivity main = open(MainActivity.class);
        click(main, R.id.lo_logout_link);
        clickDialogButton(dialogSaying("سيتم تسجيل خروجك"));
        assertFalse(new Session(main).isLoggedIn());
        // logIn only returns once the session reports being logged in, so this line is the check
        // that the new password works.
        logIn("guest@homestay.example", "leila2025");
    }

    @Test
    public void editedAccountInfoIsSavedAndShownAgain() {
        logIn("guest@homestay.example", "guest123");
        AccountSettingsActivity settings = open(AccountSettingsActivity.class);
        click(settings, R.id.layout_property_edit_main_data);
        AccountInfoEditActivity edit = next(AccountInfoEditActivity.class);
        // The edit screen fills itself from the server, so the test waits for the name before
        // checking the country and dial code shown for this account.
        idleUntil(() -> text(edit, R.id.full_name_field).equals("ليلى حسن"));
        assertEquals("السعودية", text(edit, R.id.country_name_field));
        assertEquals("+966", text(edit, R.id.country_phone_code_field));

        type(edit, R.id.full_name_field, "ليلى حسن إبراهيم");
        type(edit, R.id.customer_bio, "أسافر كثيراً مع عائلتي");
        ((RadioButton) edit.findViewById(R.id.radio_account_type_2)).setChecked(true);
        pickCountry(edit, R.id.layout_user_country, "مصر");
        type(edit, R.id.phone_field, "1234567890");
        // Saving with a new country stores both its id and its dial code on the server and updates
        // the cached full name.
        click(edit, R.id.btn_account_info_update);
        toastSaying("قمنا بتحديث بياناتك الشخصية بنجاح");
        JsonObject leila = user("guest@homestay.example");
        assertEquals("ليلى حسن إبراهيم", leila.get("fullname").getAsString());
        assertEquals("64", leila.get("country_id").getAsString());
        assertEquals("20", leila.get("country_code").getAsString());
        assertEquals("ليلى حسن إبراهيم", pref("user_full_name"));

        // A fresh screen reloads from the server, which proves every edited field survives the
        // round trip, the account type radio included.
        AccountInfoEditActivity again = open(AccountInfoEditActivity.class);
        idleUntil(() -> text(again, R.id.full_name_field).equals("ليلى حسن إبراهيم"));
        assertEquals("أسافر كثيراً مع عائلتي", text(again, R.id.customer_bio));
        assertTrue(((RadioButton) again.findViewById(R.id.radio_account_type_2)).isChecked());
        assertEquals("مصر +20 1234567890", text(again, R.id.country_name_field) + " "
                + text(again, R.id.country_phone_code_field) + " " + text(again, R.id.phone_field));
    }

    @Test
    public void aPickedAndCroppedPhotoIsUploaded() {
        logIn("guest@homestay.example", "guest123");
        AccountProfileImageActivity photo = open(AccountProfileImageActivity.class);
        ShadowActivity screen = shadowOf(photo);
        // The button starts an image picker for a result. The returned content address must come
        // back as the data of a crop intent, so the crop works on the picked image.
        click(photo, R.id.selectToCropBtn);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        screen.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.parse("content://media/external/images/media/42"), crop.intent.getData());
        Bitmap cropped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xFF3366CC);
        // This crop result carries the bitmap in the "data" extra, and receiving it reveals the
        // upload button.
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertEquals(View.VISIBLE, photo.findViewById(R.id.uploadBtn).getVisibility());

        // After upload the server names the file after the pattern user-2-xxxxxxxx.jpg and records
        // a non-zero size. The cached photo preference matches that name, and the screen hides the
        // upload button and relabels the picker button.
        click(photo, R.id.uploadBtn);
        toastSaying("تم تحديث صورتك الشخصية");
        JsonObject leila = user("guest@homestay.example");
        assertTrue(leila.get("image").getAsString().matches("user-2-\\w{8}\\.jpg"));
        assertTrue(leila.get("image_bytes").getAsInt() > 0);
        assertEquals(leila.get("image").getAsString(), pref("user_photo"));
        assertEquals("استبدل بصورة اخرى؟", text(photo, R.id.selectToCropBtn));
        assertEquals(View.GONE, photo.findViewById(R.id.uploadBtn).getVisibility());

        // a crop app that hands back the cropped image's address instead of the image
        Uri address = Uri.parse("content://media/external/images/media/43");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cropped.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes are registered under that address in the shadow content resolver so the
        // app can open and decode them. The same crop request is then answered a second time.
        shadowOf(photo.getContentResolver()).registerInputStream(address, new ByteArrayInputStream(png.toByteArray()));
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(address));
        assertEquals(View.VISIBLE, photo.findViewById(R.id.uploadBtn).getVisibility());
    }

    @Test
    public void aContactMessageIsStoredAndAnswered() {
        ContactUsActivity contact = open(ContactUsActivity.class);
        type(contact, R.id.full_name_field, "حسام الدين فؤاد");
        type(contact, R.id.email_address_field, "hossam@mail.example");
        pickCountry(contact, R.id.layout_user_country, "الإمارات");
        type(contact, R.id.phone_field, "501112233");
        type(contact, R.id.message_field, "هل يمكن الحجز لمدة شهرين؟");
        click(contact, R.id.btn_message_send);
        // The success panel appears once the server answers. Its message repeats the sender's name
        // and email and numbers the message 1, since this is the first message stored on a fresh
        // server.
        idleUntil(() -> contact.findViewById(R.id.layout_success).getVisibility() == View.VISIBLE);
        assertEquals("شكراً حسام الدين فؤاد، وصلتنا رسالتك رقم 1 وسنرد عليك على بريدك hossam@mail.example",
                text(contact, R.id.success_message));
        JsonObject stored = server.list("messages").get(0).getAsJsonObject();
        assertEquals("هل يمكن الحجز لمدة شهرين؟", stored.get("message").getAsString());
        assertEquals("hossam@mail.example 501112233", stored.get("email_address").getAsString() + " " + stored.get("telephone").getAsString());
    }

    @Test
    public void branchesAreListedAndTheDriveButtonOpensTheMap() {
        AgentsListActivity agents = open(AgentsListActivity.class);
        RecyclerView items = agents.findViewById(R.id.rvItems);
        // The adapter is only set once the branch list arrives.
        idleUntil(() -> items.getAdapter() != null);
        RecyclerView.Adapter adapter = items.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // Holders are created and bound by hand with view type 0, so each branch's row can be
        // checked without scrolling.
        RecyclerView.ViewHolder cairo = adapter.createViewHolder(items, 0);
        adapter.bindViewHolder(cairo, 0);
        assertEquals("مصر فرع القاهرة 15 شارع 26 يوليو، الزمالك +20 2 2735 1000",
                ((TextView) cairo.itemView.findViewById(R.id.tv_agent_country)).getText() + " "
                        + ((TextView) cairo.itemView.findViewById(R.id.tv_agent_name)).getText() + " "
                        + ((TextView) cairo.itemView.findViewById(R.id.tv_agent_address)).getText() + " "
                        + ((TextView) cairo.itemView.findViewById(R.id.tv_agent_phone)).getText());
        cairo.itemView.findViewById(R.id.btn_drive_agent_location).performClick();
        // The map request is read from the activities the application started. daddr holds
        // latitude,longitude followed by the branch name in parentheses.
        Intent drive = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, drive.getAction());
        assertEquals("30.0609,31.2197 (فرع القاهرة)", drive.getData().getQueryParameter("daddr"));

        // The second branch's drive button leads to a toast, as asserted, rather than a map
        // request.
        RecyclerView.ViewHolder jeddah = adapter.createViewHolder(items, 0);
        adapter.bindViewHolder(jeddah, 1);
        jeddah.itemView.findViewById(R.id.btn_drive_agent_location).performClick();
        toastSaying("لا استطيع تحديد الموقع بدقة");
    }

    @Test
    public void theOldRegisterScreenRefusesIncompleteFormsAndRegisters() {
        RegisterActivity register = open(RegisterActivity.class);
        // The checks run in order. An empty form is refused first, then mismatched passwords,
        // which also clears the password field, then an already registered address. Only the last
        // submission, with a new address, succeeds.
        click(register, R.id.btn_register_new_account);
        clickDialogButton(dialogSaying("جميع الحقول ضرورية"));

        type(register, R.id.full_name_field, "عمرو خالد سليم");
        type(register, R.id.email_address_field, "amr@homestay.example");
        type(register, R.id.password_field, "amr12345");
        type(register, R.id.password_confirm_field, "amr54321");
        click(register, R.id.btn_register_new_account);
        clickDialogButton(dialogSaying("كلمة المرور وتأكيدها غير متطابقين"));
        assertEquals("", text(register, R.id.password_field));

        type(register, R.id.email_address_field, "guest@homestay.example");
        type(register, R.id.password_field, "amr12345");
        type(register, R.id.password_confirm_field, "amr12345");
        click(register, R.id.btn_register_new_account);
        clickDialogButton(dialogSaying("هذا البريد الإلكتروني مسجل لدينا بالفعل"));

        type(register, R.id.email_address_field, "amr@homestay.example");
        click(register, R.id.btn_register_new_account);
        // Success is confirmed by the dialog alone, with no button pressed. The stored password
        // and a user count of four show that exactly one account was added.
        dialogSaying("تم تسجيل حسابك بنجاح");
        assertEquals("amr12345", user("amr@homestay.example").get("password").getAsString());
        assertEquals(4, server.list("users").size());
    }
}
