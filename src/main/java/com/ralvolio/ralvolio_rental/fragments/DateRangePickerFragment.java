/*
 * Shows a date picker that always starts at today, with earlier days disabled. The chosen date
 * goes into the check-in or check-out field depending on the static
 * MainActivity.user_currently_select. The date is written to the matching text view, to
 * MainActivity's static field and to the private "searchInfo" preferences. The three helpers at
 * the end all open that same preferences file by name.
 */
package com.ralvolio.ralvolio_rental.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvolio.ralvolio_rental.MainActivity;
import com.ralvolio.ralvolio_rental.R;

import java.util.Calendar;

public class DateRangePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

        // To show the disabled previous dates
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        return dialog;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Unpadded text with the month shifted from 0-based. For example, index 11, day 3 ends in
        // "-12-3".
        String selected_date=year+"-"+(month+1)+"-"+day;

        RadioButton rb=(RadioButton) getActivity().findViewById(R.id.radio_One_Day_order);
        TextView tv_check_in=(TextView)getActivity().findViewById(R.id.txt_selected_check_in_date);
        TextView tv_check_out=(TextView)getActivity().findViewById(R.id.txt_selected_check_out_date);
        // Any value other than "check_in" is treated as the check-out field.
        if (MainActivity.user_currently_select.equals("check_in")){
            tv_check_in.setText(selected_date);
            MainActivity.checkInDate=selected_date;
            saveSharedPreferences("stored_search_check_in_date",selected_date);

        }
        else
        {
            tv_check_out.setText(selected_date);
            MainActivity.checkOutDate=selected_date;
            saveSharedPreferences("stored_search_check_out_date",selected_date);

        }

    }
    /**
     * apply() writes in the background and returns at once.
     */
    private void saveSharedPreferences(String key, String value) {
        SharedPreferences mypref = getActivity().getSharedPreferences("searchInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mypref.edit();
        editor.putString(key, value);
        editor.apply();
    }
    /**
     * commit() writes synchronously and blocks until the removal is stored.
     */
    private void deleteSharedPreferences(String key) {
        SharedPreferences mypref = getActivity().getSharedPreferences("searchInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mypref.edit();
        editor.remove(key);
        editor.commit();
    }
    /**
     * Returns an empty string when the key has never been saved.
     */
    private String retrieveSharedPreferences(String key){
        SharedPreferences mypref = getActivity().getSharedPreferences("searchInfo", Context.MODE_PRIVATE);
        return mypref.getString(key,"");
    }
}
