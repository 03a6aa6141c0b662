/*
 * Checks the guest side of the app on Robolectric against the AppTest server fixture: the search
 * form, the location tree, toolbar filters, the first-start currency choice, paging spinners,
 * favourites and drawer gating. Tests seed shared prefs with setPref, open screens, drive pickers
 * found under the "Dialog Fragment" tag, and read listings by binding cards straight from the
 * RecyclerView adapter. started and opened first drain Robolectric's queue of started intents, so
 * the intent they return is the one their action launched. Every test except the currency test
 * sets a default currency first; that test leaves it unset, so its main screen shows the currency
 * picker.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvolio.ralvolio_rental.fragments.CategoryPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.CurrencyPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.LocationPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.PricesPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.SearchByCodeFragment;
import com.ralvolio.ralvolio_rental.fragments.SearchOptionsFragment;
import com.ralvolio.server.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {

    /**
     * Titles of seeded listings 101 to 105, in that order.
     */
    private static final String NILE = "شقة فندقية مطلة على النيل", CHALET = "شاليه على البحر في مارينا",
            VILLA = "فيلا بحديقة وحمام سباحة خاص", STUDIO = "استوديو هادئ في وسط البلد", JEDDAH = "شقة عائلية في جدة";

    // ------------------------------------------------------------------ what the screens show

    /** A card of a listing screen, bound as the list binds it. */
    private static View card(Activity screen, int position) {
        // Always uses view type 0 and binds a detached holder, so any position can be read without
        // scrolling.
        RecyclerView items = screen.findViewById(R.id.rvItems);
        idleUntil(() -> items.getAdapter() != null);
        RecyclerView.ViewHolder card = items.getAdapter().createViewHolder(items, 0);
        items.getAdapter().bindViewHolder(card, position);
        return card.itemView;
    }

    private static List<String> titles(Activity screen) {
        RecyclerView items = screen.findViewById(R.id.rvItems);
        idleUntil(() -> items.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            // Each position is bound afresh, so the titles come out in adapter order.
            titles.add(((TextView) card(screen, i).findViewById(R.id.tv_cv_property_title)).getText().toString());
        }
        return titles;
    }

    /** The view of the picker the screen shows, once it is up. */
    private static View picker(AppCompatActivity screen, Class<? extends Fragment> type) {
        // The type check keeps a picker of another kind, still under the same tag, from matching.
        // A view is required because the helpers read from it at once.
        idleUntil(() -> {
            Fragment shown = screen.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
            return type.isInstance(shown) && shown.getView() != null;
        });
        return screen.getSupportFragmentManager().findFragmentByTag("Dialog Fragment").getView();
    }

    private static void menu(Activity screen, int item) {
        // clickMenuItem goes through the activity's options menu handling.
        shadowOf(screen).clickMenuItem(item);
    }

    /**
     * Unlike calling the listener, performIdentifierAction goes through the menu's own callback,
     * so the drawer reacts as if tapped.
     */
    private static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** What the action starts, after draining what was started before it. */
    private static Intent started(Runnable action) {
        // Empties the queue of earlier starts, so only what the action launches can be returned.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drain
        }
        action.run();
        Intent[] started = new Intent[1];
        // Polls until the action's start appears, letting posted work run between checks.
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String opened(Runnable action) {
        // The short class name begins with a dot when the class is in the app's package; dropping
        // it turns .FavoritesActivity into FavoritesActivity.
        return started(action).getComponent().getShortClassName().substring(1);
    }

    private static void button1(android.app.Dialog dialog) {
        // android.R.id.button1 is the positive button of both AlertDialog and DatePickerDialog.
        dialog.findViewById(android.R.id.button1).performClick();
    }

    // the location picker: the breadcrumb above, one row per child location below

    private static List<String> texts(View parent) {
        List<String> texts = new ArrayList<>();
        // CheckBox is a TextView, so it is skipped explicitly and checkbox labels stay out of the
        // list. Text is gathered in tree order.
        if (parent instanceof TextView && !(parent instanceof CheckBox)) {
            texts.add(((TextView) parent).getText().toString());
        } else if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) parent).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void showsLevel(View tree, List<String> crumbs, List<String> children) {
        // Both the breadcrumb and the children rows must match, since the picker rebuilds them as
        // it loads a level.
        idleUntil(() -> texts(tree.findViewById(R.id.treeLinearLayout)).equals(crumbs)
                && texts(tree.findViewById(R.id.childrenLinearLayout)).equals(children));
    }

    /**
     * Returns the first row whose texts include the name, and fails the test if no row does.
     */
    private static ViewGroup row(View tree, String name) {
        ViewGroup rows = tree.findViewById(R.id.childrenLinearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(name)) {
                return (ViewGroup) rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Depth-first search that includes the start view itself; returns null when no view of the
     * type is found.
     */
    private static <T extends View> T find(View parent, Class<T> type) {
        if (type.isInstance(parent)) {
            return type.cast(parent);
        }
        for (int i = 0; parent instanceof ViewGroup && i < ((ViewGroup) parent).getChildCount(); i++) {
            T found = find(((ViewGroup) parent).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void crumb(View tree, String name) {
        ViewGroup crumbs = tree.findViewById(R.id.treeLinearLayout);
        for (int i = 0; i < crumbs.getChildCount(); i++) {
            // A crumb must hold exactly that one text, so a longer label containing the name does
            // not match.
            if (texts(crumbs.getChildAt(i)).equals(List.of(name))) {
                crumbs.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no crumb " + name);
    }

    private List<String> favorites(String userId) {
        List<String> ids = new ArrayList<>();
        // Reads the favourite ids straight from the server's user record, not from prefs.
        server.find("users", "user_id", userId).getAsJsonArray("favorites").forEach(id -> ids.add(id.getAsString()));
        return ids;
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void theSearchFormNarrowsTheListingByCategoryAndLocation() {
        setPref("default_currency_code", "USD");
        FormSearchActivity form = open(FormSearchActivity.class);
        click(form, R.id.Layout_doSearch_btn);
        // Searching with no location is refused; the positive button dismisses the refusal before
        // the form is filled in.
        button1(dialogSaying("على الأقل حدد مكان البحث"));

        click(form, R.id.layout_categories_select);
        View categories = picker(form, CategoryPickerFragment.class);
        categories.findViewById(R.id.cat_1).performClick();
        categories.findViewById(R.id.select_cat_ok_btn).performClick();
        assertEquals("شقة", text(form, R.id.txt_selected_categories));

        click(form, R.id.layout_locations_select);
        View tree = picker(form, LocationPickerFragment.class);
        showsLevel(tree, List.of("كل الدول"), List.of("مصر", "السعودية", "الإمارات"));
        row(tree, "مصر").performClick();
        showsLevel(tree, List.of("كل الدول", "مصر"), List.of("القاهرة", "الساحل الشمالي"));
        // The checkbox inside the row is ticked rather than the row itself, because tapping the
        // row goes down a level.
        find(row(tree, "القاهرة"), CheckBox.class).performClick();
        tree.findViewById(R.id.lo_location_dialog_collector).performClick();
        assertEquals("القاهرة", text(form, R.id.txt_selected_locations));

        click(form, R.id.Layout_doSearch_btn);
        // apartments (101, 105) in Cairo or below it (101, 104)
        assertEquals(List.of(NILE), titles(next(MainActivity.class)));
    }

    /** Picks the day in the date picker the form shows. */
    private static void pickDay(LocalDate day) {
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0, so LocalDate's 1 to 12 is lowered by one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        button1(picker);
        idleUntil(() -> !picker.isShowing());
    }

    @Test
    public void theFormsDatesLeaveOutAListingTakenOnThoseNights() {
        setPref("default_currency_code", "USD");
        setPref("stored_search_locations_names", "القاهرة");
        setPref("stored_search_locations_ids", "300");
        // The family ids cover Cairo and the places under it, so listings in a child location also
        // match.
        setPref("stored_search_locations_families_ids", "300,301,302");
        LocalDate in = LocalDate.now().plusDays(10);
        server.addReservation(server.property("101"), "2", in.plusDays(2), in.plusDays(4), "cart");
        FormSearchActivity form = open(FormSearchActivity.class);
        click(form, R.id.layout_check_in_select);
        pickDay(in);
        assertEquals(in.format(ReplacementServer.DAY), text(form, R.id.txt_selected_check_in_date));
        // Picking only a check-in day fills check-out with the next day.
        assertEquals(in.plusDays(1).format(ReplacementServer.DAY), text(form, R.id.txt_selected_check_out_date));
        MainActivity found = openSearch(form);
        assertEquals(in.plusDays(1).format(ReplacementServer.DAY), found.getIntent().getStringExtra("checkOutDate"));
        assertEquals(List.of(NILE, STUDIO), titles(found));

        form = open(FormSearchActivity.class);
        // The multi-day radio is needed before a check-out day can be picked.
        click(form, R.id.radio_Multi_Days_order);
        click(form, R.id.layout_check_out_select);
        pickDay(in.plusDays(3));
        assertEquals(in.plusDays(3).format(ReplacementServer.DAY), pref("check_out_date"));
        assertEquals(List.of(STUDIO), titles(openSearch(form)));
    }

    @Test
    public void aQuantityTakenBackIsNotSearchedFor() {
        setPref("default_currency_code", "USD");
        setPref("stored_search_locations_ids", "300");
        FormSearchActivity form = open(FormSearchActivity.class);
        click(form, R.id.want_more_quantity);
        ((SeekBar) form.findViewById(R.id.seekBar_quantity)).setProgress(2);
        click(form, R.id.want_more_quantity);
        assertEquals("1", started(() -> click(form, R.id.Layout_doSearch_btn)).getStringExtra("quantity"));
    }

    private static MainActivity openSearch(FormSearchActivity form) {
        click(form, R.id.Layout_doSearch_btn);
        return next(MainActivity.class);
    }

    @Test
    public void theLocationTreeWalksDownAndBackUpAndItsChoiceReloadsTheListing() {
        setPref("default_currency_code", "USD");
        MainActivity main = open(MainActivity.class);
        assertEquals(5, titles(main).size());
        menu(main, R.id.listing_action_locations);
        View tree = picker(main, LocationPickerFragment.class);
        showsLevel(tree, List.of("كل الدول"), List.of("مصر", "السعودية", "الإمارات"));
        // Country rows carry an arrow image but no checkbox, so a country cannot be chosen itself.
        assertNull(find(row(tree, "مصر"), CheckBox.class));
        assertNotNull(find(row(tree, "مصر"), ImageView.class));
        row(tree, "الإمارات").performClick();
        toastSaying("هذه الدولة لم يتم تفعيلها بعد");

        row(tree, "مصر").performClick();
        showsLevel(tree, List.of("كل الدول", "مصر"), List.of("القاهرة", "الساحل الشمالي"));
        row(tree, "القاهرة").performClick();
        showsLevel(tree, List.of("كل الدول", "مصر", "القاهرة"), List.of("الزمالك", "وسط البلد"));
        crumb(tree, "كل الدول");
        showsLevel(tree, List.of("كل الدول"), List.of("مصر", "السعودية", "الإمارات"));
        row(tree, "مصر").performClick();
        showsLevel(tree, List.of("كل الدول", "مصر"), List.of("القاهرة", "الساحل الشمالي"));
        row(tree, "القاهرة").performClick();
        showsLevel(tree, List.of("كل الدول", "مصر", "القاهرة"), List.of("الزمالك", "وسط البلد"));

        // a ticked place stays chosen when a row without places below it is tapped
        find(row(tree, "الزمالك"), CheckBox.class).performClick();
        row(tree, "وسط البلد").performClick();
        toastSaying("لا يوجد مواقع فرعية");
        tree.findViewById(R.id.lo_location_dialog_collector).performClick();
        MainActivity reloaded = next(MainActivity.class);
        assertEquals(List.of(NILE), titles(reloaded));
        // Location 301 has no places under it, so its family holds only its own id.
        assertEquals("301", pref("stored_search_locations_families_ids"));
    }

    @Test
    public void aToolbarRefinementReloadsTheListAndResetClearsTheFilters() {
        setPref("default_currency_code", "USD");
        setPref("search_categories_ids", "1");
        setPref("search_categories_names", "شقة");
        MainActivity main = open(MainActivity.class);
        assertEquals(List.of(NILE, JEDDAH), titles(main));

        menu(main, R.id.listing_action_options);
        View options = picker(main, SearchOptionsFragment.class);
        options.findViewById(R.id.option_parking).performClick();
        options.findViewById(R.id.select_cat_ok_btn).performClick();
        MainActivity refined = next(MainActivity.class);
        assertEquals(List.of(JEDDAH), titles(refined));

        // a price range set meanwhile goes with the rest
        setPref("set_price_range", "true");
        setPref("min_price", "100");
        setPref("max_price", "300");
        menu(refined, R.id.listing_reset_search_settings);
        button1(dialogSaying("سيتم مسح وتصفير جميع إعدادات البحث"));
        MainActivity reset = next(MainActivity.class);
        assertEquals(List.of(NILE, CHALET, VILLA, STUDIO, JEDDAH), titles(reset));
        assertEquals("", pref("search_options_IDs"));
        assertEquals("", pref("search_categories_ids"));
    }

    @Test
    public void theFirstStartAsksForACurrencyAndTheListingShowsPricesInIt() {
        // No default currency is set, so the main screen opens the currency picker and refuses OK
        // until a currency is chosen.
        MainActivity main = open(MainActivity.class);
        View currencies = picker(main, CurrencyPickerFragment.class);
        idleUntil(() -> texts(currencies.findViewById(R.id.currenciesLinearLayout)).size() == 4);
        currencies.findViewById(R.id.select_currency_ok_btn).performClick();
        toastSaying("اختر العملة المناسبة من القائمة");
        assertEquals(List.of("دولار أمريكي", "يورو", "جنيه مصري", "ريال سعودي"),
                texts(currencies.findViewById(R.id.currenciesLinearLayout)));
        // The currency radios sit in the first child group, and index 3 is the fourth, which
        // selects SAR.
        ViewGroup group = (ViewGroup) ((ViewGroup) currencies.findViewById(R.id.currenciesLinearLayout)).getChildAt(0);
        group.getChildAt(3).performClick();
        currencies.findViewById(R.id.select_currency_ok_btn).performClick();
        toastSaying("تم تغيير العملة الي ريال سعودي");
        assertEquals("SAR", pref("default_currency_code"));
        View first = card(next(MainActivity.class), 0);
        // The first card's price is shown in the newly chosen currency.
        assertEquals("188 ريال سعودي", ((TextView) first.findViewById(R.id.tv_cv_property_price)).getText() + " "
                + ((TextView) first.findViewById(R.id.tv_cv_property_currency)).getText());
    }

    @Test
    public void anAdminOfferListsItsCategories() {
        setPref("default_currency_code", "USD");
        Intent offer = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("isAdminMessageOrOffers", "yes").putExtra("categories", "1");
        // An admin offer's category list, here 1, filters the listing the same way as the category
        // pref.
        assertEquals(List.of(NILE, JEDDAH), titles(open(MainActivity.class, offer)));
    }

    /** The spinners shown while the list is scrolled to its end, back and to its end again before the server answers. */
    private int spinnersWhileScrolling(Activity screen) {
        RecyclerView items = screen.findViewById(R.id.rvItems);
        idleUntil(() -> items.getAdapter() != null);
        // Dialogs shown before scrolling are counted so that only new spinners are returned.
        int shown = ShadowDialog.getShownDialogs().size();
        synchronized (server) { // holds the server's answers
            // Position 4 is the last of five, so the list reaches its end twice with the server
            // answer still pending.
            for (int position : new int[] {4, 0, 4}) {
                items.scrollToPosition(position);
                // One idle pass lets the scroll listener run after each jump.
                idleUntil(() -> true);
            }
        }
        return ShadowDialog.getShownDialogs().size() - shown;
    }

    @Test
    public void theNextPageIsAskedForOnceWhileItLoads() {
        setPref("default_currency_code", "USD");
        // A single spinner means reaching the end again while the page is loading does not ask a
        // second time.
        assertEquals(1, spinnersWhileScrolling(open(MainActivity.class)));
        toastSaying("لا يوجد عروض اخرى مناسبة لبحثك");
        logIn("guest@homestay.example", "guest123");
        // Four favourites are added to the guest on the server so that the favourites list also
        // has a page end to reach.
        List.of("101", "103", "104", "105").forEach(server.find("users", "user_id", "2").getAsJsonArray("favorites")::add);
        assertEquals(1, spinnersWhileScrolling(open(FavoritesActivity.class)));
        toastSaying("لا يوجد عروض اخرى محفوظة بحسابك");
    }

    @Test
    public void theRaterAlertDoesNotComeUpOnAClosedListing() {
        setPref("default_currency_code", "USD");
        // A reminder date in the past makes the rater due.
        setPref("nextRateReminderDate", "01-01-2020");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().finish();
        main.pause().stop().destroy();
        // Runs delayed work for 16 seconds after the screen is destroyed; no AlertDialog may
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof android.app.AlertDialog));
    }

    @Test
    public void aSearchByCodeListsThatListingOnly() {
        setPref("default_currency_code", "USD");
        FormSearchActivity form = open(FormSearchActivity.class);
        click(form, R.id.cb_searach_by_code);
        View byCode = picker(form, SearchByCodeFragment.class);
        byCode.findViewById(R.id.btn_search_by_code).performClick();
        toastSaying("ادخل كود الوحدة");
        ((EditText) byCode.findViewById(R.id.et_property_code)).setText("104 ");
        // The code 104 with a trailing space still finds listing 104.
        byCode.findViewById(R.id.btn_search_by_code).performClick();
        assertEquals(List.of(STUDIO), titles(next(MainActivity.class)));
    }

    @Test
    public void thePriceRangeCancelUnticksTheFormsBoxAndClosesInTheListing() {
        setPref("default_currency_code", "USD");
        FormSearchActivity form = open(FormSearchActivity.class);
        click(form, R.id.cb_set_prices);
        picker(form, PricesPickerFragment.class).findViewById(R.id.select_cat_cancel_btn).performClick();
        assertFalse(((CheckBox) form.findViewById(R.id.cb_set_prices)).isChecked());
        assertEquals("false", pref("set_price_range"));

        MainActivity main = open(MainActivity.class);
        menu(main, R.id.listing_price_range_set);
        picker(main, PricesPickerFragment.class).findViewById(R.id.select_cat_cancel_btn).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("Dialog Fragment") == null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aHeartAddsAndRemovesAFavouriteAndTheFavouritesListShowsIt() {
        setPref("default_currency_code", "USD");
        logIn("guest@homestay.example", "guest123");
        MainActivity main = open(MainActivity.class);
        card(main, 0).findViewById(R.id.ico_favorites).performClick();
        toastSaying("تم حفظ العرض في مفضلتك");
        // The guest already had 102, and the new id is appended after it.
        assertEquals("102,101", pref("user_favorites_IDs"));
        assertEquals(List.of("102", "101"), favorites("2"));

        drawer(main, R.id.nav_favorites);
        FavoritesActivity saved = next(FavoritesActivity.class);
        assertEquals(List.of(NILE, CHALET), titles(saved));
        card(saved, 0).findViewById(R.id.ico_favorites).performClick();
        toastSaying("تم حذف العرض من مفضلتك");
        assertEquals("102", pref("user_favorites_IDs"));
        FavoritesActivity left = open(FavoritesActivity.class);
        assertEquals(List.of(CHALET), titles(left));

        // the heart on the details toolbar
        PropertyDetailsActivity.savePropertyButton = null;
        card(left, 0).findViewById(R.id.tv_cv_property_title).performClick();
        PropertyDetailsActivity details = next(PropertyDetailsActivity.class);
        idleUntil(() -> PropertyDetailsActivity.savePropertyButton != null);
        // A filled heart marks a saved listing, and saving again turns it back to the stroke icon.
        assertEquals(R.drawable.ic_action_like_heart,
                shadowOf(PropertyDetailsActivity.savePropertyButton.getIcon()).getCreatedFromResId());
        menu(details, R.id.details_action_save);
        toastSaying("تم حذف العرض من مفضلتك");
        assertEquals(List.of(), favorites("2"));
        assertEquals(R.drawable.ic_action_like_heart_stroke,
                shadowOf(PropertyDetailsActivity.savePropertyButton.getIcon()).getCreatedFromResId());
    }

    @Test
    public void theHeartAsksForALoginAndAStaleTokenIsRenewedBeforeSaving() {
        setPref("default_currency_code", "USD");
        MainActivity main = open(MainActivity.class);
        card(main, 0).findViewById(R.id.ico_favorites).performClick();
        assertEquals("AccountLoginActivity", opened(() -> button1(dialogSaying("أدخل لحسابك كي تستطيع حفظ"))));

        logIn("owner@homestay.example", "owner123");
        FavoritesActivity none = open(FavoritesActivity.class);
        // The owner has no favourites, so the list shows its empty status text.
        idleUntil(() -> text(none, R.id.connection_status_text).startsWith("لا يوجد لديك عروض محفوظة"));

        // With a stale token the save still succeeds, so the token is renewed before saving.
        setPref("user_token", "stale");
        card(open(MainActivity.class), 1).findViewById(R.id.ico_favorites).performClick();
        toastSaying("تم حفظ العرض في مفضلتك");
        assertEquals(List.of("102"), favorites("1"));
        assertEquals(server.find("users", "user_id", "1").get("token").getAsString(), pref("user_token"));
    }

    @Test
    public void theDrawerOpensEachScreenAsksForALoginWhereNeededAndItsHeaderLogsOut() {
        setPref("default_currency_code", "USD");
        MainActivity main = open(MainActivity.class);
        assertEquals("FormSearchActivity", opened(() -> drawer(main, R.id.nav_search)));
        assertEquals("AboutAppActivity", opened(() -> drawer(main, R.id.nav_about_app)));
        assertEquals("ContactUsActivity", opened(() -> drawer(main, R.id.nav_contact_us)));
        assertEquals("AgentsListActivity", opened(() -> drawer(main, R.id.nav_branches)));
        Intent chooser = started(() -> drawer(main, R.id.nav_share));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("جرب تطبيق إيجارات HomeStay Portal لتأجير وحجز الوحدات المفروشة والمصايف والاستراحات أو قم بزيارة"
                        + " الموقع الخاص بالبرنامج https://www.homestay-portal.example\nحمل التطبيق من جوجل بلاي ستور من خلال الرابط"
                        + " التالي\nhttps://play.google.com/store/apps/details?id=com.ralvolio.ralvolio_rental",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // These six items need a login. The requests item shows its own message and the others
        // share one.
        int[] gated = {R.id.nav_favorites, R.id.nav_cart, R.id.nav_settings, R.id.nav_properties_list,
                R.id.nav_add_new_property, R.id.nav_requests};
        for (int item : gated) {
            drawer(main, item);
            String asks = item == R.id.nav_requests ? "على جميع الملاك الدخول لحسابتهم" : "أدخل لحسابك أولاً";
            assertEquals("AccountLoginActivity", opened(() -> button1(dialogSaying(asks))));
        }

        logIn("guest@homestay.example", "guest123");
        MainActivity in = open(MainActivity.class);
        View header = ((NavigationView) in.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("ليلى حسن", ((TextView) header.findViewById(R.id.tv_user_full_name)).getText().toString());
        assertEquals("guest@homestay.example", ((TextView) header.findViewById(R.id.tv_user_email)).getText().toString());
        String[] screens = {"FavoritesActivity", "CartActivity", "AccountSettingsActivity", "OwnerPropertiesListActivity",
                "PropertyAddActivity", "BookingRequestsInActivity"};
        // Logged in, each gated item opens the screen at the same index in screens.
        for (int i = 0; i < gated.length; i++) {
            int item = gated[i];
            assertEquals(screens[i], opened(() -> drawer(in, item)));
        }
        header.findViewById(R.id.lo_logout_link).performClick();
        button1(dialogSaying("سيتم تسجيل خروجك من حسابك"));
        // Logging out ends the session and then finishes the main screen.
        idleUntil(() -> !new Session(in).isLoggedIn());
        assertTrue(in.isFinishing());
    }
}
