/*
 * Holds one action record as plain mutable fields that can be written through Java serialization.
 * String fields start as empty strings, so their getters return "" rather than null until a setter
 * stores something else; my_review starts null and answers starts as an empty list. The only
 * getter that computes anything is getOffer_value, which turns the stored text into a dollar
 * string. Survey answers are kept in the inner SurveyAnswer class, whose instances each belong to
 * an enclosing AdAction.
 */
package com.garratec.cart.models;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;

public class AdAction implements Serializable{
	
    /**
     * Fixed version number compared during deserialization; changing it makes previously
     * serialized AdAction data fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 3665694843820972348L;

	/**
	 * Primitive int, so an unset id reads as 0; AdRule keeps its action_id as a String instead.
	 */
	private int action_id = 0;
    private String ad_id = "";
    private String action_type = "";
    private String offer_value = "";
    private String validation = "";
    private String description = "";
    private String video_url = "";
    private String video_thumbnail = "";
    private String survey_type = "";
    private String question = "";
    /**
     * Kept as text here, unlike the boolean shuffle_flag in AdRule, so callers must interpret the
     * string themselves.
     */
    private String shuffle_flag = "";
    private String fb_link = "";
    private String fb_caption = "";
    private String fb_image = "";
    private String fb_description = "";
    private String fact = "";
    private String fact_by = "";
    private String testimonial = "";
    private String testimonial_by = "";
    /**
     * Defaults to false and changes only through setUser_completed; nothing in this class sets it
     * from other fields.
     */
    private boolean user_completed = false;
    private String max_instant_redemptions = "";
    private String review_offer_text = "";
    private ArrayList<SurveyAnswer> answers = new ArrayList<SurveyAnswer>();
    /**
     * Has no initial value, so getMy_review returns null until setMy_review is called.
     */
    private MyReview my_review;
    
    public int getAction_id() {
        return action_id;
    }
    public void setAction_id(int action_id) {
        this.action_id = action_id;
    }
    public String getAd_id() {
        return ad_id;
    }
    public void setAd_id(String ad_id) {
        this.ad_id = ad_id;
    }
    public String getAction_type() {
        return action_type;
    }
    public void setAction_type(String action_type) {
        this.action_type = action_type;
    }
    public String getValidation() {
        return validation;
    }
    public void setValidation(String validation) {
        this.validation = validation;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getVideo_url() {
        return video_url;
    }
    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }
    public String getVideo_thumbnail() {
        return video_thumbnail;
    }
    public void setVideo_thumbnail(String video_thumbnail) {
        this.video_thumbnail = video_thumbnail;
    }
    public String getSurvey_type() {
        return survey_type;
    }
    public void setSurvey_type(String survey_type) {
        this.survey_type = survey_type;
    }
    public String getQuestion() {
        return question;
    }
    public void setQuestion(String question) {
        this.question = question;
    }
    public String getShuffle_flag() {
        return shuffle_flag;
    }
    public void setShuffle_flag(String shuffle_flag) {
        this.shuffle_flag = shuffle_flag;
    }
    public String getFb_link() {
        return fb_link;
    }
    public void setFb_link(String fb_link) {
        this.fb_link = fb_link;
    }
    public String getFb_caption() {
        return fb_caption;
    }
    public void setFb_caption(String fb_caption) {
        this.fb_caption = fb_caption;
    }
    public String getFb_image() {
        return fb_image;
    }
    public void setFb_image(String fb_image) {
        this.fb_image = fb_image;
    }
    public String getFb_description() {
        return fb_description;
    }
    public void setFb_description(String fb_description) {
        this.fb_description = fb_description;
    }
    public String getFact() {
        return fact;
    }
    public void setFact(String fact) {
        this.fact = fact;
    }
    public String getFact_by() {
        return fact_by;
    }
    public void setFact_by(String fact_by) {
        this.fact_by = fact_by;
    }
    public String getTestimonial() {
        return testimonial;
    }
    public void setTestimonial(String testimonial) {
        this.testimonial = testimonial;
    }
    public String getTestimonial_by() {
        return testimonial_by;
    }
    public void setTestimonial_by(String testimonial_by) {
        this.testimonial_by = testimonial_by;
    }
    public boolean isUser_completed() {
        return user_completed;
    }
    public void setUser_completed(boolean user_completed) {
        this.user_completed = user_completed;
    }
    /**
     * Parses offer_value as a double and formats it with two decimals after a dollar sign, e.g.
     * "3.5" gives "$3.50" and "10" gives "$10.00". The stored text must be a parseable number,
     * since Double.parseDouble throws NumberFormatException on empty or non-numeric text.
     * Formatting uses the device's default locale, so the decimal separator can differ, e.g. a
     * comma in a German locale.
     */
    @SuppressLint("DefaultLocale")
	public String getOffer_value() {
        double d = Double.parseDouble(offer_value);
        return String.format("$%.2f", d);
    }
    public void setOffer_value(String offer_value) {
        this.offer_value = offer_value;
    }
    public String getMax_instant_redemptions() {
        return max_instant_redemptions;
    }
    public void setMax_instant_redemptions(String max_instant_redemptions) {
        this.max_instant_redemptions = max_instant_redemptions;
    }
    /**
     * Returns the live list, not a copy, so callers that add or remove answers change this
     * action's state.
     */
    public ArrayList<SurveyAnswer> getAnswers() {
        return answers;
    }
    /**
     * Stores the given reference as is; passing null makes getAnswers return null.
     */
    public void setAnswers(ArrayList<SurveyAnswer> answers) {
        this.answers = answers;
    }
    public String getReview_offer_text() {
    	return review_offer_text;
    }
    public void setReview_offer_text(String t) {
    	review_offer_text = t;
    }
    public MyReview getMy_review() {
    	return my_review;
    }
    public void setMy_review(MyReview review) {
    	my_review = review;
    }
    /**
     * Non-static inner class: each instance holds a hidden reference to its enclosing AdAction,
     * must be created through an existing AdAction, and serializing it also writes that AdAction.
     * Its public fields have no initializers, so the strings start as null and the ints as 0.
     */
    public class SurveyAnswer implements Serializable{

        private static final long serialVersionUID = -7152292676667346004L;
        public int answer_id;
        public int action_id;
        public String answer;
        public String correct_anwer;
        public String created;
        public String updated;
    }
}
