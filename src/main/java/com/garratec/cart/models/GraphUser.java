package com.garratec.cart.models;

import java.io.Serializable;

/**
 * The Facebook user read from the Graph "/me" request. Serializable, so it can be handed to
 * ValidEmailActivity in the "fb_user" extra when Facebook gave no email.
 */
public class GraphUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id = "";
    private String name = "";
    private String firstName = "";
    private String lastName = "";
    private String gender = "";
    private String email = "";

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public void setGender(String gender) {
        this.gender = gender;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
}
