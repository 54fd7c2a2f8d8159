/*
 * Holds one app user's account data as plain fields with getters and setters. String fields start
 * as "" so none begin null, except phone_notify_flag, which starts at "0"; the two cash amounts
 * are doubles starting at 0. Getters for the PayPal email, names, birthdate, sex and zip code
 * clean up their value on read, while the other getters return whatever was last set. The active
 * state is stored as a string and turned into a boolean by isActive.
 */
package com.garratec.cart.models;

import android.text.TextUtils;

public class UserProfile {

	private String email = "";
	private String paypal_email = "";
	private String first_name = "";
	private String last_name = "";
	private String birthdate = "";
	private String sex = "";
	private String appuser_id = "";
	private String token = "";
	private String zip_code = "";
	private String facebook_id = "";
	private double pending_cash = 0;
	private double earned_cash = 0;
	private String email_notify_flag = "";
	private String phone_notify_flag = "0";
	private String active = "";
	private String my_referral_id = "";
	private String nearby_notify_flag = "";
	private boolean verified = false;

	public String getAppuser_id() {
		return appuser_id;
	}

	public void setAppuser_id(String appuser_id) {
		this.appuser_id = appuser_id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPaypal_email() {
		// TextUtils.isEmpty is true for both null and "", so a null set through setPaypal_email,
		// an empty value or the literal text "null" all read back as "". The cleaned value is also
		// written back to the field, so later reads skip the replacement.
		if (TextUtils.isEmpty(paypal_email) || paypal_email.equals("null"))
			paypal_email = "";
		return paypal_email;
	}

	public void setPaypal_email(String paypal_email) {
		this.paypal_email = paypal_email;
	}

	public String getFirst_name() {
		// Same read-time cleanup as getPaypal_email: null, "" or "null" become "" and are stored
		// back.
		if (TextUtils.isEmpty(first_name) || first_name.equals("null"))
			first_name = "";
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		// Same cleanup as getFirst_name.
		if (TextUtils.isEmpty(last_name) || last_name.equals("null"))
			last_name = "";
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public String getBirthdate() {
		// Same cleanup, so a missing birthdate reads as "" rather than "null".
		if (TextUtils.isEmpty(birthdate) || birthdate.equals("null"))
			birthdate = "";
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public String getSex() {
		// Same cleanup as the other profile-text getters.
		if (TextUtils.isEmpty(sex) || sex.equals("null"))
			sex = "";
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getZip_code() {
		// Same cleanup, so callers can test an empty zip code with a plain isEmpty check.
		if (TextUtils.isEmpty(zip_code) || zip_code.equals("null"))
			zip_code = "";
		return zip_code;
	}

	public void setZip_code(String zip_code) {
		this.zip_code = zip_code;
	}

	public String getFacebook_id() {
		// Unlike the name and address getters, this returns the stored value unchanged, so a null
		// or "null" passed to the setter comes back as is.
		return facebook_id;
	}

	public void setFacebook_id(String facebook_id) {
		this.facebook_id = facebook_id;
	}

	public double getPending_cash() {
		return pending_cash;
	}

	public void setPending_cash(double pending_cash) {
		this.pending_cash = pending_cash;
	}

	public double getEarned_cash() {
		return earned_cash;
	}

	public void setEarned_cash(double earned_cash) {
		this.earned_cash = earned_cash;
	}

	public String getEmail_notify_flag() {
		return email_notify_flag;
	}

	public void setEmail_notify_flag(String email_notify_flag) {
		this.email_notify_flag = email_notify_flag;
	}

	public String getPhone_notify_flag() {
		return phone_notify_flag;
	}

	public void setPhone_notify_flag(String phone_notify_flag) {
		this.phone_notify_flag = phone_notify_flag;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public boolean isActive() {

		// Only the exact string "0" means inactive; the default "", "1" or any other text counts
		// as active.
		if (active.equals("0"))
			return false;
		else
			return true;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getMy_referral_id() {
		return my_referral_id;
	}

	public void setMy_referral_id(String my_referral_id) {
		this.my_referral_id = my_referral_id;
	}

	public String getNearby_notify_flag() {
		return nearby_notify_flag;
	}

	public void setNearby_notify_flag(String nearby_notify_flag) {
		this.nearby_notify_flag = nearby_notify_flag;
	}

}
