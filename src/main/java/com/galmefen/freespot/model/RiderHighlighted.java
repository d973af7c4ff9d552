/*
 * Holds the fields of the highlighted rider, either read from one JSON object or filled through
 * the setters after the empty constructor.
 */
package com.galmefen.freespot.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rider shown on the home tab.
 */
public class RiderHighlighted {
	private int id;
	private String lastname;
	private String firstname;
	private String age;
	private String sport;
	private String external_link;
	private String description;
	private String pic_url;

	public RiderHighlighted() {
	}

	/**
	 * Every key is required: one missing key throws JSONException and no object is made. The age
	 * is kept as text, like the other fields.
	 */
	public RiderHighlighted(JSONObject json) throws JSONException {
		id = json.getInt("id");
		lastname = json.getString("lastname");
		firstname = json.getString("firstname");
		age = json.getString("age");
		sport = json.getString("sport");
		external_link = json.getString("external_link");
		description = json.getString("description");
		pic_url = json.getString("pic_url");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getSport() {
		return sport;
	}

	public void setSport(String sport) {
		this.sport = sport;
	}

	public String getExternal_link() {
		return external_link;
	}

	public void setExternal_link(String external_link) {
		this.external_link = external_link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * getPicUrl and setPic_url read and write the same field, despite their differently styled
	 * names.
	 */
	public String getPicUrl() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}
}
