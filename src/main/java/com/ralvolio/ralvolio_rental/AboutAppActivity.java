/*
 * Shows the about screen: it sets the layout and writes a hard-coded version string into the
 * version label, so changing the shown version means editing this literal.
 */
package com.ralvolio.ralvolio_rental;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class AboutAppActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        TextView tv_app_version = (TextView) findViewById(R.id.tv_app_version);
        tv_app_version.setText("إصدار رقم :  2.0.43");

    }

}
