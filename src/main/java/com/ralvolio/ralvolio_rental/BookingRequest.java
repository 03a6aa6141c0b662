/*
 * Holds one booking request as public fields, with amounts, currency, dates, image and notes kept
 * as strings. It implements Serializable so Java serialization can write and restore whole
 * instances.
 */
package com.ralvolio.ralvolio_rental;

import java.io.Serializable;

public class BookingRequest implements Serializable {
    public int property_id;
    public int request_id;

    public String request_total;
    public String request_discount_value;
    public String request_total_after_discount;
    public String request_currency;
    public String property_title;

    public String request_check_in_date;
    public String request_check_out_date;

    public String request_property_image;
    public String request_property_image_path;

    public String request_total_default_currency;
    public String request_default_currency;
    public String request_note;

    public String request_note_admin_checked;
}
