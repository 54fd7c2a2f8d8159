package com.garratec.cart.models;

/**
 * One row of the deals filter: a store from the "stores" array of get_parent_stores.json, decoded
 * by Gson (the JSON keys are the field names), or a product attribute that QuickAction builds.
 * checked is the row's state in the filter popover; the server does not send it.
 */
public class ChildFilter {

    private int id;
    private String store_name = "";
    private String parent_store_id = "";
    /**
     * Miles from the user.
     */
    private double distance;
    private boolean checked;

    public ChildFilter() {

    }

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

    public double getDistance() {
        return distance;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
