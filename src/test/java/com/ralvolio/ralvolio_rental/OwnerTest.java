/*
 * Drives an owner's screens on Robolectric against the server fixture held by AppTest. The screens
 * covered are adding a listing through the category, location and currency pickers, the owner's
 * list of units, and each edit section of a unit. Each test logs in, reaches a screen through the
 * drawer or directly, acts on its views, then checks both the visible text and the JSON the server
 * stored. Edit sections are separate activities: section starts one from the edit screen, and save
 * confirms it and hands its result back with receiveResult, because Robolectric does not deliver
 * activity results between activities by itself. The helpers at the end wait with idleUntil until
 * asynchronous loading has put the wanted views on screen.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OwnerTest extends AppTest {

    /**
     * Used only as the new listing's description.
     */
    static final String DETAILS = "شقة جديدة بغرفتين وصالة واسعة ومطبخ مجهز بالكامل، على بعد دقائق من البحر والمطاعم والأسواق، مناسبة للعائلات.";

    @Test
    public void addingAListingOpensItsEditScreenWithTheServersMessage() {
        logIn("owner@homestay.example", "owner123");
        PropertyAddActivity add = drawer(PropertyAddActivity.class, R.id.nav_add_new_property);
        click(add, R.id.layout_new_property_categories_select);
        DialogFragment categories = picker(add);
        categories.getView().findViewById(R.id.cat_2).performClick();
        categories.getView().findViewById(R.id.select_cat_ok_btn).performClick();
        click(add, R.id.layout_new_property_location_select);
        DialogFragment places = picker(add);
        // A country that is not enabled only shows a toast and leaves the picker on its level, so
        // the next tap can still open another row.
        openPlace(places, "الإمارات");
        toastSaying("هذه الدولة لم يتم تفعيلها بعد");
        openPlace(places, "مصر");
        openPlace(places, "الساحل الشمالي");
        openPlace(places, "مارينا"); // a place with none under it keeps the list and its parent
        toastSaying("لا يوجد مواقع فرعية");
        // The picker's checkboxes are tagged with the location id, which is why the stored
        // property_location_id later reads 311.
        place(places, "311").performClick();
        places.getView().findViewById(R.id.lo_location_dialog_collector).performClick();
        // Choosing writes the name and the family ids to shared prefs; for a place with nothing
        // under it the family is just its own id, 311.
        assertEquals("مارينا 311", pref("stored_add_location_name") + " " + pref("stored_add_locations_families_ids"));
        // opened again, the picker is where it was left, the chosen place ticked and chosen as it is
        click(add, R.id.layout_new_property_location_select);
        DialogFragment again = picker(add);
        assertTrue(place(again, "311").isChecked());
        again.getView().findViewById(R.id.lo_location_dialog_collector).performClick();
        // The collector button dismisses the picker, so its dialog is either gone or no longer
        // showing.
        assertTrue(again.getDialog() == null || !again.getDialog().isShowing());
        // The form shows the parent and the chosen place joined with " - ".
        assertEquals("الساحل الشمالي - مارينا", text(add, R.id.txt_new_property_selected_location));
        type(add, R.id.txt_new_property_title, "شاليه صغير قريب من البحر");
        type(add, R.id.txt_new_property_description, DETAILS);
        type(add, R.id.txt_new_property_price_value, "45");
        click(add, R.id.layout_new_property_price_currency);
        // The currency chooser is a plain AlertDialog list rather than a picker fragment, so it is
        // reached through ShadowDialog.
        AlertDialog currencies = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(currencies).clickOnItem(3);
        currencies.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the looper process the dismissal before the next field is typed.
        idleUntil(() -> !currencies.isShowing());
        type(add, R.id.txt_new_property_area_value, "80");
        click(add, R.id.layout_property_add_ptn);

        // Submitting starts the owner's list and then the new unit's edit screen, and next is
        // called in that order to take both.
        next(OwnerPropertiesListActivity.class);
        PropertyEditActivity edit = next(PropertyEditActivity.class);
        alertSaying("تم إضافة وحدتك بنجاح");
        // The title carries the id the server assigned, one past the six seeded listings 101 to
        // 106.
        assertEquals("تعديل الاعلان - 107", edit.getSupportActionBar().getTitle());
        JsonObject stored = server.property("107");
        // The price typed as 45 comes back as the number text 45.0, and list item index 3 is
        // stored as currency id 4.
        assertEquals("1 شاليه صغير قريب من البحر 2 311 45.0 4 80 0", String.join(" ", values(stored,
                "owner_id", "property_title", "property_category_id", "property_location_id", "property_price",
                "property_currency_id", "property_area", "property_admin_rent_approve")));
    }

    @Test
    public void theListShowsTheOwnersListingsAndAnEditComesBackIntoItsRow() {
        logIn("owner@homestay.example", "owner123");
        OwnerPropertiesListActivity list = drawer(OwnerPropertiesListActivity.class, R.id.nav_properties_list);
        assertEquals(List.of("كود - 101 شقة فندقية مطلة على النيل الزمالك القاهرة",
                "كود - 102 شاليه على البحر في مارينا مارينا الساحل الشمالي",
                "كود - 103 فيلا بحديقة وحمام سباحة خاص مارينا الساحل الشمالي",
                "كود - 104 استوديو هادئ في وسط البلد وسط البلد القاهرة",
                "كود - 105 شقة عائلية في جدة جدة السعودية",
                "كود - 106 شقة جديدة بانتظار المراجعة وسط البلد القاهرة"), rows(list));
        // Row 0 is listing 101.
        PropertyEditActivity edit = editRow(list, 0);
        PropertyEditDescriptionActivity description = section(edit, R.id.layout_property_edit_description, PropertyEditDescriptionActivity.class);
        type(description, R.id.txt_edit_property_title, "شقة فندقية بإطلالة كاملة على النيل");
        click(description, R.id.layout_new_property_location_select);
        DialogFragment places = picker(description);
        openPlace(places, "مصر");
        openPlace(places, "القاهرة");
        // Location 302 is the one the row later shows as its new location name.
        place(places, "302").performClick();
        places.getView().findViewById(R.id.lo_location_dialog_collector).performClick();
        save(edit, description, R.id.layout_property_edit_ptn);
        // Going back sets the edit screen's result, which the list then receives by hand.
        edit.onBackPressed();
        shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        String row = "كود - 101 شقة فندقية بإطلالة كاملة على النيل وسط البلد القاهرة";
        assertEquals(row, rows(list).get(0));
        // A freshly opened list reads from the server, so this shows the change was stored and not
        // only kept on screen.
        assertEquals(row, rows(open(OwnerPropertiesListActivity.class)).get(0));
    }

    @Test
    public void eachSectionIsSavedTicksAndIsShownAgain() {
        // An image is added to listing 106 on the server before the app loads it. At the start
        // only the prices and images ticks are on.
        server.property("106").getAsJsonArray("images").add(JsonParser.parseString(
                "{\"image_id\":\"1601\",\"image_name\":\"new-1.jpg\",\"image_path\":\"2026/12\"}"));
        logIn("owner@homestay.example", "owner123");
        PropertyEditActivity edit = editRow(open(OwnerPropertiesListActivity.class), 5);
        assertEquals("prices images", ticks(edit));

        PropertyEditDescriptionActivity description = section(edit, R.id.layout_property_edit_description, PropertyEditDescriptionActivity.class);
        type(description, R.id.txt_edit_property_neighbors, "محطة المترو والمتحف المصري");
        type(description, R.id.txt_edit_property_rules, "ممنوع التدخين");
        save(edit, description, R.id.layout_property_edit_ptn);
        PropertyEditBasicInfoActivity basics = section(edit, R.id.layout_property_edit_basic_info, PropertyEditBasicInfoActivity.class);
        // Counters start at zero here, so these taps give the stored 2, 3, 1 and 4.
        plus(basics, R.id.dtv_edit_property_bedrooms, 2);
        plus(basics, R.id.dtv_edit_property_beds, 3);
        plus(basics, R.id.dtv_edit_property_bathrooms, 1);
        plus(basics, R.id.dtv_edit_property_max_guests, 4);
        save(edit, basics, R.id.Layout_btn_update_basic_info);
        PropertyEditCheckInOutActivity times = section(edit, R.id.layout_property_edit_check_in_out, PropertyEditCheckInOutActivity.class);
        ((TimePicker) times.findViewById(R.id.check_in_time_picker)).setHour(15);
        ((TimePicker) times.findViewById(R.id.check_out_time_picker)).setHour(11);
        // The check-in/out screen reuses the basic info screen's button id.
        save(edit, times, R.id.Layout_btn_update_basic_info);
        assertEquals("description basic_info check_in_out prices images", ticks(edit));
        // The amenities section is opened only once the edit screen has filled this field with the
        // full amenity list.
        idleUntil(() -> edit.allAmenitiesAsJsonString != null);
        PropertyEditAmenitiesActivity amenities = section(edit, R.id.layout_property_edit_amenities, PropertyEditAmenitiesActivity.class);
        amenity(amenities, "1").performClick();
        amenity(amenities, "3").performClick();
        save(edit, amenities, R.id.Layout_btn_update_amenities);
        PropertyEditPricesActivity prices = section(edit, R.id.layout_Property_change_prices, PropertyEditPricesActivity.class);
        click(prices, R.id.layout_edit_property_price_currency);
        DialogFragment currencies = picker(prices);
        // Currency rows are tagged with the currency id; id 2 is shown later as EUR.
        currencies.getView().findViewWithTag("2").performClick();
        currencies.getView().findViewById(R.id.select_currency_ok_btn).performClick();
        type(prices, R.id.txt_edit_property_day_price, "55");
        type(prices, R.id.txt_edit_property_insurance, "150");
        type(prices, R.id.txt_edit_property_week_discount, "5");
        // The switch sets booking pre-approve to 1, and a single plus takes the minimum nights
        // from 1 to the stored 2.
        click(prices, R.id.property_instant_approve_switcher);
        click(prices, R.id.radio_policy_id_2);
        plus(prices, R.id.dtv_edit_property_minimum_nights, 1);
        save(edit, prices, R.id.Layout_btn_update_basic_info);

        // complete: all green, and the listing waits for the admin's approval
        assertEquals("description basic_info amenities check_in_out prices images", ticks(edit));
        // Once every section is complete the toolbar takes the completed colour.
        assertEquals(edit.getResources().getColor(R.color.colorStepCompleted),
                ((ColorDrawable) edit.findViewById(R.id.listing_toolbar).getBackground()).getColor());
        alertSaying(edit.getString(R.string.message_property_adding_complete));
        // shown again when each section is opened again
        assertEquals("ممنوع التدخين", text(section(edit, R.id.layout_property_edit_description, PropertyEditDescriptionActivity.class), R.id.txt_edit_property_rules));
        basics = section(edit, R.id.layout_property_edit_basic_info, PropertyEditBasicInfoActivity.class);
        // getValues returns the counter's current integer.
        assertEquals(4, ((DynamicValueTextView) basics.findViewById(R.id.dtv_edit_property_max_guests)).getValues());
        times = section(edit, R.id.layout_property_edit_check_in_out, PropertyEditCheckInOutActivity.class);
        assertEquals(11, (int) ((TimePicker) times.findViewById(R.id.check_out_time_picker)).getHour());
        amenities = section(edit, R.id.layout_property_edit_amenities, PropertyEditAmenitiesActivity.class);
        assertTrue(amenity(amenities, "3").isChecked() && !amenity(amenities, "2").isChecked());
        prices = section(edit, R.id.layout_Property_change_prices, PropertyEditPricesActivity.class);
        assertEquals("EUR 55 150", text(prices, R.id.txt_edit_property_currency) + " " + text(prices, R.id.txt_edit_property_day_price)
                + " " + text(prices, R.id.txt_edit_property_insurance));
        // and the server holds them
        JsonObject stored = server.property("106");
        // Times are stored as HH:mm:ss, and amenity_ids is a JSON array, which values renders as
        // its JSON text.
        assertEquals("ممنوع التدخين 2 3 1 4 15:00:00 11:00:00 [\"1\",\"3\"] 2 55.0 150.0 5 1 2 2",
                String.join(" ", values(stored, "property_rules", "property_bedrooms", "property_beds",
                        "property_bathrooms", "property_max_guests", "property_check_in", "property_check_out", "amenity_ids",
                        "property_currency_id", "property_price", "property_insurance", "property_week_discount",
                        "property_booking_pre_approve", "property_minimum_nights", "property_cancellation_policy")));
    }

    @Test
    public void theScreensRefuseAShortTitleAZeroCounterEqualTimesAndNoAmenity() {
        String before = server.property("106").toString();
        logIn("owner@homestay.example", "owner123");
        PropertyEditActivity edit = editRow(open(OwnerPropertiesListActivity.class), 5);
        PropertyEditDescriptionActivity description = section(edit, R.id.layout_property_edit_description, PropertyEditDescriptionActivity.class);
        type(description, R.id.txt_edit_property_title, "شقة وسط البلد");
        // The button is clicked directly rather than through save, because a refused section shows
        // its alert instead of the confirmation.
        click(description, R.id.layout_property_edit_ptn);
        alertSaying("الوصف المختصر قصير جداً");
        PropertyEditBasicInfoActivity basics = section(edit, R.id.layout_property_edit_basic_info, PropertyEditBasicInfoActivity.class);
        plus(basics, R.id.dtv_edit_property_bedrooms, 1);
        plus(basics, R.id.dtv_edit_property_beds, 1);
        plus(basics, R.id.dtv_edit_property_bathrooms, 1);
        click(basics, R.id.Layout_btn_update_basic_info);
        alertSaying("حدد أقصى عدد من الأفراد يمكن استيعابه");
        PropertyEditCheckInOutActivity times = section(edit, R.id.layout_property_edit_check_in_out, PropertyEditCheckInOutActivity.class);
        ((TimePicker) times.findViewById(R.id.check_in_time_picker)).setHour(14);
        ((TimePicker) times.findViewById(R.id.check_out_time_picker)).setHour(14);
        click(times, R.id.Layout_btn_update_basic_info);
        alertSaying("لابد أن يختلف توقيت المغادرة عن توقيت الاستلام");
        idleUntil(() -> edit.allAmenitiesAsJsonString != null);
        PropertyEditAmenitiesActivity amenities = section(edit, R.id.layout_property_edit_amenities, PropertyEditAmenitiesActivity.class);
        click(amenities, R.id.Layout_btn_update_amenities);
        alertSaying("فضلا قم باختيار واحد على الأقل");
        // Comparing the whole stored JSON text shows that none of the refused saves reached the
        // server.
        assertEquals(before, server.property("106").toString());
    }

    @Test
    public void theServerRefusesAnEmptyDeposit() {
        logIn("owner@homestay.example", "owner123");
        PropertyEditActivity edit = editRow(open(OwnerPropertiesListActivity.class), 0);
        PropertyEditPricesActivity prices = section(edit, R.id.layout_Property_change_prices, PropertyEditPricesActivity.class);
        type(prices, R.id.txt_edit_property_day_price, "60");
        type(prices, R.id.txt_edit_property_insurance, "");
        click(prices, R.id.Layout_btn_update_basic_info);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alertSaying("اكتب قيمة التأمين المسترد بالأرقام");
        assertFalse(prices.isFinishing());
        assertEquals(List.of("50", "100"), values(server.property("101"), "property_price", "property_insurance"));
    }

    // ------------------------------------------------------------------ driving the screens

    private static <T extends Activity> T drawer(Class<T> type, int item) {
        // Opens a fresh main screen, calls its drawer listener with the menu item, and returns the
        // activity that selection starts.
        MainActivity main = open(MainActivity.class);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return next(type);
    }

    /**
     * Builds one string per adapter item, so rows off screen are included.
     */
    private static List<String> rows(OwnerPropertiesListActivity list) {
        RecyclerView items = list.findViewById(R.id.rvItems);
        // The adapter is set only after the list has loaded, so the loop waits for it before
        // counting items.
        idleUntil(() -> items.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            View card = card(items, i);
            rows.add(text(card, R.id.tv_cv_property_id) + " " + text(card, R.id.tv_cv_property_title) + " "
                    + text(card, R.id.tv_cv_property_location_name) + " " + text(card, R.id.tv_cv_property_location_parent_name));
        }
        return rows;
    }

    /**
     * Creates and binds a new holder outside the layout, so any position can be read without
     * scrolling; the view is not attached to the list.
     */
    private static View card(RecyclerView items, int position) {
        RecyclerView.Adapter adapter = items.getAdapter();
        RecyclerView.ViewHolder card = adapter.createViewHolder(items, adapter.getItemViewType(position));
        adapter.bindViewHolder(card, position);
        return card.itemView;
    }

    /**
     * Clicks the edit button of a detached card. This works because the click listener is set
     * while the holder is bound.
     */
    private static PropertyEditActivity editRow(OwnerPropertiesListActivity list, int position) {
        RecyclerView items = list.findViewById(R.id.rvItems);
        idleUntil(() -> items.getAdapter() != null);
        card(items, position).findViewById(R.id.btn_property_edit).performClick();
        return next(PropertyEditActivity.class);
    }

    private static <T extends Activity> T section(PropertyEditActivity edit, int layout, Class<T> type) {
        // Taps the section's row on the edit screen and returns the section activity it starts.
        click(edit, layout);
        return next(type);
    }

    /** Saves a section (its button, then the confirmation) and hands what it returns back to the edit screen. */
    private static void save(PropertyEditActivity edit, Activity section, int button) {
        click(section, button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for finish ensures the section has set its result code and data before they are
        // read.
        idleUntil(section::isFinishing);
        // Robolectric does not route the result itself, so it is delivered to the edit screen
        // here.
        shadowOf(edit).receiveResult(section.getIntent(), shadowOf(section).getResultCode(), shadowOf(section).getResultIntent());
    }

    /** The sections whose tick is on. */
    private static String ticks(PropertyEditActivity edit) {
        List<String> on = new ArrayList<>();
        for (String step : new String[]{"description", "basic_info", "amenities", "check_in_out", "prices", "images", "map"}) {
            // Each tick's view id is looked up by name. A tick counts as on when a colour filter
            // is set, and the fixed step order keeps the joined string comparable.
            int id = edit.getResources().getIdentifier("img_property_check_completion_" + step, "id", edit.getPackageName());
            if (((ImageView) edit.findViewById(id)).getColorFilter() != null) {
                on.add(step);
            }
        }
        return String.join(" ", on);
    }

    private static void plus(Activity screen, int counter, int times) {
        for (int i = 0; i < times; i++) {
            ((ViewGroup) screen.findViewById(counter)).getChildAt(2).performClick();
        }
    }

    private static CheckBox amenity(Activity amenities, String id) {
        // Matches the checkbox whose tag under R.id.amenity_id equals the id.
        return (CheckBox) find(amenities.findViewById(R.id.childrenLinearLayout), v -> id.equals(v.getTag(R.id.amenity_id)));
    }

    /** The dialog fragment the screen shows. */
    private static DialogFragment picker(AppCompatActivity host) {
        // The one-element array lets the lambda keep the fragment found on the last poll. Every
        // picker uses the tag "Dialog Fragment", so the wait also requires its dialog to be
        // showing.
        Fragment[] shown = new Fragment[1];
        idleUntil(() -> {
            shown[0] = host.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
            return shown[0] != null && ((DialogFragment) shown[0]).getDialog() != null && ((DialogFragment) shown[0]).getDialog().isShowing();
        });
        return (DialogFragment) shown[0];
    }

    /** Taps a row of the location picker, once it shows it, to go down to its places. */
    private static void openPlace(DialogFragment places, String name) {
        View[] row = new View[1];
        // The label sits two levels below the clickable row, so its grandparent gets the click.
        idleUntil(() -> (row[0] = find(places.getView().findViewById(R.id.childrenLinearLayout),
                v -> v instanceof TextView && name.equals(((TextView) v).getText().toString()))) != null);
        ((View) row[0].getParent().getParent()).performClick();
    }

    /** The location picker's checkbox of a place, once it shows it. */
    private static CheckBox place(DialogFragment places, String id) {
        // findViewWithTag returns the first view with that tag, and the wait covers the level
        // still loading.
        idleUntil(() -> places.getView().findViewWithTag(id) != null);
        return places.getView().findViewWithTag(id);
    }

    /**
     * Depth-first search that tests the view itself before its children; returns the first match,
     * or null when nothing matches.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for a shown dialog, of any made since, whose message contains the text. */
    private static void alertSaying(String text) {
        idleUntil(() -> {
            // Every dialog shown so far is checked, not just the latest, because another may
            // appear after the wanted one. The message only has to contain the text.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && message != null && message.getText().toString().contains(text)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Stored values of a listing, as text. */
    private static List<String> values(JsonObject object, String... keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            // Primitives give their plain text, so numbers stored as doubles read like 45.0, and
            // arrays give JSON text such as ["1","3"]. A missing key makes get return null and
            // throws.
            values.add(object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : object.get(key).toString());
        }
        return values;
    }
}
