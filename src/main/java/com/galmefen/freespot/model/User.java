/*
 * Holds a user's profile, filled from a server JSON object or through setters. The two picture
 * URLs are also passed to Util.saveString when set. Their getters fall back to the values read
 * with Util.getString whenever the field is an empty string.
 */
package com.galmefen.freespot.model;

import com.galmefen.freespot.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public static int DEFAULT_ID = -1;
	public static int NO_CHECKIN = -1;
	private int id;
	private String firstName;
	private String lastName;
	private String mail;
	private String city;
	private String country;
	private String favoriteSportName;
	private String picUrl;
    private String favoriteSportId;
    private String password;
    private String picSmallUrl;

	public User() {
		
	}
	
	/**
	 * Reads the favorite sport id from favorite_category as a string. Password and
	 * favoriteSportName are not read, so they stay null until their setters are called.
	 */
	public User(JSONObject json) throws JSONException {
      
		this.setId(json.getInt("id"));
        lastName = json.getString("lastname");
        firstName = json.getString("firstname");
        mail = json.getString("mail");
        city = json.getString("city");
        country = json.getString("country");
        favoriteSportId = json.getString("favorite_category");
        picUrl = json.getString("pic_url");
        picSmallUrl = json.getString("pic_small_url");
        
    }
	
	public String getPicUrl() {		
		// An empty picUrl, for example from a JSON object with an empty pic_url, is replaced by
		// the value read under the key picUrl, with an empty string as the default argument.
		return !picUrl.isEmpty() ? picUrl :  Util.getString("picUrl", "");
	}

	public void setPicUrl(String picUrl) {
		// Saving under the same key that getPicUrl reads keeps the fallback in step with the
		// latest setter call, even when that call passes an empty string.
		Util.saveString("picUrl", picUrl);
		this.picUrl = picUrl;
	}
	
	public String getPicSmallUrl() {		
		// Same fallback as getPicUrl, under the key picSmallUrl.
		return !picSmallUrl.isEmpty()  ? picSmallUrl : Util.getString("picSmallUrl", "");
	}

	public void setPicSmallUrl(String picSmallUrl) {
		Util.saveString("picSmallUrl", picSmallUrl);
		this.picSmallUrl = picSmallUrl;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMail(String userMail) {
		this.mail = userMail; 
	}

	public String getMail() {
		return mail;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getFavoriteSportName() {
		return favoriteSportName;
	}

	public void setFavoriteSportName(String favoriteSport) {
		this.favoriteSportName = favoriteSport;
	}

	public String getFavoriteSportId() {
		return favoriteSportId;
	}
	
	public void setFavoriteSportId(String pFavoriteSportId) {
		this.favoriteSportId = pFavoriteSportId; 
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String userPassword) {
		this.password = userPassword;
		
	}
	
}
