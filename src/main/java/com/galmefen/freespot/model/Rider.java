/*
 * Built from one JSON object in a server answer. Only the id is required; the other fields fall
 * back to defaults.
 */
package com.galmefen.freespot.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rider found near a position.
 */
public class Rider {
	private int id;
	private String firstName;
	private String lastName;
	private String mail;
	private String picSmallUrl;
	/**
	 * In km; null when the server gives none.
	 */
	private Double distance;

	public Rider(JSONObject json) throws JSONException {
		id = json.getInt("id");
		// optString turns a missing name or mail into an empty string instead of throwing.
		firstName = json.optString("firstname");
		lastName = json.optString("lastname");
		mail = json.optString("mail");
		// A JSON null or a missing url gives "", so the picture is never null.
		picSmallUrl = json.isNull("pic_small_url") ? "" : json.getString("pic_small_url");
		// Boxed so that a missing or null distance stays distinct from 0 km. Callers must check
		// for null before unboxing.
		distance = json.isNull("distance") ? null : json.getDouble("distance");
	}

	public int getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMail() {
		return mail;
	}

	public String getPicSmallUrl() {
		return picSmallUrl;
	}

	public Double getDistance() {
		return distance;
	}
}
