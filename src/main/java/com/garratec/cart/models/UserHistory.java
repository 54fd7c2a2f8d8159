/*
 * Keeps one history entry as five mutable strings, each starting empty and passed through
 * unchanged by its getter and setter. Unlike AdAction or Review, the class is not Serializable, so
 * it cannot go through Java serialization without change.
 */
package com.garratec.cart.models;

public class UserHistory {
    
    private String appuser_id = "";
    private String created = "";
    private String description = "";
    /**
     * row_id and created are plain text; no parsing or ordering is applied here.
     */
    private String row_id = "";
    private String type = "";
    
    public String getAppuser_id() {
        return appuser_id;
    }
    public void setAppuser_id(String appuser_id) {
        this.appuser_id = appuser_id;
    }
    public String getCreated() {
        return created;
    }
    public void setCreated(String created) {
        this.created = created;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getRow_id() {
        return row_id;
    }
    public void setRow_id(String row_id) {
        this.row_id = row_id;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    
}
