/*
 * Shows a month-by-month calendar for one property and lets the user block or unblock single days
 * on a web service. onCreate reads the property id from the launching Intent and posts a fetch
 * request. The response fills the price, currency, unit count, frozen flag and the custom-price,
 * reserved-day and blocked-day maps; only then is the first GridCellAdapter built, because
 * printMonth and getView read those maps. The adapter encodes each grid cell as a
 * "day-STATE-monthName-year" string and getView decodes it into a styled button. Tapping an active
 * or blocked day sends the action chosen in the radio group to the server, and a success updates
 * blockedDays and the cell background in place.
 */
package com.ralvolio.ralvolio_rental;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * Hosts the calendar grid, the month navigation arrows and the block/unblock radio group, and
 * handles the arrow clicks itself through View.OnClickListener. The month and year fields it
 * shares with the inner adapter decide which month is rendered.
 */
public class PropertyEditDaysBlockerActivity extends AppCompatActivity implements View.OnClickListener  {

    private static final String tag = "MyCalendarActivity";

    /**
     * Regular nightly price and currency code from the server; getView prints them on every day
     * cell without a custom price. getView also parses both prices as integers to compare them.
     */
    public String regular_day_price;
    public String currency_code;
    /**
     * Total rentable units of the property. A date counts as reserved or blocked only when
     * available_units minus the date's count from the server is below quantity.
     */
    int available_units = 1;
    /**
     * A value of 1 makes printMonth mark every selectable day of the current month RESERVED,
     * whatever the maps hold.
     */
    int frozen_status = 0;
    public JSONArray reservedDaysArray;
    /**
     * Maps keyed by unpadded "yyyy-M-d" dates, as built in printMonth and getView, e.g.
     * "2024-3-5". The values are unit counts as strings, or prices for customPrices.
     */
    public HashMap<String, String> reservedDays;
    public JSONArray customPricesArray;
    public HashMap<String, String> customPrices;
    public JSONArray blockedDaysArray;
    public HashMap<String, String> blockedDays;

    private TextView currentMonth, tv_check_in_week_day, tv_check_in_month_day, tv_check_in_month_and_year,
            tv_check_out_week_day, tv_check_out_month_day, tv_check_out_month_and_year;
    public TextView tv_calendar_duration, tv_calendar_total, tv_calendar_currency;

    TextView  nextMonth_icon, prevMonth_icon;
    private LinearLayout prevMonth;
    private LinearLayout nextMonth;
    private GridView calendarView;


    @SuppressLint("SimpleDateFormat")
    private final DateFormat dateFormatter = new DateFormat();
    private static final String dateTemplate = "MMMM yyyy";

    /**
     * Full-date strings that the global layout listener in onCreate paints with the selected
     * background on each layout pass.
     */
    List inBetween = new ArrayList();
    ArrayList<View> allViewsWithinMyTopView;
    private GridView weekGridView;
    public List savedInBetween;
    public HashMap<String, String> inBetweenTags;
    private GridCellAdapter adapter;
    private Calendar _calendar;

    private Session session;
    Toolbar toolbar;
    ValuesManager vm;
    public Button btn;
    private Button selectedDayMonthYearButton;

    /**
     * Shared with the inner adapter. printMonth clears monthActiveTags, monthActiveDays and
     * monthActivePositions, and getView refills them with the dates and grid positions of
     * clickable (ACTIVE or BLOCKED) cells.
     */
    public ArrayList<Integer> selected_range = new ArrayList<>();
    public ArrayList<String> selected_range_as_strings = new ArrayList<>();
    public ArrayList<String> monthActiveTags = new ArrayList<>();
    public ArrayList<String> monthActiveDays = new ArrayList<>();
    public ArrayList<String> monthNonActiveDays = new ArrayList<>();
    public ArrayList<Integer> monthActivePositions = new ArrayList<>();
    public ArrayList<String> custom_prices;

    public LinearLayout dates_layout, total_layout ;

    String day_a = "", day_b ="", check_in_date, check_out_date;

    String  chick_in_day= "", check_out_day = "", property_id;

    /**
     * quantity is the threshold in the reserved/blocked filter. With quantity 1, a date is kept
     * only when no unit is left.
     */
    int total = 0, quantity = 1;

    public TextView tv_calendar_duration_arrow;
    IconFontManager iconFontManager;

    Property selectedProperty;

    public AlertDialog.Builder builder;

    /**
     * Month names indexed 0 to 11, January first. printMonth writes these names into the cell
     * strings, and findMonthNumber turns a name back into its 1-based number, so the names must
     * stay unique.
     */
    private final String[] months = {
            "يناير", "فبراير", "مارس", "ابريل", "مايو", "يونيو",
            "يوليو", "اغسطس", "سبتمبر", "اكتوبر", "نوفمبر", "ديسمبر"
    };

    /**
     * Weekday labels indexed 0 to 6 starting at Sunday, so Calendar.DAY_OF_WEEK - 1 indexes them
     * directly.
     */
    private final String[] weekdays = new String[] {
            "أحد", "أثنين", "ثلاثاء", "اربعاء", "خميس", "جمعة", "سبت"
    };

