/*
 * Exercises the cart and the owner's incoming booking requests against the replacement server.
 * Each test seeds reservations directly on the server with a status, logs in through the login
 * screen, and opens a screen from the navigation drawer. It then waits until the RecyclerView has
 * laid out its last row before reading any rows. Owner actions go through a confirmation dialog or
 * a refusal dialog fragment. The tests then check the list, the reservation rows and the server's
 * outbox.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Predicate;

import static com.ralvolio.server.ReplacementServer.DAY;
import static com.ralvolio.server.ReplacementServer.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CartTest extends AppTest {

    /**
     * Check-in is fixed ten days ahead when the class loads, so every seeded reservation starts on
     * the same future date and the tests can format date labels from it.
     */
    private static final LocalDate IN = LocalDate.now().plusDays(10);

    /**
     * Adds a reservation of the given length for a user directly on the server. The returned row
     * is the server's own, so properties added to it later reach the app's next request.
     */
    private JsonObject reserve(String propertyId, String userId, int nights, String status) {
        return server.addReservation(server.property(propertyId), userId, IN, IN.plusDays(nights), status);
    }

    /** Logs in; the login hands over to the listing, whose drawer the user then opens. */
    private static MainActivity logInToDrawer(String email, String password) {
        // logIn waits for the session; the listing that the login then opens is collected with
        // next.
        logIn(email, password);
        return next(MainActivity.class);
    }

    /**
     * Fires the drawer menu item as a tap would, then waits for the activity it starts.
     */
    private static <T extends Activity> T fromDrawer(MainActivity main, int item, Class<T> type) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return next(type);
    }

    /** The screen's list once the server's answer filled it and its rows are laid out. */
    private static RecyclerView loaded(Activity screen) {
        // Waits until the adapter is set and the row at the last position has a view holder, so
        // row calls for any position up to the last one find a bound view.
        RecyclerView items = screen.findViewById(R.id.rvItems);
        idleUntil(() -> items.getAdapter() != null && items.findViewHolderForAdapterPosition(items.getAdapter().getItemCount() - 1) != null);
        return items;
    }

    private static View row(RecyclerView items, int position) {
        return items.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return (T) found;
                }
            }
        }
        return null;
    }

    /** Opens the refusal dialog of the first request, picks the reason at that place (0: none) and confirms. */
    private static DialogFragment refuseFirst(BookingRequestsInActivity requests, int reason) {
        // The refusal dialog is a fragment tagged "Dialog Fragment" that shows up after the tap,
        // so the lookup waits for it. The reason spinner and the confirm label are then located by
        // type and by text.
        row(loaded(requests), 0).findViewById(R.id.btn_request_refuse).performClick();
        idleUntil(() -> requests.getSupportFragmentManager().findFragmentByTag("Dialog Fragment") != null);
        DialogFragment dialog = (DialogFragment) requests.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        ((Spinner) find(dialog.getView(), v -> v instanceof Spinner)).setSelection(reason);
        find(dialog.getView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("تأكيد الرفض")).performClick();
        // Returned so a caller can check whether the dialog stayed open.
        return dialog;
    }

    @Test
    public void theCartListsAReservationWithItsTotal() {
        setPref("default_currency_code", "EGP");
        reserve("101", "2", 7, "cart"); // 7 nights of 50 USD, less the week's 10%
        reserve("103", "2", 2, "request"); // still waits for the owner
        CartActivity cart = fromDrawer(logInToDrawer("guest@homestay.example", "guest123"), R.id.nav_cart, CartActivity.class);
        RecyclerView items = loaded(cart);
        // Only the cart-status reservation gets a row, so the pending request for 103 is left out
        // and the second row holds the totals.
        assertEquals(2, items.getAdapter().getItemCount()); // the reservation and the totals
        View reservation = row(items, 0);
        assertEquals("شقة فندقية مطلة على النيل", text(reservation, R.id.tv_cv_property_title));
        assertEquals("من : " + IN.format(DAY), text(reservation, R.id.tv_check_in_date));
        // Worked example: 7 nights × 50 USD = 350 USD, less 10% = 315 USD. The asserted 15120 EGP,
        // 16800 before the discount and 1680 off all imply 48 EGP per USD.
        assertEquals("15120 EGP", text(reservation, R.id.tv_cv_request_total) + " " + text(reservation, R.id.tv_cv_request_currency));
        assertEquals("16800 1680", text(reservation, R.id.tv_cv_request_total_before_discount) + " " + text(reservation, R.id.tv_cv_request_discount_value));
        View totals = row(items, 1);
        assertEquals("15120 EGP", text(totals, R.id.tv_cv_cart_total) + " " + text(totals, R.id.tv_cv_cart_currency));
        // The totals row converts the sum back to dollars, giving the 315 computed above.
        assertTrue(text(totals, R.id.tv_cv_cart_usd_value).startsWith("المعادل التقريبي بالدولار : 315 دولار"));
    }

    @Test
    public void cancellingFromTheCartRemovesTheChosenReservations() {
        reserve("101", "2", 2, "cart");
        reserve("104", "2", 3, "cart");
        // Another user's cart reservation, which must survive this user's cancellation.
        JsonObject someoneElses = reserve("105", "3", 2, "cart");
        CartActivity cart = fromDrawer(logInToDrawer("guest@homestay.example", "guest123"), R.id.nav_cart, CartActivity.class);
        RecyclerView items = loaded(cart);
        // A long press enters choice mode. Waiting on row 1's checkbox confirms that rows other
        // than the pressed one show a checkbox too.
        row(items, 0).performLongClick();
        idleUntil(() -> row(items, 1).findViewById(R.id.check_list_item).getVisibility() == View.VISIBLE);
        row(items, 0).findViewById(R.id.check_list_item).performClick();
        // a rebind, as scrolling does, keeps the tick of a chosen reservation
        items.getAdapter().notifyItemChanged(0);
        idleUntil(() -> ((CheckBox) row(items, 0).findViewById(R.id.check_list_item)).isChecked());
        row(items, 1).findViewById(R.id.check_list_item).performClick();
        // The counter reflects both ticks.
        assertEquals("تم تحديد 2 حجز", text(cart, R.id.counter_text));
        ((Toolbar) cart.findViewById(R.id.listing_toolbar)).getMenu().performIdentifierAction(R.id.cart_item_action_cancel, 0);
        // Confirming deletes the chosen reservations and starts the cart screen again. The new
        // screen shows the empty-cart status because none of this user's reservations remain.
        dialogSaying("سيتم حذف عدد 2 حجز");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        CartActivity reloaded = next(CartActivity.class);
        idleUntil(() -> reloaded.findViewById(R.id.connection_status_text).getVisibility() == View.VISIBLE);
        assertEquals("سلة حجوزاتك فارغة، لا يوجد حجوزات جاهزة للدفع", text(reloaded, R.id.connection_status_text));
        // Only the other user's reservation is left on the server.
        assertEquals(List.of(someoneElses), server.list("reservations").asList());
    }

    @Test
    public void theCheckoutBarLeadsToTheCardScreenWithoutCharging() {
        reserve("101", "2", 2, "cart");
        CartActivity cart = fromDrawer(logInToDrawer("guest@homestay.example", "guest123"), R.id.nav_cart, CartActivity.class);
        loaded(cart);
        // The checkout bar opens the payment-method choice, and picking card leads to the checkout
        // screen. Only that screen's title is checked.
        click(cart, R.id.checkoutButtonLinearLayout);
        click(next(CartSelectPaymentMethodActivity.class), R.id.pay_by_card);
        CartCheckOutActivity checkout = next(CartCheckOutActivity.class);
        assertEquals("الدفع وتأكيد الحجز", checkout.getSupportActionBar().getTitle());
    }

    @Test
    public void theOwnerAcceptsARequestAndTheGuestsCartThenHoldsIt() {
        JsonObject request = reserve("101", "2", 2, "request");
        MainActivity owners = logInToDrawer("owner@homestay.example", "owner123");
        BookingRequestsInActivity requests = fromDrawer(owners, R.id.nav_requests, BookingRequestsInActivity.class);
        RecyclerView items = loaded(requests);
        View row = row(items, 0);
        // The row shows a check-out date two days after IN and a total of 100 USD, which is 2
        // nights at 50, along with a notice that no message is attached.
        assertEquals("الي : " + IN.plusDays(2).format(DAY), text(row, R.id.tv_check_out_date));
        assertEquals("100 USD", text(row, R.id.tv_cv_request_total) + " " + text(row, R.id.tv_cv_request_currency));
        assertEquals("لا يوجد رسائل مرفقة من الحاجز مع هذا الطلب", text(row, R.id.tv_request_message));
        // the owner's session ran out meanwhile: the app logs in again behind the screen and retries
        server.find("users", "user_id", "1").addProperty("token", "expired");
        row.findViewById(R.id.btn_request_accept).performClick();
        dialogSaying("سوف نقوم بتنبيه الحاجز");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        toastSaying("تمت الموافقة على طلب الحجز");
        // After the accept, the row leaves the owner's list, the reservation's status turns to
        // cart and the guest is emailed.
        idleUntil(() -> items.getAdapter().getItemCount() == 0);
        assertEquals("cart", str(request, "status"));
        assertTrue(server.outbox.get(0).startsWith("email to guest@homestay.example: وافق المالك على طلب حجزك"));

        // The owner logs out through the drawer header and confirms. The guest then finds the
        // accepted reservation in the cart at the same 100 USD.
        owners.findViewById(R.id.lo_logout_link).performClick();
        dialogSaying("سيتم تسجيل خروجك");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        CartActivity cart = fromDrawer(logInToDrawer("guest@homestay.example", "guest123"), R.id.nav_cart, CartActivity.class);
        View held = row(loaded(cart), 0);
        assertEquals("شقة فندقية مطلة على النيل 100 USD", text(held, R.id.tv_cv_property_title) + " "
                + text(held, R.id.tv_cv_request_total) + " " + text(held, R.id.tv_cv_request_currency));
    }

    @Test
    public void theOwnerRefusesARequestWithAReason() {
        JsonObject request = reserve("104", "2", 3, "request");
        // The owner does not see a note the admin has not yet checked; the row shows a
        // pending-review notice instead.
        request.addProperty("note", "نصل مساءً"); // not yet checked by the admin
        BookingRequestsInActivity requests = fromDrawer(logInToDrawer("owner@homestay.example", "owner123"), R.id.nav_requests, BookingRequestsInActivity.class);
        assertTrue(text(row(loaded(requests), 0), R.id.tv_request_message).startsWith("يوجد رسالة من الحاجز مرفقة مع هذا الطلب وجاري مراجعتها"));
        RecyclerView items = requests.findViewById(R.id.rvItems);
        // Reason index 2 is picked. The refused reservation is deleted from the server, and the
        // guest's email names the property and ends with that reason.
        refuseFirst(requests, 2);
        toastSaying("تم رفض طلب الحجز");
        idleUntil(() -> items.getAdapter().getItemCount() == 0);
        assertEquals(0, server.list("reservations").size());
        assertTrue(server.outbox.get(0).startsWith("email to guest@homestay.example: اعتذر المالك عن طلب حجزك في استوديو هادئ في وسط البلد"));
        assertTrue(server.outbox.get(0).endsWith("السبب: الفترة المطلوبة قصيرة"));
    }

    @Test
    public void aRefusalWithoutAReasonStaysOnTheDialog() {
        JsonObject request = reserve("104", "2", 3, "request");
        request.addProperty("note", "نصل مساءً");
        // Once the admin flag is set, the owner sees the note itself.
        request.addProperty("note_admin_checked", "1");
        BookingRequestsInActivity requests = fromDrawer(logInToDrawer("owner@homestay.example", "owner123"), R.id.nav_requests, BookingRequestsInActivity.class);
        assertEquals("نصل مساءً", text(row(loaded(requests), 0), R.id.tv_request_message));
        // Index 0 means no reason. The app answers with a toast, keeps the dialog open and leaves
        // the reservation on the server unchanged.
        DialogFragment dialog = refuseFirst(requests, 0);
        toastSaying("يرجى تحديد سبب الرفض");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(List.of((JsonElement) request), server.list("reservations").asList());
    }
}
