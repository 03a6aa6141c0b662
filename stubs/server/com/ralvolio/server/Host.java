// Plays the app's host, Android, through Robolectric: the start command runs this class's main, which starts the
// replacement server, launches SplashActivityV5, waits until it hands over to MainActivity and prints what the
// listing shows. The tests use its helpers to let the app's message loop run.
package com.ralvolio.server;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralvolio.ralvolio_rental.MainActivity;
import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.SplashActivityV5;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Host {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ReplacementServer.start();
        Robolectric.buildActivity(SplashActivityV5.class).setup();
        MainActivity main = next(MainActivity.class);
        RecyclerView items = main.findViewById(R.id.rvItems);
        idleUntil(() -> items.getAdapter() != null);
        RecyclerView.Adapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder card = adapter.createViewHolder(items, adapter.getItemViewType(i));
            adapter.bindViewHolder(card, i);
            System.out.println(text(card.itemView, R.id.tv_cv_property_id) + " | " + text(card.itemView, R.id.tv_cv_property_title)
                    + " | " + text(card.itemView, R.id.tv_cv_property_price) + " " + text(card.itemView, R.id.tv_cv_property_currency));
        }
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper, 10 ms of the app's clock at a time so that layout passes run too, until the condition
     * holds (answers from the server arrive on it), for at most 15 s.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app starts an activity of the given class, then creates and shows it. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent[] started = new Intent[1];
        idleUntil(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