    public int sensor = 0;

    RadioGroup blockerTypeGroup;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_edit_days_blocker);

        toolbar = findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("حظر أيام");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PropertyEditDaysBlockerActivity.this.finish();
            }
        });
        session = new Session(this);
        vm = new ValuesManager(this,getString(R.string.saved_values_file_name));

        // Shows the how-to once. The stored "yes" flag makes the preference non-empty, so later
        // launches skip it; the toolbar menu can still open it on demand.
        if(vm.retrieveSharedPreferences("daysBlockerHowToWatched").equals("")){
            MyHelper.showHowToUseDaysBlocker(this);
            vm.saveSharedPreferences("daysBlockerHowToWatched", "yes");
        }


        iconFontManager = new IconFontManager();
        tv_calendar_duration_arrow = findViewById(R.id.ico_duration_arrow);
        // The arrow and navigation text views use the icon font, so their text is rendered as
        // glyphs.
        tv_calendar_duration_arrow.setTypeface(iconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));

        prevMonth_icon = findViewById(R.id.prevMonth_txt_icon);
        prevMonth_icon.setTypeface(iconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));

        nextMonth_icon = findViewById(R.id.nextMonth_txt_icon);
        nextMonth_icon.setTypeface(iconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));

        tv_check_in_week_day = findViewById(R.id.tv_check_in_week_day);
        tv_check_in_month_day = findViewById(R.id.tv_check_in_month_day);
        tv_check_in_month_and_year = findViewById(R.id.tv_check_in_month_and_year);

        tv_check_out_week_day = findViewById(R.id.tv_check_out_week_day);
        tv_check_out_month_day = findViewById(R.id.tv_check_out_month_day);
        tv_check_out_month_and_year = findViewById(R.id.tv_check_out_month_and_year);

        tv_calendar_duration = findViewById(R.id.tv_calendar_duration);
        tv_calendar_total = findViewById(R.id.tv_calendar_total);
        tv_calendar_currency = findViewById(R.id.tv_calendar_currency);

        dates_layout = findViewById(R.id.lo_dates_display);
        dates_layout.setVisibility(View.GONE);
        total_layout = findViewById(R.id.lo_total);

        blockerTypeGroup = findViewById(R.id.blocker_type);
        blockerTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                sensor = 0;
            }
        });


        // month is kept 1-based (January = 1) while start_up_month stays 0-based as Calendar
        // returns it. Comparisons between the two add or subtract 1 for that reason.
        _calendar = Calendar.getInstance(Locale.getDefault());
        month = _calendar.get(Calendar.MONTH) + 1;
        start_up_month = _calendar.get(Calendar.MONTH);
        year = _calendar.get(Calendar.YEAR);

        start_up_year = year;
        start_up_day_of_month = _calendar.get(Calendar.DAY_OF_MONTH);
        Log.d(tag, "Calendar Instance:= " + "Month: " + month + " Year: "+ year);


        prevMonth = (LinearLayout) this.findViewById(R.id.prevMonth);
        // Hidden at start because the calendar never shows months before the one the screen opened
        // in.
        prevMonth.setVisibility(View.INVISIBLE);

        prevMonth.setOnClickListener(this);

        currentMonth = (TextView) this.findViewById(R.id.currentMonth);
        currentMonth.setText(months[_calendar.get(Calendar.MONTH)] + " " + _calendar.get(Calendar.YEAR));
        nextMonth = (LinearLayout) this.findViewById(R.id.nextMonth);
        nextMonth.setOnClickListener(this);

        calendarView = (GridView) this.findViewById(R.id.calendar);

        // Runs after every layout pass of the grid, so highlights from inBetween are reapplied
        // whenever cells are redrawn or recycled. Each child is cast to FrameLayout, so the grid
        // cell layout's root must be a FrameLayout carrying a day_full_date tag on its button.
        calendarView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("ResourceAsColor")
                    @Override
                    public void onGlobalLayout() {
                        Log.d("allDaysTag ", calendarView.getChildCount()+"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                        for (int i = 0; i < calendarView.getChildCount(); i++) {
                            FrameLayout dynamic_layout = (FrameLayout) calendarView.getChildAt(i);
                            Log.d("allDaysTag ", dynamic_layout.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date).toString());
                            if(inBetween.contains(dynamic_layout.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date))){
                                dynamic_layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));
                            }
                        }
                    }
                });


        // Static header row of weekday names, Sunday first, matching the column order that
        // printMonth produces.
        weekGridView = (GridView) findViewById(R.id.weekdays);
        ArrayAdapter arrayAdapter =
                new ArrayAdapter<String>(getApplicationContext(),
                        R.layout.weekdays_gridcell, weekdays);
        weekGridView.setAdapter(arrayAdapter);

        // getting property_id from intent
        Intent in_intent = getIntent();
        property_id = in_intent.getStringExtra("property_id");

        // The calendar grid stays empty until this request succeeds, because the adapter is
        // created only inside its response handler.
        getPropertyBlockedAndReservedDaysFromServer(property_id);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.default_toolbar_menu, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, including ids not handled here, so no menu event falls
        // through to the default handling.
        switch (item.getItemId()) {
            case R.id.calendar_action_currency_change:
                FragmentManager fm = getSupportFragmentManager();
                CurrencyPickerFragment currencyPickerFragment = new CurrencyPickerFragment();
                currencyPickerFragment.show(fm, "Dialog Fragment");
                break;

            case R.id.action_how_to_use:
                MyHelper.showHowToUseDaysBlocker(this);
                break;

        }

        return true;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * month/year track the month on screen (month 1-based). The start_up_* fields freeze the
     * opening date so printMonth can grey out past days and onClick can hide the back arrow.
     */
    private int month, year, start_up_month, start_up_year, start_up_day_of_month;

    @Override
    public void onClick(View view) {

        // Stepping back wraps January to December of the previous year. For example, month 1, year
        // 2025 becomes month 12, year 2024.
        if (view == prevMonth) {
            /**
             * If Previous Month is visible less than current month then disable going to previous month
             */

            if (month <= 1) {
                month = 12;
                year--;
            } else {
                month--;
            }
            Log.d(tag, "Setting Prev Month in GridCellAdapter: " + "Month: " + month + " Year: " + year);

            // Hides the back arrow when the new month is the opening month. For example, when
            // opened in March, start_up_month is 2, and stepping back to month 3 gives 3 - 1 == 2,
            // so the arrow disappears.
            if (((month-1) == start_up_month) && (year == start_up_year)) {
                prevMonth.setVisibility(View.INVISIBLE);
            }
            else {
                prevMonth.setVisibility(View.VISIBLE);
            }
            setGridCellAdapterToDate(month, year);
        }
        if (view == nextMonth) {

            /**
             * Moving forward always makes the previous month reachable
             */

            prevMonth.setVisibility(View.VISIBLE);
            // month > 11 means December, which wraps to January of the next year. Any other month
            // just advances by one.
            if (month > 11) {
                month = 1;
                year++;
            } else {
                month++;
            }
            Log.d(tag, "Setting Next Month in GridCellAdapter: " + "Month: " + month + " Year: " + year);
            setGridCellAdapterToDate(month, year);
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onDestroy() {
        Log.d(tag, "Destroying View ...");
        super.onDestroy();
    }

    /**
     * Posts "get_property_blocked_and_reserved_days" with a JSON data payload and shows a progress
     * dialog until either listener dismisses it. On a network error a dialog offers a retry that
     * calls this method again with the same id.
     */
    public void getPropertyBlockedAndReservedDaysFromServer(String property_id){

        MyProgressDialog progressDialog = MyProgressDialog.show(this, "title", "message" );

        String URL = getString(R.string.web_service_provider);

        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();
                Log.d("request-response ", response);

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    // The server reports success as the string "true". Any other value goes to the
                    // error branch.
                    if(jsonObject.getString("success").equals("true")){

                        regular_day_price = jsonObject.getString("default_price");
                        currency_code = jsonObject.getString("currency");
                        // Both values arrive as strings and are parsed to int. available_units
                        // must be set before the loops below, which use it as the filter.
                        available_units = Integer.parseInt(jsonObject.getString("property_units"));
                        frozen_status = Integer.parseInt(jsonObject.getString("frozen_status"));

                        customPricesArray = jsonObject.getJSONArray("custom_prices");
                        customPrices = new HashMap<>();

                        JSONObject arrayEntry;
                        // Each array element is an object whose keys are dates and whose values
                        // are prices. All elements are merged into one map, so a date repeated
                        // later overwrites the earlier price.
                        for(int i=0; i<customPricesArray.length(); i++){
                            arrayEntry = customPricesArray.optJSONObject(i);
                            Iterator keys = arrayEntry.keys();
                            while(keys.hasNext()){
                                String key = keys.next().toString();
                                customPrices.put(key, arrayEntry.getString(key));
                            }
                        }

                        reservedDaysArray = jsonObject.getJSONArray("reserved_days");
                        reservedDays = new HashMap<>();

                        JSONObject arrayEntry2;
                        for(int i=0; i<reservedDaysArray.length(); i++){
                            arrayEntry2 = reservedDaysArray.optJSONObject(i);
                            Iterator keys = arrayEntry2.keys();
                            while(keys.hasNext()){
                                String key = keys.next().toString();
                                // Keeps only fully taken dates. With 3 units and quantity 1, a
                                // count of 3 gives 3 - 3 = 0 < 1 and the date is stored, while a
                                // count of 2 gives 1, which is not below 1, so it stays bookable.
                                if((available_units - Integer.parseInt(arrayEntry2.getString(key))) < quantity){
                                    reservedDays.put(key, arrayEntry2.getString(key));
                                }
                            }
                        }

                        blockedDaysArray = jsonObject.getJSONArray("blocked_days");
                        blockedDays = new HashMap<>();

                        for(int i=0; i<blockedDaysArray.length(); i++){
                            arrayEntry2 = blockedDaysArray.optJSONObject(i);
                            Iterator keys = arrayEntry2.keys();
                            while(keys.hasNext()){
                                String key = keys.next().toString();
                                // Same unit filter as reserved days. A date blocked for fewer than
                                // all units therefore stays ACTIVE on the calendar.
                                if((available_units - Integer.parseInt(arrayEntry2.getString(key))) < quantity){
                                    blockedDays.put(key, arrayEntry2.getString(key));
                                }
                            }
                        }

                        // First render of the opening month. It must come after the three maps are
                        // filled, since printMonth reads reservedDays and blockedDays.
                        adapter = new GridCellAdapter(getApplicationContext(), R.id.calendar_day_gridcell, month, year);
                        adapter.notifyDataSetChanged();
                        calendarView.setAdapter(adapter);

                        // After the 15th the view jumps to the next month and shows the back
                        // arrow. For example, opened on 20 December 2024, month 12 wraps to 1 and
                        // year becomes 2025.
                        if(start_up_day_of_month > 15 ){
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

                    }
                    else{
                        // The errors object is read but only a generic toast is shown. If "errors"
                        // is absent, the JSONException is caught below and nothing is shown.
                        JSONObject errors = jsonObject.getJSONObject("errors");
                        Toast.makeText(getApplicationContext(), "حدث خطأ غير مقصود", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d("request-volley-response : ", error.toString());
                        progressDialog.dismiss();

                        builder = new AlertDialog.Builder(PropertyEditDaysBlockerActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getPropertyBlockedAndReservedDaysFromServer(property_id);
                            }
                        });
                        AlertDialog alert1 = builder.create();
                        alert1.show();

                    }
                }){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("action", "get_property_blocked_and_reserved_days");

                JSONObject data_sent = new JSONObject();

                try {
                    data_sent.put("rand", MyHelper.generateRandomNumberForURL());
                    // Sends the user's stored currency code so the server can express prices in
                    // it.
                    data_sent.put("user_currency", vm.retrieveSharedPreferences("default_currency_code"));
                    data_sent.put("property_id", property_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", data_sent.toString());
                Log.d("request-params ", params.toString());

                return params;
            }
        };

        // First attempt may wait 100000 ms before Volley retries, with the library's default retry
        // count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);

    }

    /**
     * month arrives 1-based. Calendar.set needs it 0-based, hence month - 1; the month label
     * indexes the names the same way.
     */
    private void setGridCellAdapterToDate(int month, int year) {
        adapter = new GridCellAdapter(getApplicationContext(), R.id.calendar_day_gridcell, month, year);
        _calendar.set(year, month - 1, _calendar.get(Calendar.DAY_OF_MONTH));
        currentMonth.setText(months[month-1] + " " + year);
        adapter.notifyDataSetChanged();
        calendarView.setAdapter(adapter);
    }

    /**
     * Returns every date from start to end inclusive, formatted "yyyy-M-d". The end is pushed one
     * day forward so the before() loop includes it. For example, "2024-1-30" to "2024-2-2" gives
     * 2024-1-30, 2024-1-31, 2024-2-1 and 2024-2-2. If either date fails to parse, that bound stays
     * at the current time.
     */
    public List<String> getInBetweenSavedDates(String start_date, String end_date){

        List<String> final_dates = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        Date dateStart = new Date();
        Date dateEnd = new Date();
        Calendar c = Calendar.getInstance();

        // the end date itself is part of the range
        try {
            c.setTime(sdf.parse(end_date));
            c.add(Calendar.DATE, 1);
            dateEnd = c.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            dateStart = sdf.parse(start_date);
            sdf.parse(end_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar1 = new GregorianCalendar();
        calendar1.setTime(dateStart);
        // If the start is on or after the extended end, the loop never runs and the list is empty.
        while (calendar1.getTime().before(dateEnd)) {
            final_dates.add(sdf.format(calendar1.getTime()));
            calendar1.add(Calendar.DATE, 1);
        }

        return final_dates;

    }

    // ------------------------------------------Inner Class -------------------------------------------
    public class GridCellAdapter extends BaseAdapter implements View.OnClickListener {
        private static final String tag = "GridCellAdapter";
        private final Context _context;

        private final List<String> list;
        /**
         * Added when counting back into the previous month, so the first padding cell lands on the
         * right day number.
         */
        private static final int DAY_OFFSET = 1;
        /**
         * Non-leap month lengths, January first. printMonth adds the leap day when the year is a
         * leap year.
         */
        private final int[] daysOfMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        private int daysInMonth;
        private int currentDayOfMonth;
        private int currentWeekDay;
        private Button gridcell;
        private TextView num_events_per_day, tv_day_price;
        private final HashMap<String, Integer> eventsPerMonthMap;
        @SuppressLint("SimpleDateFormat")
        private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy");

        /**
         * Builds the whole cell list immediately, so getCount is fixed for this adapter's
         * lifetime. The navigation code creates a fresh adapter for every month change.
         * textViewResourceId is not used by this code.
         */
        public GridCellAdapter(Context context, int textViewResourceId, int month, int year) {

            _context = context;
            this.list = new ArrayList<>();
            Log.d(tag, "==> Passed in Date FOR Month: " + month + " Year: " + year);
            Calendar calendar = Calendar.getInstance();
            // Today's day of month and weekday are stored but are only logged.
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
         *
         * @param mm
         * @param yy
         */
        private void printMonth(int mm, int yy) {

            // Cleared here because getView appends to these lists for each cell drawn. A new month
            // must start with empty lists.
            monthActiveTags.clear();
            monthActiveDays.clear();
            monthActivePositions.clear();

            Log.d(tag, "==> printMonth: mm: " + mm + " yy: " + yy);
            int trailingSpaces;
            int daysInPrevMonth;
            int prevMonth;
            int prevYear;
            int nextMonth;
            int nextYear;

            int currentMonth = mm - 1;
            String currentMonthName = getMonthAsString(currentMonth);
            daysInMonth = getNumberOfDaysOfMonth(currentMonth);

            Log.d(tag, "Current Month:  " + currentMonthName + " having " + daysInMonth + " days.");

            // Used for the weekday of the 1st and for the leap-year test.
            GregorianCalendar cal = new GregorianCalendar(yy, currentMonth, 1);
            Log.d(tag, "Gregorian Calendar:= " + cal.getTime().toString());


            // December's next month is January of yy + 1 and January's previous month is December
            // of yy - 1. Every other month stays within yy on both sides.
            if (currentMonth == 11) {
                prevMonth = currentMonth - 1;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                nextMonth = 0;
                prevYear = yy;
                nextYear = yy + 1;
                Log.d(tag,
                        "*->PrevYear: " + prevYear + " PrevMonth:" + prevMonth + " NextMonth: " + nextMonth + " NextYear: " + nextYear);
            } else if (currentMonth == 0) {
                prevMonth = 11;
                prevYear = yy - 1;
                nextYear = yy;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                nextMonth = 1;
                Log.d(tag,
                        "**--> PrevYear: " + prevYear + " PrevMonth:" + prevMonth + " NextMonth: " + nextMonth + " NextYear: " + nextYear);
            } else {
                prevMonth = currentMonth - 1;
                nextMonth = currentMonth + 1;
                nextYear = yy;
                prevYear = yy;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                Log.d(tag,
                        "***---> PrevYear: " + prevYear + " PrevMonth:" + prevMonth + " NextMonth: " + nextMonth + " NextYear: " + nextYear);
            }

            // Sunday gives 0, so the number of padding cells before the 1st equals its 0-based
            // weekday.
            int currentWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
            trailingSpaces = currentWeekDay;
            Log.d(tag, "Week Day:" + currentWeekDay + " is " + getWeekDayAsString(currentWeekDay));
            Log.d(tag, "No. Trailing space to Add: " + trailingSpaces);
            Log.d(tag, "No. of Days in Previous Month: " + daysInPrevMonth);

            // Corrects February's length in a leap year, and also the previous-month length when
            // March is shown, because its padding counts back from the end of February.
            if (cal.isLeapYear(cal.get(Calendar.YEAR))) {
                if (mm == 2) {
                    ++daysInMonth;
                } else if (mm == 3) {
                    ++daysInPrevMonth;
                }
            }

            // Trailing Month days
            for (int i = 0; i < trailingSpaces; i++) {
                Log.d(tag, "PREV MONTH:= " + prevMonth + " => " + getMonthAsString(prevMonth) + " "
                        + String.valueOf((daysInPrevMonth - trailingSpaces + DAY_OFFSET) + i));
                list.add(String.valueOf((daysInPrevMonth - trailingSpaces + DAY_OFFSET) + i) + "-GREY" + "-"
                        + getMonthAsString(prevMonth) + "-" + prevYear);
            }

            // Current Month Days
            for (int i = 1; i <= daysInMonth; i++) {
                Log.i("DAY ", yy+"-"+mm+"-"+i);

                // Days before the opening day, in the opening month and year only, become
                // LIGHTGREEN. getView renders them disabled and without a click listener.
                if((start_up_day_of_month) > i && ((start_up_month+1) == mm) && (start_up_year == yy) ){
                    list.add(String.valueOf(i) + "-LIGHTGREEN" + "-" + getMonthAsString(currentMonth) + "-" + yy);
                }
                else if (!reservedDays.containsKey(yy+"-"+mm+"-"+i) && frozen_status != 1){

                    if(!blockedDays.containsKey(yy+"-"+mm+"-"+i) && frozen_status != 1){
                        list.add(String.valueOf(i) + "-ACTIVE" + "-" + getMonthAsString(currentMonth) + "-" + yy);
                    }
                    else{
                        list.add(String.valueOf(i) + "-BLOCKED" + "-" + getMonthAsString(currentMonth) + "-" + yy);
                    }

                }
                else{
                    list.add(String.valueOf(i) + "-RESERVED" + "-" + getMonthAsString(currentMonth) + "-" + yy);
                }
            }

            // Leading Month days
            for (int i = 0; i < list.size() % 7; i++) {
                Log.d(tag, "NEXT MONTH:= " + getMonthAsString(nextMonth));
                list.add(String.valueOf(i + 1) + "-GREY" + "-" + getMonthAsString(nextMonth) + "-" + nextYear);
            }
        }

        /**
         * Event counts per day of the given month; none are tracked, so the map is always empty.
         *
         * @param year
         * @param month
         * @return
         */
        private HashMap<String, Integer> findNumberOfEventsPerMonth(int year, int month) {
            return new HashMap<>();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({ "ResourceAsColor", "InflateParams" })
        @Override
        public View getView(int position, View row, ViewGroup parent) {
            
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (row == null) {
                row = inflater.inflate(R.layout.screen_gridcell_pricer, parent, false);
            }
            // Get a reference to the Day gridcell
            gridcell = (Button) row.findViewById(R.id.calendar_day_gridcell);
            Log.d(tag, "Current Day: " + getCurrentDayOfMonth());

            // The split relies on "-" being only a separator. The month names contain none, so
            // index 0 is the day, 1 the state, 2 the month name and 3 the year.
            String[] day_color = list.get(position).split("-");
            String theday = day_color[0];
            String themonth = day_color[2];
            // Converts the month name back to its 1-based number; an unknown name gives 0.
            int themonthnum = findMonthNumber(months, themonth);
            String theyear = day_color[3];
            String the_full_date = theyear+"-"+themonthnum+"-"+theday;

            if ((!eventsPerMonthMap.isEmpty()) && (eventsPerMonthMap != null)) {

                if (eventsPerMonthMap.containsKey(theday)) {
                    num_events_per_day = (TextView) row.findViewById(R.id.num_events_per_day);
                    Integer numEvents = eventsPerMonthMap.get(theday);
                    num_events_per_day.setText(numEvents.toString());
                }
            }

            String day_price = "";
            tv_day_price = (TextView) row.findViewById(R.id.tv_calendar_day_price);

            // A custom price for that exact date wins over the regular price, and the cell shows
            // either one followed by the currency code.
            if(customPrices.containsKey(the_full_date)){
                day_price = customPrices.get(the_full_date);
                tv_day_price.setText( day_price + " " + currency_code );
            }
            else{
                day_price = regular_day_price;
                tv_day_price.setText( day_price + " " + currency_code );
            }

            // Prices are compared as whole numbers. A price above the regular one turns red, below
            // turns white, and an equal price leaves the text colour unchanged.
            if(Integer.valueOf(day_price)> Integer.valueOf(regular_day_price)){
                tv_day_price.setTextColor(Color.RED);
            }else if(Integer.valueOf(day_price)< Integer.valueOf(regular_day_price)){
                tv_day_price.setTextColor(Color.WHITE);
            }

            gridcell.setText(theday);

            // Set the Day GridCell
            gridcell.setTag(theday + "-" + themonth + "-" + themonthnum + "-" + theyear + "-" + day_price + "-" + position);
            gridcell.setTag(R.id.day_full_date, theyear+"-"+themonthnum+"-"+theday );
            gridcell.setTag(R.id.day_num, theday);
            gridcell.setTag(R.id.month_name, themonth);
            gridcell.setTag(R.id.month_num, themonthnum+"");
            gridcell.setTag(R.id.year_num, theyear);
            gridcell.setTag(R.id.day_price, day_price);
            gridcell.setTag(R.id.day_position, position+"");


            Log.d(tag, "Setting GridCell " + theday + "-" + themonth + "-" + theyear);

            // apply style to active, grey, reserved, blocked, etc...
            ViewGroup active_container = (ViewGroup)gridcell.getParent();

            // Padding days from the neighbouring months are recorded as non-active, have their
            // price hidden and get no click listener.
            if (day_color[1].equals("GREY")) {
                monthNonActiveDays.add(theyear+"-"+themonthnum+"-"+theday);
                TextView tv_calendar_day_price = active_container.findViewById(R.id.tv_calendar_day_price);
                tv_calendar_day_price.setVisibility(View.INVISIBLE);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_none_active_txt));
                 
                active_container.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_none_active));
            }
            // Only ACTIVE and BLOCKED cells get a click listener, so only they can be sent to the
            // server for blocking or unblocking.
            if (day_color[1].equals("ACTIVE")) {
                monthActiveTags.add(theyear+"-"+themonthnum+"-"+theday);
                monthActiveDays.add(theyear+"-"+themonthnum+"-"+theday);
                monthActivePositions.add(position);
                gridcell.setOnClickListener(this);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                
                active_container.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector));
            }
            if (day_color[1].equals("BLOCKED")) {
                monthActiveTags.add(theyear+"-"+themonthnum+"-"+theday);
                monthActiveDays.add(theyear+"-"+themonthnum+"-"+theday);
                monthActivePositions.add(position);
                gridcell.setOnClickListener(this);

                TextView tv_calendar_day_price = active_container.findViewById(R.id.tv_calendar_day_price);
                tv_calendar_day_price.setVisibility(View.INVISIBLE);

                // The strike-through flag is OR-ed into the existing paint flags, so other text
                // flags are kept.
                gridcell.setPaintFlags(gridcell.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                
                active_container.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_blocked));
            }
            // Reserved days stay unclickable, so a day booked for all units cannot be blocked from
            // here.
            if (day_color[1].equals("RESERVED")) {
                
                TextView tv_calendar_day_price = active_container.findViewById(R.id.tv_calendar_day_price);
                tv_calendar_day_price.setVisibility(View.INVISIBLE);
                
                gridcell.setPaintFlags(gridcell.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                
                active_container.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_reserved));
            }
            // Past days of the opening month are shown disabled, with their price hidden.
            if (day_color[1].equals("LIGHTGREEN")) {
                monthNonActiveDays.add(theyear+"-"+themonthnum+"-"+theday);
                TextView tv_calendar_day_price = active_container.findViewById(R.id.tv_calendar_day_price);
                tv_calendar_day_price.setVisibility(View.INVISIBLE);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_disabled_text));
                
                active_container.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_disabled));
            }
            return row;
        }

        public void handelFirstClick() {

        }

        /**
         * Requires a chosen radio button; with none checked, only an alert is shown. The checked
         * button's tag string becomes the blocking_type sent to the server, and the tapped cell is
         * passed along so the response can repaint it.
         */
        @Override
        public void onClick(View view) {

            Log.d(tag, "MonthActiveTags : "+monthActiveTags.toString());
            Log.d(tag, "MonthActiveDays : "+monthActiveDays.toString());
            Log.d(tag, "MonthActivePositions : "+monthActivePositions.toString());

            Log.d("Calendar-Day-Tag", (String) view.getTag());
            Log.d("Calendar-Day-Full", (String) view.getTag(R.id.day_full_date));

            if(blockerTypeGroup.getCheckedRadioButtonId() == -1)
            {
                MyHelper.showAlertMessage(PropertyEditDaysBlockerActivity.this, "حدد نوع العملية أولاً إذا كانت حظر يوم أم رفع الحظر عن يوم");
            }
            else
            {

                int slctedRadioBtnId = blockerTypeGroup.getCheckedRadioButtonId();
                RadioButton selectedRadio = (RadioButton) findViewById(slctedRadioBtnId);
                String action_type = selectedRadio.getTag().toString();

                blockOrUnblockOnServer(action_type, view.getTag(R.id.day_full_date).toString(),  view);

                if (action_type.equals("day"))
                {

                }

            }


        }

        /**
         * Posts "property_day_blocker_action" for one date. On success it mirrors the change
         * locally: "block" stores the date in blockedDays with the full unit count, and any other
         * action removes it. Either way the cell's parent background is switched to match.
         */
        public void blockOrUnblockOnServer(String action_type, String date, View current_view){

            MyProgressDialog progressDialog = MyProgressDialog.show(PropertyEditDaysBlockerActivity.this, "title", "message" );

            String URL = getString(R.string.web_service_provider);

            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    progressDialog.dismiss();
                    Log.d("request-response", response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String error_message = "";

                        if(jsonObject.getString("success").equals("true")){

                            String success_msg = jsonObject.getString("message");
                            Toast toast = Toast.makeText(PropertyEditDaysBlockerActivity.this, success_msg, Toast.LENGTH_LONG);
                            toast.show();

                            if(action_type.equals("block")){
                                
                                blockedDays.put(date, String.valueOf(available_units));
                                ((ViewGroup) current_view.getParent())
                                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_blocked));
                            }
                            else{
                                
                                blockedDays.remove(date);
                                ((ViewGroup) current_view.getParent())
                                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector));
                            }

                        }
                        else{

                            JSONObject errors = jsonObject.getJSONObject("errors");
                            // An "auth" error triggers a background login. A successful login
                            // saves the new token and repeats this exact request. A failed login
                            // clears the user's data, closes this screen and opens the login
                            // screen.
                            if(errors.has("auth")){
                                // re-login process
                                Log.d("request-trace", "invalid token ... will re-login in background");
                                MyHelper myHelper = new MyHelper();
                                myHelper.doBackgroundLogin(PropertyEditDaysBlockerActivity.this, new MyHelper.VolleyCallback(){
                                    @Override
                                    public void onSuccess(String result){
                                        Log.d("request-re-login-result", "re-login response received");
                                        try{
                                            JSONObject jsonObject = new JSONObject(result);
                                            if(jsonObject.getString("success").equals("true")){
                                                vm.saveSharedPreferences("user_token", jsonObject.getString("user_token"));
                                                // re-try the block / unblock request again
                                                blockOrUnblockOnServer(action_type, date, current_view);
                                            }
                                            else{
                                                MyHelper.logUserOutAndClearData(PropertyEditDaysBlockerActivity.this);
                                                PropertyEditDaysBlockerActivity.this.finish();
                                                PropertyEditDaysBlockerActivity.this.startActivity(new Intent(PropertyEditDaysBlockerActivity.this, AccountLoginActivity.class));
                                            }
                                        }catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                            else{

                                // Shows the first error found, checking the_unit, date, message
                                // and edit in that order. If none of these keys is present, the
                                // alert shows an empty message.
                                if(errors.has("the_unit")){
                                    error_message = errors.getString("the_unit");
                                }
                                else if(errors.has("date")){
                                    error_message = errors.getString("date");
                                }
                                else if(errors.has("message")){
                                    error_message = errors.getString("message");
                                }
                                else if(errors.has("edit")){
                                    error_message = errors.getString("edit");
                                }

                                MyHelper.showAlertMessage(PropertyEditDaysBlockerActivity.this, error_message);

                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.d("request-volley-error", error.toString());
                            progressDialog.dismiss();

                            builder = new AlertDialog.Builder(PropertyEditDaysBlockerActivity.this);
                            builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                            builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The retry reuses the same action, date and cell view, so a
                                    // later success still repaints the tapped cell.
                                    blockOrUnblockOnServer(action_type, date, current_view);
                                }
                            });
                            AlertDialog alert1 = builder.create();
                            alert1.show();


                        }
                    }){

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<>();
                    params.put("action", "property_day_blocker_action");

                    JSONObject data_sent = new JSONObject();

                    try {
                        // Sends the session user id and the stored token along with the date and
                        // action. The token is read here, at request time, so a retry after a
                        // background login picks up the new one.
                        data_sent.put("user_id", session.getUserID());
                        data_sent.put("user_token", vm.retrieveSharedPreferences("user_token"));
                        data_sent.put("blocking_type", action_type);
                        data_sent.put("date", date);
                        data_sent.put("property_id", property_id);
                        data_sent.put("rand", MyHelper.generateRandomNumberForURL());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    params.put("data", data_sent.toString());

                    // the payload carries the user token, so only the action is logged
                    Log.d("request-params ", params.get("action"));

                    return params;
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MySingleton.getInstance(PropertyEditDaysBlockerActivity.this).addToRequestQueue(request);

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
         * Returns the 1-based position of name in months_arr, or 0 if absent. The loop does not
         * stop early, so with duplicate names the last match wins.
         */
        public int findMonthNumber(String[] months_arr, String name){
            int num = 0;
            for (int i = 0; i < months_arr.length; i++) {
                String month = months_arr[i];
                if (month.equals(name)) {
                    num = i + 1;
                }
            }
            return num;
        }

        /**
         * Parses a "dd/MM/yyyy" date and returns its weekday label with a fixed prefix prepended.
         * If parsing fails, the weekday of the current date is used.
         */
        public String findDayName(String date){

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date date2 = new Date();

            try {
                date2 = sdf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar c = Calendar.getInstance();
            c.setTime(date2);

            int pos = c.get(Calendar.DAY_OF_WEEK) - 1;
            String name = "ال"+weekdays[pos];
            return name;

        }

        /**
         * Like getInBetweenSavedDates, but the end date is excluded. For example, "2024-1-30" to
         * "2024-2-2" gives 2024-1-30, 2024-1-31 and 2024-2-1.
         */
        public List<String> getDaysBetweenDates(String start_date, String end_date){

            List dates = new ArrayList<>();
            List<String> final_dates = new ArrayList<>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
            Date dateStart = new Date();
            Date dateEnd = new Date();
            try {
                dateStart = sdf.parse(start_date);
                dateEnd = sdf.parse(end_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar calendar1 = new GregorianCalendar();
            calendar1.setTime(dateStart);
            while (calendar1.getTime().before(dateEnd)) {
                Date result = calendar1.getTime();
                dates.add(result);
                calendar1.add(Calendar.DATE, 1);
            }

            for(int h=0; h<dates.size(); h++){
                final_dates.add(sdf.format((Date) dates.get(h)));
            }

            return final_dates;

        }

        /**
         * Returns a negative, zero or positive number as the first date is before, equal to or
         * after the second, parsed as "yyyy-MM-dd". A parse failure also returns 0, so it cannot
         * be told apart from equal dates.
         */
        public int compareTowDates(String Date1, String Date2) {

            int flag = 0;
            try {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date1 = sdf.parse(Date1);
                Date date2 = sdf.parse(Date2);
                flag = date1.compareTo(date2);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            return flag;
        }

        @SuppressLint({ "ResourceAsColor", "NewApi" })
        public void highlightSelectedRange(LinearLayout root_day){

            allViewsWithinMyTopView = getAllChildren(root_day);

            for(View view:allViewsWithinMyTopView)
            {
                if(view instanceof TextView){

                    TextView text = (TextView)view;

                    if((selected_range_as_strings.contains(text.getTag(R.id.day_full_date)))){
                        
                        text.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));

                    }
                }
            }
        }

        /**
         * Flattens a view tree recursively. A non-group view yields a list holding only itself.
         * For a group, the group is added again before each child's subtree, so a group with three
         * children appears three times and an empty group yields an empty list.
         */
        private ArrayList<View> getAllChildren(View v) {

            if (!(v instanceof ViewGroup)) {
                ArrayList<View> viewArrayList = new ArrayList<View>();
                viewArrayList.add(v);
                return viewArrayList;
            }

            ArrayList<View> result = new ArrayList<View>();

            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {

                View child = vg.getChildAt(i);

                ArrayList<View> viewArrayList = new ArrayList<View>();
                viewArrayList.add(v);
                viewArrayList.addAll(getAllChildren(child));

                result.addAll(viewArrayList);
            }
            return result;
        }

    }

}
