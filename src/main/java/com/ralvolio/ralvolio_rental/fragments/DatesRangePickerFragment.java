/*
 * Shows a dialog with a month grid for choosing check-in and check-out dates. The grid opens on
 * the current month, or on the next month after the 15th, and can be paged forward and back; the
 * back arrow is hidden on the start-up month. The inner adapter turns each month into
 * "day-STATE-monthName-year" strings, draws them as cells and stores each cell's date in view
 * tags. Its click handler uses the shared sensor field for a two-tap selection that updates the
 * check-in and check-out labels, the duration text and the highlighted cells. Lists that getView
 * fills, and the inBetween range, let the click handler and a layout listener repaint the cells on
 * screen. The collect button saves both dates through ValuesManager and restarts the host
 * activity.
 */
package com.ralvolio.ralvolio_rental.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvolio.ralvolio_rental.IconFontManager;
import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.ValuesManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The fragment handles clicks on the previous and next month arrows itself, while day cells are
 * handled by the adapter's own onClick.
 */
public class DatesRangePickerFragment extends DialogFragment implements View.OnClickListener {

    public Button btn;
    public AlertDialog.Builder builder;
    private LinearLayout prevMonth;
    private LinearLayout nextMonth;
    private TextView currentMonth;
    private GridView calendarView;
    TextView prevMonth_icon;
    TextView nextMonth_icon;
    private GridView weekGridView;
    private static final String tag = "MyCalendarActivity";

    private Calendar _calendar;
    private final DateFormat dateFormatter = new DateFormat();
    private static final String dateTemplate = "MMMM yyyy";


    //View layouts
    public TextView tv_calendar_duration;
    public TextView tv_calendar_duration_arrow;
    public TextView tv_calendar_total;
    public TextView tv_calendar_currency;
    float scale;
    int dpAsPixels;
    public LinearLayout dates_layout;
    public LinearLayout total_layout;
    View rootView;
    ArrayList<View> allViewsWithinMyTopView;
    private int year;
    boolean loading = false;

    /**
     * Dates of the selected range as "yyyy-M-d" strings, from check-in up to but not including
     * check-out; it is compared against each cell's day_full_date tag, which uses the same format.
     */
    List inBetween = new ArrayList<>();
    public List savedInBetween;
    /**
     * Counts taps in the current selection: 0 means the next tap picks a first date, 1 means the
     * next tap closes the range; the second tap resets it to 0.
     */
    public int sensor = 0;
    /**
     * Adapter positions of first-tap cells, appended on each first tap and never cleared here.
     */
    public ArrayList<Integer> selected_range = new ArrayList<Integer>();

    /**
     * Gets "d-M-yyyy" strings from first taps and "yyyy-M-d" strings from each completed range;
     * highlightSelectedRange matches its entries against cell date tags.
     */
    public ArrayList<String> selected_range_as_strings = new ArrayList<String>();
    /**
     * These lists are filled by GridCellAdapter.getView as cells are drawn. printMonth clears the
     * active ones when a month is rebuilt, and the click handler reads them to reset cell
     * backgrounds.
     */
    public ArrayList<String> monthActiveTags = new ArrayList<>();
    public ArrayList<String> monthActiveDays = new ArrayList<>();
    public ArrayList<String> monthNonActiveDays = new ArrayList<>();
    public ArrayList<Integer> monthActivePositions = new ArrayList<>();

    Toolbar toolbar;
    ValuesManager vm;

    IconFontManager iconFontManager;
    private TextView tv_check_in_week_day;
    private TextView tv_check_in_month_day;
    private TextView tv_check_in_month_and_year;
    /**
     * day_a holds the first tapped date and day_b the second (or the day after the first), both as
     * "yyyy-M-d".
     */
    String day_a = "";
    String day_b = "";
    String chick_in_day = "";
    String check_out_day = "";
    private TextView tv_check_out_week_day;
    private TextView tv_check_out_month_day;
    private TextView tv_check_out_month_and_year;
    private Button selectedDayMonthYearButton;
    private GridCellAdapter adapter;
    /**
     * One-based month (1 = January) shown by the grid, while start_up_month below is zero-based
     * like Calendar.MONTH.
     */
    private int month;
    private int start_up_month;
    private int start_up_year;
    private int start_up_day_of_month;
    /**
     * Both stay null until the first tap sets them, which is what the collect button checks before
     * saving.
     */
    String check_in_date;
    String check_out_date;
    public HashMap<String, String> inBetweenTags;
    public String regular_day_price;
    public String currency_code;
    public ArrayList<String> custom_prices;
    int total = 0;

    int quantity = 1;
    int available_units = 1;
    int frozen_status = 0;


