/*
 * Serializable container for one deal's data: scalar text fields, a list of AdAction entries, an
 * array of tags, a list of inner DealOffers and an inner Review summary. Most fields are plain
 * getter/setter pairs, while barcodes and isBarcodeMatched are also public fields reachable
 * without accessors. getTotal_offer_value is the only accessor with logic, turning empty input
 * into zero and formatting a dollar amount. The infoLoaded and currenltyLoadingInfo flags only
 * hold state; this class never reads or sets them itself. The inner classes are non-static, so
 * they serialize together with their enclosing DealDetail.
 */
package com.garratec.cart.models;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class DealDetail implements Serializable{
	/**
	 * Version 1L is compared on deserialization; changing it makes data serialized with this class
	 * fail to load.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Primitive int, so an unset ad id reads as 0 rather than being absent.
	 */
	private int ad_id;
	private String ad_offer_text = "";
	private String title = "";
	private String brand_id = "";
	private String campaign_id = "";
	private String image = "";
	private String line1 = "";
	private String line2 = "";
	private String distance = "";
	private String total_offer_value = "";
	private String proof_created = "";
	private String ingredients = "";
	private String activation_date = "";
	private String expiration_date = "";
	/**
	 * Defaults to a single tab character instead of the empty string, so TextUtils.isEmpty and
	 * length checks see an unset value as non-empty.
	 */
	private String max_redemptions = "\t";
	private String max_redemptions_per_day = "";
	private String max_redemptions_per_user = "";
	private String misc_details = "";
	private String created_by = "";
	private String brand_user_approved = "";
	private String brand_user_approval_date = "";
	private String active = "";
	private String deleted = "";
	private String created = "";
	private String updated = "";
	/**
	 * Both flags start false and change only through their setters; this class keeps no rule
	 * linking them, so both can be true at once.
	 */
	private boolean infoLoaded = false;
	private boolean currenltyLoadingInfo = false;

	/**
	 * Public and also exposed through getBarcodes and setBarcodes; both paths share the same array
	 * reference, which stays null until assigned.
	 */
	public String[] barcodes;

	private String product_id = "";
	private String product_url = "";
	private String online_store_url = "";
	private String link = "";

    private ArrayList<AdAction> actions = new ArrayList<AdAction>();
    
    /**
     * Not initialised, so getTags returns null, not an empty array, until setTags is called.
     */
    private Integer[] tags;
    
    private ArrayList<DealOffers> offers = new ArrayList<DealOffers>();
    
    /**
     * Refers to the inner DealDetail.Review. Inside this class, that name hides the top-level
     * com.garratec.cart.models.Review.
     */
    private Review reviews = new Review();

    /**
     * Plain int defaulting to 0; nothing in this class restricts its values.
     */
    private int type;

	/**
	 * Public flag with no accessor, defaulting to false; being non-transient, it is serialized
	 * along with the rest of the deal.
	 */
	public boolean isBarcodeMatched;

	/**
	 * Defaults to false and is only read and written through isInHouseAd and setInHouseAd.
	 */
	private boolean inHouseAd;

    public DealDetail() {
        
    }
    
    public int getAd_id() {
        return ad_id;
    }
    public void setAd_id(int ad_id) {
        this.ad_id = ad_id;
    }
    public String getAd_offer_text() {
        return ad_offer_text;
    }
    public void setAd_offer_text(String ad_offer_text) {
        this.ad_offer_text = ad_offer_text;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getBrand_id() {
        return brand_id;
    }
    public void setBrand_id(String brand_id) {
        this.brand_id = brand_id;
    }
    public String getCampaign_id() {
        return campaign_id;
    }
    public void setCampaign_id(String campaign_id) {
        this.campaign_id = campaign_id;
    }
    public String getImage() {
        return image;
    }
    public void setImage(String image) {
        this.image = image;
    }
    public String getLine1() {
        return line1;
    }
    public void setLine1(String line1) {
        this.line1 = line1;
    }
    public String getLine2() {
        return line2;
    }
    public void setLine2(String line2) {
        this.line2 = line2;
    }
    public String getDistance() {
        return distance;
    }
    public void setDistance(String distance) {
        this.distance = distance;
    }
    /**
     * Treats a null or empty total_offer_value as "0" and writes that back into the field, so the
     * first call can change stored state. The text is then parsed and formatted with two decimals
     * after a dollar sign: "" becomes "$0.00", "7" becomes "$7.00", "2.5" becomes "$2.50".
     * Non-numeric text such as "abc" still makes Double.parseDouble throw NumberFormatException,
     * and the default locale decides the decimal separator.
     */
    @SuppressLint("DefaultLocale")
	public String getTotal_offer_value() {
    	total_offer_value = !TextUtils.isEmpty(total_offer_value)?total_offer_value:"0";
        double d = Double.parseDouble(total_offer_value);
        return String.format("$%.2f", d);
    }
    public void setTotal_offer_value(String total_offer_value) {
        this.total_offer_value = total_offer_value;
    }
    public String getProof_created() {
        return proof_created;
    }
    public void setProof_created(String proof_created) {
        this.proof_created = proof_created;
    }
    public String getIngredients() {
        return ingredients;
    }
    public void setIngredients(String ingredients) {
        this.ingredients = ingredients;
    }
    public String getActivation_date() {
        return activation_date;
    }
    public void setActivation_date(String activation_date) {
        this.activation_date = activation_date;
    }
    public String getExpiration_date() {
        return expiration_date;
    }
    public void setExpiration_date(String expiration_date) {
        this.expiration_date = expiration_date;
    }
    public String getMax_redemptions() {
        return max_redemptions;
    }
    public void setMax_redemptions(String max_redemptions) {
        this.max_redemptions = max_redemptions;
    }
    public String getMax_redemptions_per_day() {
        return max_redemptions_per_day;
    }
    public void setMax_redemptions_per_day(String max_redemptions_per_day) {
        this.max_redemptions_per_day = max_redemptions_per_day;
    }
    public String getMax_redemptions_per_user() {
        return max_redemptions_per_user;
    }
    public void setMax_redemptions_per_user(String max_redemptions_per_user) {
        this.max_redemptions_per_user = max_redemptions_per_user;
    }
    public String getMisc_details() {
        return misc_details;
    }
    public void setMisc_details(String misc_details) {
        this.misc_details = misc_details;
    }
    public String getCreated_by() {
        return created_by;
    }
    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }
    public String getBrand_user_approved() {
        return brand_user_approved;
    }
    public void setBrand_user_approved(String brand_user_approved) {
        this.brand_user_approved = brand_user_approved;
    }
    public String getBrand_user_approval_date() {
        return brand_user_approval_date;
    }
    public void setBrand_user_approval_date(String brand_user_approval_date) {
        this.brand_user_approval_date = brand_user_approval_date;
    }
    public String getActive() {
        return active;
    }
    public void setActive(String active) {
        this.active = active;
    }
    public String getDeleted() {
        return deleted;
    }
    public void setDeleted(String deleted) {
        this.deleted = deleted;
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

    public int getType(){
    	return type;
    }
    
    public void setType(int type){
    	this.type = type;
    }

    public boolean isInfoLoaded(){
    	return infoLoaded;
    }
    
    public void setInfoLoaded(boolean infoLoaded){
    	this.infoLoaded = infoLoaded;
    }
    
    public boolean isCurrenltyLoadingInfo(){
    	return currenltyLoadingInfo;
    }
    
    public void setCurrenltyLoadingInfo(boolean currenltyLoadingInfo){
    	this.currenltyLoadingInfo = currenltyLoadingInfo;
    }

    public String[] getBarcodes(){
        return barcodes;
    }
    
    public void setBarcodes(String[] barcodes){
        this.barcodes = barcodes;
    }
    
    /**
     * Returns the live list rather than a copy, so changes made by callers change this deal.
     */
    public ArrayList<AdAction> getActions(){
        return actions;
    }
    
    public void setActions(ArrayList<AdAction> actions){
        this.actions = actions;
    }
    
    public Integer[] getTags() {
    	return tags;
    }
    
    public void setTags(Integer[] tags) {
    	this.tags = tags;
    }
    
    /**
     * Like getActions, hands out the stored list itself; setOffers replaces the reference without
     * copying.
     */
    public ArrayList<DealOffers> getOffers() {
    	return offers;
    }
    
    public void setOffers(ArrayList<DealOffers> offers) {
    	this.offers = offers;
    }
    
    /**
     * Returns the inner Review object, which starts with empty rating and reviews strings instead
     * of null.
     */
    public Review getReviews() {
    	return reviews;
    }
    
    public void setReviews(Review review) {
    	this.reviews = review;
    }

    public String getProduct_id(){
        return product_id;
    }

    public void setProduct_id(String product_id){
        this.product_id = product_id;
    }

    public String getProduct_url(){
        return product_url;
    }

    public void setProduct_url(String product_url){
        this.product_url = product_url;
    }

    public String getOnline_store_url(){
        return online_store_url;
    }

    public void setOnline_store_url(String online_store_url){
        this.online_store_url = online_store_url;
    }

	public String getLink(){
		return link;
	}

	public void setLink(String link){
		this.link = link;
	}

	public boolean isInHouseAd() {
		return inHouseAd;
	}

	public void setInHouseAd(boolean inHouseAd) {
		this.inHouseAd = inHouseAd;
	}

	/**
	 * Non-static inner class: instances keep a reference to their DealDetail and are serialized
	 * with it. Fields have no initializers, so strings are null and show_link is false until
	 * assigned.
	 */
	public class DealOffers implements Serializable {
		private static final long serialVersionUID = -3348807768083694313L;
		public String offer_id;
    	public String deal_type;
    	public String amount;
    	public String date_range;
    	public String text;
    	public String store_name;
    	public boolean show_link;
    }
    
    /**
     * Created for each DealDetail by the field initializer above, so getReviews returns a non-null
     * object unless setReviews stores null.
     */
    public class Review implements Serializable {
		private static final long serialVersionUID = 4468538493618246294L;
		public String rating = "";
    	public String reviews = "";
    	
    }
}
