/*
 * Collects a rental search (check-in and check-out dates, categories, locations, quantity, price
 * range and extra option checkboxes) and starts MainActivity with the choices as intent extras.
 * onCreate restores earlier choices from stored values read through vm, and discards stored dates
 * once check-in is earlier than today. Each row opens a picker dialog. The chosen values sit in
 * public static fields, so any class can read or set them, and they outlive this activity within
 * the process. doSearch refuses to continue until stored location ids exist, then gathers the
 * option checkboxes into moreParams and hands every field to MainActivity.
 */
package com.ralvolio.ralvolio_rental;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvolio.ralvolio_rental.fragments.CategoryPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.CurrencyPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.DatePickerFragment;
import com.ralvolio.ralvolio_rental.fragments.LocationPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.PricesPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.SearchByCodeFragment;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FormSearchActivity extends AppCompatActivity {

    /**
     * Each row is a clickable layout that opens a picker dialog. moreOptionsLayout holds the
     * checkboxes that doSearch turns into query parameters.
     */
    LinearLayout check_in_select_layout, check_out_select_layout,
            categories_select_layout, locations_select_layout, doSearch_btn,
            moreOptionsLayout;
    TextView selected_check_in_txt, selected_check_out_txt,
            selected_categories_txt, selected_locations_txt;
    public static CheckBox more_quantity, cb_select_prices, cb_search_using_code;
    SeekBar quantity_seekbar;
    /**
     * Set to "check_in" or "check_out" just before a DatePickerFragment opens. Being public
     * static, it can be read outside this activity to tell which date is being chosen.
     */
    public static String user_currently_select;
    /**
     * An empty string means "not chosen"; these values are sent as intent extras unchanged.
     */
    public static String checkInDate = "", checkOutDate = "";
    public static String categories = "", locations = "";
    /**
     * Starts at "1"; the seek bar listener writes values "1" to "5".
     */
    public static String quantity = "1";
    public static String minimum_price = "", maximum_price = "";
    /**
     * Rebuilt from scratch by loopThroughMoreOptions on every search, as a string of "&name=true"
     * pairs.
     */
    public static String moreParams;
    String stored_check_in_date, stored_check_out_date;
    ValuesManager vm;
    private Session session;
    IconFontManager iconFontManager;
    AlertDialog.Builder builder;

    RadioButton one_day_order_radio, multi_days_order_radio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("حدد مواصفات طلبك");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        vm = new ValuesManager(FormSearchActivity.this, getString(R.string.saved_values_file_name));
        session = new Session(FormSearchActivity.this);
        moreOptionsLayout = (LinearLayout) findViewById(R.id.lo_more);

        one_day_order_radio = (RadioButton) findViewById(R.id.radio_One_Day_order);
        multi_days_order_radio = (RadioButton) findViewById(R.id.radio_Multi_Days_order);

        one_day_order_radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCheckOutLayout(v);
            }
        });
        multi_days_order_radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCheckOutLayout(v);
            }
        });
        // Icons
        TextView icon_selected_check_in_date = (TextView) findViewById(R.id.icon_selected_check_in_date);
        icon_selected_check_in_date.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", FormSearchActivity.this));
        TextView icon_selected_check_out_date = (TextView) findViewById(R.id.icon_selected_check_out_date);
        icon_selected_check_out_date.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", FormSearchActivity.this));

        // check in/out
        check_in_select_layout = (LinearLayout) findViewById(R.id.layout_check_in_select);
        selected_check_in_txt = (TextView) findViewById(R.id.txt_selected_check_in_date);

        check_out_select_layout = (LinearLayout) findViewById(R.id.layout_check_out_select);
        // Hidden until the multi-day radio is chosen, or restored dates span more than one day.
        check_out_select_layout.setVisibility(View.INVISIBLE);
        selected_check_out_txt = (TextView) findViewById(R.id.txt_selected_check_out_date);

        // The code treats an empty string as "nothing stored".
        stored_check_in_date = vm.retrieveSharedPreferences("check_in_date");
        stored_check_out_date = vm.retrieveSharedPreferences("check_out_date");

        if (!stored_check_in_date.equals("")) {
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            // Month and day are not zero-padded here (month 3 gives "-3-"), but SimpleDateFormat
            // still reads them as numbers for the yyyy-MM-dd pattern in compareTowDates.
            String today_date = +cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
            int comparing = compareTowDates(stored_check_in_date, today_date);
            // compareTowDates returns a negative value only when the stored check-in is before
            // today, so check-in today or later is kept. A parse failure returns 0, which also
            // keeps the date.
            if (comparing >= 0) {
                selected_check_in_txt.setText(stored_check_in_date);
                checkInDate = stored_check_in_date;
                // Whole days, truncated; an empty or unparsable check-out makes
                // numberOfDaysBetweenDates return 0. Example: a check-out two days after check-in
                // gives 2, which switches the form to multi-day; a one-day gap gives 1 and leaves
                // it one-day.
                int days = numberOfDaysBetweenDates(checkInDate, stored_check_out_date);
                if (days > 1) {
                    check_out_select_layout.setVisibility(View.VISIBLE);
                    RadioButton radioButton = (RadioButton) findViewById(R.id.radio_Multi_Days_order);
                    radioButton.setChecked(true);
                }
            } else {
                // Both dates are dropped together, so no check-out survives without its check-in.
                vm.deleteSharedPreferences("check_in_date");
                vm.deleteSharedPreferences("check_out_date");
                Toast.makeText(FormSearchActivity.this, "التواريخ المحفوظة  سابقاً أصبحت غير نشطة وتم حذفها. فضلاً حدد التواريخ المرغوبة مرة اخرى", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after the expiry check above, so when the dates were just deleted this reads empty
        // and the check-out text stays blank.
        if (!vm.retrieveSharedPreferences("check_out_date").equals("")) {
            selected_check_out_txt.setText(vm.retrieveSharedPreferences("check_out_date"));
            checkOutDate = vm.retrieveSharedPreferences("check_out_date");
        }
        check_in_select_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                user_currently_select = "check_in";
                new DatePickerFragment().show(getFragmentManager().beginTransaction(), "Date Picker");
            }
        });
        // on click Check out
        check_out_select_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the stored check-in at click time instead of using the value loaded in
                // onCreate, so the current stored value decides whether check-out may be picked.
                stored_check_in_date = vm.retrieveSharedPreferences("check_in_date");
                if (stored_check_in_date.equals("")) {
                    Toast.makeText(FormSearchActivity.this, "حدد تاريخ الوصول أولاً", Toast.LENGTH_SHORT).show();
                } else {
                    user_currently_select = "check_out";
                    new DatePickerFragment().show(getFragmentManager().beginTransaction(), "Date Picker");
                }
            }
        });

        // categories layout
        TextView icon_selected_categories = (TextView) findViewById(R.id.icon_selected_categories);
        icon_selected_categories.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", FormSearchActivity.this));
        categories_select_layout = (LinearLayout) findViewById(R.id.layout_categories_select);
        selected_categories_txt = (TextView) findViewById(R.id.txt_selected_categories);
        String stored_categories_names = vm.retrieveSharedPreferences("search_categories_names");
        String store_categories_ids = vm.retrieveSharedPreferences("search_categories_ids");
        if (!stored_categories_names.equals("")) {
            // The stored names are shown with spaced commas ("a,b" becomes "a , b"), while the
            // ids, not the names, go into the categories field sent with the search.
            selected_categories_txt.setText(stored_categories_names.replace(",", " , "));
            categories = store_categories_ids;
        }

        categories_select_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getSupportFragmentManager();
                new CategoryPickerFragment().show(manager, "Dialog Fragment");
            }
        });

        // Quantity SeekBar
        quantity_seekbar = (SeekBar) findViewById(R.id.seekBar_quantity);
        // Progress runs 0 to 4, so adding 1 in the listener gives quantities 1 to 5.
        quantity_seekbar.setMax(4);
        quantity_seekbar.setVisibility(View.INVISIBLE);
        quantity_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Fires for user drags and also for the programmatic reset to 0 below, which sets
                // quantity back to "1".
                Toast.makeText(FormSearchActivity.this, (i + 1) + " وحدة", Toast.LENGTH_SHORT).show();
                quantity = (i + 1) + "";
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        more_quantity = (CheckBox) findViewById(R.id.want_more_quantity);
        more_quantity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    quantity_seekbar.setVisibility(View.VISIBLE);
                } else {
                    quantity_seekbar.setVisibility(View.INVISIBLE);
                    // Resetting progress makes unchecking restore the default quantity, so a
                    // hidden bar never leaves a larger quantity in place.
                    quantity_seekbar.setProgress(0);
                }
            }
        });

        // Locations layout
        TextView icon_selected_locations = (TextView) findViewById(R.id.icon_selected_locations);
        icon_selected_locations.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", FormSearchActivity.this));
        locations_select_layout = (LinearLayout) findViewById(R.id.layout_locations_select);
        selected_locations_txt = (TextView) findViewById(R.id.txt_selected_locations);

        String stored_locations_names = vm.retrieveSharedPreferences("stored_search_locations_names");
        String stored_locations_families_ids = vm.retrieveSharedPreferences("stored_search_locations_families_ids");
        // Both stored strings must be non-empty; the non-short-circuit & is harmless here because
        // both sides are plain comparisons.
        if (!stored_locations_names.equals("") & !stored_locations_families_ids.equals("")) {
            selected_locations_txt.setText(stored_locations_names.replace(",", " , "));
            // Stored ids are underscore-separated; this turns "a_b" into "a,b" for the search
            // extra.
            locations = stored_locations_families_ids.replace("_", ",");
        }

        locations_select_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getSupportFragmentManager();
                new LocationPickerFragment().show(manager, "Dialog Fragment");
            }
        });
        // Crystal SeekBar for price range
        CrystalRangeSeekbar crystalRangeSeekbar = (CrystalRangeSeekbar) findViewById(R.id.priceRangeSeekBar);
        final TextView prices = (TextView) findViewById(R.id.txt_price_indicator);
        crystalRangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number maxValue, Number minValue) {
                prices.setText("السعر من : " + minValue + " ولا يتخطى : " + maxValue + " دولار أمريكي");
                // Bounds are kept as strings; they stay empty until the range bar reports a
                // change.
                minimum_price = minValue + "";
                maximum_price = maxValue + "";
            }
        });

        // do search
        TextView btn_doSearch_icon = (TextView) findViewById(R.id.btn_doSearch_icon);
        btn_doSearch_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", FormSearchActivity.this));
        doSearch_btn = (LinearLayout) findViewById(R.id.Layout_doSearch_btn);
        doSearch_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });
        // Price range checkbox
        cb_select_prices = (CheckBox) findViewById(R.id.cb_set_prices);
        // The checkbox is restored before its listener is attached, so restoring it does not
        // reopen the price dialog.
        if (vm.retrieveSharedPreferences("set_price_range").equals("true")) {
            cb_select_prices.setChecked(true);
        }
        cb_select_prices.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    FragmentManager manager = getSupportFragmentManager();
                    new PricesPickerFragment().show(manager, "Dialog Fragment");
                } else {
                    cb_select_prices.setText("دعني أحدد السعر");
                    vm.saveSharedPreferences("set_price_range", "false");
                }
            }
        });

        // Search by code checkbox
        cb_search_using_code = (CheckBox) findViewById(R.id.cb_searach_by_code);
        cb_search_using_code.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only checking opens the dialog; unchecking does nothing here.
                if (b) {
                    FragmentManager manager = getSupportFragmentManager();
                    new SearchByCodeFragment().show(manager, "Dialog Fragment");
                }
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Both branches open a dialog; any menu item, recognised or not, is reported as handled.
        if (itemId == R.id.action_clear_search_settings) {
            MyHelper.confirmClearSearchSettings(FormSearchActivity.this, getIntent());
        } else if (itemId == R.id.action_currency_default_set) {
            FragmentManager manager = getSupportFragmentManager();
            new CurrencyPickerFragment().show(manager, "Dialog Fragment");
        }

        return true;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        finish();
        startActivity(getIntent());
    }

    /**
     * Any view other than the one-day radio shows the check-out row. Hiding it does not clear
     * checkOutDate.
     */
    private void toggleCheckOutLayout(View v) {
        if (v.getId() == R.id.radio_One_Day_order) {
            check_out_select_layout.setVisibility(View.INVISIBLE);
        } else {
            check_out_select_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Search is blocked by a dialog until stored location ids exist. This key differs from the one
     * onCreate reads to fill the locations field.
     */
    private void doSearch() {
        String stored_locations_ids = vm.retrieveSharedPreferences("stored_search_locations_ids");
        if (stored_locations_ids.equals("")) {
            builder = new AlertDialog.Builder(FormSearchActivity.this);
            builder.setMessage("على الأقل حدد مكان البحث");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {

            // Must run before the extras are added, because it fills moreParams, which goes out
            // under the "options" key.
            loopThroughMoreOptions(moreOptionsLayout);
            Intent search_intent = new Intent(FormSearchActivity.this, MainActivity.class);
            search_intent.putExtra("checkInDate", checkInDate);
            search_intent.putExtra("checkOutDate", checkOutDate);
            search_intent.putExtra("categories", categories);
            search_intent.putExtra("quantity", quantity);
            search_intent.putExtra("locations", locations);
            search_intent.putExtra("minimum_price", minimum_price);
            search_intent.putExtra("maximum_price", maximum_price);
            search_intent.putExtra("options", moreParams);
            startActivity(search_intent);
            // Finishing removes the form, so going back from MainActivity skips it.
            finish();
        }
    }

    /**
     * Only direct CheckBox children are examined; checkboxes nested inside other layouts are
     * skipped. A checked box whose id resource name is opt_a adds "&opt_a=true"; with none checked
     * moreParams is empty.
     */
    public void loopThroughMoreOptions(LinearLayout moreOptionsLayout) {
        moreParams = "";
        for (int i = 0; i < moreOptionsLayout.getChildCount(); i++) {
            //Get a view of that index
            View child = moreOptionsLayout.getChildAt(i);
            if (child instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) child;
                if (checkBox.isChecked()) {
                    int checkbox_id = checkBox.getId();
                    String checkbox_name = checkBox.getResources().getResourceEntryName(checkbox_id);
                    moreParams += "&" + checkbox_name + "=true";
                }
            }
        }
    }

    /**
     * Subtracts the two parsed times in milliseconds and converts to days, truncating any partial
     * day. If either string fails to parse, the exception is caught and 0 is returned.
     */
    public int numberOfDaysBetweenDates(String check_in_date, String check_out_date) {

        int days = 0;

        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date date1 = myFormat.parse(check_in_date);
            Date date2 = myFormat.parse(check_out_date);
            long diff = date2.getTime() - date1.getTime();
            System.out.println("Days: " + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
            days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return days;
    }

    /**
     * Returns Date.compareTo of the parsed dates: negative if fdate is earlier, 0 if equal,
     * positive if later. A parse failure is caught and yields 0, the same as equal dates.
     */
    public int compareTowDates(String fdate, String sdate) {
        int x = 0;
        try {

            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");


            Date date1 = myFormat.parse(fdate);
            Date date2 = myFormat.parse(sdate);
            x = date1.compareTo(date2);


        } catch (ParseException e) {
            e.printStackTrace();
        }
        return x;
    }

}
