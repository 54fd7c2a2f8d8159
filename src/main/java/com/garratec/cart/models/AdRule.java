/*
 * Mutable Serializable holder for one rule's fields, read and written through paired getters and
 * setters with no logic between them. Every String field starts as an empty string and
 * shuffle_flag starts false, so a freshly built AdRule returns no nulls until a setter stores one.
 * Several fields share names with AdAction but not always types: action_id is a String here and an
 * int there, and shuffle_flag is a boolean here and a String there.
 */
package com.garratec.cart.models;

import java.io.Serializable;

public class AdRule implements Serializable{
    
    /**
     * Version number compared on deserialization; changing it stops earlier serialized AdRule data
     * from loading.
     */
    private static final long serialVersionUID = -5379257420696180096L;
    
    private String id = "";
    private String action_id = "";
    private String description = "";
    private String video_url = "";
    private String video_thumbnail = "";
    private String survey_type = "";
    private String question = "";
    /**
     * Primitive boolean, so unlike the String fields it cannot be null or empty; an unset value
     * reads as false.
     */
    private boolean shuffle_flag = false;
    private String fb_link = "";
    private String fb_caption = "";
    private String fb_image = "";
    private String fb_description = "";
    private String fact = "";
    private String fact_by = "";
    private String testimonial = "";
    private String testimonial_by = "";
    /**
     * created and updated are kept as raw strings; nothing in this class parses or validates them,
     * so whatever the setter receives is returned unchanged.
     */
    private String created = "";
    private String updated = "";
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    /**
     * Returns the String id as stored; comparing it with AdAction's int action_id needs an
     * explicit conversion.
     */
    public String getAction_id() {
        return action_id;
    }
    public void setAction_id(String action_id) {
        this.action_id = action_id;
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
    public boolean isShuffle_flag() {
        return shuffle_flag;
    }
    public void setShuffle_flag(boolean shuffle_flag) {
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
    public String getCreated() {
        return created;
    }
    public void setCreated(String created) {
        this.created = created;
    }
    public String getUpdated() {
        return updated;
    }
    public void setUpdated(String updated) {
        this.updated = updated;
    }
    
}
