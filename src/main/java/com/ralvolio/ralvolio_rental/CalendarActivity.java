/*
 * Lets a guest pick check-in and check-out days for one property on a month grid that shows each
 * day's price and the stay's total. onCreate sets up the views and posts a request for the
 * property's prices and unavailable days. Only when the response fills the maps is the first month
 * drawn, and until then the month arrows do nothing. Each month gets a fresh GridCellAdapter whose
 * cells carry a "yyyy-M-d" date and a state, and taps on active cells use the sensor field to
 * either start a one-night selection or turn it into a longer stay. Confirming from the menu saves
 * both dates in shared preferences and closes the screen.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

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

public class CalendarActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String tag = "CalendarActivity";
    private Calendar _calendar;
    /**
     * month is 1-based (1 to 12) and drives the header and the adapter, while start_up_month below
     * keeps Calendar's 0-based value, so comparisons between them add or subtract 1; in January
     * month is 1 and start_up_month is 0.
     */
    private int month, year;
    private int start_up_month, start_up_year, start_up_day_of_month;
    /**
     * Indexed 0 to 11, so callers use month - 1 or Calendar.MONTH directly.
     */
    private final String[] months = {"يناير", "فبراير", "مارس", "ابريل", "مايو", "يونيو", "يوليو", "اغسطس", "سبتمبر", "اكتوبر", "نوفمبر", "ديسمبر"};
    /**
     * Starts with Sunday so that Calendar.DAY_OF_WEEK - 1 (Sunday is 1) picks the right label,
     * matching the grid's leading cells, which also count from Sunday.
     */
    private final String[] weekdays = new String[]{"أحد", "أثنين", "ثلاثاء", "اربعاء", "خميس", "جمعة", "سبت"};
    private GridCellAdapter adapter;
    private LinearLayout prevMonth;
    private LinearLayout nextMonth;
    private TextView currentMonth;
    private GridView calendarView;
    private GridView weekGridView;
    TextView prevMonth_icon;
    TextView nextMonth_icon;
    // dates text view
    private TextView tv_check_in_month_and_year;
    private TextView tv_check_in_month_day;
    private TextView tv_check_in_week_day;
    private TextView tv_check_out_month_and_year;
    private TextView tv_check_out_month_day;
    private TextView tv_check_out_week_day;
    // total and duration text view
    public TextView tv_calendar_duration;
    public TextView tv_calendar_total;
    public TextView tv_calendar_currency;
    public LinearLayout dates_layout;
    /**
     * The three maps are keyed by "yyyy-M-d" dates and stay null until the server response is
     * parsed; isDayUnavailable and getDayPrice must not run before that.
     */
    public HashMap<String, String> customPrices;
    public HashMap<String, String> reservedDays;
    public HashMap<String, String> blockedDays;
    public String currency_code, regular_day_price;
    /**
     * quantity is the number of units wanted; available_units and frozen_status come from the
     * server, and a frozen_status of 1 makes every day unavailable.
     */
    int quantity = 1, available_units = 1, frozen_status = 0;
    // the nights of the selection (check-in day included, check-out day excluded)
    List<String> inBetween = new ArrayList<>();
    // 0: the next tap starts a new selection | 1: the next tap may set the check-out day
    public int sensor = 0;
    /**
     * Both use the "yyyy-M-d" pattern with no leading zeros, the same form as the map keys and the
     * grid cells, so plain string equality compares them.
     */
    String check_in_date, check_out_date;
    public AlertDialog.Builder builder;
    Toolbar toolbar;
    ValuesManager vm;
    String property_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        // set-up action bar
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("اختر تواريخ الحجز");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // An empty stored value means the guide was never shown; storing "yes" keeps it from
        // opening again on later visits.
        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));
        if (vm.retrieveSharedPreferences("calendarHowToWatched").equals("")) {
            MyHelper.showHowToUseCalendar(this);
            vm.saveSharedPreferences("calendarHowToWatched", "yes");
        }

        prevMonth_icon = (TextView) findViewById(R.id.prevMonth_txt_icon);
        prevMonth_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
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

        // get current month and year
        _calendar = Calendar.getInstance(Locale.getDefault());
        // Calendar.MONTH is 0-based, so 1 is added for the displayed month while start_up_month
        // keeps the raw value for the "no earlier month" checks.
        month = _calendar.get(Calendar.MONTH) + 1;
        start_up_month = _calendar.get(Calendar.MONTH);
        start_up_year = year = _calendar.get(Calendar.YEAR);
        start_up_day_of_month = _calendar.get(Calendar.DAY_OF_MONTH);
        prevMonth = (LinearLayout) findViewById(R.id.prevMonth);
        // Hidden at first because the grid opens on the current month, which is the earliest that
        // can be shown.
        prevMonth.setVisibility(View.INVISIBLE);
        prevMonth.setOnClickListener(this);
        currentMonth = (TextView) findViewById(R.id.currentMonth);
        currentMonth.setText(months[month - 1] + " " + year);
        nextMonth = (LinearLayout) findViewById(R.id.nextMonth);
        nextMonth.setOnClickListener(this);
        calendarView = (GridView) findViewById(R.id.calendar);
        // weekdays
        weekGridView = (GridView) findViewById(R.id.weekdays);
        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this, R.layout.weekdays_gridcell, weekdays);
        weekGridView.setAdapter(myAdapter);

        property_id = getIntent().getStringExtra("property_id");
        // The grid stays empty until this request succeeds and calls setGridCellAdapterToDate.
        getPropertyDaysFromServer(property_id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calendar_toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.calendar_action_confirm) {
            // One tap already sets both dates, since selectOneNight fills check-out with the next
            // day, so any selection is enough to confirm.
            if (check_in_date != null && check_out_date != null) {
                vm.saveSharedPreferences("check_in_date", check_in_date);
                vm.saveSharedPreferences("check_out_date", check_out_date);
                finish();
            } else {
                Toast.makeText(this, "على الأقل اختر موعد الوصول", Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.action_how_to_use) {
            MyHelper.showHowToUseCalendar(CalendarActivity.this);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // no month can be shown until the property's days have loaded
        if (blockedDays == null) {
            return;
        }
        if (v == prevMonth) {
            // Stepping back from January wraps to December of the previous year.
            if (month <= 1) {
                month = 12;
                year--;
            } else {
                month--;
            }
            // no going back before the start-up month
            if (month - 1 == start_up_month && year == start_up_year) {
                prevMonth.setVisibility(View.INVISIBLE);
            } else {
                prevMonth.setVisibility(View.VISIBLE);
            }
            setGridCellAdapterToDate(month, year);
        }
        if (v == nextMonth) {
            // After any step forward there is again a month to go back to.
            prevMonth.setVisibility(View.VISIBLE);
            // Stepping forward from December wraps to January of the next year.
            if (month > 11) {
                month = 1;
                year++;
            } else {
                month++;
            }
            setGridCellAdapterToDate(month, year);
        }
    }

    /**
     * Posts to the web service; on success the listener stores the price data and draws the
     * current month, and on a network error a dialog offers a retry that calls this method again
     * with the same id. A JSON error is only printed, which leaves the maps null and the grid
     * empty.
     */
    public void getPropertyDaysFromServer(final String property_id) {
        // The progress dialog is dismissed in both the success and the error listener.
        final MyProgressDialog progressDialog = MyProgressDialog.show(this, "title", "message");
        String request_url = getString(R.string.web_service_provider);
        StringRequest myRequest = new StringRequest(Request.Method.POST, request_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.d("request-response ", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("success").equals("true")) {
                        regular_day_price = jObj.getString("default_price");
                        currency_code = jObj.getString("currency");
                        available_units = Integer.parseInt(jObj.getString("property_units"));
                        frozen_status = Integer.parseInt(jObj.getString("frozen_status"));

                        // available_units must be set before these calls, because readDays
                        // compares each reserved count against it.
                        customPrices = readDays(jObj.getJSONArray("custom_prices"), false);
                        // a day is unavailable when too few units are left for the quantity
                        reservedDays = readDays(jObj.getJSONArray("reserved_days"), true);
                        // Assigned after the other two maps, so a non-null blockedDays, which
                        // onClick checks, means all three are ready.
                        blockedDays = readDays(jObj.getJSONArray("blocked_days"), true);

                        tv_calendar_currency.setText(currency_code);
                        // Draws the month held in month and year, which is the start-up month
                        // unless the user moved before a retry.
                        setGridCellAdapterToDate(month, year);
                    } else {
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
                builder = new AlertDialog.Builder(CalendarActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        getPropertyDaysFromServer(property_id);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }) {
            // Sends the action name plus a JSON "data" field with a random value, the user's saved
            // currency code and the property id.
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
        // Allows 100000 ms per attempt, with Volley's default retry count and backoff.
        myRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Goes through the one shared queue kept by MySingleton.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(myRequest);
    }

    // reads an array of {"yyyy-M-d": value} objects; with countsUnits only the days left without a free unit are kept
    private HashMap<String, String> readDays(JSONArray array, boolean countsUnits) throws JSONException {
        HashMap<String, String> days = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject temp = array.optJSONObject(i);
            Iterator iter = temp.keys();
            while (iter.hasNext()) {
                String key = iter.next().toString();
                // With available_units 3 and quantity 1, a day with "2" gives 3 - 2 = 1, which is
                // not below 1, so it is skipped; a day with "3" gives 0 and is kept. Without
                // countsUnits every key is kept along with its value.
                if (!countsUnits || available_units - Integer.parseInt(temp.getString(key)) < quantity) {
                    days.put(key, temp.getString(key));
                }
            }
        }
        return days;
    }

    private void setGridCellAdapterToDate(int month, int year) {
        // A new adapter is built for each month, and printMonth runs in its constructor, so each
        // cell's state reflects the maps at that moment.
        adapter = new GridCellAdapter(this, month, year);
        currentMonth.setText(months[month - 1] + " " + year);
        calendarView.setAdapter(adapter);
    }

    public boolean isDayUnavailable(String date) {
        // Needs reservedDays and blockedDays to be loaded.
        return frozen_status == 1 || reservedDays.containsKey(date) || blockedDays.containsKey(date);
    }

    public int getDayPrice(String date) {
        // A custom price for the date wins over the default; the string is parsed as a double and
        // rounded to a whole number, so "99.5" becomes 100.
        String thePrice = customPrices.containsKey(date) ? customPrices.get(date) : regular_day_price;
        return (int) Math.round(Double.parseDouble(thePrice));
    }

    // first tap: one night from that day to the next one
    private void selectOneNight(String date) {
        check_in_date = date;
        check_out_date = addDays(date, 1);
        inBetween = getDaysBetweenDates(check_in_date, check_out_date);
        // Sensor 1 lets the next tap on a later day become the departure.
        sensor = 1;
        showSelection();
    }

    // second tap on a later day: that day is the departure
    private void selectDeparture(String date) {
        // The departure day itself is not in the list, so it is not checked; it may be unavailable
        // because no night is spent on it.
        List<String> nights = getDaysBetweenDates(check_in_date, date);
        for (String night : nights) {
            // On any unavailable night the method returns early, so the earlier selection and
            // sensor 1 stay as they were.
            if (isDayUnavailable(night)) {
                Toast.makeText(this, "لا يمكن الحجز لفترة تتضمن أياماً محجوزة", Toast.LENGTH_LONG).show();
                return;
            }
        }
        check_out_date = date;
        inBetween = nights;
        // Sensor 0 makes the next tap start a new selection.
        sensor = 0;
        showSelection();
    }

    private void showSelection() {
        dates_layout.setVisibility(View.VISIBLE);
        showDate(check_in_date, tv_check_in_week_day, tv_check_in_month_day, tv_check_in_month_and_year);
        showDate(check_out_date, tv_check_out_week_day, tv_check_out_month_day, tv_check_out_month_and_year);
        int total = 0;
        // Sums each night's own price, so custom prices and default prices can mix in one stay.
        for (String night : inBetween) {
            total += getDayPrice(night);
        }
        tv_calendar_duration.setText(inBetween.size() + " ليلة");
        // the details' rule: the week discount from 7 nights, the month discount from 28
        int discount = inBetween.size() >= 28 ? PropertyDetailsActivity.selectedProperty.property_month_discount
                : inBetween.size() >= 7 ? PropertyDetailsActivity.selectedProperty.property_week_discount : 0;
        // The discount is a percentage taken off in whole hundredths: a total of 333 with 5 gives
        // 333 * 95 = 31635, which becomes 316.35.
        double cost = Math.round(total * (100 - discount)) / 100.0;
        // Whole results print without decimals (900.0 shows as "900"), others with two decimals in
        // a US format so the separator is always a dot.
        tv_calendar_total.setText(cost == Math.rint(cost) ? "" + (long) cost : String.format(Locale.US, "%.2f", cost));
        // Redraws the grid so the cells of the new selection change background.
        adapter.notifyDataSetChanged();
    }

    private void showDate(String date, TextView tv_week_day, TextView tv_month_day, TextView tv_month_and_year) {
        Calendar c = Calendar.getInstance();
        try {
            // If parsing fails, c keeps the current time and today's labels are shown.
            c.setTime(new SimpleDateFormat("yyyy-M-d").parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        tv_week_day.setText("ال" + weekdays[c.get(Calendar.DAY_OF_WEEK) - 1]);
        tv_month_day.setText("" + c.get(Calendar.DAY_OF_MONTH));
        tv_month_and_year.setText(months[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR));
    }

    public String addDays(String date, int days) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Calendar.add rolls over month and year ends, so adding 1 to the last day of a month
        // gives the first day of the next, formatted again without leading zeros.
        cal.add(Calendar.DATE, days);
        return sdf.format(cal.getTime());
    }

    // the days from startdate (included) to enddate (excluded)
    public List<String> getDaysBetweenDates(String startdate, String enddate) {
        List<String> alldates = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        Date sstart = new Date();
        Date sc1 = new Date();
        try {
            sstart = sdf.parse(startdate);
            sc1 = sdf.parse(enddate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal1 = new GregorianCalendar();
        cal1.setTime(sstart);
        // Returns an empty list when the start is on or after the end; a start three days before
        // the end gives three entries.
        while (cal1.getTime().before(sc1)) {
            alldates.add(sdf.format(cal1.getTime()));
            cal1.add(Calendar.DATE, 1);
        }
        return alldates;
    }

    /**
     * Builds the cells of one month, padded with days of the neighbouring months so that every row
     * is a full week, styles each cell by its state in getView and sends taps on active cells to
     * the selection methods.
     */
    public class GridCellAdapter extends BaseAdapter implements View.OnClickListener {
        private final Context _context;
        // one "yyyy-M-d-STATE" entry per cell; STATE is GREY, LIGHTGREEN, RESERVED or ACTIVE
        private final List<String> list;

        public GridCellAdapter(Context context, int month, int year) {
            super();
            this._context = context;
            this.list = new ArrayList<String>();
            // The list is filled once here, so cell states are fixed for this adapter's life; only
            // the selection highlight is worked out again in getView.
            printMonth(month, year);
        }

        public String getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private void printMonth(int mm, int yy) {
            // mm is 1-based, so mm - 1 gives GregorianCalendar's 0-based month.
            GregorianCalendar cal = new GregorianCalendar(yy, mm - 1, 1);
            int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            // days of the previous month before the first day (0 for Sunday)
            int trailingSpaces = cal.get(Calendar.DAY_OF_WEEK) - 1;
            GregorianCalendar prev = new GregorianCalendar(yy, mm - 1, 1);
            // Moves back to the first leading day, then the loop steps forward one day per cell.
            prev.add(Calendar.DATE, -trailingSpaces);
            for (int i = 0; i < trailingSpaces; i++) {
                list.add(prev.get(Calendar.YEAR) + "-" + (prev.get(Calendar.MONTH) + 1) + "-" + prev.get(Calendar.DAY_OF_MONTH) + "-GREY");
                prev.add(Calendar.DATE, 1);
            }
            // current month days
            for (int i = 1; i <= daysInMonth; i++) {
                String date = yy + "-" + mm + "-" + i;
                // In the start-up month, days before today are LIGHTGREEN and are not checked for
                // availability; if today is the 10th, days 1 to 9 get it.
                if (start_up_day_of_month > i && start_up_month + 1 == mm && start_up_year == yy) {
                    list.add(date + "-LIGHTGREEN");
                } else if (isDayUnavailable(date)) {
                    list.add(date + "-RESERVED");
                } else {
                    list.add(date + "-ACTIVE");
                }
            }
            // days of the next month up to the end of the week
            GregorianCalendar next = new GregorianCalendar(yy, mm - 1, daysInMonth);
            // Pads up to a multiple of 7: 3 leading cells plus 31 days make 34, so one cell of the
            // next month is added.
            while (list.size() % 7 != 0) {
                next.add(Calendar.DATE, 1);
                list.add(next.get(Calendar.YEAR) + "-" + (next.get(Calendar.MONTH) + 1) + "-" + next.get(Calendar.DAY_OF_MONTH) + "-GREY");
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the strike-through, listener, clickability and price set for
            // one state are reset below before the new state is applied.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.screen_gridcell_pricer, parent, false);
            }
            Button gridcell = (Button) row.findViewById(R.id.calendar_day_gridcell);
            TextView tv_day_price = (TextView) row.findViewById(R.id.tv_calendar_day_price);

            // Splitting on "-" gives year, month and day in parts 0 to 2 and the state in part 3,
            // since none of them contains a hyphen.
            String[] parts = list.get(position).split("-");
            String the_date = parts[0] + "-" + parts[1] + "-" + parts[2];
            String state = parts[3];

            gridcell.setText(parts[2]);
            // The full date is kept on the button for onClick to read back.
            gridcell.setTag(R.id.day_full_date, the_date);
            gridcell.setPaintFlags(gridcell.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            gridcell.setOnClickListener(null);
            gridcell.setClickable(false);
            tv_day_price.setVisibility(View.INVISIBLE);

            if (state.equals("GREY")) {
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_none_active_txt));
                row.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_none_active));
            }
            if (state.equals("LIGHTGREEN")) {
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_disabled_text));
                row.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_disabled));
            }
            if (state.equals("RESERVED")) {
                gridcell.setPaintFlags(gridcell.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                row.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_reserved));
            }
            if (state.equals("ACTIVE")) {
                tv_day_price.setVisibility(View.VISIBLE);
                tv_day_price.setText(getDayPrice(the_date) + " " + currency_code);
                // Only ACTIVE cells get a listener, so grey, past and unavailable days ignore
                // taps.
                gridcell.setOnClickListener(this);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                // Highlights the nights of the selection, plus the departure day once the
                // selection is complete; while sensor is 1 the one-night check-out day is not
                // highlighted.
                boolean selected = inBetween.contains(the_date) || (sensor == 0 && the_date.equals(check_out_date));
                row.setBackgroundDrawable(getResources().getDrawable(selected ? R.drawable.calendar_button_selector_selected : R.drawable.calendar_button_selector));
            }
            return row;
        }

        @Override
        public void onClick(View view) {
            String date = (String) view.getTag(R.id.day_full_date);
            Log.d(tag, "Calendar-Day-Full : " + date);
            // With sensor 1, the tap goes to selectDeparture when
            // MyHelper.compareTowDates(check_in_date, date) is below zero; any other tap starts a
            // new one-night selection.
            if (sensor == 1 && MyHelper.compareTowDates(check_in_date, date) < 0) {
                selectDeparture(date);
            } else {
                selectOneNight(date);
            }
        }
    }
}
