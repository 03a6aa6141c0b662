/*
 * Plain serializable holder for a customer's profile values, all kept as public strings with no
 * checks, so instances can be written and restored with Java serialization.
 */
package com.ralvolio.ralvolio_rental;

import java.io.Serializable;

public class Customer implements Serializable
{
    public String customer_id;
    public String customer_full_name;
    public String customer_image;
    public String customer_signature;
    public String customer_registered_date;
    public String customer_last_logged_in_date;
    public String customer_admin_rate;
    public String customer_about;
    public String customer_bio;
    public String customer_type;
    public String customer_telephone_local;
    public String customer_telephone;

}
