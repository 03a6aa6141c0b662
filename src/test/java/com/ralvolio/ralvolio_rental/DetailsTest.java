/*
 * Tests drive the listing details screen under Robolectric against an in-process replacement
 * server, whose JSON state each test edits first to set prices, photos, listings, reservations or
 * tokens. A test usually signs in as the guest and stores the stay's dates as preferences built by
 * inDays. It then reaches the details through details(), which taps the listing's card on the main
 * list and waits for the owner block to appear. The tests check what the screen shows, the total
 * in the confirmation dialog, and the reservations and notes the server records, including replies
 * that arrive after the screen is destroyed.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static com.ralvolio.server.ReplacementServer.DAY;
import static com.ralvolio.server.ReplacementServer.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailsTest extends AppTest {

    /**
     * Formats the date that many days after today with the server's DAY pattern, so stay dates and
     * custom-price keys written by a test match what the server reads; inDays(10) and inDays(17)
     * give a seven-night stay.
     */
    private static String inDays(int days) {
        return LocalDate.now().plusDays(days).format(DAY);
    }

    /** Opens the listing's details from its card in the listing, as a tap on the card's title does; waits for them. */
    private static PropertyDetailsActivity details(String propertyId) {
        // Each position gets a fresh view holder bound by hand, so cards are read whether or not
        // the list has laid them out.
        MainActivity main = open(MainActivity.class);
        RecyclerView items = main.findViewById(R.id.rvItems);
        idleUntil(() -> items.getAdapter() != null);
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder card = items.getAdapter().createViewHolder(items, items.getAdapter().getItemViewType(i));
            items.getAdapter().bindViewHolder(card, i);
            // The id text is matched by its ending, and the title of every card that matches is
            // tapped.
            if (((TextView) card.itemView.findViewById(R.id.tv_cv_property_id)).getText().toString().endsWith(propertyId)) {
                card.itemView.findViewById(R.id.tv_cv_property_title).performClick();
            }
        }
        PropertyDetailsActivity details = next(PropertyDetailsActivity.class);
        // The owner profile block turning visible is what every caller waits on before reading the
        // screen.
        idleUntil(() -> details.findViewById(R.id.lo_owner_profile).getVisibility() == View.VISIBLE);
        return details;
    }

    /**
     * Collects texts depth first in child order: a TextView, including subclasses such as buttons,
     * adds its own text, a ViewGroup adds its children's, and any other view adds nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void detailsShowTheServersDataAndTheTotalForTheChosenDates() {
        // Signs in as the guest and stores euros and a stay from ten to seventeen days ahead
        // before the details read these preferences.
        logIn("guest@homestay.example", "guest123");
        setPref("default_currency_code", "EUR");
        setPref("check_in_date", inDays(10));
        setPref("check_out_date", inDays(17));
        // Prices day 12 at 80; it is one of the seven nights, day 10 through day 16, and the other
        // six keep the base price.
        server.property("101").getAsJsonObject("custom_prices").addProperty(inDays(12), 80);
        PropertyDetailsActivity details = details("101");

        TabLayout tabs = details.findViewById(R.id.tab_layout);
        // The map is on the third tab, index 2, which the test selects before waiting for the map
        // view.
        assertEquals(3, tabs.getTabCount());
        assertEquals("شاهد الخريطة", tabs.getTabAt(2).getText());
        tabs.getTabAt(2).select();
        idleUntil(() -> details.findViewById(R.id.map) instanceof ScrollMapView);
        assertEquals("3 صورة ... اضغط للمشاهدة", text(details, R.id.overlay_images_counter));
        assertEquals("متوسط التقييم : 8.5 من 10 ( قام بالتقييم 12 مستأجر فعلي )", text(details, R.id.tv_rating_bar_info));
        // Because texts() walks the whole amenities container, it must hold exactly these four
        // lines, in this order, and no other text view.
        assertEquals(List.of("- تكييف", "- إنترنت واي فاي", "- مطبخ مجهز", "- تلفزيون"), texts(details.findViewById(R.id.amenities_container)));
        assertEquals("سامي المصري", text(details, R.id.tv_owner_name));
        assertEquals("مشترك منذ : 2021-03-14", text(details, R.id.tv_owner_date_registered));
        // Each of these buttons starts its own screen, which the test takes before it goes on to
        // the reservation button.
        click(details, R.id.iv_static_video);
        assertEquals("شقة فندقية مطلة على النيل", next(videoActivity.class).getSupportActionBar().getTitle());
        click(details, R.id.btn_how_to_reserve);
        next(HowToReserveActivity.class);

        click(details, R.id.btn_do_reservation);
        // The confirmation is the latest dialog shown: 6 x 50 + 80 = 380, less 10% is 342 USD, and
        // 314.64 euros is 342 x 0.92.
        Dialog confirm = ShadowDialog.getLatestDialog();
        // (6 x 50 + 80) USD less the week's 10%, in euros
        assertEquals("تكلفة الحجز : 314.64 يورو", ((TextView) confirm.findViewById(R.id.tv_cost_confirm)).getText().toString());
    }

    @Test
    public void theGalleryShowsTheListingsPhotos() {
        // Listing 102 has five photos; the thumbnail strip holds three views, while the counter
        // and the gallery both report five.
        PropertyDetailsActivity details = details("102");
        assertEquals("5 صورة ... اضغط للمشاهدة", text(details, R.id.overlay_images_counter));
        assertEquals(274, details.findViewById(R.id.mainImage_layout).getHeight());
        ViewGroup thumbs = details.findViewById(R.id.gallery_thumbs);
        assertEquals(3, thumbs.getChildCount());
        // A tap on the thumbnail strip opens the gallery, which loads all five photos into its own
        // list.
        thumbs.performClick();
        GalleryActivity gallery = next(GalleryActivity.class);
        RecyclerView photos = gallery.findViewById(R.id.rvItems);
        idleUntil(() -> photos.getAdapter() != null);
        assertEquals(5, photos.getAdapter().getItemCount());

        // the owner removed the photos meanwhile
        server.property("102").add("images", new JsonArray());
        // The gallery opened again from the main image reads the now empty list from the server,
        // so it shows the no-results message instead of photos.
        click(details, R.id.mainImage_layout);
        GalleryActivity empty = next(GalleryActivity.class);
        idleUntil(() -> empty.findViewById(R.id.connection_status_text).getVisibility() == View.VISIBLE);
        assertEquals("لا يوجد نتائج مطابقة لرغباتك\nقم بتعديل محددات بحثك قليلا وكرر المحاولة", text(empty, R.id.connection_status_text));
    }

    /** Taps the calendar's day, once the month shows it. */
    private static void tapDay(CalendarActivity calendar, String date) {
        // The one-slot array lets the polling lambda hand out the cell it found; with several
        // matches the last one wins.
        GridView days = calendar.findViewById(R.id.calendar);
        View[] cell = new View[1];
        idleUntil(() -> {
            for (int i = 0; i < days.getChildCount(); i++) {
                View button = days.getChildAt(i).findViewById(R.id.calendar_day_gridcell);
                // A cell must carry the full date tag and a click listener; a cell that shows the
                // date but takes no taps is passed over and the wait goes on.
                if (date.equals(button.getTag(R.id.day_full_date)) && button.hasOnClickListeners()) {
                    cell[0] = button;
                }
            }
            return cell[0] != null;
        });
        cell[0].performClick();
    }

    @Test
    public void aRangePickedInTheCalendarShowsItsCostAndComesBackToTheDetails() {
        logIn("guest@homestay.example", "guest123");
        // The 3rd of next month, which one nextMonth click reaches; the stay's second night, the
        // 4th, is priced at 85 on the server.
        LocalDate third = LocalDate.now().withDayOfMonth(3).plusMonths(1);
        server.property("101").getAsJsonObject("custom_prices").addProperty(third.plusDays(1).format(DAY), 85);
        PropertyDetailsActivity details = details("101");
        click(details, R.id.btn_open_calendar);
        CalendarActivity calendar = next(CalendarActivity.class);
        click(calendar, R.id.nextMonth);
        tapDay(calendar, third.format(DAY));
        // Check-out eight days after check-in gives eight nights, the 3rd through the 10th, with
        // one of them at 85.
        tapDay(calendar, third.plusDays(8).format(DAY));
        assertEquals("8 ليلة", text(calendar, R.id.tv_calendar_duration));
        // (7 x 50 + 85) less the week's 10%, as the details' total
        assertEquals("391.50", text(calendar, R.id.tv_calendar_total));
        // Confirming from the menu closes the calendar with the chosen range.
        shadowOf(calendar).clickMenuItem(R.id.calendar_action_confirm);
        assertTrue(calendar.isFinishing());

        // back on the details, which restart themselves with the new dates
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(details);
        assertTrue(details.isFinishing());
        PropertyDetailsActivity restarted = next(PropertyDetailsActivity.class);
        idleUntil(() -> restarted.findViewById(R.id.lo_owner_profile).getVisibility() == View.VISIBLE);
        click(restarted, R.id.btn_do_reservation);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // This test sets no currency preference, and the confirmation shows the calendar's
        // check-in and its total in US dollars.
        assertEquals("وصول : " + third.format(DAY), ((TextView) confirm.findViewById(R.id.tv_check_in_confirm)).getText().toString());
        assertEquals("تكلفة الحجز : 391.50 دولار أمريكي", ((TextView) confirm.findViewById(R.id.tv_cost_confirm)).getText().toString());
    }

    @Test
    public void theCalendarOfAListingRemovedMeanwhileShowsNoMonth() {
        PropertyDetailsActivity details = details("101");
        // the owner removed the listing meanwhile
        server.list("properties").remove(server.property("101"));
        click(details, R.id.btn_open_calendar);
        CalendarActivity calendar = next(CalendarActivity.class);
        // Opening the calendar of the removed listing ends in the error toast.
        toastSaying("حدث خطأ غير مقصود");
        click(calendar, R.id.nextMonth);
        // Turning the month after the error leaves the grid without an adapter, so no days are
        // shown.
        assertNull(((GridView) calendar.findViewById(R.id.calendar)).getAdapter());
    }

    @Test
    public void reservingAnInstantBookingListingPutsItInTheCart() {
        logIn("guest@homestay.example", "guest123");
        // Two nights, three to five days ahead, on listing 101, which goes straight into the cart.
        setPref("check_in_date", inDays(3));
        setPref("check_out_date", inDays(5));
        reserve(details("101"));
        Dialog done = dialogSaying("سلة حجوزاتك");
        // The server's first reservation must carry the listing, the guest's user id 2, the stay's
        // dates and the cart status, compared as strings in one list.
        JsonObject reservation = server.list("reservations").get(0).getAsJsonObject();
        assertEquals(List.of("101", "2", inDays(3), inDays(5), "cart"), List.of(str(reservation, "property_id"),
                str(reservation, "user_id"), str(reservation, "from"), str(reservation, "to"), str(reservation, "status")));
        ((AlertDialog) done).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button leads to the cart screen.
        next(CartActivity.class);
    }

    @Test
    public void aReservationAnsweredAfterTheUserLeftTheDetailsStillReachesTheCart() {
        logIn("guest@homestay.example", "guest123");
        setPref("check_in_date", inDays(3));
        setPref("check_out_date", inDays(5));
        PropertyDetailsActivity details = details("101");
        reserve(details);
        // the screen is gone (the phone turned) before the server's answer comes
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(details);
        // The server still receives and records the reservation although the screen that sent it
        // is destroyed.
        idleUntil(() -> server.list("reservations").size() == 1);
        CartActivity cart = open(CartActivity.class);
        RecyclerView items = cart.findViewById(R.id.rvItems);
        idleUntil(() -> items.getAdapter() != null);
        // The cart opened afterwards loads that reservation from the server.
        assertEquals(2, items.getAdapter().getItemCount()); // the reservation and the totals
    }

    @Test
    public void reservingAPreApprovalListingMakesARequestWithANote() {
        logIn("guest@homestay.example", "guest123");
        setPref("check_in_date", inDays(3));
        setPref("check_out_date", inDays(6));
        // Listing 102 takes requests: the server records the reservation with status request, and
        // a note dialog follows.
        PropertyDetailsActivity details = details("102");
        View note = reserveAskingForANote(details);
        JsonObject reservation = server.list("reservations").get(0).getAsJsonObject();
        assertEquals("request", str(reservation, "status"));

        // Sending with the message empty only brings up a prompt toast.
        note.findViewById(R.id.send_reservation_note_btn).performClick();
        toastSaying("أكتب رسالتك");
        ((EditText) note.findViewById(R.id.reservation_message)).setText("نصل مساءً، هل يمكن الاستلام بعد العاشرة؟");
        // the session's token went stale meanwhile: the app logs in again in the background and sends
        server.find("users", "user_id", "2").addProperty("token", "stale");
        note.findViewById(R.id.send_reservation_note_btn).performClick();
        toastSaying("تم ارسال رسالتك");
        // The object read before the send is the server's stored record, so the note written by
        // the server shows up in it.
        assertEquals("نصل مساءً، هل يمكن الاستلام بعد العاشرة؟", str(reservation, "note"));
        // A new note is stored unchecked, as the string 0.
        assertEquals("0", str(reservation, "note_admin_checked"));
    }

    /** Reserves on the pre-approval listing shown and returns the note dialog that follows the request. */
    private static View reserveAskingForANote(PropertyDetailsActivity details) {
        // The owner notice that follows the reservation is accepted with its positive button,
        // which brings up the note fragment found by its tag.
        reserve(details);
        ((AlertDialog) dialogSaying("لمالك الوحدة")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The fragment is polled for by tag before its view is returned.
        idleUntil(() -> details.getSupportFragmentManager().findFragmentByTag("Dialog Fragment") != null);
        return details.getSupportFragmentManager().findFragmentByTag("Dialog Fragment").getView();
    }

    @Test
    public void aNoteAnsweredAfterTheUserLeftTheDetailsIsKept() {
        logIn("guest@homestay.example", "guest123");
        setPref("check_in_date", inDays(3));
        setPref("check_out_date", inDays(6));
        PropertyDetailsActivity details = details("102");
        View note = reserveAskingForANote(details);
        ((EditText) note.findViewById(R.id.reservation_message)).setText("نصل مساءً");
        note.findViewById(R.id.send_reservation_note_btn).performClick();
        // the screen is gone before the server's answer comes
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(details);
        JsonObject reservation = server.list("reservations").get(0).getAsJsonObject();
        // The note reaches the server although the details screen is destroyed.
        idleUntil(() -> str(reservation, "note").equals("نصل مساءً"));
        // the user goes on to another listing meanwhile
        details("101");
    }

    @Test
    public void theServerRefusesDaysTakenMeanwhile() {
        logIn("guest@homestay.example", "guest123");
        // The guest asks for days 7 to 9.
        setPref("check_in_date", inDays(7));
        setPref("check_out_date", inDays(9));
        PropertyDetailsActivity nile = details("101");
        // User 3 holds days 5 to 8 in the cart, which overlaps the guest's stay on day 7; it is
        // added after the details have loaded, so the clash is only found when the reservation is
        // sent.
        server.addReservation(server.property("101"), "3", LocalDate.now().plusDays(5), LocalDate.now().plusDays(8), "cart");
        reserve(nile);
        dialogSaying("بعض أيام هذه الفترة محجوزة أو غير متاحة");
        // Only user 3's reservation is kept.
        assertEquals(1, server.list("reservations").size());
    }
}
