/*
 * Holds a gift-card offer as plain fields with accessors; the text fields start as empty strings,
 * so they stay non-null unless a setter is given null, while prices stays null until setPrices is
 * called.
 */
package com.garratec.cart.models;

import java.io.Serializable;

/**
 * A gift-card offer and the prices it can be bought at, in whole USD and in server order. It is
 * handed between the gift-card screens as an intent extra.
 */
public class GiftCard implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized copies still be read after compatible changes to
     * the class, where a computed one would change and make deserialization fail.
     */
    private static final long serialVersionUID = 4217356126504883013L;
    private String deleted = "";
    private String description = "";
    private String image_url = "";
    private String name = "";
    private String offer_id = "";
    private String redemption_instructions = "";
    private String terms_and_conditions = "";
    private int[] prices;

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getImage_url() {
        return image_url;
    }
    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getOffer_id() {
        return offer_id;
    }
    public void setOffer_id(String offer_id) {
        this.offer_id = offer_id;
    }
    public void setRedemption_instructions(String redemption_instructions) {
        this.redemption_instructions = redemption_instructions;
    }
    public void setTerms_and_conditions(String terms_and_conditions) {
        this.terms_and_conditions = terms_and_conditions;
    }
    /**
     * Returns the array itself, so changes a caller makes to it show in this card.
     */
    public int[] getPrices() {
        return prices;
    }
    public void setPrices(int[] prices) {
        this.prices = prices;
    }
}
