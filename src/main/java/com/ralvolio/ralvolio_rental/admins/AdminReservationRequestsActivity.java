/*
 * Sets up the admin screen for reservation requests by showing its layout; it has no logic beyond
 * inflating that view.
 */
package com.ralvolio.ralvolio_rental.admins;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralvolio.ralvolio_rental.R;

public class AdminReservationRequestsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_reservation_requests);
    }
}
