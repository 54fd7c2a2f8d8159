package com.garratec.cart.models;

import java.util.ArrayList;

/**
 * One store, a parent chain or one of its locations, with its coordinates, its address and the
 * number of ads (rebates) it carries. Gson fills it from the "stores" array, so the field names are
 * the JSON keys. The pending-ads request builds it by hand and adds the ads themselves in arrAds.
 */
public class StoreModel {

    private int id = 0;
    private String store_name = "";
    private String parent_store_id = "";
    private double latitude = 0;
    private double longitude = 0;
    private String address = "";
    private String city = "";
    private String state = "";
    private String zip = "";
    private int ad_count = 0;
    private ArrayList<Ad> arrAds = new ArrayList<Ad>();

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getStore_name() {
        return store_name;
    }
    public void setStore_name(String store_name) {
        this.store_name = store_name;
    }
    public String getParent_store_id() {
        return parent_store_id;
    }
    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public String getAddress() {
        return address;
    }
    public String getCity() {
        return city;
    }
    public String getState() {
        return state;
    }
    public String getZip() {
        return zip;
    }
    public int getAd_count() {
        return ad_count;
    }
    public ArrayList<Ad> getArrAds() {
        return arrAds;
    }
    public void setArrAds(ArrayList<Ad> arrAds) {
        this.arrAds = arrAds;
    }

    /**
     * An ad waiting at this store. Non-static: it is created through its store
     * (storeModel.new Ad()).
     */
    public class Ad {
        public int id;
        public String title;
        public String[] barcodes;
    }
}
