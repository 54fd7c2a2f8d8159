/*
 * Serializable holder for review data, read and written through plain getter/setter pairs with no
 * validation or computation. Every String field starts as an empty string and user_voted starts
 * false, so a new Review exposes no nulls until a setter stores one. Because DealDetail declares
 * its own inner Review, code inside DealDetail must write com.garratec.cart.models.Review to reach
 * this type.
 */
package com.garratec.cart.models;

import java.io.Serializable;

public class Review implements Serializable{
    
    /**
     * Version number compared on deserialization; changing it stops earlier serialized Review data
     * from loading.
     */
    private static final long serialVersionUID = -7986732538209717349L;
    /**
     * Ratings and counts are kept as strings, so numeric use needs parsing by the caller, and the
     * empty default is not a valid input for Integer.parseInt or Double.parseDouble.
     */
    private String ad_avg_rating = "";
    private String ad_id = "";
    private String ad_reviews_count = "";
    private String all_review_votes_count = "";
    private String first_name = "";
    private String product_id = "";
    private String review_created = "";
    private String review_detail = "";
    private String review_heading = "";
    /**
     * Stored as text like ad_id and product_id; nothing here checks that it is set or unique.
     */
    private String review_id = "";
    private String review_rating = "";
    private String review_votes_count = "";
    /**
     * user_voted and user_voted_value are independent fields; setting one does not update the
     * other, so callers must keep them consistent.
     */
    private boolean user_voted = false;
    private String user_voted_value = "";
    /**
     * Each picture has a full and a thumbnail field stored separately; neither setter fills in the
     * other.
     */
    private String review_picture = "";
    private String review_picture_thumb = "";
    private String profile_picture = "";
    private String profile_picture_thumb = "";
    /**
     * Starts empty like the other strings and is returned exactly as last set.
     */
    private String webview_profile = "";

    /**
     * Explicit no-argument constructor; fields take their defaults from the initializers above.
     */
    public Review() {
        
    }

    public String getAd_avg_rating() {
        return ad_avg_rating;
    }

    public void setAd_avg_rating(String ad_avg_rating) {
        this.ad_avg_rating = ad_avg_rating;
    }

    public String getAd_id() {
        return ad_id;
    }

    public void setAd_id(String ad_id) {
        this.ad_id = ad_id;
    }

    public String getAd_reviews_count() {
        return ad_reviews_count;
    }

    public void setAd_reviews_count(String ad_reviews_count) {
        this.ad_reviews_count = ad_reviews_count;
    }

    public String getAll_review_votes_count() {
        return all_review_votes_count;
    }

    public void setAll_review_votes_count(String all_review_votes_count) {
        this.all_review_votes_count = all_review_votes_count;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }
    
    public String getReview_created() {
        return review_created;
    }

    public void setReview_created(String review_created) {
        this.review_created = review_created;
    }

    public String getReview_detail() {
        return review_detail;
    }

    public void setReview_detail(String review_detail) {
        this.review_detail = review_detail;
    }

    public String getReview_heading() {
        return review_heading;
    }

    public void setReview_heading(String review_heading) {
        this.review_heading = review_heading;
    }

    public String getReview_id() {
        return review_id;
    }

    public void setReview_id(String review_id) {
        this.review_id = review_id;
    }

    public String getReview_rating() {
        return review_rating;
    }

    public void setReview_rating(String review_rating) {
        this.review_rating = review_rating;
    }

    public String getReview_votes_count() {
        return review_votes_count;
    }

    public void setReview_votes_count(String review_votes_count) {
        this.review_votes_count = review_votes_count;
    }

    public boolean isUser_voted() {
        return user_voted;
    }

    public void setUser_voted(boolean user_voted) {
        this.user_voted = user_voted;
    }

    public String getUser_voted_value() {
        return user_voted_value;
    }

    public void setUser_voted_value(String user_voted_value) {
        this.user_voted_value = user_voted_value;
    }
    public String getReview_picture() {
        return review_picture;
    }

    public void setReview_picture(String review_picture) {
        this.review_picture = review_picture;
    }
    public String getReview_picture_thumb() {
        return review_picture_thumb;
    }

    public void setReview_picture_thumb(String review_picture_thumb) {
        this.review_picture_thumb = review_picture_thumb;
    }
    public String getProfile_picture() {
        return profile_picture;
    }

    public void setProfile_picture(String profile_picture) {
        this.profile_picture = profile_picture;
    }
    public String getProfile_picture_thumb() {
        return profile_picture_thumb;
    }

    public void setProfile_picture_thumb(String profile_picture_thumb) {
        this.profile_picture_thumb = profile_picture_thumb;
    }


    public String getWebview_profile() {
        return webview_profile;
    }

    public void setWebview_profile(String webview_profile) {
        this.webview_profile = webview_profile;
    }
}
