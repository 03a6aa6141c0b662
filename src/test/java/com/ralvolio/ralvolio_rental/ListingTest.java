/*
 * Tests drive the main list of listings, started from the splash screen or opened directly,
 * against the replacement server. cards() renders every card off screen and turns it into a title,
 * price and currency string, so each test can compare the whole list. Other tests set search
 * preferences, a version entry in the server state, or scroll to the last card, and check the
 * result, the stop dialog, the no-results message or the end-of-list toast.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ListingTest extends AppTest {

    /** The titles and prices the listing's cards show. */
    private static List<String> cards(MainActivity main) {
        // Every position is bound into a fresh view holder, so all cards are read whether or not
        // they are laid out; each entry is title, price and currency joined by spaces.
        RecyclerView items = main.findViewById(R.id.rvItems);
        idleUntil(() -> items.getAdapter() != null);
        List<String> cards = new ArrayList<>();
        RecyclerView.Adapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder card = adapter.createViewHolder(items, adapter.getItemViewType(i));
            adapter.bindViewHolder(card, i);
            cards.add(((TextView) card.itemView.findViewById(R.id.tv_cv_property_title)).getText() + " "
                    + ((TextView) card.itemView.findViewById(R.id.tv_cv_property_price)).getText() + " "
                    + ((TextView) card.itemView.findViewById(R.id.tv_cv_property_currency)).getText());
        }
        return cards;
    }

    @Test
    public void startHandsTheFirstPageToTheListing() {
        setPref("default_currency_code", "USD");
        // The splash screen hands over to the main list; with USD as the preferred currency all
        // five cards show US dollars.
        open(SplashActivityV5.class);
        MainActivity main = next(MainActivity.class);
        assertEquals(List.of("شقة فندقية مطلة على النيل 50 دولار أمريكي", "شاليه على البحر في مارينا 31 دولار أمريكي",
                "فيلا بحديقة وحمام سباحة خاص 200 دولار أمريكي", "استوديو هادئ في وسط البلد 30 دولار أمريكي",
                "شقة عائلية في جدة 107 دولار أمريكي"), cards(main));
    }

    @Test
    public void anUnsupportedVersionShowsTheStopDialog() {
        // Marks the version entry 2.0.43 as false in the server state before the splash starts.
        server.state.getAsJsonObject("versions").addProperty("2.0.43", "false");
        open(SplashActivityV5.class);
        dialogSaying("تم إيقاف العمل بهذا التطبيق");
    }

    @Test
    public void aFilterNarrowsTheListAndARestartUsesIt() {
        open(SplashActivityV5.class);
        MainActivity main = next(MainActivity.class);
        assertEquals(5, cards(main).size());
        // Category 1 is stored after the first load, so the test needs a new list screen, opened
        // with the same intent, to pick it up.
        setPref("search_categories_ids", "1");
        main.finish();
        MainActivity restarted = open(MainActivity.class, main.getIntent());
        idleUntil(() -> cards(restarted).size() == 2);
        // With no currency preference set here, the last card shows 400 riyals where the USD test
        // showed 107 dollars.
        assertEquals(List.of("شقة فندقية مطلة على النيل 50 دولار أمريكي", "شقة عائلية في جدة 400 ريال سعودي"), cards(restarted));
    }

    @Test
    public void noResultsFromTheStartAreSaidOnTheListing() {
        // Category 3 together with the stored location family 302 matches no listing, so the list
        // shows the no-results message instead of cards.
        setPref("search_categories_ids", "3");
        setPref("stored_search_locations_names", "وسط البلد");
        setPref("stored_search_locations_families_ids", "302");
        open(SplashActivityV5.class);
        MainActivity main = next(MainActivity.class);
        idleUntil(() -> main.findViewById(R.id.connection_status_text).getVisibility() == View.VISIBLE);
        assertEquals("لا يوجد نتائج مطابقة لرغباتك\nقم بتعديل محددات بحثك قليلا وكرر المحاولة", text(main, R.id.connection_status_text));
    }

    @Test
    public void pagingStopsAfterTheLastPage() {
        MainActivity main = open(MainActivity.class);
        RecyclerView items = main.findViewById(R.id.rvItems);
        idleUntil(() -> items.getAdapter() != null);
        // Scrolling to index 4, the last of the five cards, asks for the next page; the server has
        // none, and the toast says so.
        items.scrollToPosition(4);
        toastSaying("لا يوجد عروض اخرى مناسبة لبحثك");
    }
}
