/*
 * Serializable bundle of agent strings: country, address, phone, name, location points.
 */
package com.ralvolio.ralvolio_rental;

import java.io.Serializable;

public class Agent implements Serializable {
    public String agent_country, agent_address, agent_phone, agent_name, agent_location_points;
}
