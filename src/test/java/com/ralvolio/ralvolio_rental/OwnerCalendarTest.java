/*
 * Tests drive the owner's edit screens for photos, map position, blocked days and custom prices
 * against the replacement server. listing() turns the server's stored record into the Property the
 * screens receive, and openWith() passes it, or only an id, as one intent extra. Helpers answer
 * the photo picker with a generated JPEG, find calendar cells by their date tag, and wait for the
 * map or for the price dialog fragment. The tests check the server's state after each action, what
 * the screens return on back, that the guest is refused on the owner's listing, and that a stale
 * token is renewed.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.kosalgeek.android.json.JsonConverter;
import com.ralvolio.server.ReplacementServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static com.ralvolio.server.ReplacementServer.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OwnerCalendarTest extends AppTest {

    /**
     * The owner account is user 1 on the server; the map token test compares that user's token
     * with the app's.
     */
    private static final String OWNER = "owner@homestay.example";

    /** The listing as the owner's list hands it to the edit screen. */
    private Property listing(String id) {
        // Builds the listing as the server serialises it, with its currency looked up by id; it is
        // wrapped in brackets because the converter reads an array, and the single element is
        // returned.
        JsonObject stored = server.property(id);
        JsonObject json = server.propertyJson(stored, server.currencyById(ReplacementServer.str(stored, "property_currency_id")));
        return new JsonConverter<Property>().toArrayList("[" + json + "]", Property.class).get(0);
    }

    private static <T extends Activity> T openWith(Class<T> type, String extra, Serializable value) {
        // The intent carries only this one extra, a Property or an id string.
        Intent intent = new Intent().putExtra(extra, value);
        return open(type, intent);
    }

    // ------------------------------------------------------------------ photos

    private String imageNames(String id) {
        // Image names in the server's stored order, separated by spaces, so the main photo comes
        // first.
        StringBuilder names = new StringBuilder();
        for (JsonElement image : server.property(id).getAsJsonArray("images")) {
            names.append(names.length() == 0 ? "" : " ").append(ReplacementServer.str(image.getAsJsonObject(), "image_name"));
        }
        return names.toString();
    }

    /** Picks a photo from the gallery as the owner does: the add button, then a JPEG chosen in the picker. */
    private static void addPhoto(PropertyEditPhotosActivity photos) {
        click(photos, R.id.btn_add_photo);
        ShadowActivity shadow = shadowOf(photos);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The add button must start a pick intent for a result; the test answers that request
        // itself.
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 16 by 9 bitmap compressed to JPEG at quality 90 becomes the picked file, served by the
        // shadow content resolver under a media URI.
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(photos.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // RESULT_OK with the URI as data makes the screen read the registered stream and upload
        // it.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The card of the photo at a position, once the list shows it. */
    private static View card(PropertyEditPhotosActivity photos, int position) {
        RecyclerView items = photos.findViewById(R.id.rvItems);
        // Polls until the list has laid out a holder at that position.
        idleUntil(() -> items.findViewHolderForAdapterPosition(position) != null);
        return items.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Property returned(Activity activity) {
        // The screen must be finishing with RESULT_OK, and the edited listing comes back in the
        // property extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (Property) shadowOf(activity).getResultIntent().getSerializableExtra("property");
    }

    @Test
    public void aPhotoIsAddedMadeMainAndDeleted() {
        logIn(OWNER, "owner123");
        PropertyEditPhotosActivity photos = openWith(PropertyEditPhotosActivity.class, "property", listing("101"));
        RecyclerView items = photos.findViewById(R.id.rvItems);
        // Listing 101 starts with three photos.
        idleUntil(() -> items.getAdapter().getItemCount() == 3);

        addPhoto(photos);
        toastSaying("تم رفع الصورة بنجاح");
        assertEquals(4, items.getAdapter().getItemCount());
        // The upload is appended after the three originals.
        assertEquals("nile-1.jpg nile-2.jpg nile-3.jpg 101-1032.jpg", imageNames("101"));

        // Making the fourth photo the main one moves it to the front of the server's list, and the
        // rebuilt listing's main image follows.
        card(photos, 3).findViewById(R.id.btn_make_default_image).performClick();
        toastSaying("تم تعيين الصورة كصورة رئيسية");
        assertEquals("101-1032.jpg nile-1.jpg nile-2.jpg nile-3.jpg", imageNames("101"));
        assertEquals("101-1032.jpg", listing("101").property_image);

        // Position 3 of the screen's list still holds the upload, so deleting it leaves the three
        // originals.
        card(photos, 3).findViewById(R.id.btn_delete_image).performClick();
        toastSaying("تم حذف الصورة");
        idleUntil(() -> items.getAdapter().getItemCount() == 3);
        assertEquals("nile-1.jpg nile-2.jpg nile-3.jpg", imageNames("101"));

        // Back returns the edited listing, whose main image is now nile-1.jpg again.
        photos.onBackPressed();
        assertEquals("nile-1.jpg", returned(photos).property_image);
    }

    @Test
    public void aListingWithoutPhotosTakesTheFirstUploadAsMain() {
        logIn(OWNER, "owner123");
        PropertyEditPhotosActivity photos = openWith(PropertyEditPhotosActivity.class, "property", listing("104"));
        // Listing 104 has no photos, so the screen shows its empty message until the first upload.
        idleUntil(() -> text(photos, R.id.connection_status_text).startsWith("لا توجد صور لهذه الوحدة بعد"));

        addPhoto(photos);
        toastSaying("تم رفع الصورة بنجاح");
        assertEquals("104-1032.jpg", imageNames("104"));
        assertEquals(View.INVISIBLE, photos.findViewById(R.id.connection_status_text).getVisibility());
        photos.onBackPressed();
        Property back = returned(photos);
        assertEquals("104-1032.jpg", back.property_image);
        // The returned image path is the year and month of the test run, in yyyy/MM form.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM")), back.property_image_path);
    }

    @Test
    public void anotherUsersListingIsRefused() {
        logIn("guest@homestay.example", "guest123");
        // The guest tries the owner's listing: the upload and the day block are each refused with
        // the same dialog, and the server state stays as it was.
        PropertyEditPhotosActivity photos = openWith(PropertyEditPhotosActivity.class, "property", listing("101"));
        addPhoto(photos);
        dialogSaying("هذه الوحدة غير موجودة ضمن وحداتك");
        assertEquals(3, server.property("101").getAsJsonArray("images").size());

        // Stored before the blocker opens, as in the unblocking test.
        setPref("daysBlockerHowToWatched", "yes");
        PropertyEditDaysBlockerActivity blocker = openWith(PropertyEditDaysBlockerActivity.class, "property_id", "101");
        day(blocker, shownDay()).performClick();
        dialogSaying("هذه الوحدة غير موجودة ضمن وحداتك");
        assertEquals(0, server.property("101").getAsJsonArray("blocked_days").size());
    }

    // ------------------------------------------------------------------ map

    private static GoogleMap map(PropertyEditMapActivity screen) {
        // getMapAsync hands the map to the callback, and the one-slot array carries it out; the
        // wait also needs the save button to be visible.
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> shown[0] = map);
        idleUntil(() -> shown[0] != null && screen.findViewById(R.id.set_location_btn).getVisibility() == View.VISIBLE);
        return shown[0];
    }

    private static String centre(GoogleMap map) {
        // The camera target as latitude,longitude, written from the doubles.
        return map.getCameraPosition().target.latitude + "," + map.getCameraPosition().target.longitude;
    }

    @Test
    public void theMapPositionIsSaved() {
        logIn(OWNER, "owner123");
        PropertyEditMapActivity screen = openWith(PropertyEditMapActivity.class, "property", listing("102"));
        GoogleMap map = map(screen);
        // Listing 102 opens centred on 30.0444,31.2357.
        assertEquals("30.0444,31.2357", centre(map));

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(31.2001, 29.9187), 15));
        click(screen, R.id.set_location_btn);
        toastSaying("تم حفظ موقع الوحدة على الخريطة");
        // The server stores sixteen decimals, while the listing the screen returns holds the short
        // form.
        assertEquals("31.2001000000000000", ReplacementServer.str(server.property("102"), "property_lat"));
        assertEquals("29.9187000000000000", ReplacementServer.str(server.property("102"), "property_lng"));
        assertEquals("31.2001", returned(screen).property_lat);
        assertFalse(listing("102").property_lat.equals("0.0000000000000000"));
    }

    @Test
    public void aPlacedListingOpensAtItsPositionAndAStaleTokenIsRenewed() {
        logIn(OWNER, "owner123");
        // The server's token for user 1 no longer matches the one the app holds.
        server.find("users", "user_id", "1").addProperty("token", "signed-in-elsewhere");
        PropertyEditMapActivity screen = openWith(PropertyEditMapActivity.class, "property", listing("101"));
        assertEquals("30.0609,31.2197", centre(map(screen)));

        click(screen, R.id.set_location_btn);
        toastSaying("تم حفظ موقع الوحدة على الخريطة");
        // After the save the app's stored token equals the server's current one, so the app signed
        // in again before the save succeeded.
        assertEquals(ReplacementServer.str(server.find("users", "user_id", "1"), "token"), pref("user_token"));
    }

    // ------------------------------------------------------------------ calendars

    /** A day the calendars open on: they show this month, or the next one after the 15th. */
    private static LocalDate shownDay() {
        // On the 16th of a month this gives the 20th of the next month; on the 15th or earlier,
        // the 20th of this month.
        LocalDate today = LocalDate.now();
        return (today.getDayOfMonth() > 15 ? today.plusMonths(1) : today).withDayOfMonth(20);
    }

    /** The day's button in the calendar, once the month is shown. */
    private static View day(Activity calendar, LocalDate date) {
        // The same search as tapDay in DetailsTest, but with no click-listener check, so a greyed
        // cell of a neighbouring month matches too; the last match wins.
        GridView grid = calendar.findViewById(R.id.calendar);
        View[] found = new View[1];
        idleUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i).findViewById(R.id.calendar_day_gridcell);
                if (date.format(DAY).equals(cell.getTag(R.id.day_full_date))) {
                    found[0] = cell;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String price(Activity calendar, LocalDate date) {
        // The price text sits next to the day's button, in the cell's parent.
        return ((TextView) ((View) day(calendar, date).getParent()).findViewById(R.id.tv_calendar_day_price)).getText().toString();
    }

    private boolean blocked(String id, LocalDate date) {
        // True when the listing's blocked_days array holds the date's string.
        return server.property(id).getAsJsonArray("blocked_days").contains(new JsonPrimitive(date.format(DAY)));
    }

    /** The listing's details for these dates, opened with the listing as its card hands it on. */
    private PropertyDetailsActivity details(String id, LocalDate in, LocalDate out) {
        // The dates go in as preferences, and the details open directly with the listing as the
        // card would pass it, without the main list.
        setPref("check_in_date", in.format(DAY));
        setPref("check_out_date", out.format(DAY));
        PropertyDetailsActivity details = openWith(PropertyDetailsActivity.class, "property", listing(id));
        idleUntil(() -> details.findViewById(R.id.lo_owner_profile).getVisibility() == View.VISIBLE);
        return details;
    }

    @Test
    public void aBlockedDayIsRefusedForBooking() {
        logIn(OWNER, "owner123");
        PropertyEditDaysBlockerActivity blocker = openWith(PropertyEditDaysBlockerActivity.class, "property_id", "101");
        LocalDate day = shownDay();
        // An open day of listing 101 shows its base price and currency.
        assertEquals("50 USD", price(blocker, day));

        day(blocker, day).performClick();
        toastSaying("تم حظر اليوم");
        assertTrue(blocked("101", day));
        // Turning forward and back again redraws the month, now with the blocked day's price
        // hidden.
        click(blocker, R.id.nextMonth);
        click(blocker, R.id.prevMonth);
        assertEquals(View.INVISIBLE, ((View) day(blocker, day).getParent()).findViewById(R.id.tv_calendar_day_price).getVisibility());
        logIn("guest@homestay.example", "guest123");
        // The guest's four nights, from two days before to two days after, cover the blocked day,
        // so the server refuses them and records nothing.
        reserve(details("101", day.minusDays(2), day.plusDays(2)));
        dialogSaying("بعض أيام هذه الفترة محجوزة أو غير متاحة");
        assertEquals(0, server.list("reservations").size());
    }

    @Test
    public void aBlockedDayShowsBlockedAndIsUnblocked() {
        logIn(OWNER, "owner123");
        setPref("daysBlockerHowToWatched", "yes");
        LocalDate day = shownDay();
        // The day is blocked on the server before the blocker opens.
        server.property("101").getAsJsonArray("blocked_days").add(day.format(DAY));
        PropertyEditDaysBlockerActivity blocker = openWith(PropertyEditDaysBlockerActivity.class, "property_id", "101");
        assertEquals(View.INVISIBLE, ((View) day(blocker, day).getParent()).findViewById(R.id.tv_calendar_day_price).getVisibility());
        shadowOf(blocker).clickMenuItem(R.id.action_how_to_use);
        dialogSaying("ابدأ باختيار نوع العملية ... حظر يوم أو فك حظر عن يوم");

        // In unblock mode the first tap frees the day; a second tap on the now open day is refused
        // with a dialog.
        click(blocker, R.id.radio_unblock);
        day(blocker, day).performClick();
        toastSaying("تم رفع الحظر عن اليوم");
        assertFalse(blocked("101", day));
        day(blocker, day).performClick();
        dialogSaying("هذا اليوم غير محظور");
    }

    /** The price dialog the calendar opened. */
    private static View priceSetter(AppCompatActivity calendar) {
        // Polls until the fragment tagged Dialog Fragment exists and has created its view.
        idleUntil(() -> {
            DialogFragment setter = (DialogFragment) calendar.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
            return setter != null && setter.getView() != null;
        });
        return ((DialogFragment) calendar.getSupportFragmentManager().findFragmentByTag("Dialog Fragment")).getView();
    }

    @Test
    public void aCustomPriceForARangeIsUsedByTheTotal() {
        logIn(OWNER, "owner123");
        setPref("default_currency_code", "USD");
        PropertyEditPricesManagerActivity calendar = openWith(PropertyEditPricesManagerActivity.class, "property_id", "101");
        LocalDate first = shownDay();
        // In range mode the first tap marks the start and asks for the end; the second opens the
        // price setter for the whole range.
        click(calendar, R.id.radio_price_range);
        day(calendar, first).performClick();
        dialogSaying("فضلاً اختر نهاية الفترة المرغوبة");
        day(calendar, first.plusDays(2)).performClick();
        View setter = priceSetter(calendar);
        assertEquals("الي " + first.plusDays(2).format(DAY), ((TextView) setter.findViewById(R.id.tv_date_b)).getText().toString());
        ((EditText) setter.findViewById(R.id.et_custom_price)).setText("80");
        setter.findViewById(R.id.btn_set_custom_price).performClick();
        toastSaying("تم حفظ السعر المخصص");

        // The three-day range becomes three entries, one for each day from first to first+2.
        assertEquals(3, server.property("101").getAsJsonObject("custom_prices").size());
        // Four nights from first: three inside the range at 80 and the fourth at the base 50, with
        // no discount in this total.
        click(details("101", first, first.plusDays(4)), R.id.btn_do_reservation);
        assertEquals("تكلفة الحجز : 290 دولار أمريكي", // 80 + 80 + 80 + 50
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_cost_confirm)).getText().toString());
        // A newly opened manager shows 80 inside the range and 50 after it.
        PropertyEditPricesManagerActivity reopened = openWith(PropertyEditPricesManagerActivity.class, "property_id", "101");
        assertEquals("80 USD", price(reopened, first.plusDays(1)));
        assertEquals("50 USD", price(reopened, first.plusDays(3)));
    }

    @Test
    public void aReservedDayKeepsItsLookAfterTurningToItsMonth() {
        logIn(OWNER, "owner123");
        // The 1st of the month after the shown one; if it falls on a Sunday the loop moves on a
        // month, and plusMonths on a 1st stays on the 1st.
        LocalDate first = shownDay().plusMonths(1).withDayOfMonth(1);
        while (first.getDayOfWeek() == DayOfWeek.SUNDAY) { // the month before shows none of its days
            first = first.plusMonths(1);
        }
        server.addReservation(server.property("101"), "2", first, first.plusDays(1), "cart");
        PropertyEditPricesManagerActivity calendar = openWith(PropertyEditPricesManagerActivity.class, "property_id", "101");
        // Clicks until the calendar shows the month before first: with the shown month April and
        // first on May 1 it makes no click, and with first moved to June 1 it makes one.
        for (LocalDate month = shownDay().plusMonths(1); month.isBefore(first); month = month.plusMonths(1)) {
            click(calendar, R.id.nextMonth);
        }
        day(calendar, first); // shown greyed at the end of the month before
        click(calendar, R.id.nextMonth);
        // After a tap on the following day, the reserved day's cell must still carry the reserved
        // background.
        day(calendar, first.plusDays(1)).performClick();
        assertEquals(R.drawable.calendar_button_selector_reserved,
                shadowOf(((View) day(calendar, first).getParent()).getBackground()).getCreatedFromResId());
    }

    /** Sets a price for the day and closes the price dialog before the reply arrives; waits for the reply. */
    private static void priceAndClose(AppCompatActivity calendar, LocalDate day) {
        // In the default single-day mode a tap opens the setter for that one day.
        day(calendar, day).performClick();
        View setter = priceSetter(calendar);
        ((EditText) setter.findViewById(R.id.et_custom_price)).setText("70");
        setter.findViewById(R.id.btn_set_custom_price).performClick();
        // commitNow removes the fragment at once, before the server's reply; the wait then runs
        // until the latest dialog is no longer showing.
        calendar.getSupportFragmentManager().beginTransaction().remove(calendar.getSupportFragmentManager().findFragmentByTag("Dialog Fragment")).commitNow();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void thePriceDialogClosedBeforeTheReplyOrAnErrorLeavesTheCalendarRunning() {
        logIn(OWNER, "owner123");
        PropertyEditPricesManagerActivity calendar = openWith(PropertyEditPricesManagerActivity.class, "property_id", "101");
        priceAndClose(calendar, shownDay());
        // The first save goes through and leaves one custom price.
        assertEquals(1, server.property("101").getAsJsonObject("custom_prices").size());
        server.property("101").remove("custom_prices"); // the server then drops the connection: a network error
        priceAndClose(calendar, shownDay().plusDays(1));
        // After the failing second save the calendar is still running.
        assertFalse(calendar.isFinishing());
    }

    @Test
    public void aSameDayRangePricesThatDayAndAStaleTokenIsRenewed() {
        logIn(OWNER, "owner123");
        server.find("users", "user_id", "1").addProperty("token", "signed-in-elsewhere");
        PropertyEditPricesManagerActivity calendar = openWith(PropertyEditPricesManagerActivity.class, "property_id", "101");
        LocalDate day = shownDay();
        click(calendar, R.id.radio_price_range);
        // Tapping the same day twice in range mode gives a one-day range.
        day(calendar, day).performClick();
        day(calendar, day).performClick();
        View setter = priceSetter(calendar);
        ((EditText) setter.findViewById(R.id.et_custom_price)).setText("70");
        setter.findViewById(R.id.btn_set_custom_price).performClick();
        toastSaying("تم حفظ السعر المخصص");

        // The whole custom_prices object is one entry, that day at 70.0, so the save succeeded
        // despite the stale token.
        assertEquals("{\"" + day.format(DAY) + "\":70.0}", server.property("101").getAsJsonObject("custom_prices").toString());
    }
}
