package com.garratec.cart.models;

import java.io.Serializable;

/**
 * The user's own review of an ad, as the "review" object of /api/get_my_review_by_ad and the
 * my_review of an action. Gson fills it, so the field names are the JSON keys; the stars are
 * "rating" as posted. It travels inside AdAction, so it is Serializable.
 */
public class MyReview implements Serializable {

    private static final long serialVersionUID = 5823170361938465721L;
    private String review_heading = "";
    private String review_detail = "";
    private String rating = "";
    private String review_picture = "";

    public String getReview_heading() {
        return review_heading;
    }
    public String getReview_detail() {
        return review_detail;
    }
    public String getRating() {
        return rating;
    }
    public String getReview_picture() {
        return review_picture;
    }
}
