/*
 * Holds one rental listing as public fields that are filled and read directly, with no accessors.
 * It is passed to the edit screen inside an Intent, and the adapter reads its id, title, location
 * names and image fields to fill a card.
 */
package com.ralvolio.ralvolio_rental;

import java.io.Serializable;

/**
 * Serializable lets the adapter put a whole listing into an Intent extra.
 */
public class Property implements Serializable {
    public int property_id;
    public int property_bedrooms;
    public int property_bathrooms;
    public int property_beds;
    public String property_max_guests;

    public String property_area;
    public String property_title;
    public String property_description;
    public String property_neighbors;
    public String property_check_in;
    public String property_check_out;
    public String property_location_id;
    public String property_location_name;
    public String property_location_parent_name;
    public String property_video;
    public int property_minimum_nights;
    /**
     * The money fields are boxed Doubles, so they can be null and unboxing them can throw.
     */
    public Double property_price;
    public String property_currency_title;
    public String property_currency_id;
    public String property_lat;
    public String property_lng;
    public int property_category_id;
    public String property_category_name;
    public String property_amenities;
    public String property_rules;
    public Double property_cleaning_fee;
    public Double property_insurance;
    public Double property_electricity_fee;
    public int property_cancellation_policy;
    public int property_week_discount;
    public int property_month_discount;
    public int property_admin_rent_approve;
    public int property_owner_admin_rating;
    public int property_admin_rating;
    public int property_booking_pre_approve;
    /**
     * The adapter treats a null or empty property_image as meaning there is no image, and only
     * otherwise combines it with property_image_path into a URL.
     */
    public String property_image;
    public String property_image_path;
    public String property_cancellation_policy_description;

}
