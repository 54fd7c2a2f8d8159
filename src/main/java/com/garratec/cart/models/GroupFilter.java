/*
 * Holds a header title and the selected filter text as two mutable strings that start empty;
 * unlike most models here it is not Serializable.
 */
package com.garratec.cart.models;

public class GroupFilter {
    
    private String headerTitle = "";
    private String selectedFilter = "";
    
    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public String getSelectedFilter() {
        return selectedFilter;
    }

    public void setSelectedFilter(String selectedFilter) {
        this.selectedFilter = selectedFilter;
    }

    public GroupFilter() {
        
    }
}