    /**
     * Sunday-first, so index DAY_OF_WEEK - 1 from Calendar gives the matching name
     * (Calendar.SUNDAY is 1).
     */
    private final String[] weekdays = new String[] { "أحد", "أثنين", "ثلاثاء", "اربعاء", "خميس", "جمعة", "سبت" };
    /**
     * Indexed by the zero-based Calendar.MONTH value; findMonthNumber also looks names up here to
     * get one-based numbers back.
     */
    private final String[] months = {"يناير", "فبراير", "مارس", "ابريل", "مايو", "يونيو", "يوليو", "اغسطس", "سبتمبر", "اكتوبر", "نوفمبر", "ديسمبر"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_dates_range_picker, container,false);
        // Asked for here, before the dialog receives the returned view as its content, because a
        // window feature must be requested before content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        scale = getResources().getDisplayMetrics().density;
        // One dp converted to whole pixels with rounding, e.g. density 2.75 gives 2.75 + 0.5 =
        // 3.25, truncated to 3.
        dpAsPixels = (int) (1*scale + 0.5f);



        vm = new ValuesManager(getActivity(),getString(R.string.saved_values_file_name));

        iconFontManager = new IconFontManager();
        tv_calendar_duration_arrow = (TextView) rootView.findViewById(R.id.ico_duration_arrow);
        tv_calendar_duration_arrow.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf",getActivity()));
        prevMonth_icon = (TextView) rootView.findViewById(R.id.prevMonth_txt_icon);
        prevMonth_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf",getActivity()));
        nextMonth_icon = (TextView) rootView.findViewById(R.id.nextMonth_txt_icon);
        nextMonth_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf",getActivity()));


        tv_check_in_week_day = (TextView) rootView.findViewById(R.id.tv_check_in_week_day);
        tv_check_in_month_day = (TextView) rootView.findViewById(R.id.tv_check_in_month_day);
        tv_check_in_month_and_year = (TextView) rootView.findViewById(R.id.tv_check_in_month_and_year);
        tv_check_out_week_day = (TextView) rootView.findViewById(R.id.tv_check_out_week_day);
        tv_check_out_month_day = (TextView) rootView.findViewById(R.id.tv_check_out_month_day);
        tv_check_out_month_and_year = (TextView) rootView.findViewById(R.id.tv_check_out_month_and_year);
        tv_calendar_duration = (TextView) rootView.findViewById(R.id.tv_calendar_duration);
        tv_calendar_total = (TextView) rootView.findViewById(R.id.tv_calendar_total);
        tv_calendar_currency = (TextView) rootView.findViewById(R.id.tv_calendar_currency);


        dates_layout = (LinearLayout) rootView.findViewById(R.id.lo_dates_display);
        // The check-in/check-out panel stays hidden until the first day is tapped.
        dates_layout.setVisibility(View.GONE);
        total_layout = (LinearLayout) rootView.findViewById(R.id.lo_total);


        // Initialize calendar for current month and year
        _calendar = Calendar.getInstance(Locale.getDefault());

        // month is kept one-based for GridCellAdapter and printMonth, and start_up_month
        // zero-based; onClick's back-arrow check depends on this difference of one.
        month = _calendar.get(Calendar.MONTH) + 1;
        start_up_month = _calendar.get(Calendar.MONTH) ;
        year = _calendar.get(Calendar.YEAR);
        start_up_year = _calendar.get(Calendar.YEAR);
        start_up_day_of_month = _calendar.get(Calendar.DAY_OF_MONTH);
        Log.d(tag, "Calendar Instance:= " + "Month: " + month + " Year: "
                + year);

        prevMonth = (LinearLayout) rootView.findViewById(R.id.prevMonth);
        // Hidden at start so the user cannot page back before the start-up month; the late-month
        // branch below and the next arrow show it again.
        prevMonth.setVisibility(View.INVISIBLE);
        prevMonth.setOnClickListener(this);


        currentMonth = (TextView) rootView.findViewById(R.id.currentMonth);
        // The header indexes months with the zero-based Calendar.MONTH value, while
        // setGridCellAdapterToDate uses month - 1 for the same lookup.
        currentMonth.setText(months[_calendar.get(Calendar.MONTH)] + " " + _calendar.get(Calendar.YEAR));

        nextMonth = (LinearLayout) rootView.findViewById(R.id.nextMonth);
        nextMonth.setOnClickListener(this);

