/*
 * Shows a month calendar where a property owner picks one day or a range of days and then opens a
 * price-setting dialog for that choice. On creation the activity builds its views and posts a
 * request for the property's default price, currency, unit count, frozen status, custom prices and
 * booked days. The response handler builds the first GridCellAdapter, because the adapter reads
 * the maps that this response fills. The inner adapter encodes each cell as a
 * "day-STATUS-monthName-year" string and paints prices and colours from the shared maps. It
 * handles clicks using the radio group's mode, with the sensor field acting as a two-click state
 * machine. The prev and next arrows rebuild the adapter for the shown month through
 * setGridCellAdapterToDate.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.fragments.CurrencyPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.PriceSetterFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyEditPricesManagerActivity extends AppCompatActivity implements View.OnClickListener {
    private final DateFormat dateFormatter = new DateFormat();
    private static final String dateTemplate = "MMMM yyyy";
    private Calendar _calendar;
    /**
     * month is 1-based (1..12) and, with year, names the month currently shown. onClick and the
     * response handler step them together, wrapping 12 to 1 with year + 1, and 1 back to 12 with
     * year - 1.
     */
    private int month, year;
    /**
     * Snapshot of today taken in onCreate. start_up_month is 0-based, unlike month, so comparisons
     * with month add or subtract one. printMonth uses all three to grey out the earlier days of
     * the opening month.
     */
    private int start_up_month, start_up_year, start_up_day_of_month;
    // session instant
    private Session session;
    /**
     * Arabic month names indexed 0..11. Each name is also embedded in every cell's list entry and
     * turned back into a number by findMonthNumber. Entries and tags are split on "-", so the
     * names must stay unique and free of hyphens.
     */
    private final String[] months = {"يناير", "فبراير", "مارس", "ابريل", "مايو", "يونيو", "يوليو", "اغسطس", "سبتمبر", "اكتوبر", "نوفمبر", "ديسمبر"};
    /**
     * Weekday labels indexed from 0 for Sunday, matching Calendar.DAY_OF_WEEK - 1 as used in
     * printMonth and findDayName. The same array fills the header row of the week grid.
     */
    private final String[] weekdays = new String[]{"أحد", "أثنين", "ثلاثاء", "اربعاء", "خميس", "جمعة", "سبت"};
    /**
     * The adapter currently on the calendar grid; it is replaced, not updated, whenever the shown
     * month changes.
     */
    private GridCellAdapter adapter;
    private LinearLayout prevMonth;
    private LinearLayout nextMonth;
    private TextView currentMonth;
    private GridView calendarView;
    private GridView weekGridView;
    private static final String tag = "MyCalendarActivity";
    ArrayList<View> allViewsWithinMyTopView;
    public ArrayList<String> custom_prices;
    public JSONArray customPricesArray;
    public JSONArray reservedDaysArray;
    /**
     * Date-to-price overrides from the server, keyed "year-month-day" with unpadded month and day.
     * getView builds its keys the same way, so a lookup such as "YYYY-3-9" only matches when the
     * server uses that form too.
     */
    public HashMap<String, String> customPrices;
    /**
     * Days with too few free units, keyed like customPrices. printMonth marks any day whose key is
     * found here as RESERVED.
     */
    public HashMap<String, String> reservedDays;
    IconFontManager iconFontManager;
    TextView prevMonth_icon;
    TextView nextMonth_icon;
    public TextView tv_calendar_duration_arrow;
    /**
     * Ends of the chosen range sent to the price dialog; after the second click check_in_date is
     * the earlier of the two days clicked.
     */
    String check_in_date, check_out_date;
    // dates text view
    private TextView tv_check_in_month_and_year;
    private TextView tv_check_in_month_day;
    private TextView tv_check_in_week_day;
    private TextView tv_check_out_month_and_year;
    private TextView tv_check_out_month_day;
    private TextView tv_check_out_week_day;
    // end:dates text view
    // total and duration text view
    public TextView tv_calendar_duration;
    public TextView tv_calendar_total;
    public TextView tv_calendar_currency;

    // lo_dates_display
    public LinearLayout dates_layout, total_layout;
    public ArrayList<Integer> selected_range = new ArrayList<>();
    public ArrayList<String> selected_range_as_strings = new ArrayList<>();
    public HashMap<String, String> inBetweenTags;
    /**
     * These four lists are rebuilt for each shown month: printMonth clears them and getView
     * appends to them as cells are bound. The click handler uses the date lists to restore normal
     * or disabled backgrounds and the positions to reset active cells.
     */
    public ArrayList<String> monthActiveTags = new ArrayList<>();
    public ArrayList<String> monthActiveDays = new ArrayList<>();
    public ArrayList<String> monthNonActiveDays = new ArrayList<>();
    public ArrayList<Integer> monthActivePositions = new ArrayList<Integer>();
    public List savedInBetween;
    /**
     * Full dates, in "yyyy-M-d" form, that are currently drawn as selected. The grid's layout
     * listener re-applies the selected background to any bound cell whose date is in this list.
     */
    List inBetween = new ArrayList();
    /**
     * Click state for range mode: 0 waits for the first day and 1 waits for the closing day.
     * Changing the radio choice resets it to 0, so a new range always starts from its first click.
     */
    public int sensor = 0;
    public Button btn;
    /**
     * day_a is the first day clicked in range mode. day_b is the second day, or provisionally the
     * day after day_a until the second click arrives. Both use the "yyyy-M-d" form.
     */
    String day_a = "", day_b = "", chick_in_day = "", check_out_day = "";
    /**
     * Default nightly price and currency code from the server. Every cell without a custom price
     * shows regular_day_price, and every shown price is compared against it.
     */
    public String currency_code, regular_day_price;
    /**
     * quantity is how many units a day must still have free to count as open. available_units and
     * frozen_status come from the server, and a frozen_status of 1 marks every day of the shown
     * month RESERVED.
     */
    int total = 0, quantity = 1, available_units = 1, frozen_status = 0;
    public AlertDialog.Builder builder;
    Toolbar toolbar;
    ValuesManager vm;
    RadioGroup managerTypeGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_edit_prices_manager);
        // set-up action bar
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("تخصيص الاسعار");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // session instance
        session = new Session(this);
        // Preference store behind the saved-values file; it holds the how-to flag and supplies the
        // user token and default currency code for requests.
        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));
        // The how-to is shown only while the stored flag is empty. Saving "yes" right after stops
        // it on later launches; the menu item can still show it on demand.
        if (vm.retrieveSharedPreferences("priceMangerHowToWatched").equals("")) {
            MyHelper.showHowToUsePriceManager(this);
            vm.saveSharedPreferences("priceMangerHowToWatched", "yes");
        }
        iconFontManager = new IconFontManager();
        tv_calendar_duration_arrow = (TextView) findViewById(R.id.ico_duration_arrow);
        tv_calendar_duration_arrow.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        //prevMonth
        prevMonth_icon = (TextView) findViewById(R.id.prevMonth_txt_icon);
        prevMonth_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        //nextMonth
        nextMonth_icon = (TextView) findViewById(R.id.nextMonth_txt_icon);
        nextMonth_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        //Set-up check-dates txt views
        tv_check_in_week_day = (TextView) findViewById(R.id.tv_check_in_week_day);
        tv_check_in_month_day = (TextView) findViewById(R.id.tv_check_in_month_day);
        tv_check_in_month_and_year = (TextView) findViewById(R.id.tv_check_in_month_and_year);
        tv_check_out_week_day = (TextView) findViewById(R.id.tv_check_out_week_day);
        tv_check_out_month_day = (TextView) findViewById(R.id.tv_check_out_month_day);
        tv_check_out_month_and_year = (TextView) findViewById(R.id.tv_check_out_month_and_year);
        //total-duration txt views
        tv_calendar_duration = (TextView) findViewById(R.id.tv_calendar_duration);
        tv_calendar_total = (TextView) findViewById(R.id.tv_calendar_total);
        tv_calendar_currency = (TextView) findViewById(R.id.tv_calendar_currency);
        dates_layout = (LinearLayout) findViewById(R.id.lo_dates_display);
        dates_layout.setVisibility(View.GONE);
        total_layout = (LinearLayout) findViewById(R.id.lo_total);
        // radio buttons group
        managerTypeGroup = (RadioGroup) findViewById(R.id.price_manager_type);
        // Switching between day and range mode drops any half-finished range by resetting the
        // click state.
        managerTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                sensor = 0;
            }
        });
        // get current month and year
        _calendar = Calendar.getInstance(Locale.getDefault());
        // month is stored 1-based for the adapter and onClick, while start_up_month keeps
        // Calendar's 0-based value. In May, for example, month is 5 and start_up_month is 4.
        month = _calendar.get(Calendar.MONTH) + 1;
        start_up_month = _calendar.get(Calendar.MONTH);
        start_up_year = year = _calendar.get(Calendar.YEAR);
        start_up_day_of_month = _calendar.get(Calendar.DAY_OF_MONTH);
        Log.d(tag, "Calendar Instance:= " + "Month: " + month + " Year: " + year);
        prevMonth = (LinearLayout) this.findViewById(R.id.prevMonth);
        // The opening month is the earliest one reachable, so the back arrow starts hidden.
        prevMonth.setVisibility(View.INVISIBLE);
        prevMonth.setOnClickListener(this);
        currentMonth = (TextView) this.findViewById(R.id.currentMonth);
        // Calendar.MONTH is already 0-based, so it indexes months directly here.
        currentMonth.setText(months[_calendar.get(Calendar.MONTH)] + " " + _calendar.get(Calendar.YEAR));
        nextMonth = (LinearLayout) this.findViewById(R.id.nextMonth);
        nextMonth.setOnClickListener(this);
        calendarView = (GridView) this.findViewById(R.id.calendar);

        // Each layout pass repaints every bound cell whose full date is in inBetween. This lets a
        // selected range survive the grid being laid out again, for example after a new adapter is
        // set. When inBetween is empty, nothing changes.
        calendarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d("allDaysTag ", calendarView.getChildCount() + "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                for (int i = 0; i < calendarView.getChildCount(); i++) {
                    FrameLayout child = (FrameLayout) calendarView.getChildAt(i);
                    Log.d("allDaysTag ", child.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date).toString());
                    if (inBetween.contains(child.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date))) {
                        child.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));
                    }
                }
            }
        });
        // weekdays
        weekGridView = (GridView) this.findViewById(R.id.weekdays);
        // Fixed header row of seven weekday labels, starting with Sunday to match the column
        // layout printMonth produces.
        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.weekdays_gridcell, weekdays);
        weekGridView.setAdapter(myAdapter);
        // The calendar grid gets its adapter only when this request answers, since the adapter
        // reads the maps the response fills.
        getPropertyCustomDataFromServer(getIntent().getStringExtra("property_id"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.default_toolbar_menu, menu);
        return true;
    }

    /**
     * Opens the currency picker or the how-to dialog for the two known items. It returns true for
     * every item, so the base class never handles a selection here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.calendar_action_currency_change) {

            FragmentManager fm = getSupportFragmentManager();
            CurrencyPickerFragment pickerFragment = new CurrencyPickerFragment();
            pickerFragment.show(fm, "Dialog Fragment");


        } else if (id == R.id.action_how_to_use) {
            MyHelper.showHowToUsePriceManager(PropertyEditPricesManagerActivity.this);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Steps the shown month back or forward, wrapping the year, and rebuilds the grid. The back
     * arrow hides again once the shown month equals the opening month: opened in May (month 5),
     * next shows 6, and prev returns to 5, where 5 - 1 == 4 hides it.
     */
    @Override
    public void onClick(View v) {
        if (v == prevMonth) {
            if (this.month <= 1) {
                this.month = 12;
                this.year--;
            } else {
                this.month--;
            }
            Log.d(tag, "Setting Prev Month in GridCellAdapter: " + "Month: " + month + " Year: " + year);
            // this.month is 1-based and start_up_month is 0-based, hence the minus one.
            if (this.month - 1 == this.start_up_month && this.year == this.start_up_year) {
                prevMonth.setVisibility(View.INVISIBLE);
            } else {
                prevMonth.setVisibility(View.VISIBLE);
            }
            setGridCellAdapterToDate(this.month, this.year);
        }
        if (v == nextMonth) {
            // Any forward step leaves a month to go back to, so the back arrow is always shown
            // here.
            prevMonth.setVisibility(View.VISIBLE);
            if (this.month > 11) {
                this.month = 1;
                this.year++;
            } else {
                this.month++;
            }
            Log.d(tag, "Setting Next Month in GridCellAdapter: " + "Month: " + month + " Year: " + year);
            setGridCellAdapterToDate(this.month, this.year);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "Destroying View ...");
        super.onDestroy();
    }

    /**
     * Loads the property's pricing and booking data and builds the first grid. On a network error
     * it shows a dialog whose retry button calls this method again with the same id, so every
     * failure offers another attempt with a fresh progress dialog.
     */
    public void getPropertyCustomDataFromServer(final String property_id) {
        // create progress dialog
        final MyProgressDialog progressDialog = MyProgressDialog.show(this, "title", "message");
        String request_url = getString(R.string.web_service_provider);
        StringRequest myRequest = new StringRequest(Request.Method.POST, request_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so a JSONException, which is only
                // logged, does not leave the progress dialog on screen.
                progressDialog.dismiss();
                // response and error handler
                Log.d("request-response ", response);
                try {

                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("success").equals("true")) {
                        // read default price, currency, units and frozen status from the response
                        regular_day_price = jObj.getString("default_price");
                        currency_code = jObj.getString("currency");

                        // Units and frozen status arrive as strings and are turned into ints with
                        // Integer.parseInt.
                        available_units = Integer.parseInt(jObj.getString("property_units"));
                        frozen_status = Integer.parseInt(jObj.getString("frozen_status"));

                        // custom_prices is an array of objects. Every key of every object is
                        // copied into one flat map, so a date repeated later in the array
                        // overwrites the earlier price.
                        customPricesArray = jObj.getJSONArray("custom_prices");
                        customPrices = new HashMap<>();
                        for (int i = 0; i < customPricesArray.length(); i++) {
                            // get key/value hash map
                            JSONObject temp = customPricesArray.optJSONObject(i);
                            Iterator iter = temp.keys();
                            // loop through the hash.
                            while (iter.hasNext()) {
                                String key = iter.next().toString();
                                String value = temp.getString(key);
                                customPrices.put(key, value);
                            }
                        }

                        reservedDaysArray = jObj.getJSONArray("reserved_days");
                        reservedDays = new HashMap<>();
                        for (int i = 0; i < reservedDaysArray.length(); i++) {
                            // get key/value hash map
                            JSONObject temp = reservedDaysArray.optJSONObject(i);
                            Iterator iter = temp.keys();
                            // loop through the hash.
                            while (iter.hasNext()) {
                                String key = iter.next().toString();
                                // a day counts as reserved when too few units are left for the quantity
                                if (available_units - Integer.parseInt(temp.getString(key)) < quantity) {
                                    // The stored value is the booked count; printMonth reads only
                                    // the key.
                                    reservedDays.put(key, temp.getString(key));
                                }
                            }
                        }

                        // Built only after both maps are filled, since printMonth reads
                        // reservedDays and getView reads customPrices and regular_day_price.
                        adapter = new GridCellAdapter(getApplicationContext(), R.id.calendar_day_gridcell, month, year);
                        adapter.notifyDataSetChanged();
                        calendarView.setAdapter(adapter);
                        //Then check if today is after 15 so will++ the month
                        if (start_up_day_of_month > 15) {
                            prevMonth.setVisibility(View.VISIBLE);
                            if (month > 11) {
                                month = 1;
                                year++;
                            } else {
                                month++;
                            }
                            Log.d(tag, "Setting Next Month in GridCellAdapter: " + "Month: " + month + " Year: " + year);
                            setGridCellAdapterToDate(month, year);
                        }
                    } else {
                        // get error object and show a generic message
                        JSONObject jsonError = jObj.getJSONObject("errors");
                        Toast.makeText(getApplicationContext(), "حدث خطأ غير مقصود", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("request-volley-response : ", error.toString());
                progressDialog.dismiss();
                // Kept in the builder field. Pressing retry dismisses this dialog and re-sends the
                // whole request.
                builder = new AlertDialog.Builder(PropertyEditPricesManagerActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        getPropertyCustomDataFromServer(property_id);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }) {
            // The server takes an action name plus a single "data" field holding a JSON string
            // with a random value, the user's saved currency code and the property id. If a put
            // throws JSONException, the keys after it are left out of that string.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("action", "get_property_blocked_and_reserved_days");
                JSONObject data = new JSONObject();
                try {
                    data.put("rand", MyHelper.generateRandomNumberForURL());
                    data.put("user_currency", vm.retrieveSharedPreferences("default_currency_code"));
                    data.put("property_id", property_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                postParams.put("data", data.toString());
                Log.d("request-params ", postParams.toString());
                return postParams;
            }
        };
        // long timeout with a single retry
        myRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // assign the request to the singleton and add it to the requestQueue
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(myRequest);
    }

    /**
     * Replaces the adapter with one for the given 1-based month, which rebuilds the cell list and
     * clears the per-month lists, then moves _calendar and the heading to that month. months[month
     * - 1] turns month 3 into the third name.
     */
    private void setGridCellAdapterToDate(int month, int year) {
        adapter = new GridCellAdapter(getApplicationContext(), R.id.calendar_day_gridcell, month, year);
        _calendar.set(year, month - 1, _calendar.get(Calendar.DAY_OF_MONTH));
        currentMonth.setText(months[month - 1] + " " + year);
        adapter.notifyDataSetChanged();
        calendarView.setAdapter(adapter);
    }

    /**
     * Adapter holding one encoded string per grid cell: previous-month filler, each day of the
     * shown month, then next-month filler. A cell's position in this list is also stored in its
     * button tags for the click handler.
     */
    public class GridCellAdapter extends BaseAdapter implements View.OnClickListener {
        private static final String tag = "GridCellAdapter";
        private final Context _context;
        private final List<String> list;
        private static final int DAY_OFFSET = 1;
        /**
         * Days per month in a non-leap year; printMonth adds the leap day itself.
         */
        private final int[] daysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy");
        private int daysInMonth;
        private int currentDayOfMonth;
        private int currentWeekDay;
        private Button gridcell;
        private TextView tv_day_price;
        private TextView num_events_per_day;
        private final HashMap<String, Integer> eventsPerMonthMap;


        /**
         * The cell list is built once, here, from the current reservedDays, frozen_status and
         * opening-day fields, so any change to those needs a new adapter to show.
         */
        public GridCellAdapter(Context context, int textViewResourceId, int month, int year) {
            super();
            this._context = context;
            this.list = new ArrayList<String>();
            Log.d(tag, "==> Passed in Date FOR Month: " + month + " " + "Year: " + year);
            Calendar calendar = Calendar.getInstance();

            setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
            setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
            Log.d(tag, "New Calendar:= " + calendar.getTime().toString());
            Log.d(tag, "CurrentDayOfWeek :" + getCurrentWeekDay());
            Log.d(tag, "CurrentDayOfMonth :" + getCurrentDayOfMonth());

            // Print Month
            printMonth(month, year);

            // Find Number of Events
            eventsPerMonthMap = findNumberOfEventsPerMonth(year, month);
        }

        private String getMonthAsString(int i) {
            return months[i];
        }

        private String getWeekDayAsString(int i) {
            return weekdays[i];
        }

        private int getNumberOfDaysOfMonth(int i) {
            return daysOfMonth[i];
        }

        public String getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        /**
         * Prints Month
         */
        private void printMonth(int mm, int yy) {
            // Clears the per-month lists that getView refills, so cells from two months are never
            // mixed.
            monthActiveTags.clear();
            monthActiveDays.clear();
            monthActivePositions.clear();
            monthNonActiveDays.clear();
            Log.d(tag, "==> printMonth: mm: " + mm + " " + "yy: " + yy);
            int trailingSpaces = 0;
            int daysInPrevMonth = 0;
            int prevMonth = 0;
            int prevYear = 0;
            int nextMonth = 0;
            int nextYear = 0;
            // mm is 1-based, so currentMonth is the 0-based index used for names, the days table
            // and GregorianCalendar.
            int currentMonth = mm - 1;
            String currentMonthName = getMonthAsString(currentMonth);
            daysInMonth = getNumberOfDaysOfMonth(currentMonth);
            Log.d(tag, "Current Month: " + " " + currentMonthName + " having " + daysInMonth + " days.");
            GregorianCalendar cal = new GregorianCalendar(yy, currentMonth, 1);
            Log.d(tag, "Gregorian Calendar:= " + cal.getTime().toString());
            // Works out the neighbour months and years for the filler cells. December's next month
            // is January of the following year, and January's previous month is December of the
            // year before. Every other month keeps the same year for both neighbours.
            if (currentMonth == 11) {
                prevMonth = currentMonth - 1;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                nextMonth = 0;
                prevYear = yy;
                nextYear = yy + 1;
                Log.d(tag, "*->PrevYear: " + prevYear + " PrevMonth:" + prevMonth + " NextMonth: " + nextMonth + " NextYear: " + nextYear);
            } else if (currentMonth == 0) {
                prevMonth = 11;
                prevYear = yy - 1;
                nextYear = yy;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                nextMonth = 1;
                Log.d(tag, "**--> PrevYear: " + prevYear + " PrevMonth:" + prevMonth + " NextMonth: " + nextMonth + " NextYear: " + nextYear);
            } else {
                prevMonth = currentMonth - 1;
                nextMonth = currentMonth + 1;
                nextYear = yy;
                prevYear = yy;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                Log.d(tag, "***---> PrevYear: " + prevYear + " PrevMonth:" + prevMonth + " NextMonth: " + (nextMonth) + " NextYear: " + nextYear);
            }

            // Compute how much to leave before the first day of the month.
            // DAY_OF_WEEK - 1 gives 0 for Sunday.
            int currentWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
            Log.d(tag, "Week Day:" + currentWeekDay + " is " + getWeekDayAsString(currentWeekDay));
            // If a month's first day is a Wednesday, DAY_OF_WEEK gives 4, so 3 filler cells come
            // first and the first of the month lands in the Wednesday column.
            trailingSpaces = currentWeekDay;

            Log.d(tag, "No. Trailing space to Add: " + trailingSpaces);
            Log.d(tag, "No. of Days in Previous Month: " + daysInPrevMonth);

            // In a leap year the extra day goes to February when February is shown, or to the
            // previous-month count when March is shown, so March's filler days end on 29.
            if (cal.isLeapYear(cal.get(Calendar.YEAR))) {
                if (mm == 2) {
                    ++daysInMonth;
                } else if (mm == 3) {
                    ++daysInPrevMonth;
                }
            }
            // Trailing Month days
            for (int i = 0; i < trailingSpaces; i++) {
                Log.d(tag, "PREV MONTH:= " + prevMonth + " => " + getMonthAsString(prevMonth) + " " + String.valueOf(daysInPrevMonth - trailingSpaces + DAY_OFFSET + i));
                list.add((daysInPrevMonth - trailingSpaces + DAY_OFFSET + i) + "-GREY" + "-" + getMonthAsString(prevMonth) + "-" + prevYear);

            }

            // Current Month Days
            for (int i = 1; i <= daysInMonth; i++) {
                Log.i("DAY ", yy + "-" + mm + "-" + i);
                if (start_up_day_of_month > i && start_up_month + 1 == mm && start_up_year == yy) {
                    list.add(String.valueOf(i) + "-LIGHTGREEN" + "-" + getMonthAsString(currentMonth) + "-" + yy);
                } else if (reservedDays.containsKey(yy + "-" + mm + "-" + i) ||
                        frozen_status == 1) {
                    list.add(String.valueOf(i) + "-RESERVED" + "-" + getMonthAsString(currentMonth) + "-" + yy);
                } else {
                    list.add(String.valueOf(i) + "-ACTIVE" + "-" + getMonthAsString(currentMonth) + "-" + yy);
                }
            }

            // Leading Month days
            for (int i = 0; i < list.size() % 7; i++) {
                Log.d(tag, "NEXT MONTH:= " + getMonthAsString(nextMonth));
                list.add((i + 1) + "-GREY" + "-" + getMonthAsString(nextMonth) + "-" + nextYear);
            }
        }

        private HashMap<String, Integer> findNumberOfEventsPerMonth(int year, int month) {
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            return map;
        }

        /**
         * Binds one cell: decodes its list entry, looks up its price, stores everything in tags
         * for the click handler, and styles the cell by status. Rows may be recycled from
         * convertView, so each status branch sets the properties it needs itself.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = inflater.inflate(R.layout.screen_gridcell_pricer, parent, false);
            }

            // Get a reference to the Day gridcell
            gridcell = (Button) row.findViewById(R.id.calendar_day_gridcell);

            Log.d(tag, "Current Day: " + getCurrentDayOfMonth());
            // An entry such as "9-ACTIVE-name-YYYY" splits into day, status, month name and year.
            // The month number comes from the name, giving the_date "YYYY-3-9" for the third
            // month.
            String[] day_color = list.get(position).split("-");
            String theday = day_color[0];
            String themonth = day_color[2];
            int themonthnum = findMonthNumber(months, themonth);
            String theyear = day_color[3];
            String the_date = theyear + "-" + themonthnum + "-" + theday;

            // Set the Day GridCell
            if (!eventsPerMonthMap.isEmpty() && eventsPerMonthMap != null) {
                if (eventsPerMonthMap.containsKey(theday)) {
                    //separate price area
                    num_events_per_day = (TextView) row.findViewById(R.id.num_events_per_day);
                    Integer numEvents = eventsPerMonthMap.get(theday);
                    num_events_per_day.setText(numEvents.toString());
                }
            }
            //set day prices for each position.
            tv_day_price = (TextView) row.findViewById(R.id.tv_calendar_day_price);
            String thePrice;
            // A custom price for that exact date wins; otherwise the default price is shown.
            // Either way the price is followed by the currency code.
            if (customPrices.containsKey(the_date)) {
                thePrice = customPrices.get(the_date);
                tv_day_price.setText(thePrice + " " + currency_code);
            } else {
                thePrice = regular_day_price;
                tv_day_price.setText(thePrice + " " + currency_code);
            }
            // Both the day price and the default are parsed with Integer.valueOf, so both must be
            // whole-number strings. A price above the default shows red, one below shows white,
            // and an equal price leaves the text colour as it is.
            if (Integer.valueOf(thePrice) > Integer.valueOf(regular_day_price)) {
                tv_day_price.setTextColor(Color.RED);
            } else if (Integer.valueOf(thePrice) < Integer.valueOf(regular_day_price)) {
                tv_day_price.setTextColor(Color.WHITE);
            }
            gridcell.setText(theday);
            // The plain tag packs day, month name, month number, year, price and position, joined
            // by "-". onClick splits it back in exactly this order, so any field added or
            // reordered here must match parts[0..5] there.
            gridcell.setTag(theday + "-" + themonth + "-" + themonthnum + "-" + theyear + "-" + thePrice + "-" + String.valueOf(position));
            // The same data again as keyed tags. day_full_date is the "yyyy-M-d" key that is
            // matched against inBetween and the per-month lists.
            gridcell.setTag(R.id.day_full_date, theyear + "-" + themonthnum + "-" + theday);
            gridcell.setTag(R.id.day_num, theday);
            gridcell.setTag(R.id.month_name, themonth);
            gridcell.setTag(R.id.month_num, "" + themonthnum);
            gridcell.setTag(R.id.year_num, "" + theyear);
            gridcell.setTag(R.id.day_price, thePrice);
            gridcell.setTag(R.id.day_position, String.valueOf(position));
            Log.d(tag, "Setting GridCell " + theday + "-" + themonth + "-" + theyear);

            ViewGroup parent_view = ((ViewGroup) gridcell.getParent());
            // GREY and LIGHTGREEN cells are recorded as non-active and get no click listener. Only
            // ACTIVE cells become clickable and are added to the active lists.
            if (day_color[1].equals("GREY")) {
                monthNonActiveDays.add(theyear + "-" + themonthnum + "-" + theday);

                parent_view.findViewById(R.id.tv_calendar_day_price).setVisibility(View.INVISIBLE);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_none_active_txt));
                parent_view.setBackgroundDrawable((getResources().getDrawable(R.drawable.calendar_button_selector_none_active)));
            }
            if (day_color[1].equals("ACTIVE")) {
                monthActiveTags.add(theyear + "-" + themonthnum + "-" + theday);
                monthActiveDays.add(theyear + "-" + themonthnum + "-" + theday);
                monthActivePositions.add(position);
                gridcell.setOnClickListener(this);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                parent_view.setBackgroundDrawable((getResources().getDrawable(R.drawable.calendar_button_selector)));
            }
            // Reserved days hide the price and strike through the day number.
            if (day_color[1].equals("RESERVED")) {
                parent_view.findViewById(R.id.tv_calendar_day_price).setVisibility(View.INVISIBLE);
                gridcell.setPaintFlags(gridcell.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                parent_view.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_reserved));
            }
            if (day_color[1].equals("LIGHTGREEN")) {
                monthNonActiveDays.add(theyear + "-" + themonthnum + "-" + theday);
                parent_view.findViewById(R.id.tv_calendar_day_price).setVisibility(View.INVISIBLE);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_disabled_text));
                parent_view.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_disabled));
            }
            return row;
        }

        /**
         * Handles a click on an ACTIVE cell. The checked radio button's tag selects the mode:
         * "day" opens the price dialog for that date alone, and any other tag treats clicks as
         * range ends, with sensor telling the first click from the second. The day path and the
         * first range click both repaint the grid before marking the clicked cell.
         */
        @Override
        public void onClick(View view) {
            int selected_manager_type = managerTypeGroup.getCheckedRadioButtonId();
            // The activity's findViewById fetches the checked radio button; its tag, not its
            // label, holds the mode name.
            RadioButton choice = (RadioButton) findViewById(selected_manager_type);
            String manager_type = choice.getTag().toString();
            Log.d(tag, "MonthActiveTags : " + monthActiveTags.toString());
            Log.d(tag, "MonthActiveDays : " + monthActiveDays.toString());
            Log.d(tag, "MonthActivePositions : " + monthActivePositions.toString());
            String selected_date_tag = (String) view.getTag();
            Log.d("Calendar-Day-Tag", selected_date_tag);
            Log.d("Calendar-Day-Full", (String) view.getTag(R.id.day_full_date));
            Log.d("Calendar-Day-num", (String) view.getTag(R.id.day_num));
            Log.d("Calendar-month-name", (String) view.getTag(R.id.month_name));
            Log.d("Calendar-month-num", (String) view.getTag(R.id.month_num));
            Log.d("Calendar-year-num", (String) view.getTag(R.id.year_num));
            Log.d("Calendar-Day-price", (String) view.getTag(R.id.day_price));
            Log.d("Calendar-Day-position", (String) view.getTag(R.id.day_position));
            // Parts follow the tag order set in getView: day, month name, month number, year,
            // price, position.
            final String[] parts = selected_date_tag.split("[-]");
            final String day = parts[0];
            final String month = parts[1];
            final String month_num = parts[2];
            final String year = parts[3];
            final String day_price = parts[4];
            final int day_position = Integer.parseInt(parts[5]);
            // single day mode: open the price setter for the clicked day only
            if (manager_type.equals("day")) {
                FragmentManager fm = getSupportFragmentManager();
                PriceSetterFragment priceSetterFragment = new PriceSetterFragment();
                Bundle bundle = new Bundle();
                bundle.putString("property_id", getIntent().getStringExtra("property_id"));
                bundle.putString("user_id", session.getUserID());
                bundle.putString("user_token", vm.retrieveSharedPreferences("user_token"));
                bundle.putString("start_date", view.getTag(R.id.day_full_date).toString());
                // An empty end_date marks a single-day request, and dates_as_string holds just
                // that one date.
                bundle.putString("end_date", "");
                bundle.putString("dates_as_string", view.getTag(R.id.day_full_date).toString());
                priceSetterFragment.setArguments(bundle);
                priceSetterFragment.show(fm, "Dialog Fragment");
                // Resets every bound cell to its normal or disabled background before marking the
                // clicked one, so no earlier selection stays painted.
                for (int i = 0; i < calendarView.getChildCount(); i++) {
                    FrameLayout child = (FrameLayout) calendarView.getChildAt(i);
                    if (monthActiveTags.contains(child.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date))) {
                        child.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector));
                    }
                    if (monthNonActiveDays.contains(child.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date))) {
                        child.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_disabled));
                    }
                }

                // Clearing inBetween stops the layout listener from repainting an old range.
                inBetween = new ArrayList();
                for (int position = 0; position < monthActivePositions.size(); position++) {
                    ViewGroup view_bg = (ViewGroup) calendarView.getChildAt(monthActivePositions.get(position));
                    view_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector));
                }

                ((ViewGroup) view.getParent()).setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));
                sensor = 1;
            } else {
                if (sensor == 0) {
                    for (int i = 0; i < calendarView.getChildCount(); i++) {
                        FrameLayout child = (FrameLayout) calendarView.getChildAt(i);
                        if (monthActiveTags.contains(child.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date))) {
                            child.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector));
                        }
                        if (monthNonActiveDays.contains(child.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date))) {
                            child.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_disabled));
                        }
                    }
                    inBetween = new ArrayList();
                    for (int position = 0; position < monthActivePositions.size(); position++) {
                        ViewGroup view_bg = (ViewGroup) calendarView.getChildAt(monthActivePositions.get(position));
                        view_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector));
                    }

                    ((ViewGroup) view.getParent()).setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));
                    // there was not a previous click or day selection for the month
                    selected_range.add(day_position);
                    sensor += 1;
                    // set the start day and take the following day as the provisional end
                    day_a = year + "-" + month_num + "-" + day;
                    // The "yyyy-M-d" pattern parses the unpadded key, and adding one day through
                    // Calendar rolls over month and year. The last day of month 12, for example,
                    // becomes day 1 of month 1 in the next year.
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-M-d");
                    Calendar cal = Calendar.getInstance();
                    try {
                        Date d2 = sdf2.parse(day_a);
                        cal.setTime(d2);
                        cal.add(Calendar.DATE, 1);
                        String d2_tomorrow = sdf2.format(cal.getTime());
                        day_b = d2_tomorrow;
                        Log.d("GridCellAdapter", "DAY-B : " + day_b);
                        check_in_date = day_a;
                        check_out_date = day_b;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The alert asks for the closing day; the next click on an ACTIVE cell runs
                    // the sensor == 1 branch.
                    MyHelper.showAlertMessage(PropertyEditPricesManagerActivity.this, "من يوم : " + view.getTag(R.id.day_full_date).toString() + "\n" + "فضلاً اختر نهاية الفترة المرغوبة");
                }

                // one click done - this click sets the last day in the range
                else if (sensor == 1) {
                    String browserDateFormat = "";
                    // The real second day replaces the provisional day_b set on the first click.
                    day_b = year + "-" + month_num + "-" + day;
                    if (day_a.equals(day_b)) {
                        // same day clicked twice: a range of that day alone
                        check_out_date = day_a;
                        sensor = 0;
                    } else {
                        // The two days may be clicked in either order, and the earlier one becomes
                        // check-in. compareTowDates returns a negative, zero or positive value in
                        // the same way as Date.compareTo.
                        if (compareTowDates(day_a, day_b) < 0) {
                            check_in_date = day_a;
                            check_out_date = day_b;
                        } else if (compareTowDates(day_a, day_b) > 0) {
                            check_in_date = day_b;
                            check_out_date = day_a;
                        }
                        // getDaysBetweenDates leaves out its end date, so the list runs from
                        // check-in to the day before check-out. check_out_date is appended after
                        // this block to make the range inclusive.
                        inBetween = getDaysBetweenDates(check_in_date, check_out_date);
                        Log.d("inBetweenDates ", inBetween.toString());
                        ((ViewGroup) view.getParent()).setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));
                        for (int i = 0; i < calendarView.getChildCount(); i++) {
                            FrameLayout child = (FrameLayout) calendarView.getChildAt(i);
                            Log.d("allDaysTag ", child.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date).toString());
                            // Only cells bound in the grid can be painted here; cells in other
                            // months are painted by the layout listener from inBetween when their
                            // grid is laid out.
                            if (inBetween.contains(child.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date))) {
                                child.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));
                                child.findViewById(R.id.calendar_day_gridcell).setBackgroundColor(Color.TRANSPARENT);
                            }
                        }
                        sensor = 0;
                    }
                    // Makes the range inclusive. In the same-day case inBetween was emptied by the
                    // first click, so the list becomes just that day.
                    inBetween.add(check_out_date);
                    // Builds ",a,b,c", and the substring(1) below drops the leading comma.
                    // Check-in YYYY-3-9 and check-out YYYY-3-11 give
                    // "YYYY-3-9,YYYY-3-10,YYYY-3-11".
                    for (int i = 0; i < inBetween.size(); i++) {
                        browserDateFormat += "," + inBetween.get(i);
                    }

                    FragmentManager fm = getSupportFragmentManager();
                    PriceSetterFragment priceSetterFragment = new PriceSetterFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("property_id", getIntent().getStringExtra("property_id"));
                    bundle.putString("user_id", session.getUserID());
                    bundle.putString("user_token", vm.retrieveSharedPreferences("user_token"));
                    bundle.putString("start_date", check_in_date);
                    bundle.putString("end_date", check_out_date);
                    bundle.putString("dates_as_string", browserDateFormat.substring(1));
                    priceSetterFragment.setArguments(bundle);
                    priceSetterFragment.show(fm, "Dialog Fragment");
                }

            }

        }

        public int getCurrentDayOfMonth() {
            return currentDayOfMonth;
        }

        private void setCurrentDayOfMonth(int currentDayOfMonth) {
            this.currentDayOfMonth = currentDayOfMonth;
        }

        public void setCurrentWeekDay(int currentWeekDay) {
            this.currentWeekDay = currentWeekDay;
        }

        public int getCurrentWeekDay() {
            return currentWeekDay;
        }

        /**
         * Returns the 1-based position of the name in arr, or 0 when the name is absent; with
         * months, the third name gives 3.
         */
        public int findMonthNumber(String[] arr, String month) {
            int month_num = 0;
            for (int index = 0; index < arr.length; index++) {
                if (arr[index].equals(month)) {
                    month_num = index + 1;
                }
            }
            return month_num;
        }

        /**
         * Parses a "dd/MM/yyyy" string and returns the Arabic weekday name with the "ال" prefix.
         * If parsing fails, d keeps the current date, so today's weekday is returned.
         */
        public String findDayName(String date) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date d = new Date();
            try {
                d = sdf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
            return "ال" + weekdays[dayOfWeek];
        }

        /**
         * Lists every day from startdate up to but not including enddate, formatted "yyyy-M-d".
         * For example, 3-9 to 3-11 gives 3-9 and 3-10. Equal dates, or an end before the start,
         * give an empty list.
         */
        public List<String> getDaysBetweenDates(String startdate, String enddate) {
            List<Date> dates = new ArrayList<Date>();
            List<String> alldates = new ArrayList<String>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
            Date dateStart = new Date();
            Date dateEnd = new Date();
            try {
                dateStart = sdf.parse(startdate);
                dateEnd = sdf.parse(enddate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar cal1 = new GregorianCalendar();

            cal1.setTime(dateStart);

            while (cal1.getTime().before(dateEnd)) {
                dates.add(cal1.getTime());
                cal1.add(Calendar.DATE, 1);
            }
            for (int i = 0; i < dates.size(); i++) {
                alldates.add(sdf.format(dates.get(i)));
            }
            return alldates;
        }

        /**
         * Returns Date.compareTo of the two parsed dates: negative when the first is earlier, zero
         * when equal and positive when later. A parse failure returns 0. Unpadded values such as
         * "YYYY-3-9" still parse here, since SimpleDateFormat numeric fields accept fewer digits
         * than the pattern shows.
         */
        public int compareTowDates(String date_to_check, String date_picked) {
            int flag = 0;
            try {
                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date1 = myFormat.parse(date_to_check);
                Date date2 = myFormat.parse(date_picked);
                flag = date1.compareTo(date2);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return flag;
        }

        public void highlightSelectedRange(LinearLayout layout) {
            allViewsWithinMyTopView = getAllChildren(layout);
            for (View child : allViewsWithinMyTopView) {
                if (child instanceof TextView) {
                    TextView day_in_calendar = (TextView) child;
                    String day_tag = (String) day_in_calendar.getTag(R.id.day_full_date);
                    if (selected_range_as_strings.contains(day_tag)) {
                        day_in_calendar.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));
                    }
                }
            }

        }

        private ArrayList<View> getAllChildren(View v) {
            if (!(v instanceof ViewGroup)) {
                ArrayList<View> viewArrayList = new ArrayList<View>();
                viewArrayList.add(v);
                return viewArrayList;
            }

            ArrayList<View> result = new ArrayList<View>();
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                ArrayList<View> viewArrayList = new ArrayList<View>();
                viewArrayList.add(v);
                viewArrayList.addAll(getAllChildren(child));
                result.addAll(viewArrayList);
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void handelFirstClick() {
        }
    }

    /**
     * Like getDaysBetweenDates, but the end date is included because the loop stops before the day
     * after it. So 3-30 to 4-1 gives 3-30, 3-31 and 4-1, all in "yyyy-M-d" form.
     */
    public List<String> getInBetweenSavedDates(String startdate, String enddate) {
        List<String> alldates = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        Date dateStart = new Date();
        Date dateEnd = new Date();
        Date dayAfterEnd = new Date();
        Calendar c = Calendar.getInstance();
        // the end date is inclusive, so iterate up to the day after it
        try {
            c.setTime(sdf.parse(enddate));
            c.add(Calendar.DATE, 1);
            dayAfterEnd = c.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            dateStart = sdf.parse(startdate);
            dateEnd = sdf.parse(enddate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal1 = new GregorianCalendar();

        cal1.setTime(dateStart);


        // Calendar.add rolls over months and years, so a range may cross a month or year end.
        while (cal1.getTime().before(dayAfterEnd)) {
            alldates.add(sdf.format(cal1.getTime()));
            cal1.add(Calendar.DATE, 1);
        }
        return alldates;
    }
}
