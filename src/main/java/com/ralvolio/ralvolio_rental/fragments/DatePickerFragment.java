/*
 * Shows a date picker for either the check-in or the check-out date, chosen by the static
 * FormSearchActivity.user_currently_select. The starting dates come from the shared preferences,
 * stored as year-month-day text. The earliest selectable date is today for check-in and the stored
 * check-in date for check-out. onDateSet writes the chosen date to the screen's text views, to
 * FormSearchActivity's static fields and to the preferences. Picking a check-in date also sets
 * check-out to the following day.
 */
package com.ralvolio.ralvolio_rental.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvolio.ralvolio_rental.FormSearchActivity;
import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.ValuesManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    ValuesManager vm;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        vm=new ValuesManager(getActivity(),getString(R.string.saved_values_file_name));

        if(FormSearchActivity.user_currently_select.equals("check_in")){
            final Calendar c = Calendar.getInstance();
            int year;
            int month;
            int day;
            DatePickerDialog dialog;
            // An empty stored check-in starts the picker at today. Otherwise the picker opens on
            // the stored date.
            if(vm.retrieveSharedPreferences("check_in_date").equals("")) {
                // get today's date
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
                // Create a new instance of DatePickerDialog and return it
                dialog = new DatePickerDialog(getActivity(), this, year, month, day);
                // To show the disabled previous dates
                dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

            }
            else{ // get date from shared preferences
                String [] stored_check_in_date=vm.retrieveSharedPreferences("check_in_date").split("-");
                year=Integer.valueOf(stored_check_in_date[0]);
                // DatePickerDialog months are 0-based, so a stored month 3 becomes index 2.
                month=Integer.valueOf(stored_check_in_date[1])-1;
                day=Integer.valueOf(stored_check_in_date[2]);
                // Create a new instance of DatePickerDialog and return it
                 dialog = new DatePickerDialog(getActivity(), this, year, month, day);
                // To show the disabled previous dates
                final Calendar cc = Calendar.getInstance();
                int y   = cc.get(Calendar.YEAR);
                // Calendar months are 0-based, so one is added before building the text. The
                // lenient "yyyy-MM-dd" parse also accepts single-digit parts and yields midnight
                // today, so all of today stays selectable.
                int mm  = cc.get(Calendar.MONTH) + 1;
                int d   = cc.get(Calendar.DAY_OF_MONTH);
                SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date mmdate = dateFormat.parse(y+"-"+mm+"-"+d);
                    long timeInMilliseconds = mmdate.getTime();
                    dialog.getDatePicker().setMinDate(timeInMilliseconds);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return dialog;
        }
        else{
            String stored_check_in_date=vm.retrieveSharedPreferences("check_in_date");
            int yy;
            int mm;
            int dd;
            // Expects check_out_date to hold a stored year-month-day value. Picking a check-in
            // date in onDateSet stores one.
            String [] stored_check_date=vm.retrieveSharedPreferences("check_out_date").split("-");
            yy=Integer.valueOf(stored_check_date[0]);
            mm=Integer.valueOf(stored_check_date[1])-1;
            dd=Integer.valueOf(stored_check_date[2]);
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, yy, mm, dd);

            SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // Using the stored check-in date as the minimum keeps check-out from being set
                // before check-in.
                Date mmdate = dateFormat.parse(stored_check_in_date);
                long timeInMilliseconds = mmdate.getTime();
                dialog.getDatePicker().setMinDate(timeInMilliseconds);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return dialog;
        }
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Months come 0-based and are shifted by one. Parts are not zero-padded, so month index 0
        // and day 5 end in "-1-5".
        String selected_date=year+"-"+(month+1)+"-"+day;

        RadioButton rb=(RadioButton) getActivity().findViewById(R.id.radio_One_Day_order);
        TextView tv_check_in=(TextView)getActivity().findViewById(R.id.txt_selected_check_in_date);
        TextView tv_check_out=(TextView)getActivity().findViewById(R.id.txt_selected_check_out_date);
        if (FormSearchActivity.user_currently_select.equals("check_in")){
                tv_check_in.setText(selected_date);
                FormSearchActivity.checkInDate=selected_date;

                vm.saveSharedPreferences("check_in_date",selected_date);
            // to increase One day from selected date and assign it to the check out after the check in is selected
            SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-M-d");
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(dateFormat.parse(selected_date));
                cal.add(Calendar.DATE, 1);
                String out_date_plus_one = dateFormat.format(cal.getTime());
                vm.saveSharedPreferences("check_out_date",out_date_plus_one);
                FormSearchActivity.checkOutDate=out_date_plus_one;
                tv_check_out.setText(out_date_plus_one);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        else
        {
            // Picking a check-out date leaves the check-in date unchanged.
            tv_check_out.setText(selected_date);
            FormSearchActivity.checkOutDate=selected_date;
            vm.saveSharedPreferences("check_out_date",selected_date);

        }

    }
}