        calendarView = (GridView) rootView.findViewById(R.id.calendar);
        // Runs after every layout pass, including the one after a new adapter is set, so cells
        // whose date is in inBetween get the selected background back when a month is redrawn.
        calendarView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                    Log.d("allDaysTag ", calendarView.getChildCount() + "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                    for(int i=0; i<calendarView.getChildCount(); i++)
                    {
                        FrameLayout fRow = (FrameLayout) calendarView.getChildAt(i);
                        Log.d("allDaysTag ", fRow.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date).toString());
                        // getTag returns an Object, so contains works by equals against the
                        // "yyyy-M-d" strings in inBetween; this listener sets the drawable on the
                        // day button, not on its FrameLayout.
                        if (inBetween.contains(fRow.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date)))
                        {
                            fRow.findViewById(R.id.calendar_day_gridcell).setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));
                        }
                    }

                    }
                });

        weekGridView = (GridView) rootView.findViewById(R.id.weekdays);
        // Static Sunday-first header row built from the same weekdays array.
        ArrayAdapter week_days_adapter = new ArrayAdapter<String>(getActivity(), R.layout.weekdays_gridcell , weekdays);
        weekGridView.setAdapter(week_days_adapter);

        // The adapter builds its whole cell list in its constructor, so it must be created after
        // start_up_* are set: printMonth reads them to grey out past days.
        adapter = new GridCellAdapter(getActivity(), R.id.calendar_day_gridcell, month, year);
        adapter.notifyDataSetChanged();
        calendarView.setAdapter(adapter);



        // Late in the month: start on the next month
        if (start_up_day_of_month >15)
        {
            prevMonth.setVisibility(View.VISIBLE);

            // month is one-based here, so only December (12) wraps to January.
            if (month > 11) {
                month = 1;
                year++;
            } else {
                month++;
            }
            Log.d(tag, "Setting Next Month in GridCellAdapter: " + "Month: " + month + " Year: " + year);
            setGridCellAdapterToDate(month, year);

        }


        // Register for dialog close button click
        LinearLayout lo_locations_dialog_closer = (LinearLayout) rootView.findViewById(R.id.lo_locations_dialog_closer);
        lo_locations_dialog_closer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Register for collect date range button click
        LinearLayout lo_location_dialog_collector = (LinearLayout) rootView.findViewById(R.id.lo_location_dialog_collector);
        lo_location_dialog_collector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dates are set together on the first tap, so this check passes once any day
                // has been tapped.
                if (check_in_date != null && check_out_date != null)
                {
                    // Saved under fixed keys as "yyyy-M-d" strings through ValuesManager's shared
                    // preferences.
                    vm.saveSharedPreferences("check_in_date", check_in_date);
                    vm.saveSharedPreferences("check_out_date", check_out_date);
                    dismiss();
                    // Finishes the host and starts it again with its original intent, so it is
                    // rebuilt from scratch after the dialog closes.
                    getActivity().finish();
                    getActivity().startActivity(getActivity().getIntent());
                }
                else
                {
                    // Shown when no day has been tapped yet; nothing is saved in that case.
                    Toast.makeText(getActivity(), "على الأقل اختر موعد الوصول", Toast.LENGTH_LONG).show();
                }
                }
        });

        setCancelable(true);

        return rootView;
    }



    @Override
    public void onClick(View v) {
        if (v == prevMonth) {
            // Stepping back from January (1) wraps to December of the previous year.
            if (month <= 1) {
                month = 12;
                year--;
            } else {
                month--;
            }
            Log.d(tag, "Setting Prev Month in GridCellAdapter: " + "Month: "
                    + month + " Year: " + year);
            // Hide previous month button on the start-up month
            if (month-1 == start_up_month && year == start_up_year)
            {
                prevMonth.setVisibility(View.INVISIBLE);
            }
            else
            {
                prevMonth.setVisibility(View.VISIBLE);
            }
            setGridCellAdapterToDate(month, year);
        }
        if (v == nextMonth) {
            // Going forward always leaves at least one earlier month to return to, so the back
            // arrow is shown.
            prevMonth.setVisibility(View.VISIBLE);
            if (month > 11) {
                month = 1;
                year++;
            } else {
                month++;
            }
            Log.d(tag, "Setting Next Month in GridCellAdapter: " + "Month: "
                    + month + " Year: " + year);
            setGridCellAdapterToDate(month, year);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "Destroying View ...");
        super.onDestroy();
    }

    // Inner Class
    public class GridCellAdapter extends BaseAdapter implements View.OnClickListener
    {
        /**
         * Log tag for the adapter; it hides the outer tag field inside this class.
         */
        private static final String tag = "GridCellAdapter";
        private final Context _context;

        /**
         * One string per grid cell in display order: leading days from the previous month, this
         * month's days, then trailing days of the next month.
         */
        private final List<String> list;
        /**
         * Added so the first leading cell shows prevMonthDays - trailingSpaces + 1 instead of one
         * day earlier.
         */
        private static final int DAY_OFFSET = 1;
        private final HashMap<String, Integer> eventsPerMonthMap;
        private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy");
        /**
         * Non-leap lengths indexed by zero-based month; printMonth adds the extra February day in
         * leap years.
         */
        private final int[] daysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        private int currentDayOfMonth;
        private int currentWeekDay;
        private int daysInMonth;
        private Button gridcell;
        private TextView num_events_per_day;
        private TextView tv_day_price;

        /**
         * printMonth runs in the constructor, so getCount and getView are correct as soon as the
         * adapter is handed to the grid.
         */
        public GridCellAdapter(Context context, int textViewResourceId,
                               int month, int year) {
            super();
            this._context = context;
            this.list = new ArrayList<String>();
            Log.d(tag, "==> Passed in Date FOR Month: " + month + " "
                    + "Year: " + year);

            Calendar calendar = Calendar.getInstance();
            // Today's day of month and weekday are stored, but printMonth uses the outer
            // start_up_* fields for greying past days.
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
        /**
         * Takes a zero-based month index, so callers pass mm - 1 or a Calendar.MONTH value.
         */
        private String getMonthAsString(int i) {
            return months[i];
        }

        /**
         * Takes a zero-based weekday index, i.e. Calendar.DAY_OF_WEEK - 1.
         */
        private String getWeekDayAsString(int i) {
            return weekdays[i];
        }

        private int getNumberOfDaysOfMonth(int i) {
            return daysOfMonth[i];
        }

        @Override
        public String getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return (list.size());
        }

        /**
         * Prints Month
         *
         * @param mm
         * @param yy
         */

        private void printMonth(int mm, int yy) {
            // Only the active lists are reset for the new month, because getView refills them
            // while the new cells are drawn.
            monthActiveTags.clear();
            monthActiveDays.clear();
            monthActivePositions.clear();
            Log.d(tag, "==> printMonth: mm: " + mm + " " + "yy: " + yy);
            int trailingSpaces = 0;
            int prevMonthDays = 0;
            int prevMonth = 0;
            int prevYear = 0;
            int nextMonth = 0;
            int nextYear = 0;

            // mm arrives one-based; from here on currentMonth is the zero-based index used by the
            // lookup tables and GregorianCalendar.
            int currentMonth = mm - 1;
            String currentMonthName = getMonthAsString(currentMonth);
            daysInMonth = getNumberOfDaysOfMonth(currentMonth);

            Log.d(tag, "Current Month:  " + currentMonthName + " having "
                    + daysInMonth + " days.");

            GregorianCalendar cal = new GregorianCalendar(yy, currentMonth, 1);
            Log.d(tag, "Gregorian Calendar:= " + cal.getTime().toString());

            // Determine prev next month etc.

            // This means current month is December
            if (currentMonth == 11) {
                // Previous Temp
                prevMonth = currentMonth - 1;
                // December: the previous month is November of the same year and the next month is
                // January of yy + 1.
                prevMonthDays = getNumberOfDaysOfMonth(prevMonth);

                nextMonth = 0;
                prevYear = yy;
                nextYear = yy + 1;
                Log.d(tag, "*->PrevYear: " + prevYear + " PrevMonth:"
                        + prevMonth + " NextMonth: " + nextMonth
                        + " NextYear: " + nextYear);
            }
            // This means current month is January
            else if (currentMonth == 0) {
                // January: the previous month is December of yy - 1, so its leading cells carry
                // the earlier year.
                prevMonth = 11;
                prevYear = yy - 1;
                nextYear = yy;
                prevMonthDays = getNumberOfDaysOfMonth(prevMonth);
                nextMonth = 1;
                Log.d(tag, "**--> PrevYear: " + prevYear + " PrevMonth:"
                        + prevMonth + " NextMonth: " + nextMonth
                        + " NextYear: " + nextYear);
            }
            // This means current month is between January and December
            else {
                // Any other month has both neighbours in the same year.
                prevMonth = currentMonth - 1;
                nextMonth = currentMonth + 1;
                nextYear = yy;
                prevYear = yy;
                prevMonthDays = getNumberOfDaysOfMonth(prevMonth);
                Log.d(tag, "***---> PrevYear: " + prevYear + " PrevMonth:"
                        + prevMonth + " NextMonth: " + nextMonth
                        + " NextYear: " + nextYear);
            }

            // Number of cells before the first day of the month (0 for Sunday)
            trailingSpaces = cal.get(Calendar.DAY_OF_WEEK) - 1;
            Log.d(tag, "Week Day:" + trailingSpaces + " is "
                    + getWeekDayAsString(trailingSpaces));
            Log.d(tag, "No. Trailing space to Add: " + trailingSpaces);
            Log.d(tag, "No. of Days in Previous Month: " + prevMonthDays);

            // If Year is leap Year
            if (cal.isLeapYear(cal.get(Calendar.YEAR)))
            {
                // mm is one-based: in a leap year February gets 29 days, and March's leading cells
                // count February as 29 days.
                if (mm == 2) {
                    ++daysInMonth;
                } else if (mm == 3) {
                    ++prevMonthDays;
                }
            }

            // Days from the previous month
            for (int i = 0; i < trailingSpaces; i++) {
                String prevMont = getMonthAsString(prevMonth);
                // Example: a month whose first day is a Wednesday has trailingSpaces 3; with a
                // 30-day previous month the leading cells are 30 - 3 + 1 + i, i.e. 28, 29, 30.
                int dayCount = (prevMonthDays - trailingSpaces + DAY_OFFSET )+ i;
                Log.d(tag, "PREV MONTH:= " + prevMonth + " => " + prevMont
                        + " " + String.valueOf((prevMonthDays - trailingSpaces + DAY_OFFSET) + i));
                // The state field decides how getView paints the cell; GREY cells get no click
                // listener.
                list.add(String.valueOf(dayCount) + "-GREY" + "-" + getMonthAsString(prevMonth) + "-" + prevYear);
            }

            // Current Month Days
            for (int i = 1; i <= daysInMonth; i++) {
                Log.i("DAY ", yy + "-" + mm + "-" + i);

                // Days before today in the start-up month are marked LIGHTGREEN; start_up_month is
                // zero-based, hence the + 1 to compare with mm.
                if (start_up_day_of_month > i && start_up_month + 1 == mm && start_up_year == yy)
                {
                    list.add(String.valueOf(i) + "-LIGHTGREEN" + "-" + getMonthAsString(currentMonth) + "-" + yy);
                }
                else
                {
                    list.add(String.valueOf(i) + "-ACTIVE" + "-" + getMonthAsString(currentMonth) + "-" + yy);
                }
            }

            // Days from the next month
            for (int i = 0; i < list.size() % 7; i++) {
                // The loop bound list.size() % 7 is read again after each add, so cells keep being
                // added until the size is a multiple of 7, e.g. 33 cells: add (34, 34 % 7 = 6),
                // add (35, 35 % 7 = 0), stop with 2 added; 35 cells add none.
                Log.d(tag, "NEXT MONTH:= " + getMonthAsString(nextMonth));
                int c = i+1;
                // Trailing cells number from 1 and use the next month's name and year set above.
                list.add(String.valueOf(c) + "-GREY" + "-" + getMonthAsString(nextMonth) + "-" + nextYear);
            }
        }

        private HashMap<String, Integer> findNumberOfEventsPerMonth(int year, int month) {
            HashMap<String, Integer> map = new HashMap<>();
            return map;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused, so every tag, colour and background below is set
            // on each call to overwrite the values of the cell it last showed.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) _context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.screen_gridcell, parent, false);
            }

            gridcell = (Button) row.findViewById(R.id.calendar_day_gridcell);
            Log.d(tag, "Current Day: " + getCurrentDayOfMonth());

            // Splits an entry such as "7-ACTIVE-monthName-2024" into day, state, month name and
            // year.
            String[] day_color = list.get(position).split("-");
            String theday = day_color[0];
            String themonth = day_color[2];
            // Gives the one-based month number from the name, or 0 if the name is not in months.
            int themonth_num = findMonthNumber(months,themonth);
            String theyear = day_color[3];
            // Built as "yyyy-M-d" without zero padding, e.g. "2024-3-7", matching the strings in
            // inBetween and the active lists.
            String thefulldate = theyear + "-" + themonth_num + "-" + theday;

            if ((!eventsPerMonthMap.isEmpty()) && (eventsPerMonthMap != null))
            {
                if (eventsPerMonthMap.containsKey(theday))
                {
                    num_events_per_day = (TextView) row.findViewById(R.id.num_events_per_day);
                    Integer numEvents = eventsPerMonthMap.get(theday);
                    num_events_per_day.setText(numEvents.toString());
                }
            }

            tv_day_price = ((TextView) row.findViewById(R.id.tv_calendar_day_price));
            gridcell.setText(theday);
            // Plain tag "day-monthName-monthNum-year--position"; the double dash leaves an empty
            // field, so onClick finds the position at index 5 after splitting on "-".
            gridcell.setTag(theday + "-" + themonth + "-" + themonth_num + "-" + theyear + "--" + position);
            gridcell.setTag(R.id.day_full_date , theyear + "-" + themonth_num + "-" + theday);
            gridcell.setTag(R.id.day_num , theday);
            gridcell.setTag(R.id.month_name , themonth);
            gridcell.setTag(R.id.month_num , "" + themonth_num);
            gridcell.setTag(R.id.year_num , theyear);
            gridcell.setTag(R.id.day_price , "666666");
            gridcell.setTag(R.id.day_position , "" + position);
            Log.d(tag, "Setting GridCell " + theday + "-" + themonth + "-" + theyear);

            // Backgrounds are set on the button's parent container, while the click handler and
            // the layout listener also set them on the button or its grid child.
            ViewGroup r = (ViewGroup) gridcell.getParent();
            ((TextView) r.findViewById(R.id.tv_calendar_day_price)).setVisibility(View.INVISIBLE);


            // getView can run many times for the same position, so these lists can get repeated
            // entries; they are only used through contains and index loops.
            if (day_color[1].equals("GREY")) {
                monthNonActiveDays.add(theyear + "-" + themonth_num + "-" + theday);
                ((TextView) r.findViewById(R.id.tv_calendar_day_price)).setVisibility(View.INVISIBLE);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_none_active_txt));
                r.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_none_active));
            }
            // Only ACTIVE cells get the click listener, so leading, trailing and past days cannot
            // be tapped.
            if (day_color[1].equals("ACTIVE")) {
                monthActiveTags.add(theyear + "-" + themonth_num + "-" + theday);
                monthActiveDays.add(theyear + "-" + themonth_num + "-" + theday);
                monthActivePositions.add(position);
                gridcell.setOnClickListener(this);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                r.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector));
            }
            if (day_color[1].equals("RESERVED")) { //reserved
                ((TextView) r.findViewById(R.id.tv_calendar_day_price)).setVisibility(View.INVISIBLE);
                gridcell.setPaintFlags(gridcell.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                r.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_reserved));
            }
            // Past days of the start-up month are drawn with the disabled style and, like GREY
            // cells, are recorded as non-active.
            if (day_color[1].equals("LIGHTGREEN")) {
                monthNonActiveDays.add(theyear + "-" + themonth_num + "-" + theday);
                ((TextView) r.findViewById(R.id.tv_calendar_day_price)).setVisibility(View.INVISIBLE);
                gridcell.setTextColor(getResources().getColor(R.color.calendar_day_disabled_text));
                r.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_disabled));
            }

            return row;
        }

        @Override
        public void onClick(View view) {
            Log.d(tag, "MonthActiveTags : " + monthActiveTags.toString());
            Log.d(tag, "MonthActiveDays : " + monthActiveDays.toString());
            Log.d(tag, "MonthActivePositions : " + monthActivePositions.toString());
            // Reads the plain tag set in getView, not the keyed tags logged above.
            String date_month_year = (String) view.getTag();
            Log.d("Calendar-Day-Tag", date_month_year);
            Log.d("Calendar-Day-Full", (String) view.getTag(R.id.day_full_date));
            Log.d("Calendar-Day-num", (String) view.getTag(R.id.day_num));
            Log.d("Calendar-month-name", (String) view.getTag(R.id.month_name));
            Log.d("Calendar-month-num", (String) view.getTag(R.id.month_num));
            Log.d("Calendar-year-num", (String) view.getTag(R.id.year_num));
            Log.d("Calendar-Day-price", (String) view.getTag(R.id.day_price));
            Log.d("Calendar-Day-position", (String) view.getTag(R.id.day_position));

            // Example: "7-monthName-3-2024--12" splits into ["7", monthName, "3", "2024", "",
            // "12"], so index 4 is the empty field and index 5 is the position.
            String[] day_color = date_month_year.split("[-]");
            String day = day_color[0];
            String month = day_color[1];
            String month_Number = day_color[2];
            String year = day_color[3];
            String dash = day_color[4];
            int day_position = Integer.parseInt(day_color[5]);

            // First tap of a selection: clears the old highlight, then makes the tapped day the
            // check-in with a one-day stay.
            if (sensor == 0)
            {
                Log.d("monthActiveDaysxxx", monthActiveTags.toString());
                // Restores default backgrounds on the cells on screen by matching their date tags
                // against the active and non-active lists.
                for(int i=0; i<calendarView.getChildCount(); i++)
                {
                    FrameLayout fRow = (FrameLayout) calendarView.getChildAt(i);
                    Log.d("allDaysTag ", fRow.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date).toString());
                    if (monthActiveTags.contains(fRow.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date)))
                    {
                        Log.d("monthActiveDaysxxx ", fRow.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date).toString());
                        fRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector));
                    }
                    if (monthNonActiveDays.contains(fRow.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date)))
                    {
                        fRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_disabled));
                    }
                }
                // Drops the previous range so the layout listener stops highlighting it.
                inBetween = new ArrayList<String>();
                // Reset the background of all active days
                for(int i=0; i<monthActivePositions.size(); i++ )
                {
                    // Treats adapter positions as child indices of the grid, which line up while
                    // the grid shows its first cell at child 0.
                    calendarView.getChildAt(monthActivePositions.get(i)).setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector));
                }
                // get the container which holds the gridCell then alter it background
                ViewGroup r = (ViewGroup) view.getParent();
                // The tapped cell's container is highlighted after the resets above so it keeps
                // the selected look.
                r.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));

                // The panel with the check-in and check-out details is shown from the first tap
                // onward.
                dates_layout.setVisibility(View.VISIBLE);

                selected_range.add(day_position);
                // Stored as "d-M-yyyy", unlike the "yyyy-M-d" strings added after the second tap.
                selected_range_as_strings.add(day + "-" + month_Number + "-" + year);
                sensor += 1;

                // findDayName expects "d/M/yyyy", hence the slashes.
                tv_check_in_week_day.setText(findDayName(day + "/" + month_Number + "/" + year));
                tv_check_in_month_day.setText(day);
                tv_check_in_month_and_year.setText(month + " " + year);
                // A single tap counts as one day until a second date is chosen.
                tv_calendar_duration.setText("1 يوم");

                day_a = year + "-" + month_Number + "-" + day;
                Log.d(tag, "DAY-A : " + day_a);

                // "yyyy-M-d" parses the unpadded day_a; adding one day rolls over month and year
                // ends, e.g. 2024-1-31 becomes 2024-2-1 and 2024-12-31 becomes 2025-1-1.
                SimpleDateFormat sdfParse = new SimpleDateFormat("yyyy-M-d");
                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(sdfParse.parse(day_a));
                    calendar.add(Calendar.DATE, 1);  // number of days to add

                    String replaceDay_A = sdfParse.format(calendar.getTime());
                    tv_check_out_week_day.setText(replaceDay_A);

                    tv_check_out_week_day.setText("ال" + weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                    tv_check_out_month_day.setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
                    tv_check_out_month_and_year.setText(months[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR));


                    day_b = replaceDay_A;
                    Log.d(tag, "DAY-B : " + day_b);

                    // A single tap already gives a complete range, so the collect button can save
                    // the day and the next day without a second tap.
                    check_in_date = day_a;
                    check_out_date = day_b;

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            else if (sensor == 1)
            {
                // Second tap: the range runs between day_a and this day, whichever order they were
                // tapped in.
                day_b = year + "-" + month_Number + "-" + day;

                // Tapping the first day again changes nothing and leaves sensor at 1, so the next
                // tap is still taken as the second.
                if (!day_a.equals(day_b)) {
                    // compareTowDates returns the sign of the comparison, so a negative result
                    // means day_a is earlier and becomes the check-in date.
                    if (compareTowDates(day_a, day_b) < 0) { // if first date is before second
                        check_in_date = day_a;
                        check_out_date = day_b;
                    }
                    else if (compareTowDates(day_a, day_b) > 0) { // if first date is after second
                        check_in_date = day_b;
                        check_out_date = day_a;
                    }

                    // Example: check-in 2024-3-5 and check-out 2024-3-8 give [2024-3-5, 2024-3-6,
                    // 2024-3-7]; the check-out day is left out, so the size counts nights.
                    inBetween = getDaysBetweenDates(check_in_date, check_out_date);
                    Log.d("inBetweenDates ", inBetween.toString());


                    SimpleDateFormat sdfParse = new SimpleDateFormat("yyyy-M-d");

                    // The tapped day updates check-out when it is later; when it is earlier it
                    // becomes check-in, and check-out is redrawn from day_a.
                    if (compareTowDates(day_a, day_b) < 0) {
                        tv_check_out_week_day.setText( findDayName(day + "/" + month_Number + "/" + year));
                        tv_check_out_month_day.setText(day);
                        tv_check_out_month_and_year.setText(month + " " + year);


                    }
                    else if (compareTowDates(day_a, day_b) > 0) {

                        tv_check_in_week_day.setText( findDayName(day + "/" + month_Number + "/" + year));
                        tv_check_in_month_day.setText(day);
                        tv_check_in_month_and_year.setText(month + " " + year);

                        // "yyyy-MM-dd" still parses unpadded "yyyy-M-d" text, because parsing
                        // ignores the pattern width of numeric fields that are not adjacent.
                        SimpleDateFormat sdfParse2 = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar cc = Calendar.getInstance();
                        try {
                            cc.setTime(sdfParse2.parse(check_out_date));
                            tv_check_out_week_day.setText("ال" + weekdays[cc.get(Calendar.DAY_OF_WEEK) - 1]);
                            tv_check_out_month_day.setText(cc.get(Calendar.DAY_OF_MONTH) + "");
                            tv_check_out_month_and_year.setText(months[cc.get(Calendar.MONTH)] + " " + cc.get(Calendar.YEAR));

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }

                    // Highlights the tapped cell's container (once per range day) and records each
                    // range date in selected_range_as_strings.
                    for(int i=0; i<inBetween.size(); i++ )
                    {
                        // get the container which holds the gridCell then alter it background
                        ViewGroup r2 = (ViewGroup) view.getParent();
                        r2.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));

                        selected_range_as_strings.add(inBetween.get(i).toString());
                    }

                    // Only cells on screen are painted here; after a month change the layout
                    // listener repaints from inBetween.
                    for(int i=0; i<calendarView.getChildCount(); i++)
                    {
                        FrameLayout fRow = (FrameLayout) calendarView.getChildAt(i);
                        Log.d("allDaysTag ", fRow.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date).toString());
                        if (inBetween.contains(fRow.findViewById(R.id.calendar_day_gridcell).getTag(R.id.day_full_date)))
                        {
                            fRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));
                        }
                    }

                    // Shows the night count from inBetween, e.g. 3 for a stay from the 5th to the
                    // 8th.
                    tv_calendar_duration.setText( inBetween.size() + " يوم ");
                    // reset sensor to 0
                    sensor = 0;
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
         * Scans the whole array and keeps the last match, returning its index + 1; 0 if nothing
         * matches.
         */
        public int findMonthNumber(String[] data,String find) {
            int x = 0;
            for (int i =0 ; i < data.length ; i++) {
                if (data[i].equals(find)) {
                    x = i + 1;
                }
            }
            return x;
        }

        /**
         * Expects "d/M/yyyy"; the preset value is replaced on every return path, and a parse
         * failure falls back to the current date's weekday.
         */
        public String findDayName(String theDate) {
            String dayOfTheWeek = "السبت";

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date myDate = new Date();
            try {
                myDate = sdf.parse(theDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }


            Calendar c = Calendar.getInstance();
            c.setTime(myDate);
            int dayNumber = c.get(Calendar.DAY_OF_WEEK) - 1;
            dayOfTheWeek = "ال" + weekdays[dayNumber];

            return dayOfTheWeek;
        }

        /**
         * Lists each day from startDate up to but not including endDate as "yyyy-M-d"; an end on
         * or before the start gives an empty list.
         */
        public List<String> getDaysBetweenDates(String startDate, String endDate)
        {
            List<Date> dates = new ArrayList<Date>();
            List<String> dates2 = new ArrayList<String>();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
            Date date1 = new Date();
            Date date2 = new Date();

            try {
                date1 = format.parse(startDate);
                date2 = format.parse(endDate);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar cal1 = new GregorianCalendar();
            cal1.setTime(date1);

            // If parsing failed, both dates are the moment they were created, so the loop runs at
            // most once.
            while(cal1.getTime().before(date2))
            {
                dates.add(cal1.getTime());
                cal1.add(Calendar.DATE,1);
            }

            for (int i = 0; i<dates.size(); i++)
            {
                String new_d = format.format(dates.get(i));
                dates2.add(new_d);

            }
            return dates2;
        }

        /**
         * Returns 0 when either string fails to parse, so bad input is treated as equal dates.
         */
        public int compareTowDates(String s1, String s2) // 0: s1 == s2 | 1: s1 > s2 | -1: s1 < s2
        {
            int r = 0;
            try {
                // Unpadded values such as "2024-3-7" parse with this pattern too.
                SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");

                java.util.Date dt1 = dfDate.parse(s1);
                java.util.Date dt2 = dfDate.parse(s2);

                r = dt1.compareTo(dt2);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            return r;
        }



        /**
         * Walks every view under the layout and gives the selected background to each TextView
         * (buttons included) whose day_full_date tag is in selected_range_as_strings.
         */
        public void highlightSelectedRange(LinearLayout linearLayout)
        {
            allViewsWithinMyTopView = getAllChildren(linearLayout);
            for (View child : allViewsWithinMyTopView)
            {
                if (child instanceof TextView)
                {

                    TextView b = (TextView) child;
                    if (selected_range_as_strings.contains(b.getTag(R.id.day_full_date)))
                    {
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_button_selector_selected));
                    }
                }
            }
        }

        /**
         * Returns a leaf as a one-item list; for a group it returns, for each child, the group
         * itself followed by that child's subtree, e.g. a group g with leaves a and b gives [g, a,
         * g, b], and a group with no children gives an empty list.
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

                // The group is added before each child's subtree, so it appears once per child,
                // not once in all.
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
    }

    /**
     * Replacing the adapter rebuilds the cell list for the new month; month is one-based, as in
     * printMonth.
     */
    private void setGridCellAdapterToDate(int month, int year) {
        adapter = new GridCellAdapter(getActivity(), R.id.calendar_day_gridcell,
                month, year);

        // Moves _calendar to the shown month while keeping its day of month; Calendar's month
        // field is zero-based, hence month - 1.
        _calendar.set(year, month - 1,
                _calendar.get(Calendar.DAY_OF_MONTH));
        currentMonth.setText(months[month-1] + " " + year);
        adapter.notifyDataSetChanged();
        calendarView.setAdapter(adapter);
    }

    /**
     * Unlike getDaysBetweenDates this list includes endDate: the loop stops before the day after
     * it, e.g. 2024-3-5 to 2024-3-7 gives 5, 6 and 7.
     */
    public List<String> getInBetweenSavedDates(String startDate, String endDate)
    {
        List<String> dates2 = new ArrayList<String>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");

        Date date1 = new Date();
        Date date2 = new Date();

        SimpleDateFormat sdfParse = new SimpleDateFormat("yyyy-M-d");
        Calendar calendar = Calendar.getInstance();
        Date shiftedDate2 = new Date();
        try {
            // If endDate does not parse, shiftedDate2 stays at the current time and the loop bound
            // becomes now.
            calendar.setTime(sdfParse.parse(endDate));
            calendar.add(Calendar.DATE, 1);  // number of days to add
            shiftedDate2 = calendar.getTime();

        }
        catch (ParseException e) {
            e.printStackTrace();
        }


        try {
            date1 = format.parse(startDate);
            date2 = format.parse(endDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal1 = new GregorianCalendar();
        cal1.setTime(date1);

        // Dates are written back with the same "yyyy-M-d" pattern, so results match the cells'
        // day_full_date tags.
        while(cal1.getTime().before(shiftedDate2))
        {
            String ct = format.format(cal1.getTime());
            dates2.add(ct);
            cal1.add(Calendar.DATE,1);
        }

        return dates2;
    }

}
