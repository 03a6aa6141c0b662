/*
 * Builds a horizontal counter in code from a minus button, a centred number and a plus button.
 * setValues is the one place where the stored value and its text change. The buttons call it with
 * one less or one more.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// a counter: [ - ] value [ + ] , the value never goes below 0
public class DynamicValueTextView extends LinearLayout {

    private int values = 0;
    private TextView tv_value;

    /**
     * Only the constructor that takes an AttributeSet exists, so the view can be inflated from a
     * layout file but not built from a context alone.
     */
    public DynamicValueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button btn_minus = new Button(context);
        btn_minus.setText("-");
        btn_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 0 this asks for -1, which setValues turns back into 0.
                setValues(values - 1);
            }
        });
        addView(btn_minus, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tv_value = new TextView(context);
        tv_value.setGravity(Gravity.CENTER);
        tv_value.setTextSize(18F);
        tv_value.setMinEms(3);
        addView(tv_value, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        Button btn_plus = new Button(context);
        btn_plus.setText("+");
        btn_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no upper bound: at Integer.MAX_VALUE the sum overflows to a negative
                // number, which setValues then clamps to 0.
                setValues(values + 1);
            }
        });
        addView(btn_plus, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Runs after tv_value is created, since setValues writes to it.
        setValues(0);
    }

    public void setValues(int values) {
        this.values = (values < 0) ? 0 : values;
        // Concatenating with "" turns the int into its decimal text, so 3 becomes "3".
        tv_value.setText("" + this.values);
    }

    public int getValues() {
        return values;
    }
}
