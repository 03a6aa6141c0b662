/*
 * Serializable record of one gallery image: its id, file name and folder path.
 */
package com.ralvolio.ralvolio_rental;

import java.io.Serializable;

public class GalleryImage implements Serializable {
    public String image_id;
    public String image_name;
    public String image_path;
}
