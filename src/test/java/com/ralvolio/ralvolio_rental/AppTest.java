package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvolio.server.Host;
import com.ralvolio.server.ReplacementServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Runs the app's screens in Robolectric against the replacement server, started on fresh state for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * This is replaced before every test, so no state carries over between tests.
     */
    protected ReplacementServer server;

    @Before
    public void startServer() throws IOException {
        server = ReplacementServer.start();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume, so its views and first
        // requests are in place.
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the app starts, once it has started one of this class. */
    protected static <T extends Activity> T next(Class<T> type) {
        return Host.next(type);
    }

    protected static void idleUntil(BooleanSupplier condition) {
        Host.idleUntil(condition);
    }

    protected static void setPref(String key, String value) {
        // The file name has to be the one the screens write to, or pref() would see nothing they
        // stored.
        new ValuesManager(RuntimeEnvironment.getApplication(), "ralvolio_rental_values").saveSharedPreferences(key, value);
    }

    protected static String pref(String key) {
        return new ValuesManager(RuntimeEnvironment.getApplication(), "ralvolio_rental_values").retrieveSharedPreferences(key);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Logs in through the login screen, as a user does. */
    protected static void logIn(String email, String password) {
        AccountLoginActivity login = open(AccountLoginActivity.class);
        type(login, R.id.email_address_field, email);
        type(login, R.id.password_field, password);
        click(login, R.id.btn_login);
        // This waits only for the session to exist. A caller that needs the screen that follows
        // must take it with next().
        idleUntil(() -> new Session(login).isLoggedIn());
    }

    /** Waits for a dialog showing a message that contains the text, and returns it. */
    protected static Dialog dialogSaying(String text) {
        // The dialog must be the latest one, showing, and its message must contain the text. A
        // dialog with no standard message view yields "" and only matches an empty text.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogMessage().contains(text));
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Taps reserve on the details and sends from the confirm dialog. */
    protected static void reserve(PropertyDetailsActivity details) {
        click(details, R.id.btn_do_reservation);
        // There is no wait between the two clicks, so the confirm dialog has to be shown by the
        // first click itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_reservation_to_owner).performClick();
    }

    /** Waits for a toast with the text. */
    protected static void toastSaying(String text) {
        // There may be no toast yet, hence the null check before matching.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
    }
}
